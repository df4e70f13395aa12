/*
 * Entry point for WorkManager: it reaches the shared update manager through the App container and
 * runs one silent check each time it executes.
 */
package com.ixmetra.app.core.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmetra.app.App

/**
 * 后台检查更新的任务。
 *
 * 拿不到 [App] 时返回 retry；否则静默检查一次后返回 success。
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? App ?: return Result.retry()
        // Success is returned as soon as checkSilently returns, and the check's outcome never
        // changes the Result.
        app.container.updateManager.checkSilently()
        return Result.success()
    }
}
