package com.telnolia.sarkarinaukri24

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object Sn24NotifHelper {

    /** The site's address: the system property sn24.site, read on every use. */
    val site: String get() = System.getProperty("sn24.site", "https://jobalerts.example")
    private val NOTIF_API_URL get() = "$site/wp-json/sn24/v1/latest-notification"

    /**
     * Fetches the latest notification from the WordPress REST API and shows
     * a native Android notification if it's a new one we haven't shown before.
     * Runs synchronously — call this from a background thread / WorkManager.
     */
    @Synchronized
    fun checkAndShowNotification(context: Context) {
        val prefs: SharedPreferences
        val jsonStr: String
        try {
            prefs = context.getSharedPreferences("sn24_app_prefs", Context.MODE_PRIVATE)
            val url = URL(NOTIF_API_URL)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Cache-Control", "no-cache")
            }
            // An HTTP error status makes inputStream throw, so that round is skipped by the catch
            // below.
            jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return // Network or read failure — silently skip
        }

        try {
            val json = JSONObject(jsonStr)
            // A missing id becomes 0, which the check below treats as nothing to show.
            val nid = json.optInt("id", 0)
            val lastShown = prefs.getInt("last_shown_nid", 0)

            // Only show if this is a genuinely new notification
            if (nid <= 0 || nid == lastShown) return

            // Saved before the image download and display, so a failure after this point never
            // retries the same id. Only equality is compared: with 42 stored, a later 41 is shown
            // again.
            prefs.edit().putInt("last_shown_nid", nid).apply()

            val title = json.optString("title", "SarkariNaukri24 Update")
            val body = json.optString("body", "Tap to read full details.")
            val targetUrl = json.optString("target_url", "https://jobalerts.example/")
            val imageUrl = json.optString("image_url", "")

            // Try to download the featured image for a big-picture notification
            var bigBitmap: Bitmap? = null
            if (imageUrl.isNotEmpty()) {
                try {
                    // A failed or undecodable download leaves the bitmap null and the alert goes
                    // out without a picture.
                    val imageConn = URL(imageUrl).openConnection().apply {
                        connectTimeout = 8000
                        readTimeout = 8000
                    }
                    bigBitmap = imageConn.getInputStream().use { BitmapFactory.decodeStream(it) }
                } catch (_: Exception) {}
            }

            showJobAlertNotification(context, nid, title, body, targetUrl, bigBitmap)
        } catch (e: Exception) {
            // JSON parse error — ignore
        }
    }

    private fun showJobAlertNotification(
        context: Context,
        nid: Int,
        title: String,
        body: String,
        targetUrl: String,
        bigBitmap: Bitmap?
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create high-priority channel (required for heads-up / lock screen popup on Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel keeps importance the user changed, so this runs on
            // every alert.
            val ch = NotificationChannel(
                "sn24_live_updates",
                "SarkariNaukri24 Alerts",
                NotificationManager.IMPORTANCE_HIGH
            )
            nm.createNotificationChannel(ch)
        }

        // PendingIntent opens the app at the given URL
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("target_url", targetUrl)
        }
        // Request code nid gives each alert its own PendingIntent, so a tap keeps its own
        // target_url instead of being overwritten by a later alert.
        val pi = PendingIntent.getActivity(
            context, nid, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, "sn24_live_updates")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)

        if (bigBitmap != null) {
            builder.setLargeIcon(bigBitmap)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bigBitmap)
                    .bigLargeIcon(null as Bitmap?)
            )
        }

        // Notification id is nid, so different alerts stack; only nid 9999 would replace the
        // service's ongoing notification.
        nm.notify(nid, builder.build())
    }
}
