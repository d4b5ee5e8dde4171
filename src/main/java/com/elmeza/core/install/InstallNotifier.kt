/*
 * Shows one notification per download or install task. progress posts an ongoing progress bar, and
 * done replaces it with a dismissable result under the same id. Both go through post, which maps
 * the task id onto a notification id and swallows any posting error, so a denied notification
 * permission never reaches the task.
 */
package com.elmeza.core.install

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 下载 / 安装任务的通知：进度条，完成或失败时换成结果。每个任务一条，按任务 id 区分。
 */
class InstallNotifier(context: Context) {
    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)

    /**
     * Registered at construction so the channel exists before the first post.
     */
    init {
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("下载与安装")
                .build(),
        )
    }

    /** [fraction] 为 0..1 的进度。 */
    fun progress(id: Long, name: String, fraction: Float) = post(
        id,
        builder(name, android.R.drawable.stat_sys_download)
            .setContentText("下载中 ${(fraction * 100).toInt()}%")
            .setProgress(100, (fraction * 100).toInt(), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true),
    )

    /**
     * Auto-cancel lets a tap dismiss the finished notification.
     */
    fun done(id: Long, name: String, text: String) = post(
        id,
        builder(name, android.R.drawable.stat_sys_download_done)
            .setContentText(text)
            .setAutoCancel(true),
    )

    private fun builder(name: String, icon: Int) = NotificationCompat.Builder(appContext, CHANNEL)
        .setSmallIcon(icon)
        .setContentTitle(name)

    /** 没有通知权限时系统会拒绝；通知只是附带的，失败不影响任务。 */
    @SuppressLint("MissingPermission")
    private fun post(id: Long, builder: NotificationCompat.Builder) {
        // Task id 3 becomes notification id 1003, and reusing that id makes each post replace the
        // task's previous notification.
        runCatching { manager.notify(NOTIFY_BASE + id.toInt(), builder.build()) }
    }

    private companion object {
        const val CHANNEL = "nextdays.transfers"
        /** 与 TransferService 的前台通知（900）错开。 */
        const val NOTIFY_BASE = 1000
    }
}
