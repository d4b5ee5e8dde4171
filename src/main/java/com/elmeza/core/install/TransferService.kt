package com.elmeza.core.install

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the transfer queue alive.
 *
 * A download is only as alive as its process. A foreground service's
 * notification is what lets the system keep that process for the duration
 * of a transfer, surviving the app leaving to the background or the screen
 * going off.
 */
class TransferService : Service() {

    /** Foreground first; not recreated if killed. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground promptly or
        // the system stops the app. Every start reposts the same NOTIFY_ID, so repeated calls keep
        // one notification.
        startForeground(NOTIFY_ID, buildNotification())
        // After the process is killed the service stays down until ensureRunning is called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        // Channels exist only from API 26. Recreating an existing channel keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL,
                "后台下载",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "下载进行时保持任务在后台运行"
                setShowBadge(false)
            }
            manager?.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载")
            .setContentText("下载任务在后台继续运行")
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    companion object {
        /**
         * Changing this id makes a new channel, and user settings on the old one are lost.
         */
        private const val CHANNEL = "nextdays.transfers.running"
        private const val NOTIFY_ID = 900
        fun ensureRunning(context: Context) {
            // Best-effort: failure to start a foreground lifecycle must never interrupt downloads.
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, TransferService::class.java),
                )
            }
        }

        fun stop(context: Context) {
            // Best-effort cleanup only.
            runCatching {
                context.stopService(Intent(context, TransferService::class.java))
            }
        }
    }
}
