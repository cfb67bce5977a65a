/*
 * Runs a Bluetooth LE proximity loop for tagging. It can advertise a beacon that carries a
 * rotating token for the current player, and it can scan for other players' beacons. Scan results
 * are matched to roster players by recomputing tokens, filtered for self, teammates and dead
 * players, and kept in seenTargets with their signal strength. publishState prunes stale entries,
 * picks the strongest in-range target and pushes a ProximityTaggingUiState through onStateChanged,
 * and a main-looper runnable repeats this every 500 ms while started. logOnce keeps diagnostic
 * logging to one entry per reason and key for the life of the instance.
 */
package com.galmelix.qrtaggame.game

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger

internal class BleProximityController(
    private val context: Context,
    private val serverId: String,
    private val currentPlayer: GamePlayer,
    private val players: List<GamePlayer>,
    private val advertiseEnabled: Boolean,
    private val scanEnabled: Boolean,
    private val onStateChanged: (ProximityTaggingUiState) -> Unit
) {
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter = bluetoothManager?.adapter
    private val advertiser = adapter?.bluetoothLeAdvertiser
    private val scanner: BluetoothLeScanner? = adapter?.bluetoothLeScanner
    /**
     * Holds the latest sighting per player ID. Each accepted result overwrites it, stop clears it,
     * and publishState chooses among entries by RSSI rather than by insertion order.
     */
    private val seenTargets = linkedMapOf<String, ProximityTagTarget>()
    /**
     * Holds the "reason:key" strings already sent. Nothing removes them, so stop does not reset
     * this set and a second start on the same instance logs no new start entry.
     */
    private val loggedReasons = linkedSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start and stop against repeated calls, and tells refreshRunnable to stop
     * rescheduling.
     */
    private var started = false
    /**
     * Only the advertise success callback sets this to true. startAdvertising merely requests the
     * beacon, so the flag stays false until the stack confirms it.
     */
    private var advertising = false
    private var scanning = false

    /**
     * Reposts itself every 500 ms so stale targets age out and the UI refreshes even when no scan
     * results arrive. The started check makes a refresh that is still queued exit without
     * publishing.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (!started) return
            publishState("BLE proximity active.")
            handler.postDelayed(this, 500L)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            advertising = true
            publishState("BLE beacon active.")
            logOnce(
                "ble_proximity_advertise_started",
                "advertise_started",
                "player=${currentPlayer.playerId}"
            )
        }

        override fun onStartFailure(errorCode: Int) {
            advertising = false
            publishState("BLE beacon failed: $errorCode")
            logOnce(
                "ble_proximity_advertise_failed",
                "advertise_failed:$errorCode",
                "errorCode=$errorCode player=${currentPlayer.playerId}"
            )
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        // Batched results take the same path as single results.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::handleScanResult)
        }

        // Clears scanning so publishState stops reporting a scan. The error code is part of the
        // log key, so each distinct code is logged once.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            publishState("BLE scan failed: $errorCode")
            logOnce(
                "ble_proximity_scan_failed",
                "scan_failed:$errorCode",
                "errorCode=$errorCode player=${currentPlayer.playerId}"
            )
        }
    }

    /**
     * Requests advertising and scanning as enabled, then publishes once and schedules the refresh
     * loop. A second call is ignored until stop runs.
     */
    fun start() {
        if (started) return
        started = true
        val teamId = currentPlayer.teamId.ifBlank { "none" }
        logOnce(
            "ble_proximity_controller_start",
            "start",
            "player=${currentPlayer.playerId} " +
                "team=$teamId " +
                "alive=${currentPlayer.isAlive} " +
                "advertise=$advertiseEnabled scan=$scanEnabled " +
                "roster=${players.size} enemies=${countEligibleEnemiesForDiagnostics()}"
        )
        // No adapter, Bluetooth switched off or no LE feature each end start here, with an
        // unavailable state and no refresh loop.
        if (adapter == null || !adapter.isEnabled || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            onStateChanged(
                ProximityTaggingUiState(
                    enabled = true,
                    unavailable = true,
                    message = "Bluetooth LE is unavailable or off."
                )
            )
            logOnce(
                "ble_proximity_unavailable",
                "unavailable",
                "adapter=${adapter != null} " +
                    "btOn=${adapter?.isEnabled == true} " +
                    "le=${context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)}"
            )
            // started stays true on this path, so further start calls return at once until stop is
            // called.
            return
        }
        if (advertiseEnabled) {
            startAdvertising()
        }
        if (scanEnabled) {
            startScanning()
        }
        publishState("BLE proximity active.")
        handler.postDelayed(refreshRunnable, 500L)
    }

    /**
     * Order matters here. started is cleared first so any queued refresh exits, then both radios
     * are stopped with errors ignored, flags and targets are reset, and a final paused state is
     * sent without going through publishState.
     */
    fun stop() {
        if (!started) return
        started = false
        handler.removeCallbacks(refreshRunnable)
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (_: Exception) {
        }
        try {
            scanner?.stopScan(scanCallback)
        } catch (_: Exception) {
        }
        // These are reset directly because stopping the radios triggers no callback here that
        // would clear them.
        advertising = false
        scanning = false
        seenTargets.clear()
        logOnce(
            "ble_proximity_controller_stop",
            "stop",
            "player=${currentPlayer.playerId}"
        )
        onStateChanged(
            ProximityTaggingUiState(
                enabled = false,
                message = "BLE proximity paused."
            )
        )
    }

    private fun startAdvertising() {
        // Without an advertiser the scan side can still run. This message shows only if scanning
        // is not active, because publishState prefers the scanning message.
        val bleAdvertiser = advertiser ?: run {
            advertising = false
            publishState("BLE advertiser unavailable on this device.")
            logOnce(
                "ble_proximity_advertise_unavailable",
                "advertise_unavailable",
                "player=${currentPlayer.playerId}"
            )
            return
        }
        // Receivers recompute tokens from their own serverId in matchPayloadToPlayer, so this
        // payload is recognized only where that recomputation agrees with it.
        val payload = buildPayload(serverId, currentPlayer.playerId)
        // Uses low power and a non-connectable beacon. A timeout of 0 means the advertisement has
        // no time limit and runs until stopAdvertising is called in stop.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
            .setConnectable(false)
            .setTimeout(0)
            .build()
        // Only the manufacturer data carries identity; the device name is left out.
        val data = AdvertiseData.Builder()
            .addManufacturerData(ProximityManufacturerId, payload)
            .setIncludeDeviceName(false)
            .build()
        try {
            bleAdvertiser.startAdvertising(settings, data, advertiseCallback)
            logOnce(
                "ble_proximity_advertise_start_requested",
                "advertise_start_requested",
                "player=${currentPlayer.playerId} payloadBytes=${payload.size}"
            )
        } catch (e: Exception) {
            advertising = false
            publishState("BLE beacon failed: ${e.message ?: e.javaClass.simpleName}")
            logOnce(
                "ble_proximity_advertise_start_exception",
                "advertise_start_exception:${e.javaClass.simpleName}",
                "message=${e.message ?: e.javaClass.simpleName}"
            )
        }
    }

    private fun startScanning() {
        val bleScanner = scanner ?: run {
            scanning = false
            publishState("BLE scanner unavailable on this device.")
            logOnce(
                "ble_proximity_scan_unavailable",
                "scan_unavailable",
                "player=${currentPlayer.playerId}"
            )
            return
        }
        // A one-byte pattern with mask 0xFF makes the stack pass only beacons whose first
        // manufacturer byte equals ProximityTokenVersion. matchPayloadToPlayer checks that byte
        // again.
        val filters = listOf(
            ScanFilter.Builder()
                .setManufacturerData(
                    ProximityManufacturerId,
                    byteArrayOf(ProximityTokenVersion),
                    byteArrayOf(0xFF.toByte())
                )
                .build()
        )
        // A report delay of 0 asks for each result through onScanResult rather than in batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setReportDelay(0L)
            .build()
        try {
            // Set before the call because scans have no success callback. The catch block and
            // onScanFailed undo it.
            scanning = true
            bleScanner.startScan(filters, settings, scanCallback)
            logOnce(
                "ble_proximity_scan_start_requested",
                "scan_start_requested",
                "player=${currentPlayer.playerId} roster=${players.size} enemies=${countEligibleEnemiesForDiagnostics()}"
            )
        } catch (e: Exception) {
            scanning = false
            publishState("BLE scan failed: ${e.message ?: e.javaClass.simpleName}")
            logOnce(
                "ble_proximity_scan_start_exception",
                "scan_start_exception:${e.javaClass.simpleName}",
                "message=${e.message ?: e.javaClass.simpleName}"
            )
        }
    }

    /**
     * Rejections return early in this order: no record or manufacturer data, unknown token, self,
     * teammate, dead. Weak signals are still stored.
     */
    private fun handleScanResult(result: ScanResult) {
        val record = result.scanRecord ?: return
        val payload = record.getManufacturerSpecificData(ProximityManufacturerId) ?: return
        val now = System.currentTimeMillis()
        // The unmatched log key uses the first three payload bytes in hex, so each distinct prefix
        // is logged once.
        val matchedPlayer = matchPayloadToPlayer(payload, now) ?: run {
            logOnce(
                "ble_proximity_scan_unmatched_token",
                "unmatched:${payload.take(3).joinToString("") { "%02x".format(it.toInt() and 0xff) }}",
                "rssi=${result.rssi} payloadBytes=${payload.size} roster=${players.size}"
            )
            return
        }
        val dedupeKey = "matched:${matchedPlayer.playerId}"
        logOnce(
            "ble_proximity_scan_matched_player",
            dedupeKey,
            "target=${matchedPlayer.playerId} handle=${matchedPlayer.handle} " +
                "team=${matchedPlayer.teamId.ifBlank { "none" }} " +
                "alive=${matchedPlayer.isAlive} rssi=${result.rssi} " +
                "currentTeam=${currentPlayer.teamId.ifBlank { "none" }}"
        )
        // Player IDs are compared case-insensitively, as in countEligibleEnemiesForDiagnostics.
        if (matchedPlayer.playerId.equals(currentPlayer.playerId, ignoreCase = true)) {
            logOnce(
                "ble_proximity_target_rejected_self",
                "self:${matchedPlayer.playerId}",
                "target=${matchedPlayer.playerId} rssi=${result.rssi}"
            )
            return
        }
        // Team filtering applies only when the current player has a team. With a blank current
        // team every other living player counts, and a target with a blank team never equals a
        // non-blank current team.
        if (currentPlayer.teamId.isNotBlank() && matchedPlayer.teamId.equals(currentPlayer.teamId, ignoreCase = true)) {
            logOnce(
                "ble_proximity_target_rejected_same_team",
                "same_team:${matchedPlayer.playerId}:${matchedPlayer.teamId}",
                "target=${matchedPlayer.playerId} targetTeam=${matchedPlayer.teamId.ifBlank { "none" }} " +
                    "currentTeam=${currentPlayer.teamId.ifBlank { "none" }} rssi=${result.rssi}"
            )
            return
        }
        if (!matchedPlayer.isAlive) {
            logOnce(
                "ble_proximity_target_rejected_dead",
                "dead:${matchedPlayer.playerId}",
                "target=${matchedPlayer.playerId} team=${matchedPlayer.teamId.ifBlank { "none" }} " +
                    "rssi=${result.rssi}"
            )
            return
        }
        // This branch only logs. The target is still recorded below, and publishState ignores it
        // until a later result reaches the minimum.
        if (result.rssi < ProximityMinimumRssi) {
            logOnce(
                "ble_proximity_target_rejected_weak_rssi",
                "weak:${matchedPlayer.playerId}",
                "target=${matchedPlayer.playerId} rssi=${result.rssi} minimum=$ProximityMinimumRssi"
            )
        }
        // Replaces any earlier entry for this player, refreshing rssi and lastSeenMillis so the
        // freshness window in publishState starts again.
        seenTargets[matchedPlayer.playerId] = ProximityTagTarget(
            matchedPlayer.playerId,
            matchedPlayer.handle,
            result.rssi,
            now,
            matchedPlayer.teamId
        )
        logOnce(
            "ble_proximity_target_accepted",
            "accepted:${matchedPlayer.playerId}",
            "target=${matchedPlayer.playerId} handle=${matchedPlayer.handle} " +
                "team=${matchedPlayer.teamId.ifBlank { "none" }} rssi=${result.rssi} " +
                "inRange=${result.rssi >= ProximityMinimumRssi}"
        )
        publishState("BLE target nearby.")
    }

    /**
     * Walks the roster in order and returns the first player whose token for the bucket before, at
     * or after now equals the received token. Each candidate costs up to three buildToken calls.
     */
    private fun matchPayloadToPlayer(payload: ByteArray, nowMillis: Long): GamePlayer? {
        // The payload needs at least nine bytes: a version byte followed by an eight-byte token.
        // Any extra bytes are ignored.
        if (payload.size < 9 || payload[0] != ProximityTokenVersion) return null
        val token = payload.copyOfRange(1, 9)
        // Integer division gives the bucket index. For example, with now at 10.5 buckets the index
        // is 10, and buckets 9, 10 and 11 are tried, which tolerates some clock difference between
        // devices.
        val minuteIndex = nowMillis / ProximityTokenBucketMillis
        // Accept tokens from the previous, current or next minute.
        return players.firstOrNull { candidate ->
            !candidate.playerId.isNullOrBlank() && (-1L..1L).any { offset ->
                buildToken(serverId, candidate.playerId, minuteIndex + offset).contentEquals(token)
            }
        }
    }

    /**
     * Called from the refresh loop, the callbacks and scan handling. The passed message is shown
     * only when there is no in-range target and neither scanning nor advertising is active.
     */
    private fun publishState(message: String) {
        val now = System.currentTimeMillis()
        // Entries not seen within ProximityFreshMillis are dropped before choosing. A player who
        // goes quiet therefore leaves the UI within that window plus up to 500 ms of refresh
        // delay.
        seenTargets.entries.removeAll { (_, target) ->
            now - target.lastSeenMillis > ProximityFreshMillis
        }
        // Among fresh targets at or above ProximityMinimumRssi, the strongest wins. RSSI is
        // negative dBm, so -55 beats -70.
        val bestTarget = seenTargets.values
            .filter { it.rssi >= ProximityMinimumRssi }
            .maxByOrNull { it.rssi }
        onStateChanged(
            ProximityTaggingUiState(
                enabled = true,
                advertising = advertising,
                scanning = scanning,
                unavailable = false,
                message = when {
                    bestTarget != null -> "BLE target in tag range."
                    scanning -> "Scanning for nearby players."
                    advertising -> "BLE beacon active. Open radar to scan."
                    else -> message
                },
                target = bestTarget
            )
        )
    }

    /**
     * Applies the same self, team and alive tests as handleScanResult, without signal strength. It
     * is used only in log text.
     */
    private fun countEligibleEnemiesForDiagnostics(): Int = players.count { candidate ->
        !candidate.playerId.isNullOrBlank() &&
            !candidate.playerId.equals(currentPlayer.playerId, ignoreCase = true) &&
            candidate.isAlive &&
            (
                currentPlayer.teamId.isBlank() ||
                    !candidate.teamId.equals(currentPlayer.teamId, ignoreCase = true)
                )
    }

    /**
     * Deduplicates on reason plus key, so reasons whose key includes a player ID or an error code
     * log once per distinct value.
     */
    private fun logOnce(reason: String, key: String, extra: String = "") {
        if (loggedReasons.add("$reason:$key")) {
            AndroidFirestoreUsageLogger.info(reason, extra)
        }
    }
}
