/*
 * Shows a dialog that blocks play until the user ticks an agreement box and confirms, and renders
 * nothing once acceptance is on record. LegalAgreementGate reads the stored state once through
 * LegalAgreementPreference.isAccepted, holds it in a local flag, and returns early when the flag
 * is true. The confirm button stays disabled until the checkbox sets the agreed flag. Pressing it
 * calls LegalAgreementPreference.accept and then sets the local flag, which removes the dialog on
 * the next recomposition. The two link buttons open the terms and privacy addresses through the
 * platform URI handler, without closing the dialog.
 */
package com.galmelix.qrtaggame.compliance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * Storage name and keys for the acceptance record. They are private to this file, unlike the
 * version and address constants below.
 */
private const val LEGAL_PREFS_NAME = "oyd_legal_agreement"

private const val LEGAL_ACCEPTED_VERSION_KEY = "acceptedLegalVersion"

private const val LEGAL_ACCEPTED_AT_MILLIS_KEY = "acceptedLegalAtMillis"

/**
 * Public version label for the current terms. Treat it as an opaque string; the gate itself never
 * parses or compares it.
 */
const val CURRENT_LEGAL_AGREEMENT_VERSION = "2026-07-phase39c2b"

const val OYD_EULA_URL = "https://legal.example/eula.html"

const val OYD_PRIVACY_URL = "https://legal.example/privacy.html"

/**
 * Dark palette for the dialog below. Gold marks the title, borders, link text and ticked box.
 * Danger fills the confirm button and outlines the warning banner and checkbox row. Ink is the
 * near-black behind the banner and the checkmark.
 */
private val LegalDialogSurface = Color(0xFF151015)
private val LegalDialogPanel = Color(0xFF211821)
private val LegalDialogPanelAlt = Color(0xFF2B1115)
private val LegalDialogGold = Color(0xFFFFE66D)
private val LegalDialogDanger = Color(0xFFFF3B4A)
private val LegalDialogText = Color(0xFFFFF4EF)
private val LegalDialogMuted = Color(0xFFC9B8C5)
private val LegalDialogInk = Color(0xFF050505)


/**
 * A composable that takes no parameters and reads its Context and URI handler from composition
 * locals, so it can be dropped into any screen.
 */
