package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    private val repo = AndroidHostRepository()

    private val _state = MutableStateFlow(AndroidHostUiState())

    private val processingActionIds = linkedSetOf<String>()
    private val processingGameplayActionIds = linkedSetOf<String>()
    private val inaccessibleReportCooldownByGamePlayerKey = mutableMapOf<String, AndroidHostReportCooldownStamp>()
    private val outOfBoundsPlayerIds = linkedSetOf<String>()
    private val outOfBoundsStartedAtByPlayerId = mutableMapOf<String, Long>()

    private val hostSignalRClient = AndroidHostSignalRAuthorityClient(_state, repo)

fun createHostSession(
        ownerUserId: String,
        hostDisplayName: String,
        hostAvatarType: String,
        hostAvatarPackId: String,
        hostAvatarPackUrl: String,
        hostAvatarIndex: Int,
        setupConfig: AndroidHostSetupConfig
    ) {
        // A blank owner is rejected before any teardown, so a running session and its watchers
        // stay untouched.
        if (ownerUserId.isBlank()) {
            _state.value = _state.value.copy(errorMessage = "Sign in before hosting a game.")
            return
        }

        viewModelScope.launch {
            // Everything from a previous session is torn down first, so stale action ids,
            // cooldowns, out-of-bounds timers and radar state cannot carry into the new lobby.
            stopWatchers()
            processingActionIds.clear()
            processingGameplayActionIds.clear()
            inaccessibleReportCooldownByGamePlayerKey.clear()
            outOfBoundsPlayerIds.clear()
            outOfBoundsStartedAtByPlayerId.clear()
            hostSignalRClient.disconnect()
            AndroidHostLocalRadarBridge.clearRadar()
            AndroidHostLocalRadarBridge.setLocalLocationHandler("", "", null)
            // The tier is read once here and passed to the repository, so a later tier change in
            // state does not affect this creation.
            val tier = _state.value.tier
            _state.value = _state.value.copy(
                loading = true,
                statusMessage = "Creating Android-hosted lobby...",
                errorMessage = null
            )

            try {
                // Reuse the cached catalogue when it has already been loaded
                val catalogue = _state.value.cloudCatalogue.takeIf { it.loaded } ?: repo.fetchHostCloudCatalogue()
                // Every gate below runs before repo.createHostSession, so a blocked request never
                // creates anything remotely. Blocked paths store the fetched catalogue in state,
                // so the next attempt can reuse it if it is marked loaded.
                val platformStatus = catalogue.platformStatus
                if (platformStatus.hostingBlocked) {
                    _state.value = _state.value.copy(
                        loading = false,
                        cloudCatalogue = catalogue,
                        statusMessage = null,
                        errorMessage = platformStatus.hostingBlockReason.ifBlank { "Hosting is temporarily unavailable." }
                    )
                    return@launch
                }
                if (platformStatus.newServerRegistrationBlocked) {
                    _state.value = _state.value.copy(
                        loading = false,
                        cloudCatalogue = catalogue,
                        statusMessage = null,
                        errorMessage = platformStatus.newServerRegistrationBlockReason
                    )
                    return@launch
                }
                // The theme ownership check runs before the mode check, so a missing theme is
                // reported even when the mode is also unavailable.
                if (!GameThemeEntitlements.isThemeOwned(setupConfig.cleanThemeId, _state.value.unlockedThemes)) {
                    _state.value = _state.value.copy(
                        loading = false,
                        cloudCatalogue = catalogue,
                        statusMessage = null,
                        errorMessage = "Haunted theme requires the Haunted DLC to host. Guests can still preview it when an entitled host uses it."
                    )
                    return@launch
                }
                val modeAvailability = catalogue.availabilityForMode(setupConfig.cleanGameMode, _state.value.unlockedGameModes)
                if (!modeAvailability.available) {
                    _state.value = _state.value.copy(
                        loading = false,
                        cloudCatalogue = catalogue,
                        statusMessage = null,
                        errorMessage = modeAvailability.reason.ifBlank { "This game mode is not available." }
                    )
                    return@launch
                }

                val session = repo.createHostSession(
                    ownerUserId = ownerUserId,
                    hostDisplayName = hostDisplayName,
                    hostAvatarType = hostAvatarType,
                    hostAvatarPackId = hostAvatarPackId,
                    hostAvatarPackUrl = hostAvatarPackUrl,
                    hostAvatarIndex = hostAvatarIndex,
                    setupConfig = setupConfig,
                    tier = tier
                )

                _state.value = _state.value.copy(
                    loading = false,
                    session = session,
                    statusMessage = "${session.serverName} is ready. You auto-joined as player 1.",
                    errorMessage = null
                )
                // Watchers start only after the new session is in state.
                startWatchers(session)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    statusMessage = null,
                    errorMessage = e.message ?: "Could not create Android host lobby."
                )
            }
        }
    }

fun resumeCurrentHostSession() {
        // This does nothing when there is no session. Otherwise it restarts watchers on the
        // existing session without resetting any tracking state.
        val session = _state.value.session ?: return
        startWatchers(session)
    }

fun prepareFreshHostSetup() {
        clearHostSession()
    }

fun stopHostSession(onStopped: (() -> Unit)? = null) {
        // With no session there is nothing to stop remotely, so local state is cleared and the
        // callback runs at once.
        val session = _state.value.session ?: run {
            clearHostSession()
            onStopped?.invoke()
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(mutating = true, errorMessage = null)
            try {
                repo.stopHostSession(session)
                // State is cleared and the callback runs only after the remote stop succeeds. On
                // failure the session stays in state so stopping can be retried.
                clearHostSession()
                onStopped?.invoke()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    mutating = false,
                    errorMessage = e.message ?: "Could not stop Android host lobby."
                )
            }
        }
    }
}
