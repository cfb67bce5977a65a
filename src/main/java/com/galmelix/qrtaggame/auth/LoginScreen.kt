/*
 * Renders the sign-in screen: a header card, email and password fields, an optional error card,
 * then either a progress card or two action buttons, and a footer note. The caller owns `loading`
 * and `error` and decides what each submission does. This screen only collects the typed text and
 * passes the trimmed email and the untouched password to `onLogin` or `onCreateAccount`. The
 * fields live in `remember`, so they survive recompositions such as `loading` flipping back to
 * false after a failed attempt, but they reset if the composable leaves composition. Every color
 * is read from `gameTheme`, so restyling happens there.
 */
package com.galmelix.qrtaggame.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.AppTextField
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydMiniCard

/**
 * `loading` and `error` are read on every recomposition, so the parent must hold them as
 * observable state for the card and buttons to update. Both callbacks receive `(email, password)`
 * in that order.
 */
@Composable
fun LoginScreen(
    gameTheme: GameTheme,
    loading: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
    onCreateAccount: (String, String) -> Unit
) {
    // Plain `remember`, not `rememberSaveable`, so the typed email and password are not restored
    // after a configuration change or process death.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    AppScreen(gameTheme = gameTheme) {
        // Pads the screen edges and centers the form column both ways inside the themed
        // `AppScreen` background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 440.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header card: a badge, the app title and a subtitle, all centered and accented
                // with the theme's warning color.
                OydCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accent = gameTheme.warningColor) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        OydBadge(
                            text = playerStringResource(PlayerCopy.Login.headerBadge),
                            gameTheme = gameTheme,
                            accentColor = gameTheme.warningColor
                        )
                        // The title comes from `gameTheme.appTitle` rather than
                        // `playerStringResource`, so it changes with the theme, not with the
                        // player language.
                        Text(
                            gameTheme.appTitle,
                            modifier = Modifier.fillMaxWidth(),
                            color = gameTheme.textColor,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.headlineMedium
                        )
                        Text(
                            playerStringResource(PlayerCopy.Login.subtitle),
                            modifier = Modifier.fillMaxWidth(),
                            color = gameTheme.mutedTextColor,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                OydCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accent = gameTheme.primaryColor) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = gameTheme.secondaryColor) {
                            // `onValueChange` stores the raw text, including leading or trailing
                            // spaces. Trimming happens only when a button is clicked, and the
                            // enable checks below test this untrimmed value.
                            AppTextField(
                                value = email,
                                label = playerStringResource(PlayerCopy.Login.emailLabel),
                                onValueChange = { email = it },
                                textColor = gameTheme.textColor,
                                labelColor = gameTheme.textColor.copy(alpha = 0.72f),
                                borderColor = gameTheme.borderColor.copy(alpha = 0.68f),
                                focusedBorderColor = gameTheme.primaryColor,
                                containerColor = gameTheme.backgroundColor.copy(alpha = 0.28f)
                            )
                        }
                        OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = gameTheme.warningColor) {
                            // `PasswordVisualTransformation` only masks what is drawn. `password`
                            // still holds the plain text, which is passed to the callbacks without
                            // trimming.
                            AppTextField(
                                value = password,
                                label = playerStringResource(PlayerCopy.Login.passwordLabel),
                                onValueChange = { password = it },
                                visualTransformation = PasswordVisualTransformation(),
                                textColor = gameTheme.textColor,
                                labelColor = gameTheme.textColor.copy(alpha = 0.72f),
                                borderColor = gameTheme.borderColor.copy(alpha = 0.68f),
                                focusedBorderColor = gameTheme.warningColor,
                                containerColor = gameTheme.backgroundColor.copy(alpha = 0.28f)
                            )
                        }
                        // The error card appears for any non-null `error`, including a blank one.
                        // It renders above the loading or button area, so an error and the spinner
                        // can show at the same time.
                        error?.let {
                            OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = gameTheme.dangerColor) {
                                Text(it, modifier = Modifier.fillMaxWidth(), color = gameTheme.textColor, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // While `loading` is true, the buttons are removed entirely rather than
                        // disabled, which blocks a second submission until the caller clears the
                        // flag.
                        if (loading) {
                            OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = gameTheme.primaryColor) {
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    CircularProgressIndicator(color = gameTheme.primaryColor)
                                    Text(playerStringResource(PlayerCopy.Login.loadingLabel), color = gameTheme.textColor, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        } else {
                            // Login needs both fields non-blank. For example, an email of "   "
                            // keeps it disabled. On click, the email is trimmed and the password
                            // is sent as typed.
                            OydActionButton(
                                text = playerStringResource(PlayerCopy.Login.logIn),
                                gameTheme = gameTheme,
                                subtitle = playerStringResource(PlayerCopy.Login.logInSubtitle),
                                tone = OydButtonTone.Primary,
                                enabled = email.isNotBlank() && password.isNotBlank(),
                                onClick = { onLogin(email.trim(), password) }
                            )
                            // Account creation checks the password length, counting spaces,
                            // instead of blankness. "abc" stays disabled and "abcdef" enables it.
                            // Six spaces also enable this button while leaving Log in disabled,
                            // because `isNotBlank` fails for them.
                            OydActionButton(
                                text = playerStringResource(PlayerCopy.Login.createAccount),
                                gameTheme = gameTheme,
                                subtitle = playerStringResource(PlayerCopy.Login.createAccountSubtitle),
                                tone = OydButtonTone.Secondary,
                                enabled = email.isNotBlank() && password.length >= 6,
                                onClick = { onCreateAccount(email.trim(), password) }
                            )
                        }
                    }
                }
                // The footer note sits outside the loading branch, so it shows in every state.
                OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = gameTheme.warningColor) {
                    Text(
                        playerStringResource(PlayerCopy.Login.footerNote),
                        modifier = Modifier.fillMaxWidth(),
                        color = gameTheme.mutedTextColor,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
