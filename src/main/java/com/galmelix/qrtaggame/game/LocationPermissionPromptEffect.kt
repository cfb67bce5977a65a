package com.galmelix.qrtaggame.game

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger

@Composable
fun LocationPermissionPromptEffect(
    serverId: String?,
    playerId: String?,
    enabled: Boolean
) {
    val context = LocalContext.current
    // The server and player last asked for, kept across rotation so the dialog is not shown twice.
    var promptedKey by rememberSaveable { mutableStateOf("") }
    // LocationUploadEffect checks the permission itself, so the answer is only logged here.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        AndroidFirestoreUsageLogger.info("location_permission_result", "grants=$grants")
    }

    LaunchedEffect(enabled, serverId, playerId) {
        if (!enabled || serverId.isNullOrBlank() || playerId.isNullOrBlank()) return@LaunchedEffect
        val key = "$serverId/$playerId"
        // Asks once per joined server and player, and never while precise location is granted.
        if (key == promptedKey || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) return@LaunchedEffect
        promptedKey = key
        permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }
}
