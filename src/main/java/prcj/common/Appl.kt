/*
 * Base Application that fills the companion object's app-wide state when the app starts: identity,
 * version, config flags, storage folders and notification channel IDs. The built-in config comes
 * from a string resource decoded by Buff.parseHex. A JSON file in the external "config" folder
 * overrides it, but only when that file's "key" matches the built-in one. Two receivers that other
 * apps cannot reach pass an optional "data" string on to MyMainActivity or BackgroundService. When
 * bg_schedule is set, the service is woken and periodic work is queued. readConfig runs before
 * preInit, the folder setup and the scheduling, because debug and bg_schedule come from config and
 * steer those steps.
 */
package prcj.common

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import prcj.app.MyMainActivity
import prcj.app.R
import prcj.common.service.BackgroundService

@Suppress("MemberVisibilityCanBePrivate")
abstract class Appl: Application() {

    /**
     * Most steps sit in their own try block, so a failure is logged and the later steps still run;
     * DocFile.init, preInit and the lifecycle registration are outside any try.
     */
    fun init() {
        super.onCreate()
        _context = this

        // These defaults are set first so that readConfig can replace debug with the configured
        // value.
        debug = false
        applId = getString(R.string.applId)
        versionCode = 26
        versionName = "1.0.26"

        notification_icon = R.drawable.notification_icon
        ic_close = R.drawable.ic_close

        try {
            // If reading fails partway, the keys already copied into config stay, and the
            // remaining fields keep their defaults.
            readConfig()
        } catch(ex: Throwable) {
            Util.log(ex)
        }
        // Subclass hook that runs after config is loaded, so overrides can read config values and
        // can change the ACTION_ strings before the receivers below are registered.
        preInit()

        DocFile.init(this)

        try {
            // listFiles returns null when the folder cannot be listed, and instant is set to true
            // in that case.
            instant = File("/storage/").listFiles() == null
            // Example: with debug true and instant false, downloads go to the external "download"
            // folder; every other combination uses filesDir/download.
            downloadDir = if (debug && ! instant) getExternalFilesDir("download")
            else File(filesDir.path + "/download")
            downloadDir!!.mkdirs()

            // getExternalFilesDir is null when external storage is unavailable
            thumb_cache = getExternalFilesDir("thumb_cache") ?: File(filesDir, "thumb_cache")
            thumb_cache.mkdirs()

            // The Appl. prefix points at the companion property, not the inherited
            // Context.cacheDir getter on the right.
            Appl.cacheDir = cacheDir
        } catch(ex: Throwable) {
            Util.log(ex)
        }

        // Notification channels exist only from API 26, so below that channelLow and channelHigh
        // stay null and callers must allow for null.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                val notificationManager = getSystemService(NotificationManager::class.java)
                channelLow = "channelLow"
                channelHigh = "channelHigh"
                notificationManager!!.createNotificationChannel(NotificationChannel(channelLow, "Notifications", NotificationManager.IMPORTANCE_LOW))
                notificationManager.createNotificationChannel(NotificationChannel(channelHigh, "Alerts", NotificationManager.IMPORTANCE_DEFAULT))
            } catch(ex: Throwable) {
                Util.log(ex)
            }
        }

        try {
            // With RECEIVER_NOT_EXPORTED, broadcasts sent by other apps are not delivered to this
            // receiver.
            ContextCompat.registerReceiver(this, object: BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            // Started from the Application context, so it needs a new task
                            val i = Intent(baseContext, MyMainActivity::class.java)
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val data = intent.getStringExtra("data")
                            if (data != null)
                                i.putExtra("data", data)
                            startActivity(i)
                        }
                    }, IntentFilter(ACTION_MAIN), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, object: BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            val i = Intent(baseContext, BackgroundService::class.java)
                            val data = intent.getStringExtra("data")
                            if (data != null)
                                i.putExtra("data", data)
                            startService(i)
                        }
                    }, IntentFilter(ACTION_BACKGROUND), ContextCompat.RECEIVER_NOT_EXPORTED)

            // bg_schedule can only become true through config, so readConfig must have succeeded
            // for this branch to run.
            if (bg_schedule) {
                BackgroundService.wake(applicationContext)
                try {
                    // INTERVAL is 15 × 60 × 1000 = 900000 ms, which equals WorkManager's minimum
                    // period for periodic work.
                    val request: PeriodicWorkRequest = PeriodicWorkRequest.Builder(MyWorker::class.java, INTERVAL, TimeUnit.MILLISECONDS).build()
                    // KEEP leaves an already queued "KeepAwake" job in place, so launching the app
                    // again does not restart its timer.
                    WorkManager.getInstance().enqueueUniquePeriodicWork("KeepAwake", ExistingPeriodicWorkPolicy.KEEP, request)
                } catch(ex: Throwable) {
                    Util.log(ex.message)
                }
            }
        } catch(ex: Throwable) {
            Util.log(ex)
        }

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
                // Holds the activity resumed most recently, while it stays alive.
                currActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                // An older activity that is destroyed after a newer one resumed must not clear the
                // newer reference.
                if (activity != currActivity) return
                currActivity = null
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        init()
    }

    open fun preInit() {}

    fun readConfig() {
        // A result that is not a map throws a ClassCastException here, and init catches and logs
        // it.
        val parsed = Buff.parseHex(getString(R.string.config)) as HashMap<String, Any>
        for ((cKey, value) in parsed)
            Appl.config[cKey] = value

        // A missing or non-string "key" throws and stops readConfig, which leaves the file
        // overrides and the field updates below unapplied.
        key = config["key"] as String
        val dir = getExternalFilesDir("config")
        dir?.mkdirs()
        val file = File(dir, "config.json")
        // dir is null when external storage is unavailable; in that case only the built-in config
        // applies.
        if (dir != null && file.exists()) {
            val obj = JSONObject(file.readText())
            // Local overrides apply only when their key matches the built-in one
            if (
                obj.has("key")
                &&
                obj.getString("key") == key
            ) {
                // Every entry in the file, "key" included, replaces a built-in value with the same
                // name or adds a new one.
                for (cKey in obj.keys()) {
                    Appl.config[cKey] = obj.get(cKey)
                }
            }
        }

        // A field changes only when its key is present; a value of the wrong type throws and skips
        // all later fields.
        if(config.containsKey("debug")) debug = config["debug"] as Boolean
        if(config.containsKey("srv_url")) srv_url = config["srv_url"] as String
        if(config.containsKey("dropbox_resource")) dropbox_resource = config["dropbox_resource"] as Boolean
        if(config.containsKey("www_folder")) www_folder = config["www_folder"] as String
        if(config.containsKey("bg_schedule")) bg_schedule = config["bg_schedule"] as Boolean
        if(config.containsKey("bg_drive_sync")) bg_drive_sync = config["bg_drive_sync"] as Boolean
        if(config.containsKey("bg_photo_share_sync")) bg_photo_share_sync = config["bg_photo_share_sync"] as Boolean
        if(config.containsKey("bg_ffmpeg")) bg_ffmpeg = config["bg_ffmpeg"] as Boolean
        if(config.containsKey("bg_photo_compress")) bg_photo_compress = config["bg_photo_compress"] as Boolean
        if(config.containsKey("bg_location_track")) bg_location_track = config["bg_location_track"] as Boolean
        if(config.containsKey("revoke_access")) revoke_access = config["revoke_access"] as Boolean
        // The config name "onedriveAppKey" is stored in oneDriveClientId.
        if(config.containsKey("onedriveAppKey")) oneDriveClientId = config["onedriveAppKey"] as String
    }

    /**
     * Instance property, unlike the companion state, so reading it needs the Appl instance.
     */
    var currActivity: Activity? = null

    companion object {
        var job_scheduled: Boolean = false
        /**
         * Holds the merged config: resource values first, then any matching overrides from the
         * file.
         */
        var config = HashMap<String, Any>()
        var srv_url: String? = null
        var applId = ""
        var versionName = ""
        var versionCode = 0
        @JvmField var downloadDir: File? = null
        lateinit var cacheDir: File
        lateinit var thumb_cache: File
        var debug: Boolean = false
        var key: String? = null
        var instant: Boolean = false
        var www_folder: String? = null

        val INTERVAL = 15 * 60 * 1000L

        /**
         * These are var, so preInit may replace them before init registers receivers for
         * ACTION_MAIN and ACTION_BACKGROUND.
         */
        var ACTION_MAIN = "in.prcj.ACTION_MAIN"
        var ACTION_RELOAD = "in.prcj.ACTION_RELOAD"
        var ACTION_BACKGROUND = "in.prcj.ACTION_BACKGROUND"

        var channelHigh: String? = null
        var channelLow: String? = null

        var notification_icon = 0
        var ic_close = 0
        var dropbox_resource = false
        var dropboxAppKey: String? = null
        var oneDriveClientId: String? = null

        var email: String? = null
        var idToken: String? = null

        var gcmAuthKey: String? = null
        var domainUriPrefix: String? = null
        var webClientId: String? = null
        var bg_schedule = false
        var bg_drive_sync = false
        var bg_photo_share_sync = false
        var bg_ffmpeg = false
        var bg_photo_compress = false
        var bg_location_track = false
        var revoke_access = false
        var scopes: List<String> = emptyList()

        /**
         * Assigned at the start of init; reading it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var _context: Context
    }
}