@Composable
fun LegalAgreementGate() {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // This uses plain remember, not rememberSaveable, so after a configuration change the flag is
    // read again from storage rather than restored. With no key, storage is not re-read while the
    // gate stays in composition.
    var accepted by remember {
        mutableStateOf(LegalAgreementPreference.isAccepted(context))
    }
    // Kept with rememberSaveable so a tick survives rotation while the dialog is still open. It
    // starts false, so each fresh showing needs an explicit tick before the confirm button
    // enables.
    var agreed by rememberSaveable { mutableStateOf(false) }

    // Both remember calls sit above this return, so they run in the same order whether or not the
    // dialog is shown.
    if (accepted) return

    // The dialog has no dismissButton, so confirmButton is the only action that closes it. Its
    // click records acceptance before setting the local flag, so the stored value is written
    // before the dialog leaves the tree.
    AlertDialog(
        onDismissRequest = {
            // User must accept before playing, so outside/back dismissal is ignored.
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        ),
        shape = RoundedCornerShape(26.dp),
        containerColor = LegalDialogSurface,
        titleContentColor = LegalDialogGold,
        textContentColor = LegalDialogText,
        confirmButton = {
            Button(
                onClick = {
                    LegalAgreementPreference.accept(context)
                    accepted = true
                },
                enabled = agreed,
                colors = ButtonDefaults.buttonColors(
                    containerColor = LegalDialogDanger,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFF3A3034),
                    disabledContentColor = Color(0xFF8A7D83)
                )
            ) {
                // This label stays greyed out, using the disabled colours above, while the agreed
                // flag is false.
                Text("I Agree")
            }
        },
        title = {
            Text("Before You Play")
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 450.dp)
                    .verticalScroll(rememberScrollState())
                    .border(2.dp, LegalDialogGold.copy(alpha = 0.9f), RoundedCornerShape(18.dp))
                    .background(LegalDialogPanel, RoundedCornerShape(18.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The enclosing Column is capped at 450.dp and scrolls, so on short screens the
                // checkbox further down is reached by scrolling. This banner is always the first
                // thing visible.
                Text(
                    text = "⚠ PHONE DOWN. EYES UP.",
                    color = LegalDialogGold,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(LegalDialogInk, RoundedCornerShape(12.dp))
                        .border(1.dp, LegalDialogDanger, RoundedCornerShape(12.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                )

                // The body paragraphs differ only in colour and weight: the last uses the muted
                // tone, and the first is SemiBold.
                Text(
                    text = "Oops, You're Dead! is a real-world movement game. Safety comes before scores, radar pings, objectives, tags, zombies, ghosts, flags, and bragging rights.",
                    color = LegalDialogText,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )

                Text(
                    text = "By continuing, you agree to the EULA / Terms and Privacy Policy. You also agree to obey laws and signals, cross only at legal crossings, respect private property and bystanders, and stop somewhere safe before looking at your phone.",
                    color = LegalDialogText,
                    style = MaterialTheme.typography.bodyMedium
                )

                Text(
                    text = "Do not play while driving, cycling, skating, riding, operating equipment, or doing anything that needs your full attention. Stop playing if the area, weather, traffic, crowd, or your condition makes play unsafe.",
                    color = LegalDialogMuted,
                    style = MaterialTheme.typography.bodyMedium
                )

                // Each link button takes weight(1f), so the two split the row width evenly
                // whatever their label lengths.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // openUri passes the constant address to the platform handler. The agreed flag
                    // is untouched, so the user comes back to the dialog in the same state.
                    OutlinedButton(
                        onClick = { uriHandler.openUri(OYD_EULA_URL) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = LegalDialogGold
                        ),
                        border = BorderStroke(1.5.dp, LegalDialogGold.copy(alpha = 0.85f))
                    ) {
                        Text("EULA / Terms")
                    }
                    OutlinedButton(
                        onClick = { uriHandler.openUri(OYD_PRIVACY_URL) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = LegalDialogGold
                        ),
                        border = BorderStroke(1.5.dp, LegalDialogGold.copy(alpha = 0.85f))
                    ) {
                        Text("Privacy Policy")
                    }
                }

                // This row holds the only control that enables confirmation. Top alignment keeps
                // the checkbox level with the first line of a wrapped label.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(LegalDialogPanelAlt, RoundedCornerShape(14.dp))
                        .border(1.5.dp, LegalDialogDanger.copy(alpha = 0.95f), RoundedCornerShape(14.dp))
                        .padding(10.dp)
                ) {
                    // Every tick or untick is written straight into the agreed flag, which
                    // recomposes the confirm button's enabled state.
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = { agreed = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = LegalDialogGold,
                            uncheckedColor = LegalDialogMuted,
                            checkmarkColor = LegalDialogInk
                        )
                    )
                    // The 12.dp top padding moves the label down to sit beside the checkbox rather
                    // than at the row's top edge.
                    Text(
                        text = "I have read and agree to the EULA / Terms and Privacy Policy, and I understand that I am responsible for playing safely in the real world.",
                        color = LegalDialogText,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }

                // The Column's spacedBy(12.dp) applies on both sides of this spacer, so the gap
                // before the footnote is 12 + 2 + 12 = 26.dp.
                Spacer(Modifier.height(2.dp))
                // This footnote describes when the dialog reappears. The gate only checks
                // LegalAgreementPreference.isAccepted, so whether a version change brings it back
                // depends on that check.
                Text(
                    text = "You will only see this again on this device if the terms or privacy version changes.",
                    color = LegalDialogMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
