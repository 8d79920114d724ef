package com.telnolia.sarkarinaukri24

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background Worker — checks once for a new notification when run by WorkManager.
 * The primary real-time polling is done by [Sn24LiveAlertService] (every 20s).
 */
class Sn24BackgroundWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Always reports success, even when the fetch or parse fails inside the helper, so WorkManager
     * never retries this run.
     */
    override fun doWork(): Result {
        Sn24NotifHelper.checkAndShowNotification(applicationContext)
        return Result.success()
    }
}
