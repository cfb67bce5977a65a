/*
 * Shows a confirmation screen for joining a game from a scanned invite, where the player picks a
 * display name and avatar and then asks to join. When the invite carries a server id, a launched
 * effect reads that server's root document and its current settings document from Firestore and
 * turns the fields into display text. friendlyServerText and firstUsefulTheme shape those raw
 * values before they reach the info tiles. The join progress, the error text and whether a request
 * was already sent all come from the caller's JoinGameUiState, and the screen only reports choices
 * back through onJoin and onBack.
 */
package com.galmelix.qrtaggame.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.firebase.firestore.FirebaseFirestore
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.game.JoinGameUiState
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.AppTextField
import com.galmelix.qrtaggame.ui.components.SpriteAvatar
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydMiniCard
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader

import kotlinx.coroutines.tasks.await

/**
 * Turns underscores and dashes into spaces, drops empty words and upper-cases each word's first
 * character while leaving the rest unchanged, so "capture_the-flag" becomes "Capture The Flag" and
 * "ctf_MODE" becomes "Ctf MODE". Input made only of separators, such as "__", yields an empty
 * string, which is why callers add an ifBlank fallback.
 */
private fun friendlyServerText(raw: String): String {
    return raw
        .replace("_", " ")
        .replace("-", " ")
        .split(" ")
        .filter { it.isNotBlank() }
        .joinToString(" ") { word ->
            word.replaceFirstChar { ch -> ch.uppercase() }
        }
}

// Prefers a theme other than "default", then any non-blank value.
private fun firstUsefulTheme(vararg values: String?): String =
    values
        .mapNotNull { it?.trim() }
        .firstOrNull { it.isNotBlank() && !it.equals("default", ignoreCase = true) }
        ?: values.firstNotNullOfOrNull { it?.trim()?.takeIf { value -> value.isNotBlank() } }
        ?: "default"

/**
 * Renders one labelled fact as a badge above a bold value, with the value cut to two lines and an
 * ellipsis so long server text cannot stretch the card.
 */
