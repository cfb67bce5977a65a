package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.scan.GameInvite
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel(
    private val repo: GameRepository,
) : ViewModel() {
    private var currentJoinAccepted = false
    private var joinAttemptStartedAtMillis = 0L
    private var joinTimeoutJob: Job? = null
    private var joinedServerAtMillis = 0L
    private var lastSeenJoinPlayer: GamePlayer? = null
    private var playerWatchJob: Job? = null
    private var profileShowcaseLoadedForUserId: String? = null
    private var resultWatchJob: Job? = null
    private var signalRResultWatchJob: Job? = null
    private var userProfileDisplayNameLoadedForUserId: String? = null
    private val _joinState = MutableStateFlow(JoinGameUiState())
    private val _userProfile = MutableStateFlow(UserProfile())
    private val _profileSaveState = MutableStateFlow(ProfileSaveUiState())
    private val _profileShowcaseState = MutableStateFlow(ProfileShowcaseUiState())
    private val _profileEntitlementsState = MutableStateFlow(ProfileEntitlementsUiState())
    private val _profileRedeemState = MutableStateFlow(ProfileRedeemUiState())
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private var currentJoinRequestId: String? = null
    private val _gameSnapshot = MutableStateFlow(GameSnapshot())

    fun updateCurrentPlayerFromSnapshot(player: GamePlayer) {
        val currentPlayer = _activeGameState.value.player ?: return
        // Snapshots for other players are ignored, and so is any update when no player is active.
        if (player.playerId != currentPlayer.playerId) return
        // Keep the current invite when no joined-player invite can be resolved.
        val nextInvite = _activeGameState.value.invite?.let { currentInvite ->
            resolvedInviteForJoinedPlayer(
                invite = currentInvite,
                player = player,
            ) ?: currentInvite
        }
        _activeGameState.value = _activeGameState.value.copy(
            invite = nextInvite,
            player = player,
        )
    }

    fun attachAndroidHostedPlayer(
        invite: GameInvite,
        player: GamePlayer,
        initialSnapshot: GameSnapshot = GameSnapshot(),
    ) {
        // A blank server, game or player id leaves all state and running jobs untouched.
        if (
            invite.serverId.isBlank() ||
            invite.gameId.isBlank() ||
            player.playerId.isBlank()
        ) return

        // Zero marks that no join attempt is pending, because the player is attached directly as
        // accepted.
        joinAttemptStartedAtMillis = 0L
        currentJoinAccepted = true
        lastSeenJoinPlayer = player
        joinedServerAtMillis = System.currentTimeMillis()
        currentJoinRequestId = player.lastJoinRequestId
        resetLobbyPresenceTracking()
        // Watchers from any earlier join are cancelled before the new invite and player state is
        // set.
        playerWatchJob?.cancel()
        resultWatchJob?.cancel()
        signalRResultWatchJob?.cancel()
        joinTimeoutJob?.cancel()
        _joinState.value = JoinGameUiState()
        _activeGameState.value = ActiveGameUiState(
            invite = invite,
            player = player,
            message = "Hosting and playing from this phone.",
        )

        // A default snapshot with blank status and mode keeps the existing snapshot in place.
        if (initialSnapshot.status.isNotBlank() || initialSnapshot.gameMode.isNotBlank()) {
            _gameSnapshot.value = initialSnapshot
        }

        // Polling starts only after the active game state holds the new invite and player.
        loadSyncSettings(invite.serverId)
        startEventLogPolling(invite.serverId)
        startGameSnapshotPolling(invite.serverId)
        startPlayerLifetimeUpdatePolling(invite.serverId, player.playerId)
    }

    fun loadUserProfile(userId: String) {
        // The user id is recorded before the fetch, so a failed fetch is not retried for that id
        // until a different id is loaded in between.
        if (userId.isBlank() || userId == userProfileDisplayNameLoadedForUserId) return
        userProfileDisplayNameLoadedForUserId = userId
        viewModelScope.launch {
            try {
                _userProfile.value = repo.fetchUserProfile(userId)
            } catch (_: Exception) {
                // On failure the profile resets to the default instead of keeping the previous
                // user's data.
                _userProfile.value = UserProfile()
            }
        }
    }

    fun loadProfileShowcase(userId: String, force: Boolean = false) {
        // Clearing the cached id means the next non-blank id always fetches.
        if (userId.isBlank()) {
            _profileShowcaseState.value = ProfileShowcaseUiState()
            profileShowcaseLoadedForUserId = null
            return
        }
        // The same user is not fetched twice unless forced, but a call made while a fetch is
        // running does start another one.
        if (!force && profileShowcaseLoadedForUserId == userId && !_profileShowcaseState.value.loading) return
        profileShowcaseLoadedForUserId = userId
        viewModelScope.launch {
            _profileShowcaseState.value = _profileShowcaseState.value.copy(
                loading = true,
                error = null,
            )
            try {
                val showcase = repo.fetchUserProfileShowcase(userId)
                _profileShowcaseState.value = ProfileShowcaseUiState(loading = false, showcase = showcase)
            } catch (exception: Exception) {
                // Failure replaces any earlier showcase, so stale data is not shown with the
                // error.
                _profileShowcaseState.value = ProfileShowcaseUiState(
                    loading = false,
                    error = exception.message ?: "Could not load stats and trophies.",
                )
            }
        }
    }

    fun resetProfileSaveState() {
        _profileSaveState.value = ProfileSaveUiState()
    }

    fun resetProfileRedeemState() {
        _profileRedeemState.value = ProfileRedeemUiState()
    }

    fun loadProfileEntitlements(userId: String, force: Boolean = false) {
        if (userId.isBlank()) {
            _profileEntitlementsState.value = ProfileEntitlementsUiState()
            return
        }
        // Skips the fetch only when data differs from the default and nothing is loading, so
        // default (empty) data is always refetched, and a call made while a fetch is running
        // starts another one.
        if (!force && _profileEntitlementsState.value.data != ProfileEntitlementsData() && !_profileEntitlementsState.value.loading) return
        viewModelScope.launch {
            _profileEntitlementsState.value = _profileEntitlementsState.value.copy(
                loading = true,
                error = null,
            )
            try {
                val data = repo.fetchProfileEntitlements(userId)
                _profileEntitlementsState.value = ProfileEntitlementsUiState(
                    loading = false,
                    data = data,
                )
            } catch (exception: Exception) {
                _profileEntitlementsState.value = ProfileEntitlementsUiState(
                    loading = false,
                    error = exception.message ?: "Could not load account access.",
                )
            }
        }
    }

    /**
     * This path never checks for cached data and always asks the repository to refresh first.
     */
    fun refreshProfileEntitlements(userId: String) {
        if (userId.isBlank()) {
            _profileEntitlementsState.value = ProfileEntitlementsUiState()
            return
        }
        viewModelScope.launch {
            _profileEntitlementsState.value = _profileEntitlementsState.value.copy(
                loading = true,
                error = null,
            )
            try {
                repo.refreshProfileEntitlementAuthority()
                val data = repo.fetchProfileEntitlements(userId)
                _profileEntitlementsState.value = ProfileEntitlementsUiState(
                    loading = false,
                    data = data,
                )
            } catch (exception: Exception) {
                // Rebuilding failed: still show the current entitlements alongside the error.
                try {
                    val data = repo.fetchProfileEntitlements(userId)
                    _profileEntitlementsState.value = ProfileEntitlementsUiState(
                        loading = false,
                        error = exception.message ?: "Could not rebuild account access.",
                        data = data,
                    )
                } catch (_: Exception) {
                    // If the second fetch also fails, the error text still comes from the refresh
                    // failure.
                    _profileEntitlementsState.value = ProfileEntitlementsUiState(
                        loading = false,
                        error = exception.message ?: "Could not rebuild account access.",
                    )
                }
            }
        }
    }

}
