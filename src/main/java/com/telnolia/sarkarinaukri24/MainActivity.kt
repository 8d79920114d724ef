/*
 * Shows the site's latest-jobs JSON as a card list and swaps it for a full-screen WebView when a
 * card is tapped or the launching intent carries target_url. onCreate wires the views, starts the
 * first load, then starts the alert service and enqueues the periodic worker. loadJobs reads on a
 * plain thread and hands the parsed list to runOnUiThread. showArticle is the one switch between
 * list mode and article mode.
 */
package com.telnolia.sarkarinaukri24

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONArray

/**
 * The job list (pull down to reload), the article view that a card or an alert's target_url opens,
 * and the ad banner. Starts the live alert service and schedules the background check.
 */
class MainActivity : Activity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerJobs: RecyclerView
    private lateinit var articleWebView: WebView
    private lateinit var btnBackToList: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        recyclerJobs = findViewById(R.id.recyclerJobs)
        articleWebView = findViewById(R.id.articleWebView)
        btnBackToList = findViewById(R.id.btnBackToList)

        recyclerJobs.layoutManager = LinearLayoutManager(this)
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser.
        articleWebView.webViewClient = WebViewClient()
        btnBackToList.setOnClickListener { showArticle(false) }
        swipeRefresh.setOnRefreshListener { loadJobs() }
        findViewById<WebView>(R.id.adsterraBannerView).loadUrl("${Sn24NotifHelper.site}/ad-banner.html")
        loadJobs()
        // Runs after loadJobs starts, so the article appears at once. The later load result only
        // replaces the adapter and never changes visibility.
        intent.getStringExtra("target_url")?.let { openArticle(it) }

        ContextCompat.startForegroundService(this, Intent(this, Sn24LiveAlertService::class.java))
        // KEEP leaves an already enqueued request with this name in place, so a relaunch does not
        // restart the 15-minute schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "sn24_background_check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(Sn24BackgroundWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** Fetches the list off the main thread; a failed load leaves the list as it was. */
    private fun loadJobs() {
        swipeRefresh.isRefreshing = true
        Thread {
            val items = try {
                val conn = URL("${Sn24NotifHelper.site}/wp-json/sn24/v1/latest-jobs")
                    .openConnection() as HttpURLConnection
                // Without these millisecond limits, HttpURLConnection can wait indefinitely and
                // the spinner would never stop.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val arr = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
                // An HTTP error status makes inputStream throw into the catch. Missing keys become
                // empty strings through optString rather than failing.
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    JobItem(
                        o.optString("title"), o.optString("description"), o.optString("url"),
                        o.optString("category"), o.optString("date")
                    )
                }
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                if (items != null) recyclerJobs.adapter = JobAdapter(items) { openArticle(it.url) }
                // This runs on both paths, so the spinner stops even after a failed load.
                swipeRefresh.isRefreshing = false
            }
        }.start()
    }

    private fun openArticle(url: String) {
        articleWebView.loadUrl(url)
        showArticle(true)
    }

    private fun showArticle(show: Boolean) {
        swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
        articleWebView.visibility = if (show) View.VISIBLE else View.GONE
        btnBackToList.visibility = articleWebView.visibility
    }
}
