package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AndroidHostViewModel(
    private val repo: AndroidHostRepository = AndroidHostRepository()
) : ViewModel() {
    private val _state = MutableStateFlow(AndroidHostUiState())
    private var gameplayActionWatchJob: Job? = null
    /**
     * The read-only view of _state. All writes go through _state inside this class.
     */
    val state: StateFlow<AndroidHostUiState> = _state
    private var ghostEngineJob: Job? = null
    private var joinActionWatchJob: Job? = null
    private var lastGhostEngineDiagnosticMillis = 0L
    private var lastGhostEngineTickMillis = 0L
    private var lastGhostRadarBroadcastMillis = 0L
    private var lastRadarLocationFanoutMillis = 0L
    private var lastZombieExtractionBridgeTickLogMillis = 0L
    private var playerWatchJob: Job? = null
    private var zombieEngine: AndroidHostZombieExtractionEngine? = null
    private var zombieEngineJob: Job? = null
    private var zombieOutput: AndroidHostZombieTickOutput? = null
    private var zombieTagEngineJob: Job? = null
    private var zombieTagLiveState: SignalRZombieExtractionLiveState? = null
    private var zombieTagNextCrateSpawnAtMillis = 0L
    private var zombieTagStartedAtMillis = 0L
    private val remoteRadarLastSentAtByPlayerId: MutableMap<String, Long> = mutableMapOf()
    private val remoteRadarLastImportantSignatureByPlayerId: MutableMap<String, String> = mutableMapOf()
    private val zombieExtractionPrivateStateLastSentAtByPlayerId: MutableMap<String, Long> = mutableMapOf()
    private val zombieExtractionPrivateStateLastImportantSignatureByPlayerId: MutableMap<String, String> = mutableMapOf()
    private var zombieTagRoundId = ""
    private val zombieTagCratesById = linkedMapOf<String, AndroidHostZombieTagRuntimeCrate>()
    private val zombieTagCarriedItemByPlayerId = mutableMapOf<String, String>()
    private val zombieTagRotMaskUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagPanicShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagRuntimeStatsByPlayerId = mutableMapOf<String, AndroidHostZombieTagRuntimeStats>()
    private val zombieTagDecoyEffectsById = linkedMapOf<String, AndroidHostZombieTagRuntimeEffect>()
    private var zombieFinalPersistedRoundId = ""
    private val processingActionIds = linkedSetOf<String>()
    private val processingGameplayActionIds = linkedSetOf<String>()
    private val inaccessibleReportCooldownByGamePlayerKey = mutableMapOf<String, AndroidHostReportCooldownStamp>()
    private val gameplayActionMutex = Mutex()
    private val outOfBoundsPlayerIds = linkedSetOf<String>()
    private val outOfBoundsStartedAtByPlayerId = mutableMapOf<String, Long>()
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val previousLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    private val ghostCapturedObjectiveIds = linkedSetOf<String>()
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostLureUntilByObjectiveId = mutableMapOf<String, Long>()
    private val ghostLureTargetByObjectiveId = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostLastAttackAtByKey = mutableMapOf<String, Long>()
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostTrapChargeUntilByKey = mutableMapOf<String, Long>()
    private val ghostTrapChargeAnyUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostPendingTrapBreakByKey = mutableMapOf<String, AndroidHostGhostTrapBreakPlan>()
    private val ghostTrapBreakPendingAttackUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostAttackInFlightKeys = mutableSetOf<String>()
    private val ghostAttackInFlightPlayerIds = mutableSetOf<String>()
    private var ghostSpawnSafetyAppliedKey = ""
    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    fun refreshPlatformStatusForHome(playerLanguageId: String = "") {
        viewModelScope.launch {
            try {
                // An empty language id is passed through unchanged, the same as the default in
                // loadTier.
                val catalog = repo.fetchHostCloudCatalogue(playerLanguageId)
                // Only the catalogue is replaced, so tier, unlocks and messages from an earlier
                // loadTier stay as they were.
                _state.value = _state.value.copy(
                    cloudCatalog = catalog
                )
            } catch (_: Exception) {
                // Catalogue refresh failures leave the current state unchanged.
            }
        }
    }

    fun loadTier(userId: String, playerLanguageId: String = "") {
        // A blank user id resets to the free tier with no unlocks and an empty catalogue. This
        // happens synchronously, with no network call, and never sets isLoading.
        if (userId.isBlank()) {
            _state.value = _state.value.copy(
                unlockedModes = emptySet(),
                unlockedThemes = emptySet(),
                cloudCatalog = AndroidHostCloudCatalog(),
                tier = AndroidHostTier.free
            )
            return
        }
        viewModelScope.launch {
            // isLoading is raised and any previous error cleared before the first fetch. The UI
            // can show progress while the calls below are suspended.
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            // The four fetches run one after another in this coroutine. Each waits for the
            // previous one, and nothing is published until all have returned.
            val tier = repo.fetchHostTier(userId)
            val unlockedModes = repo.fetchHostUnlockedGameModes(userId)
            val unlockedThemes = repo.fetchHostUnlockedThemes(userId)
            val cloudCatalog = repo.fetchHostCloudCatalogue(playerLanguageId)
            // The state is read again here, after the fetches, rather than reusing the earlier
            // copy. Fields changed meanwhile, such as a catalogue refresh from
            // refreshPlatformStatusForHome, survive unless listed below. With maxPlayers 8 and an
            // empty catalogue message, trim() drops the trailing space after "8 players max.".
            _state.value = _state.value.copy(
                isLoading = false,
                unlockedModes = unlockedModes,
                unlockedThemes = unlockedThemes,
                cloudCatalog = cloudCatalog,
                tier = tier,
                statusMessage = "Android Host ${tier.displayName}: ${tier.maxPlayers} players max. ${cloudCatalog.message}".trim()
            )
        }
    }
}
