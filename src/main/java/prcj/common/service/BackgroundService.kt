/*
 * Runs background features that register themselves by name in the shared methodMap. Loading the
 * companion object loads each optional feature class by name, and each class's own init adds its
 * handler under a key. onStartCommand and onStartJob both call wake. wake runs the handler of each
 * feature whose Appl.bg_* flag is set and whose key is present, passing null data. onReceiveAction
 * instead parses the intent's "data" extra with Buff and calls the handler named by its "target"
 * field, passing the parsed map. Errors are logged and not rethrown.
 */
package prcj.common.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.Util
import prcj.common.getAppl

class BackgroundService: JobService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            wake(baseContext)
            if (intent?.getStringExtra("data") != null) {
                onReceiveAction(baseContext, intent)
            }
        } catch (e: Throwable)
        { Util.log(e) }

        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, which the null check above handles by running wake and no dispatch.
        return START_STICKY
    }

    // wake hands the work to threads of its own, so the job itself is done
    override fun onStartJob(params: JobParameters): Boolean {
        wake(baseContext)
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the job scheduler to reschedule the job when it is stopped early.
        return true
    }

    companion object {
        /**
         * Keys are the names that features register, such as "LocationTrack"; a later put under
         * the same key replaces the handler.
         */
        val methodMap = HashMap<String, (Context, HashMap<String, Any?>?) -> Unit>()

        fun onReceiveAction(context: Context, intent: Intent) {
            try {
                getAppl(context)
                val dataStr = intent.getStringExtra("data")?: kotlin.run {
                    Util.log("Null dataStr in sendAction")
                    return
                }
                val data = Buff.parse(dataStr) as HashMap<String, Any?>
                val target = data["target"] as String?: kotlin.run {
                    Util.log("Null target in sendAction")
                    return
                }

                // A target with no registered handler makes !! throw, and the catch only logs it.
                methodMap[target]!!(context, data)
            } catch (e: Throwable) { Util.log(e) }
        }

        fun wake(context: Context) {
            Util.debug_log(context, "BackgroundService wake")
            Util.log("BackgroundService wake")
            try {
                Thread.sleep(1000)
                getAppl(context)
                if (Appl.bg_ffmpeg && methodMap.containsKey("FFMPeg")) {
                    methodMap["FFMPeg"]!!(context, null)
                }
                if (Appl.bg_photo_compress && methodMap.containsKey("MediaCompress")) {
                    methodMap["MediaCompress"]!!(context, null)
                }
                if (Appl.bg_drive_sync && methodMap.containsKey("AllSync")) {
                    methodMap["AllSync"]!!(context, null)
                }
                if (Appl.bg_photo_share_sync && methodMap.containsKey("PhotoShareSync")) {
                    methodMap["PhotoShareSync"]!!(context, null)
                }
                if (Appl.bg_location_track && methodMap.containsKey("LocationTrack")) {
                    methodMap["LocationTrack"]!!(context, null)
                }
            } catch (e: Throwable) { Util.log(e) }
        }

        init {
            // loading the optional feature classes lets them register themselves in methodMap
            for (className in arrayOf("prcj.ffmpeg.FFMPeg",
                "prcj.common.service.MediaCompress",
                "prcj.common.service.LocationTrack",
                "prcj.common.service.AllSync",
                "prcj.googledrive.PhotoShareSync"
            )) {
                try {
                    // Classes absent from the build are skipped, so their features simply have no
                    // entry in methodMap.
                    Class.forName(className)
                }
                catch (e: ClassNotFoundException) {}
            }
        }
    }
}
