/*
 * Robolectric tests drive the activity, the notification helper, the live service and the worker
 * against a site whose base address comes from the sn24.site property. Some tests point that
 * property at /missing to force HTTP errors. Because the app reads on real threads, waitFor
 * interleaves main-looper time with real sleeps. Notification checks read the shadow
 * NotificationManager by the id the helper posts under.
 */
package com.telnolia.sarkarinaukri24

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder

import java.net.URL
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs against the stand-in site in stubs/site, served on the address that sn24.site gives. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val site = System.getProperty("sn24.site")
    /**
     * Declared with get(), so the shadow is looked up on each use instead of once at construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val firstJobUrl = "https://jobalerts.example/railway-clerk-2026/"

    // The host's part: a device creates the manifest's InitializationProvider, which starts WorkManager.
    @Before fun startProviders() { Robolectric.setupContentProvider(InitializationProvider::class.java) }

    /**
     * Puts back the address captured in site, so a test that redirects to /missing cannot break
     * the tests after it.
     */
    @After fun resetSite() { System.setProperty("sn24.site", site) }

    /** Runs the main looper until [done], while the app's threads talk to the site. */
    private fun waitFor(done: () -> Boolean) {
        // 400 rounds of 20 ms looper time plus 20 ms real sleep give the app's threads about 8 s
        // of wall time before the test fails.
        repeat(400) {
            // Advancing the paused main looper runs due tasks, which is how runOnUiThread results
            // from the load thread arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * setup() runs create through resume, so the load, the service start and the work enqueue have
     * all begun when this returns.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.webUrl(id: Int) = shadowOf(findViewById<WebView>(id)).lastLoadedUrl

    @Test fun listShowsTheSitesJobs() {
        val list = start().findViewById<RecyclerView>(R.id.recyclerJobs)
        waitFor { list.childCount > 0 }
        // childCount only shows that some cards were laid out. itemCount checks all three parsed
        // entries.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Railway", list.getChildAt(0).findViewById<TextView>(R.id.tvCategory).text)
    }

    @Test fun refreshAfterAFailedLoadShowsTheJobsAndStopsTheSpinner() {
        System.setProperty("sn24.site", "$site/missing")
        val activity = start()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        waitFor { !swipe.isRefreshing }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerJobs)
        assertNull(list.adapter)

        System.setProperty("sn24.site", site)
        // The private mListener field holds the listener that onCreate set. Calling onRefresh on
        // it through reflection runs loadJobs again, as a pull would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        pull.isAccessible = true
        (pull.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !swipe.isRefreshing }
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test fun tappingACardOpensItsArticleAndBackShowsTheList() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerJobs)
        waitFor { list.childCount > 0 }
        // The click calls openArticle synchronously, so the checks below need no waiting.
        list.getChildAt(0).performClick()
        assertEquals(firstJobUrl, activity.webUrl(R.id.articleWebView))
        val back = activity.findViewById<View>(R.id.btnBackToList)
        val swipe = activity.findViewById<View>(R.id.swipeRefresh)
        assertEquals(View.GONE, swipe.visibility)
        assertEquals(View.VISIBLE, back.visibility)

        back.performClick()
        assertEquals(View.VISIBLE, swipe.visibility)
        assertEquals(View.GONE, back.visibility)
    }

    @Test fun anAlertsTargetUrlOpensInTheApp() {
        val activity = start(Intent(app, MainActivity::class.java).putExtra("target_url", firstJobUrl))
        assertEquals(firstJobUrl, activity.webUrl(R.id.articleWebView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.articleWebView).visibility)
    }

    @Test fun bannerLoadsTheAdPage() {
        val url = start().webUrl(R.id.adsterraBannerView)
        assertEquals("$site/ad-banner.html", url)
        assertTrue(URL(url).readText().contains(">Ad<"))
    }

    @Test fun alertIsShownOnceAndNotOnAnHttpError() {
        System.setProperty("sn24.site", "$site/missing")
        Sn24NotifHelper.checkAndShowNotification(app)
        assertEquals(0, notifications.size())

        System.setProperty("sn24.site", site)
        Sn24NotifHelper.checkAndShowNotification(app)
        val alert = notifications.getNotification(42)
        assertEquals("sn24_live_updates", alert.channelId)
        assertEquals("Railway Clerk Recruitment 2026", "${alert.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        assertTrue(alert.extras.containsKey(Notification.EXTRA_PICTURE))
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(firstJobUrl, tap.getStringExtra("target_url"))

        // After the shade is cleared, a second check on the same data posts nothing. The same
        // alert is therefore not shown twice.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        Sn24NotifHelper.checkAndShowNotification(app)
        assertEquals(0, notifications.size())
    }

    @Test fun liveServiceIsInTheForegroundAndPollsEvery20sUntilDestroyed() {
        val service = Robolectric.buildService(Sn24LiveAlertService::class.java).create()
        val created = SystemClock.uptimeMillis()
        assertEquals(9999, shadowOf(service.get()).lastForegroundNotificationId)
        waitFor { notifications.getNotification(42) != null }
        val looper = shadowOf(Looper.getMainLooper())
        // The next queued main-looper task must fall exactly 20 s after creation, which is the
        // next poll.
        assertEquals(20_000, looper.nextScheduledTaskTime.toMillis() - created)
        service.destroy()
        // ZERO means nothing is left queued, so destroy must remove the pending poll.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test fun startStartsTheServiceAndSchedulesTheCheckThatPostsTheAlert() {
        start()
        assertEquals(Sn24LiveAlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sn24_background_check").get()
        // A single unfinished entry shows that the unique periodic work was enqueued.
        assertFalse(work.single().state.isFinished)

        // The worker runs directly instead of waiting for WorkManager, and it must post exactly
        // one alert.
        val worker = TestListenableWorkerBuilder.from(app, Sn24BackgroundWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(1, notifications.size())
    }
}
