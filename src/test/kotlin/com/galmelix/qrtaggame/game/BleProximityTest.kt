/*
 * Checks the Bluetooth LE proximity controller: its token differs from one minute to the next, it
 * advertises the current token, and it picks a target from scan results. Robolectric is given BLE
 * support and an enabled adapter, and fake scan results are queued on the scanner shadow before
 * start. The state callback keeps the latest ProximityTaggingUiState, and after stop the target is
 * cleared and tagging shows as disabled.
 */
package com.galmelix.qrtaggame.game

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleProximityTest {
    @Test
    fun tokenChangesEachMinuteAndTheStrongestEnemyIsTheTarget() {
        // Minutes since the epoch, the unit this test passes to buildToken.
        val minute = System.currentTimeMillis() / 60_000L
        assertFalse(buildToken("srv", "near", minute).contentEquals(buildToken("srv", "near", minute + 1)))

        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val me = GamePlayer(playerId = "me", teamId = "red")
        val roster = listOf(me, GamePlayer(playerId = "mate", teamId = "red")) +
            listOf("near", "far", "weak").map { GamePlayer(playerId = it, handle = it.uppercase(), teamId = "blue") }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Players heard nearby: a teammate, however close, and a signal below -75 are never the target.
        listOf("mate" to -40, "weak" to -80, "far" to -70, "near" to -55).forEach { (playerId, rssi) ->
            val record = ScanRecord.parseFromBytes(byteArrayOf(12, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + buildPayload("srv", playerId))
            scanner.addScanResult(ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L))
        }
        var state = ProximityTaggingUiState()
        // The callback keeps only the latest state, so the asserts read whatever the controller
        // reported last.
        val controller = BleProximityController(context, "srv", me, roster, true, true) { state = it }
        controller.start()

        // The beacon carries this minute's token (the minute may have turned meanwhile).
        val advertised = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.manufacturerSpecificData[0xFFFF]
        val startedMinute = System.currentTimeMillis() / 60_000L
        // Either minute is accepted because the clock may cross a minute boundary between the two
        // readings. The advertised data is a leading byte 1 followed by the token.
        assertTrue(setOf(minute, startedMinute).any { (byteArrayOf(1) + buildToken("srv", "me", it)).contentEquals(advertised) })

        assertEquals("near", state.target?.playerId)
        assertEquals("NEAR", state.target?.handle)

        controller.stop()
        assertNull(state.target)
        assertFalse(state.enabled)
    }
}
