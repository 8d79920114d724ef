/*
 * Keeps a foreground service calling Sn24NotifHelper.checkAndShowNotification every 20 seconds
 * from creation until destruction. onCreate first shows the ongoing low-priority notification
 * needed for foreground status, then starts a loop on the main-thread handler. Each run of the
 * loop starts the check on a new thread and schedules the next run. onDestroy removes all pending
 * callbacks, which ends the loop.
 */
package com.telnolia.sarkarinaukri24

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Sn24LiveAlertService
 *
 * A foreground service that polls every 20 seconds for new job notifications.
 */
class Sn24LiveAlertService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val POLL_INTERVAL_MS = 20_000L // Fetch every 20 seconds

    private val checkRunnable = object : Runnable {
        override fun run() {
            // The check does blocking network I/O, so it runs off the main looper, and the helper
            // is synchronized, so a slow check makes later threads wait.
            Thread { Sn24NotifHelper.checkAndShowNotification(applicationContext) }.start()
            // The next run is scheduled right after the thread starts, so runs start 20 s apart
            // however long a check takes.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundIndicator()
        handler.post(checkRunnable)
    }

    private fun startForegroundIndicator() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                "sn24_bg_service",
                "Live Job Alert Service",
                NotificationManager.IMPORTANCE_MIN
            ).apply { setShowBadge(false) }
            nm.createNotificationChannel(ch)
        }
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, "sn24_bg_service")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("SarkariNaukri24 Live Alerts Active")
            .setContentText("Instant job notifications enabled")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()

        // On Android 10+ we should specify the foregroundServiceType
        val fsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // 9999 is the id of the ongoing notification, and fsType is 0 below Android 10.
        ServiceCompat.startForeground(this, 9999, notif, fsType)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each recreation after the system kills the service runs onCreate again, which restarts
        // the loop.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
