/*
 * Holds the fixed composable content of the legal agreement dialog: a centered two-line header and
 * the labels for the accept, EULA and privacy buttons. Each lambda is created once when the object
 * initializes, so callers get the same instance on every recomposition.
 */
package com.galmelix.qrtaggame.compliance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Shared composable content used by the legal agreement dialog.
internal object ComposableSingletonsLegalAgreementGate {
  /**
   * The RowScope receiver lets this lambda fill the content slot of a Material3 button, whose
   * content runs inside a Row.
   */
  val acceptButtonLabel: @Composable RowScope.() -> Unit = {
      Text("Accept & continue", fontWeight = FontWeight.Black) }
  
  /**
   * The Column fills the width and centers its children, and each Text also fills the width and
   * centers its own text, so wrapped lines stay centered.
   */
  val legalDialogHeader: @Composable () -> Unit = {
      Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
      ) {
      Text(
      text = "☠ BEFORE YOU PLAY",
      modifier = Modifier.fillMaxWidth(),
      color = LegalDialogGold,
      fontSize = 23.sp,
      fontWeight = FontWeight.Black,
      textAlign = TextAlign.Center
      )
      Text(
      text = "REAL WORLD SAFETY CHECK",
      modifier = Modifier.fillMaxWidth(),
      color = LegalDialogDanger,
      fontSize = 12.sp,
      fontWeight = FontWeight.Black,
      letterSpacing = 1.2.sp,
      textAlign = TextAlign.Center
      )
      } }
  
  val eulaButtonLabel: @Composable RowScope.() -> Unit = {
      Text("EULA") }
  
  val privacyButtonLabel: @Composable RowScope.() -> Unit = {
      Text("Privacy") }
  
}
