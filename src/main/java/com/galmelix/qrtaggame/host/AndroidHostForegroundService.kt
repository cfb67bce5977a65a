/*
 * Runs a foreground service that keeps a hosting session alive behind an ongoing low-priority
 * notification. Callers start it with the intent from startIntent, whose extras onStartCommand
 * reads back into the notification text before calling startForeground. The channel is created in
 * onCreate so it exists before anything is posted on it.
 */
package com.galmelix.qrtaggame.host

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.galmelix.qrtaggame.R

class AndroidHostForegroundService : Service() {
    companion object {
        private const val CHANNEL_ID = "android_host_lobby"
        private const val NOTIFICATION_ID = 3101
        private const val EXTRA_SERVER_ID = "serverId"
        private const val EXTRA_GAME_ID = "gameId"
        private const val EXTRA_PLAYER_LIMIT = "playerLimit"

        /**
         * These extra keys must match the reads in onStartCommand; maxPlayers travels under the
         * player-limit key.
         */
        fun startIntent(context: Context, session: AndroidHostSession): Intent {
            return Intent(context, AndroidHostForegroundService::class.java).apply {
                putExtra(EXTRA_SERVER_ID, session.serverId)
                putExtra(EXTRA_GAME_ID, session.gameId)
                putExtra(EXTRA_PLAYER_LIMIT, session.maxPlayers)
            }
        }

        fun stopIntent(context: Context): Intent {
            return Intent(context, AndroidHostForegroundService::class.java)
        }
    }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val serverId = intent?.getStringExtra(EXTRA_SERVER_ID).orEmpty()
        intent?.getStringExtra(EXTRA_GAME_ID)
        // A missing intent or extra yields 0, which leaves the cap out of the text.
        val playerLimit = intent?.getIntExtra(EXTRA_PLAYER_LIMIT, 0) ?: 0
        // With a cap of 8 and server id "abcdef123456", the text is "Android host lobby is running
        // • 8 player cap • 123456".
        val contentText = buildString {
            append("Android host lobby is running")
            if (playerLimit > 0) {
                append(" • ")
                append(playerLimit)
                append(" player cap")
            }
            if (serverId.isNotBlank()) {
                append(" • ")
                append(serverId.takeLast(6))
            }
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.splash_icon)
            .setContentTitle("Hosting Oops, You're Dead")
            .setContentText(contentText)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "$contentText\nKeep this phone awake and online while players join."
                )
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // A fixed id means each later start command replaces the same notification instead of
        // adding another.
        startForeground(NOTIFICATION_ID, notification)
        // After the system kills the service, it recreates it with a null intent, which the
        // null-safe reads above turn into defaults.
        return START_STICKY
    }

    /**
     * Re-registering an existing channel id does not add a second channel, so this is harmless on
     * every onCreate.
     */
    private fun ensureNotificationChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Android Host",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows when this phone is hosting an Oops, You're Dead lobby."
        }
        manager.createNotificationChannel(channel)
    }
}
