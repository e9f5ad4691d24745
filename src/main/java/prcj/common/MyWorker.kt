/*
 * A WorkManager worker whose only job is to wake BackgroundService with the application context
 * and then report success unconditionally.
 */
package prcj.common

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import prcj.common.service.BackgroundService

class MyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): ListenableWorker.Result {
        BackgroundService.wake(applicationContext)
        return Result.success()
    }
}
