package prcj

import android.app.PendingIntent
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.MyWorker
import prcj.common.Notification
import prcj.common.service.BackgroundService
import prcj.googledrive.PhotoShareSync
import java.util.concurrent.Executors

class BackgroundTest : AppTest() {
    /**
     * HashMap(...) copies the real tasks when the test object is built, before any test replaces
     * them, so restoreTasks can put them back.
     */
    private val saved = HashMap(BackgroundService.methodMap)
    private val reached = ArrayList<Pair<String, Map<String, Any?>?>>()

    // Each task only notes that it was reached
    private fun recordTasks() {
        for (task in saved.keys) BackgroundService.methodMap[task] = { _, data -> reached.add(task to data) }
    }

    @After
    fun restoreTasks() {
        // Clearing first drops any key a test added, so the map ends with exactly the saved
        // entries.
        BackgroundService.methodMap.clear()
        BackgroundService.methodMap.putAll(saved)
    }

    private fun startCommand(data: String?) {
        val intent = Intent(app, BackgroundService::class.java)
        data?.let { intent.putExtra("data", it) }
        Robolectric.buildService(BackgroundService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun startCommandReachesItsTarget() {
        // Every known task is listed here, so a new task makes this fail until it is added.
        assertEquals(setOf("MediaCompress", "LocationTrack", "AllSync", "PhotoShareSync"), saved.keys)
        recordTasks()
        startCommand(Buff.stringify(mapOf("target" to "AllSync", "action" to "force_id", "qid" to "q1")))
        assertEquals(listOf("AllSync" to mapOf("target" to "AllSync", "action" to "force_id", "qid" to "q1")), reached)
        // A missing extra, a map without a target and an unknown target each reach no task, so the
        // count stays at the one call above.
        startCommand(null)
        startCommand(Buff.stringify(mapOf("action" to "x")))
        startCommand(Buff.stringify(mapOf("target" to "FFMPeg")))
        assertEquals(1, reached.size)
    }

    @Test
    fun wakeStartsTheTasksThatConfigTurnsOn() {
        recordTasks()
        config("bg_photo_compress" to true, "bg_location_track" to true)
        BackgroundService.wake(app)
        // Only the tasks whose config flag is true are started, in this order, and they get no
        // data.
        assertEquals(listOf("MediaCompress" to null, "LocationTrack" to null), reached)
        reached.clear()
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        // the scheduler's parameters, which the service does not read
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // the tasks run on threads of their own, so the job is done when it returns
        assertFalse(service.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters))
        // onStartJob wakes the same two tasks as wake, since the config is unchanged.
        assertEquals(2, reached.size)
        reached.clear()
        val worker = TestWorkerBuilder.from(app, MyWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // The worker wakes the same tasks and reports success.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(2, reached.size)
    }

    @Test
    fun backgroundScheduleEnqueuesKeepAwake() {
        recordTasks()
        // This must come before app.onCreate so the scheduling done there goes to the test
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        config("bg_schedule" to true)
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("KeepAwake").get()
        // single() also checks that the unique work was enqueued only once.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun notificationButtonsSendTheirDataBack() {
        start()
        Notification(null, 3, "Sync", "a.jpg", hashMapOf("target" to "AllSync", "action" to "stop_bg_sync"), "Stop Sync", null, 0, 0, false, app)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(3)
        val button = posted.actions.single()
        assertEquals("Stop Sync", button.title)
        button.actionIntent.send()
        // Sending the PendingIntent starts the service through the main looper, which idle runs.
        idle()
        val service = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, service.component!!.className)
        // The button's map comes back as Buff text in the "data" extra.
        assertEquals(mapOf("target" to "AllSync", "action" to "stop_bg_sync"), Buff.parse(service.getStringExtra("data")!!))
    }

    @Test
    fun photoShareSyncActions() {
        PhotoShareSync.onReceive(app, hashMapOf("action" to "force_id", "qid" to "q9"))
        assertEquals("q9", PhotoShareSync.forceId)
        PhotoShareSync.onReceive(app, hashMapOf("action" to "stop_bg_sync", "qid" to "q9"))
        assertTrue(PhotoShareSync.stop)
        // These live on PhotoShareSync itself, so they are reset for the tests that follow.
        PhotoShareSync.stop = false
        PhotoShareSync.forceId = null
    }
}