@Composable
private fun JoinInfoTile(
    label: String,
    value: String,
    gameTheme: GameTheme,
    accentColor: Color,
) {
    OydMiniCard(
        gameTheme = gameTheme,
        modifier = Modifier.fillMaxWidth(),
        accentColor = accentColor,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            OydBadge(
                text = label,
                gameTheme = gameTheme,
                accentColor = accentColor,
            )
            Text(
                text = value,
                color = gameTheme.textColor,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Holds local state for the name field, the fetched server info and the avatar picker, while all
 * join progress comes in through joinState.
 */
@Composable
fun ConfirmJoinScreen(
    gameTheme: GameTheme,
    invite: GameInvite?,
    userId: String,
    savedProfile: UserProfile,
    joinState: JoinGameUiState,
    onBack: () -> Unit,
    onJoin: (displayName: String, avatarIndex: Int) -> Unit,
) {
    // Keyed on the saved name, so the player's edits are kept across recompositions but are
    // replaced whenever the saved profile name changes.
    var displayName by remember(savedProfile.displayName) { mutableStateOf(savedProfile.displayName) }

    val inviteServerId = invite?.serverId
    // Both the info and the loading flag are keyed on the server id, so a new invite starts from
    // the default info and a cleared flag.
    var serverInfo by remember(inviteServerId) { mutableStateOf(JoinServerDisplayInfo()) }
    var isLoadingServerInfo by remember(inviteServerId) { mutableStateOf(false) }

    // The effect restarts when the server id changes, which cancels any fetch still running for
    // the previous id.
    LaunchedEffect(inviteServerId) {
        val targetServerId = inviteServerId
        // A null or blank id skips the fetch entirely, leaving the default info on screen and the
        // loading flag false.
        if (targetServerId.isNullOrBlank()) return@LaunchedEffect

        isLoadingServerInfo = true

        try {
            val firestore = FirebaseFirestore.getInstance()

            val serverRootRef = firestore
                .collection("servers")
                .document(targetServerId)

            // The root and settings reads run one after the other, and each is logged with its
            // path, a tag, a count of one, whether it came from cache and whether the document
            // exists.
            val serverRootSnapshot = serverRootRef
                .get()
                .await()
            AndroidFirestoreUsageLogger.read("servers/$targetServerId", "confirm_join_server_info_root", 1, serverRootSnapshot.metadata.isFromCache, serverRootSnapshot.exists())

            val settingsRef = serverRootRef
                .collection("settings")
                .document("current")

            val snapshot = settingsRef
                .get()
                .await()
            AndroidFirestoreUsageLogger.read("servers/$targetServerId/settings/current", "confirm_join_server_info_settings", 1, snapshot.metadata.isFromCache, snapshot.exists())

            // A missing document still gives a snapshot whose getString returns null, so the
            // fallbacks below cover absent documents as well as absent fields.
            val rootServerName =
                serverRootSnapshot.getString("serverName")
                    ?: serverRootSnapshot.getString("name")
                    ?: serverRootSnapshot.getString("displayName")

            val settingsServerName =
                snapshot.getString("serverName")
                    ?: snapshot.getString("name")
                    ?: snapshot.getString("displayName")

            // Root document names win over settings names, and within each document the keys are
            // tried as serverName, then name, then displayName.
            val serverName =
                rootServerName
                    ?: settingsServerName
                    ?: "Unknown Server"

            // Unlike the theme, the game mode prefers the root document over settings.
            val rawGameMode =
                serverRootSnapshot.getString("gameMode")
                    ?: serverRootSnapshot.getString("gameModeId")
                    ?: snapshot.getString("gameMode")
                    ?: snapshot.getString("gameModeId")
                    ?: "Unknown Mode"

            val gameMode = friendlyServerText(rawGameMode).ifBlank { "Unknown Mode" }

            // Settings fields are passed first, so a settings theme of "default" with a root theme
            // of "neon_city" still resolves to "neon_city", shown as "Neon City"; if every field
            // is null the result is "default", shown as "Default".
            val rawServerTheme = firstUsefulTheme(
                snapshot.getString("theme"),
                snapshot.getString("serverTheme"),
                snapshot.getString("selectedTheme"),
                snapshot.getString("themeName"),
                serverRootSnapshot.getString("theme"),
                serverRootSnapshot.getString("serverTheme"),
                serverRootSnapshot.getString("selectedTheme"),
                serverRootSnapshot.getString("themeName"),
            )

            val serverTheme = friendlyServerText(rawServerTheme).ifBlank { "Default" }

            // A stored empty name is non-null and passes the elvis chain above, so it is caught
            // here instead.
            serverInfo = JoinServerDisplayInfo(
                serverName = serverName.ifBlank { "Unknown Server" },
                gameMode = gameMode,
                serverTheme = serverTheme,
            )
        } catch (e: Exception) {
            // Any failure in either read drops back to the default display info rather than
            // keeping partial values.
            serverInfo = JoinServerDisplayInfo()
        } finally {
            // Runs after both success and failure, so the header never stays stuck on the loading
            // text.
            isLoadingServerInfo = false
        }
    }

    // The picker is hidden only when the saved avatar is a sprite with a non-negative index, and
    // then that saved index is used unclamped.
    val hasSelectedSpriteAvatar = savedProfile.avatarType.equals("sprite", ignoreCase = true) && savedProfile.avatarIndex >= 0
    var selectedAvatarIndex by remember(savedProfile.avatarIndex) {
        // Clamped to the grid's range 0..79, so a saved 120 starts at 79 and any negative value
        // starts at 0.
        mutableStateOf(if (savedProfile.avatarIndex >= 0) savedProfile.avatarIndex.coerceIn(0, 79) else 0)
    }

    AppScreen(gameTheme = gameTheme) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(playerStringResource(PlayerCopy.Join.confirmTitle), color = gameTheme.textColor, style = MaterialTheme.typography.headlineMedium)
            // Without an invite the screen offers only a message and a way back, with no name
            // field or join button.
            if (invite == null) {
                Text(playerStringResource(PlayerCopy.Join.noInvite), color = gameTheme.textColor)
                OydActionButton(playerStringResource(PlayerCopy.Common.back), gameTheme, tone = OydButtonTone.Secondary, onClick = onBack)
            } else {
                OydCard(
                    gameTheme = gameTheme,
                    modifier = Modifier.fillMaxWidth(),
                    accent = gameTheme.primaryColor,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // While loading, only the header changes; the tiles below still show
                        // whatever serverInfo currently holds, which is the default info.
                        if (isLoadingServerInfo) {
                            OydSectionHeader(
                                title = playerStringResource(PlayerCopy.Join.loadingServer),
                                gameTheme = gameTheme,
                                eyebrow = playerStringResource(PlayerCopy.Join.serverLabel),
                                subtitle = playerStringResource(PlayerCopy.Join.readyTitle),
                            )
                        } else {
                            OydSectionHeader(
                                title = serverInfo.serverName,
                                gameTheme = gameTheme,
                                eyebrow = playerStringResource(PlayerCopy.Join.serverLabel),
                                subtitle = playerStringResource(PlayerCopy.Join.readyTitle),
                            )
                        }

                        JoinInfoTile(
                            label = playerStringResource(PlayerCopy.Join.gameModeLabel),
                            value = serverInfo.gameMode,
                            gameTheme = gameTheme,
                            accentColor = gameTheme.primaryColor,
                        )

                        JoinInfoTile(
                            label = playerStringResource(PlayerCopy.Join.themeLabel),
                            value = serverInfo.serverTheme,
                            gameTheme = gameTheme,
                            accentColor = gameTheme.warningColor,
                        )
                    }
                }
                // The arguments are positional, so their order must match AppTextField's parameter
                // list; typing writes straight into displayName.
                AppTextField(displayName, playerStringResource(PlayerCopy.Join.displayNameLabel), { displayName = it }, Modifier, VisualTransformation.None, gameTheme.textColor, gameTheme.textColor.copy(alpha = 0.82f), gameTheme.borderColor.copy(alpha = 0.78f), gameTheme.primaryColor, gameTheme.backgroundColor.copy(alpha = 0.35f))
                if (hasSelectedSpriteAvatar) {
                    Text(playerStringResource(PlayerCopy.Join.avatarLabel), color = gameTheme.textColor)
                    OydMiniCard(
                        gameTheme = gameTheme,
                        accentColor = gameTheme.secondaryColor,
                    ) {
                        Box(modifier = Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                            // A blank avatar pack URL falls back to a fixed sprite sheet, and the
                            // same fallback is repeated for the preview and for each grid cell.
                            SpriteAvatar(
                                sheetUrl = savedProfile.avatarPackUrl.ifBlank {
                                    "https://media.example/wp-content/uploads/2026/06/avatars.png"
                                },
                                avatarIndex = savedProfile.avatarIndex,
                                size = 72.dp,
                            )
                        }
                    }
                } else {
                    Text(playerStringResource(PlayerCopy.Join.chooseAvatar), color = gameTheme.textColor)
                    // A larger preview of the current pick that updates as soon as a grid cell is
                    // tapped.
                    SpriteAvatar(
                        sheetUrl = savedProfile.avatarPackUrl.ifBlank {
                            "https://media.example/wp-content/uploads/2026/06/avatars.png"
                        },
                        avatarIndex = selectedAvatarIndex,
                        size = 72.dp,
                    )
                    // Five fixed columns over eighty avatars give sixteen rows, which scroll
                    // inside the 220dp height.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(5),
                        modifier = Modifier.height(220.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping a cell only changes local state; the choice leaves the screen
                        // through onJoin.
                        items((0..79).toList()) { index ->
                            Box(
                                modifier = Modifier
                                    .clickable { selectedAvatarIndex = index }
                                    .padding(1.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                SpriteAvatar(
                                    sheetUrl = savedProfile.avatarPackUrl.ifBlank {
                                        "https://media.example/wp-content/uploads/2026/06/avatars.png"
                                    },
                                    avatarIndex = index,
                                    size = 48.dp,
                                )
                            }
                        }
                    }
                }
                // The error text is shown whatever the join state, so it can sit above the spinner
                // or the waiting message.
                joinState.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // isJoining is checked first, so the spinner wins even if joinedRequestSent is
                // also true.
                if (joinState.isJoining) {
                    CircularProgressIndicator()
                } else if (joinState.joinedRequestSent) {
                    Text(playerStringResource(PlayerCopy.Join.waitingForResponse), color = gameTheme.textColor)
                    OydActionButton(playerStringResource(PlayerCopy.Join.backHome), gameTheme, tone = OydButtonTone.Secondary, onClick = onBack)
                } else {
                    // The button is disabled only for a blank name, and the name is passed
                    // untrimmed; a saved sprite avatar sends its saved index, and otherwise the
                    // picked grid index is sent.
                    OydActionButton(playerStringResource(PlayerCopy.Join.joinButton), gameTheme, tone = OydButtonTone.Primary, enabled = displayName.isNotBlank(), onClick = { onJoin(displayName, if (hasSelectedSpriteAvatar) savedProfile.avatarIndex else selectedAvatarIndex) })
                    // Cancel calls the same onBack as the other back buttons.
                    OydActionButton(playerStringResource(PlayerCopy.Common.cancel), gameTheme, tone = OydButtonTone.Muted, onClick = onBack)
                }
            }
        }
    }
}
