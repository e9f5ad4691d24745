/*
 * Exposes device, storage, location, intent, notification, date, account and server operations to
 * a caller that passes one loosely typed argument (a String, Long, List or HashMap) and always
 * gets an Rslt back. Methods bound with register do their work and return the real result
 * directly. Methods bound with deferRegister also get a deferId: they return Rslt.ok() at once and
 * deliver the real result later through resolve(deferId, ...), from an activity-result callback, a
 * dialog listener or a worker thread. Most methods act through main as the Context or Activity and
 * read shared settings from Appl. CallServer does the work for both the immediate and the deferred
 * server call.
 */
package prcj.common

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.widget.DatePicker

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

import prcj.app.MyMainActivity
import prcj.app.R
import prcj.common.service.BackgroundService

/**
 * Each method casts its argument to the shape it expects, so a caller that sends the wrong type
 * gets a ClassCastException, not an error Rslt.
 */
class BasicPlug : BasePlug() {
    init {
        // Each method passed to register has the form (Any?) -> Rslt.
        register(this::BuildConfig)
        register(this::StorageNames)
        register(this::InitFirebase)
        register(this::HasPermission)
        register(this::CurrLocation)
        register(this::GetAddrFromLocation)
        register(this::ShowAppSetting)
        register(this::log)
        register(this::debug_log)
        register(this::ClearLogcat)
        register(this::SendIntent)
        register(this::UriAction)
        register(this::Exit)
        register(this::Reload)
        register(this::Log)
        register(this::GetLogcat)
        register(this::GetExternalFilesDir)
        register(this::ShowError)
        register(this::Toast)
        register(this::ActualToast)
        register(this::DismissToast)
        register(this::SDCardPermission)
        register(this::ServiceCommand)
        register(this::SendNotification)
        register(this::ClearNotification)
        register(this::CreateDynamicLink)
        register(this::LaunchUrl)
        register(this::DownloadDir)
        register(this::RateApp)
        register(this::GetNetworkInfo)
        register(this::GetDeviceInfo)
        register(this::GetButtonAction)
        register(this::GetAllIntents)
        register(this::ClearIntent)
        register(this::ClearIntents)
        register(this::CreateShortCut)
        register(this::OpenSuiteApp)
        register(this::NextSeq)
        register(this::GetCurrAcct)
        register(this::CallServer)
        register(this::FirebaseSignIn)
        register(this::ParseMarkDown)
        register(this::FormatDate)
        register(this::ParseDate)
        register(this::ShowDailogWebView)

        // Each method passed to deferRegister takes a deferId first and must call resolve with
        // that id once its asynchronous work finishes.
        deferRegister(this::AskPermission)
        deferRegister(this::SelectFolder)
        deferRegister(this::CaptureImage)
        deferRegister(this::Download)
        deferRegister(this::PickDateTime)
        deferRegister(this::CallServerDefer)
        deferRegister(this::SendIntentDefer)
    }

    /**
     * The map is rebuilt on every call, so it reflects the current Appl values. srv_url and
     * appSuiteParams are left out when null instead of being stored as null.
     */
    private fun BuildConfig(pAny: Any?): Rslt {
        val map = HashMap<String, Any>()
        map["debug"] = Appl.debug
        map["instant"] = Appl.instant
        Appl.srv_url?.let { map["srv_url"] = it }
        map["dropbox_resource"] = Appl.dropbox_resource
        map["applId"] = Appl.applId
        map["versionCode"] = Appl.versionCode
        map["versionName"] = Appl.versionName
        map["AndroidVersion"] = Build.VERSION.SDK_INT
        // An explicit debugTools entry in config wins: "Y" gives true and any other value gives
        // false. Only when the key is absent does the flag follow Appl.debug.
        map["debugTools"] = if (Appl.config.containsKey("debugTools")) {
            Appl.config["debugTools"] == "Y"
        } else {
            Appl.debug
        }
        if (main.appSuiteParams != null) {
            map["appSuiteParams"] = main.appSuiteParams!!
        }
        return Rslt.ok(map)
    }

    /**
     * SDCard, SDCardUrl and PrimaryStorage are included only when set. The download directory and
     * the "ext_storage" external files directory are asserted non-null and throw if unavailable.
     */
    private fun StorageNames(pAny: Any?): Rslt {
        val map = HashMap<String, Any>()
        DocFile.SDCard?.let { map["SDCard"] = it }
        DocFile.SDCardUrl?.let { map["SDCardUrl"] = it }
        DocFile.PrimaryStorage?.let { map["PrimaryStorage"] = it }
        map["PrimaryStorageUrl"] = DocFile.PrimaryStorageUrl
        map["ThumbCache"] = Appl.thumb_cache.absolutePath
        map["DownloadDir"] = Appl.downloadDir!!.absolutePath
        map["ExtStorage"] = main.getExternalFilesDir("ext_storage")!!.path
        return Rslt.ok(map)
    }

    /**
     * The four keys are stored in Appl on every call, even when Firebase is already set up. Later
     * code such as CreateDynamicLink reads domainUriPrefix from there.
     */
    private fun InitFirebase(pAny: Any?): Rslt {
        @Suppress("UNCHECKED_CAST")
        val map = pAny as HashMap<String, Any>
        Appl.webClientId = Util.getStr(map, "webClientId")
        Appl.dropboxAppKey = Util.getStr(map, "dropboxAppKey")
        Appl.gcmAuthKey = Util.getStr(map, "gcmAuthKey")
        Appl.domainUriPrefix = Util.getStr(map, "domainUriPrefix")

        // An existing default app ends the call here. Calling initializeApp again with the same
        // name would throw, so a repeated InitFirebase only refreshes the stored keys.
        for (app in FirebaseApp.getApps(main)) {
            if (app.name == "[DEFAULT]") {
                return Rslt.ok()
            }
        }

        // Firebase is configured from the map only when applicationId is present. In that case
        // apiKey is required and a missing one throws, while the other options may be null.
        if (Util.getStr(map, "applicationId") != null) {
            val builder = FirebaseOptions.Builder()
            builder.setApplicationId(Util.getStr(map, "applicationId")!!)
            builder.setApiKey(Util.getStr(map, "apiKey")!!)
            builder.setProjectId(Util.getStr(map, "projectId"))
            builder.setDatabaseUrl(Util.getStr(map, "databaseUrl"))
            builder.setStorageBucket(Util.getStr(map, "storageBucket"))
            builder.setGcmSenderId(Util.getStr(map, "gcmSenderId"))
            builder.setGaTrackingId(Util.getStr(map, "gaTrackingId"))
            val options = builder.build()
            FirebaseApp.initializeApp(main, options, "[DEFAULT]")
        }
        return Rslt.ok()
    }

    /**
     * A bare name gets the platform prefix: "CAMERA" becomes "android.permission.CAMERA". A name
     * that already contains a dot, such as one defined by another app, is used as given.
     */
    private fun HasPermission(pAny: Any?): Rslt {
        var permission = pAny as String
        if (!permission.contains(".")) {
            permission = "android.permission.$permission"
        }
        val hasPermission = (ContextCompat.checkSelfPermission(main, permission)
                == PackageManager.PERMISSION_GRANTED)
        return Rslt.ok(hasPermission)
    }

    /**
     * Returns immediately. The deferred result is true only when the result code reported to
     * onResult equals Activity.RESULT_OK.
     */
    private fun AskPermission(deferId: String, pAny: Any?): Rslt {
        var permission = pAny as String
        if (!permission.contains(".")) {
            permission = "android.permission.$permission"
        }
        val activityResult = object : ActivityResult(main) {
            override fun onResult(resultCode: Int, data: Intent?) {
                resolve(deferId, Rslt.ok(resultCode == Activity.RESULT_OK))
            }
        }
        activityResult.askPermission(permission)
        return Rslt.ok()
    }

    /**
     * Opens the system folder picker. The deferred result is the chosen tree URI as a string, or
     * null when no data comes back, for example when the picker is cancelled.
     */
    private fun SelectFolder(deferId: String, pAny: Any?): Rslt {
        val activityResult = object : ActivityResult(main) {
            override fun onResult(resultCode: Int, data: Intent?) {
                resolve(deferId, Rslt.ok(data?.data?.toString()))
            }
        }
        activityResult.start(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        return Rslt.ok()
    }

    /**
     * The argument is an absolute path to write the photo to. The parent directories are created
     * first so the camera app has somewhere to write.
     */
    private fun CaptureImage(deferId: String, pAny: Any?): Rslt {
        val fileName = pAny as String
        val file = File(fileName)
        file.parentFile!!.mkdirs()
        val activityResult = object : ActivityResult(main) {
            override fun onResult(resultCode: Int, data: Intent?) {
                // The result is true only when the camera reports success and the target file now
                // exists.
                resolve(deferId, Rslt.ok(resultCode == Activity.RESULT_OK && file.exists()))
            }
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Every activity that can handle the capture intent is granted read and write access to
        // the FileProvider URI, because the camera app, not this one, writes the file. The
        // authority must match a FileProvider declared as "<applId>.fileprovider".
        val resInfoList = main.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val uri = FileProvider.getUriForFile(main, "${Appl.applId}.fileprovider", file)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            main.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        activityResult.start(intent)
        return Rslt.ok()
    }

    /**
     * The argument is [url, relativeName]. The name is taken relative to Appl.downloadDir, and the
     * download runs on a worker thread so that resolve fires after the transfer ends.
     */
    private fun Download(deferId: String, pAny: Any?): Rslt {
        val list = pAny as List<*>
        Util.runOnThread {
            val fileName = "${Appl.downloadDir}/${list[1] as String}"
            val file = File(fileName)
            val basePath = File("${Appl.downloadDir}").canonicalPath
            // Canonical paths resolve any "..", so a name such as "../x" that escapes the download
            // directory fails this prefix test. Adding the separator also rejects a sibling whose
            // name merely starts with the directory name.
            if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                resolve(deferId, Rslt.err("Invalid file name"))
                return@runOnThread
            }
            val rslt = Util.downloadUrl(list[0] as String, file)
            resolve(deferId, rslt)
        }
        return Rslt.ok()
    }

    /**
     * Opens this app's system settings page. NEW_TASK is added so the intent can start from a
     * non-activity context.
     */
    private fun ShowAppSetting(pAny: Any?): Rslt {
        val packageName = main.packageName
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        main.startActivity(intent)
        return Rslt.ok()
    }

    /**
     * Time in epoch milliseconds of the last fresh location request. It throttles CurrLocation so
     * a new single update is asked for at most once per Appl.INTERVAL milliseconds.
     */
    var lastLocationChecked = 0L

    /**
     * Returns an empty ok result when no provider is enabled, when there is no last known fix, or
     * when geocoding throws IOException. Otherwise it returns latitude, longitude and, when
     * geocoding finds an address, addr and area.
     */
    private fun CurrLocation(pAny: Any?): Rslt {
        val map = HashMap<String, Any>()
        try {
            val locationManager = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!(isGPSEnabled || isNetworkEnabled)) {
                return Rslt.ok()
            } else {
                // The network provider is preferred whenever it is enabled. GPS is used only when
                // it is the sole enabled provider.
                val provider = if (isNetworkEnabled) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
                if (System.currentTimeMillis() - lastLocationChecked > Appl.INTERVAL) {
                    lastLocationChecked = System.currentTimeMillis()
                    // A failed request, for example from a missing location permission, is
                    // ignored, and the method still reads whatever last known location exists.
                    try { locationManager.requestSingleUpdate(provider, CurrLocationListener(), null)
                    } catch (e: Exception) {}
                }

                val location = locationManager.getLastKnownLocation(provider) ?: return Rslt.ok()
                // Coordinates are rounded half-up to six decimals, so 1.23456789 becomes 1.234568.
                val lat = BigDecimal(location.latitude).setScale(6, RoundingMode.HALF_UP)
                map["latitude"] = lat
                val lon = BigDecimal(location.longitude).setScale(6, RoundingMode.HALF_UP)
                map["longitude"] = lon
                val geocoder = Geocoder(main, Locale.getDefault())
                val addrs = geocoder.getFromLocation(location.latitude, location.longitude, 1)!!
                if (addrs.isNotEmpty()) {
                    val addr = ArrayList<String>()
                    val address = addrs[0]
                    // Up to five address lines are collected, indices 0 through 4, stopping at the
                    // first null.
                    for (i in 0..4) {
                        val addrLine = address.getAddressLine(i) ?: break
                        addr.add(addrLine)
                    }
                    map["addr"] = addr
                    var area = address.subLocality
                    val city = address.locality
                    // With locality "City" and subLocality "North", area becomes "City - North".
                    // With no subLocality, area is just the locality.
                    if (area == null) {
                        area = city
                    } else {
                        area = "$city - $area"
                    }
                    map["area"] = area
                }
                return Rslt.ok(map)
            }
        } catch (e: IOException) {
            return Rslt.ok()
        }
    }

    /**
     * Does nothing with updates. It exists only so requestSingleUpdate has a listener to call.
     */
    private class CurrLocationListener : LocationListener {
        // The single update only refreshes the provider's last known location
        override fun onLocationChanged(location: Location) {}

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    /**
     * Expects a map with Double latitude and longitude and reverse-geocodes them with the same
     * address and area rules as CurrLocation. No match gives an empty map, while an IOException
     * gives an ok result with no data.
     */
    private fun GetAddrFromLocation(pAny: Any?): Rslt {
        @Suppress("UNCHECKED_CAST")
        val map = pAny as HashMap<String, Any>
        val lat = map["latitude"] as Double
        val lon = map["longitude"] as Double
        val result = HashMap<String, Any>()
        try {
            val geocoder = Geocoder(main, Locale.getDefault())
            val addrs = geocoder.getFromLocation(lat, lon, 1)!!
            if (addrs.isNotEmpty()) {
                val addr = ArrayList<String>()
                val address = addrs[0]
                for (i in 0..4) {
                    val addrLine = address.getAddressLine(i) ?: break
                    addr.add(addrLine)
                }
                result["addr"] = addr
                var area = address.subLocality
                val city = address.locality
                if (area == null) {
                    area = city
                } else {
                    area = "$city - $area"
                }
                result["area"] = area
            }
            return Rslt.ok(result)
        } catch (e: IOException) {
            return Rslt.ok()
        }
    }

    private fun log(pAny: Any?): Rslt {
        Util.log(pAny as String)
        return Rslt.ok()
    }

    private fun debug_log(pAny: Any?): Rslt {
        Util.debug_log(main, pAny as String)
        return Rslt.ok()
    }

    /**
     * Runs "logcat -c" as a separate process and returns without waiting for it to finish.
     */
    private fun ClearLogcat(pAny: Any?): Rslt {
        Runtime.getRuntime().exec(arrayOf("logcat", "-c"))
        return Rslt.ok()
    }

    /**
     * Every map entry is optional. action and an optional uri build the intent, fileName attaches
     * a file through FileProvider, message adds EXTRA_TEXT, package limits the target, and txt
     * becomes the chooser title.
     */
    private fun SendIntent(pAny: Any?): Rslt {
        @Suppress("UNCHECKED_CAST")
        val map = pAny as HashMap<String, Any>
        val fileName = map["fileName"] as String?
        val action = map["action"] as String?
        val txt = map["txt"] as String?
        val message = map["message"] as String?
        val pkg = map["package"] as String?
        val uriStr = map["uri"] as String?
        val intent = if (uriStr == null) {
            Intent(action)
        } else Intent(action, Uri.parse(uriStr))

        var uri: Uri? = null
        var mimeType: String? = null
        if (fileName != null) {
            val file = File(fileName)
            uri = FileProvider.getUriForFile(main, "${Appl.applId}.fileprovider", file)
            // The MIME type comes from the content resolver for the shared file. A text message
            // with no file type falls back to "text/plain".
            mimeType = main.contentResolver.getType(uri)
        }

        if (message != null) {
            if (mimeType == null) {
                mimeType = "text/plain"
            }
            intent.putExtra(Intent.EXTRA_TEXT, message)
        }

        if (mimeType != null) {
            intent.putExtra("mimeType", mimeType)
            intent.type = mimeType
        }

        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            if (fileName != null) {
                intent.setDataAndType(uri, intent.type)
            }
        }
        // Setting flags replaces any flags set earlier and gives the receiving app read access to
        // the attached URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        if (pkg != null) {
            intent.`package` = pkg
        }

        // A negative request code means no result is delivered back for the chooser.
        main.startActivityForResult(Intent.createChooser(intent, txt), -1)

        return Rslt.ok()
    }

    /**
     * Builds an intent from action plus an optional category and MIME type. The deferred result is
     * the URI string returned in the result data, or null when none comes back.
     */
    private fun SendIntentDefer(deferId: String, pAny: Any?): Rslt {
        @Suppress("UNCHECKED_CAST")
        val map = pAny as HashMap<String, Any>
        val action = map["action"] as String?
        val category = map["category"] as String?
        val type = map["type"] as String?
        val activityResult = object : ActivityResult(main) {
            override fun onResult(resultCode: Int, data: Intent?) {
                resolve(deferId, Rslt.ok(data?.data?.toString()))
            }
        }
        val intent = Intent(action)
        if (category != null) {
            intent.addCategory(category)
        }
        if (type != null) {
            intent.type = type
        }
        activityResult.start(intent)
        return Rslt.ok()
    }

    /**
     * The argument is [action, uriString], and the activity is started without a chooser.
     */
    private fun UriAction(pAny: Any?): Rslt {
        val list = pAny as List<*>
        val action = list[0] as String
        val intent = Intent(action)
        intent.data = Uri.parse(list[1] as String)
        main.startActivity(intent)
        return Rslt.ok()
    }

    private fun Exit(pAny: Any?): Rslt {
        main.finish()
        return Rslt.ok()
    }

    private fun Reload(pAny: Any?): Rslt {
        main.reload()
        return Rslt.ok()
    }

    private fun Log(pAny: Any?): Rslt {
        Util.log(pAny as String)
        return Rslt.ok()
    }

    private fun GetLogcat(pAny: Any?): Rslt {
        return Util.getLogcat()
    }

    private fun GetExternalFilesDir(pAny: Any?): Rslt {
        return Rslt.ok(
            main.getExternalFilesDir(pAny as String)!!
                .absolutePath
        )
    }

    private fun ShowError(pAny: Any?): Rslt {
        showError(main, pAny as String)
        return Rslt.ok()
    }

    /**
     * Null is a no-op. A String is shown as a toast, and a List gives [text, int], where the int
     * at index 1 is passed on to toast.
     */
    private fun Toast(pAny: Any?): Rslt {
        if (pAny == null) {
            return Rslt.ok()
        }
        if (pAny is String) {
            toast(main, pAny)
        } else {
            val list = pAny as List<*>
            toast(main, list[0] as String, Util.getInt(list, 1) )
        }

        return Rslt.ok()
    }

    private fun ActualToast(pAny: Any?): Rslt {
        actualToast(main, pAny as String)
        return Rslt.ok()
    }

    private fun DismissToast(pAny: Any?): Rslt {
        main.dismissError()
        return Rslt.ok()
    }

    private fun SDCardPermission(pAny: Any?): Rslt {
        ActivityResult.SDCardPermission(main).start()
        return Rslt.ok()
    }

    /**
     * The payload, when present, is serialized with Buff.stringify into the "data" extra. The
     * service is then started through the application object from a worker thread.
     */
    private fun ServiceCommand(pAny: Any?): Rslt {
        Util.runOnThread {
            val intent = Intent(main, BackgroundService::class.java)
            pAny?.let { intent.putExtra("data", Buff.stringify(pAny)) }
            getAppl(main).startService(intent)
        }
        return Rslt.ok()
    }

    /**
     * title defaults to "Message". The notification is built from the title and message, with
     * every other constructor argument left null, zero or false.
     */
    private fun SendNotification(pAny: Any?): Rslt {
        @Suppress("UNCHECKED_CAST")
        val map = pAny as HashMap<String, Any>
        val title = Util.getStr(map, "title") ?: "Message"
        val message = Util.getString(map, "message")
        Notification(
                null,
                0,
                title,
                message,
                null,
                null,
                null,
                0,
                0,
                false,
                main)
        return Rslt.ok()
    }

    private fun ClearNotification(pAny: Any?): Rslt {
        val notificationManager = NotificationManagerCompat.from(main)
        // The argument is the notification id as a string, converted through Buff.strToNum.
        val id = Buff.strToNum(pAny as String).toInt()
        notificationManager.cancel(id)
        return Rslt.ok()
    }

    fun DownloadDir(pAny: Any?): Rslt {
        return Rslt.ok(Appl.downloadDir!!.absolutePath)
    }

    fun LaunchUrl(pAny: Any?): Rslt {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(pAny as String)
        main.startActivity(browserIntent)
        return Rslt.ok()
    }

    /**
     * The link path is the last segment of applId, so "a.b.myapp" gives "myapp". A non-null
     * argument is appended in hex form by Buff.hexify.
     */
    fun CreateDynamicLink(pAny: Any?): Rslt {
        val navigationInfoBuilder = DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true)

        val androidParamsBuilder = DynamicLink.AndroidParameters.Builder()

        val lidx = Appl.applId.lastIndexOf(".") + 1
        val shortName = Appl.applId.substring(lidx)
        var link = "https://links.example/$shortName/"
        if (pAny != null) link += Buff.hexify(pAny)

        val linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(link))
            .setDomainUriPrefix(Appl.domainUriPrefix!!)
            .setAndroidParameters(androidParamsBuilder.build())
            .setNavigationInfoParameters(navigationInfoBuilder.build())
        // The long link is built locally with no network call. Its URI is decoded, logged and
        // returned as the result.
        val dynamicLink = linkBuilder.buildDynamicLink()

        val uri = dynamicLink.uri

        val decodeUri = Util.decode(uri)
        Util.log(decodeUri)
        return Rslt.ok(decodeUri)
    }

    /**
     * Tries the store app first. When no activity handles the market scheme, it opens the store's
     * web page for the same package.
     */
    fun RateApp(pAny: Any?): Rslt {
        val app_package_name = main.packageName
        try {
            val uri = Uri.parse("market://details?id=$app_package_name")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            main.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            main.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=$app_package_name")
                )
            )
        }
        return Rslt.ok()
    }

    /**
     * The argument is a Long start time in milliseconds or [Long, Boolean], where the Boolean asks
     * for a time as well. Zero or a negative value starts the picker at the current moment.
     */
    fun PickDateTime(deferId: String, pAny: Any?): Rslt {
        var withTime = false
        var intValue = 0L
        if (pAny is List<*>) {
            intValue = pAny[0] as Long
            if (pAny.size > 1) withTime = pAny[1] as Boolean
        } else {
            intValue = pAny as Long
        }
        val c = Calendar.getInstance()
        if (intValue > 0) {
            c.timeInMillis = intValue
        }
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, selYear: Int, selMonth: Int, selDay: Int) {
                val picked = Calendar.getInstance()
                // The chosen date keeps the starting hour and minute, with seconds and
                // milliseconds cleared. Picking day 5 from a 14:30 start therefore yields that day
                // at 14:30:00.000.
                picked.set(selYear, selMonth, selDay, hour, minute, 0)
                picked.set(Calendar.MILLISECOND, 0)
                if (withTime) {
                    // The false argument shows the time picker in 12-hour mode. The deferred
                    // result is sent only after a time is chosen.
                    TimePickerDialog(main, { _, selHour, selMinute ->
                        picked.set(Calendar.HOUR_OF_DAY, selHour)
                        picked.set(Calendar.MINUTE, selMinute)
                        resolve(deferId, Rslt.ok(picked.timeInMillis))
                    }, hour, minute, false).show()
                } else {
                    resolve(deferId, Rslt.ok(picked.timeInMillis))
                }
            }
        }
        val dp = DatePickerDialog(main, dateSetListener, year, month, day)
        dp.show()
        return Rslt.ok()
    }

    /**
     * The argument is [epochMillis, pattern]. Formatting uses SimpleDateFormat with the default
     * locale and time zone, so the same instant can give different text on different devices.
     */
    private fun FormatDate(pAny: Any?): Rslt {
        val list = pAny as List<*>
        val date = list[0] as Long
        val format = list[1] as String
        val sdf = SimpleDateFormat(format)
        val d = sdf.format(Date(date))
        return Rslt.ok(d)
    }

    /**
     * The argument is [text, pattern], and the result is epoch milliseconds. Text that does not
     * match the pattern makes parse throw ParseException rather than return an error Rslt.
     */
    private fun ParseDate(pAny: Any?): Rslt {
        val list = pAny as List<*>
        val dateStr = list[0] as String
        val format = list[1] as String
        val sdf = SimpleDateFormat(format)
        val d = sdf.parse(dateStr)!!
        return Rslt.ok(d.time)
    }

    private fun GetDeviceInfo(pAny: Any?): Rslt {
        val map = HashMap<String, Any>()
        val androidId = Settings.Secure.getString(main.contentResolver, Settings.Secure.ANDROID_ID)
        map["androidId"] = androidId
        map["device"] = Build.DEVICE
        map["model"] = Build.MODEL
        map["manufacturer"] = Build.MANUFACTURER
        map["brand"] = Build.BRAND
        map["version"] = Build.VERSION.SDK_INT
        return Rslt.ok(map)
    }

    private fun GetNetworkInfo(pAny: Any?): Rslt {
        val map = Util.GetNetworkInfo(main)
        return Rslt.ok(map)
    }

    private fun GetButtonAction(pAny: Any?): Rslt {
        val button = getDialogButtonAction(main)
        return Rslt.ok(button)
    }

    /**
     * Empty entries, which ClearIntent leaves behind, are skipped. Each other entry is read as
     * [Uri, fileType, action, path], and path is included only when it is non-null.
     */
    private fun GetAllIntents(pAny: Any?): Rslt {
        val resultList: MutableList<Any> = ArrayList()
        for (actionIntent in main.actionIntents) {
            if (actionIntent!!.isEmpty()) continue
            val map = HashMap<String, Any?>()
            map["url"] = (actionIntent[0] as Uri).toString()
            map["fileType"] = actionIntent[1]
            map["action"] = actionIntent[2]
            if (actionIntent[3] != null) map["path"] = actionIntent[3]
            resultList.add(map)
        }
        return Rslt.ok(resultList)
    }

    /**
     * The argument is a Long index into main.actionIntents. The entry is replaced with an empty
     * array rather than removed, so the other entries keep their positions.
     */
    private fun ClearIntent(pAny: Any?): Rslt {
        val list = main.actionIntents
        val idx = (pAny as Long).toInt()
        list[idx] = arrayOfNulls<Any>(0)
        return Rslt.ok()
    }

    private fun ClearIntents(pAny: Any?): Rslt {
        main.actionIntents = ArrayList()
        return Rslt.ok()
    }

    /**
     * The map gives name, data (put in the launch intent's "data" extra), id and an optional
     * iconFile. An existing icon file is scaled to 256x256 pixels, and otherwise the app icon is
     * used.
     */
    private fun CreateShortCut(pAny: Any?): Rslt {
        @Suppress("UNCHECKED_CAST")
        val map = pAny as HashMap<String, Any>
        val name = Util.getString(map, "name")
        val goto = Util.getString(map, "data")
        val iconFile = Util.getStr(map, "iconFile")
        val shortcutId = Util.getString(map, "id")

        val shortcutIntent = Intent(main, MyMainActivity::class.java)
        shortcutIntent.putExtra("data", goto)
        shortcutIntent.action = Intent.ACTION_MAIN

        val img: Bitmap? = if (iconFile != null && File(iconFile).exists()) {
            val bitmap = BitmapFactory.decodeFile(iconFile)
            Bitmap.createScaledBitmap(bitmap, 256, 256, true)
        } else null

        // On API 26 and later, the result is whatever requestPinShortcut returns, or false when
        // pinning is unsupported. The shortcut id is the package name followed directly by the
        // given id.
        if (Build.VERSION.SDK_INT >= 26) {
            val shortcutManager = main.getSystemService(ShortcutManager::class.java)
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                val builder = ShortcutInfo.Builder(main, main.packageName + shortcutId)
                    .setShortLabel(name)
                    .setIntent(shortcutIntent)
                if (img != null) {
                    builder.setIcon(Icon.createWithBitmap(img))
                } else {
                    builder.setIcon(Icon.createWithResource(main, R.drawable.app_icon))
                }
                val pinShortcutInfo = builder.build()
                val requestShortcut = shortcutManager.requestPinShortcut(pinShortcutInfo, null)
                return Rslt.ok(requestShortcut)
            }
            return Rslt.ok(false)
        } else {
            // Older versions send the launcher install broadcast and report true without any
            // confirmation that a shortcut was added.
            val addIntent = Intent()
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
            if (img != null) {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, img)
            } else {
                val shortcutIconResource = Intent.ShortcutIconResource.fromContext(main, R.drawable.app_icon)
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource)

            }
            addIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            main.sendBroadcast(addIntent)
        }
        return Rslt.ok(true)
    }

    private fun ShowDailogWebView(pAny: Any?): Rslt {
        // The dialog is created and shown on the main looper because views must be built on the UI
        // thread, whatever thread this call comes from.
        Handler(Looper.getMainLooper()).post {
            DailogWebView(main, pAny as String).show()
        }
        return Rslt.ok()
    }

    /**
     * Because the activity is started from the application context, FLAG_ACTIVITY_NEW_TASK is
     * required. The argument is passed on as the "params" extra.
     */
    private fun OpenSuiteApp(pAny: Any?): Rslt {
        val appId = pAny as String
        val context = main.applicationContext
        val intent = Intent(context, AppSuiteActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("params", appId)
        context.startActivity(intent)
        return Rslt.ok()
    }

    /**
     * The result concatenates the digit count of instance_id, the id itself and the sequence. For
     * id 42 and sequence 7 this gives "2"+"42"+"7" = 2427. The length prefix keeps id 1 with
     * sequence 23 (1123) apart from id 12 with sequence 3 (2123).
     */
    private fun NextSeq(pAny: Any?): Rslt {
        val name = (pAny as String?) ?: ""
        val db = getDb(main)
        val seq = db.nextSeq(name)
        val ctrlData = db.tbl("ctrl").getAsMap("instance")!!
        val id = Util.getInt(ctrlData, "instance_id")
        val ids = id.toString()
        val idc = ids.length
        return Rslt.ok("${idc}${ids}${seq}".toLong())
    }

    /**
     * The map is cleared and refilled on each pass, so it ends up holding the first account with a
     * non-null "current" entry. If no account has one, it holds the last account visited, and with
     * no accounts it stays empty.
     */
    private fun GetCurrAcct(pAny: Any?): Rslt {
        val db = getDb(main)
        val accts = db.tbl("ctrl").getAsMap("accounts")!!
        val res = HashMap<String, Any?>()
        for ((key, value) in accts) {
            @Suppress("UNCHECKED_CAST")
            val acct = value as HashMap<String, Any?>
            res.clear()
            res["email"] = key
            res["user_id"] = acct["user_id"]
            res["displayName"] = acct["displayName"]
            if (acct["current"] != null) break
        }
        return Rslt.ok(res)
    }

    /**
     * Posts postData to srv_url at /api with apiName and methodName in the query string. The
     * reply's rc, msg and data become the returned Rslt.
     */
    private fun CallServer(pAny: Any?): Rslt {
        try {
            @Suppress("UNCHECKED_CAST")
            val map = pAny as HashMap<String, Any>
            val api = Util.getString(map, "apiName")
            val met = Util.getString(map, "methodName")
            val data = Util.getMap(map, "postData")
            val server = (Appl.srv_url as String) + "/api?apiName=$api&methodName=$met"
            // The header's first letter marks the request body as compressed or not. The body is
            // sent compressed only when compressBytes returns non-null.
            var isCompressed = "NY"
            var content: ByteArray = Buff.bytify(data)
            val compressedData = Util.compressBytes(content)
            if (compressedData != null) {
                isCompressed = "YY"
                content = compressedData
            }
            val conn = URL(server).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            if (Appl.idToken != null) {
                conn.setRequestProperty("idToken", Appl.idToken)
            }
            conn.setRequestProperty("applId", Appl.applId)
            conn.setRequestProperty("compress", isCompressed)
            conn.doOutput = true
            conn.doInput = true
            try {
                // A failure while sending the body returns a warning. The raw message is kept only
                // when it mentions "cert", and any other failure gets a generic text.
                conn.outputStream.use { it.write(content) }
            } catch (e: Throwable) {
                Util.log(e.message)
                return if (e.message != null && e.message!!.contains("cert")) Rslt.warn(e.message)
                else Rslt.warn("Server communication error")
            }
            val resp: Rslt
            val rc = conn.responseCode
            if (rc == HttpURLConnection.HTTP_OK) {
                // A "compress" header of "Y" on the reply means the body must be read through the
                // decompressing reader.
                val isZout = conn.getHeaderField("compress") == "Y"
                val inp = conn.inputStream
                val respContent = if (isZout) Util.readCompressedStream(inp)
                else Util.readStream(inp)
                @Suppress("UNCHECKED_CAST")
                val res = Buff.parse(respContent) as HashMap<String, Any>
                val respRc = Util.getInt(res, "rc")
                val msg = Util.getStr(res, "msg")
                val respData = res["data"]
                resp = Rslt(respRc, msg, respData)
            } else {
                Util.log("CallServer $server rc: $rc")
                conn.disconnect()
                resp = Rslt.err("CallServer error. Code: $rc")
            }
            return resp
        } catch (e: Throwable) {
            Util.log(e)
            return Rslt.ex(e)
        }
    }

    /**
     * The argument is [resolveName, rejectName], both written into the script as JavaScript
     * function names. The page must define them and have the Firebase auth library loaded. The
     * current Appl.idToken is embedded as the Google credential.
     */
    private fun FirebaseSignIn(pAny: Any?): Rslt {
        val list = pAny as List<*>
        val resolve = list[0] as String
        val reject = list[1] as String
        val jsSnippet = "var creds = firebase.auth.GoogleAuthProvider.credential(\"${Appl.idToken}\");\n" +
                "        firebase.auth().signInWithCredential(creds).then(function (UserCredential) {\n" +
                "            $resolve(UserCredential)\n" +
                "        }, $reject);"
        main.executeJS(jsSnippet)
        return Rslt.ok()
    }

    /**
     * Renders CommonMark text to an HTML string with the default parser and renderer settings.
     */
    private fun ParseMarkDown(pAny: Any?): Rslt {
        val markdown = pAny as String

        val parser = Parser.builder().build()
        val document = parser.parse(markdown)
        val renderer = HtmlRenderer.builder().build()
        val html = renderer.render(document)

        return Rslt.ok(html)
    }

    // Defer Code from here

    fun CallServerDefer(deferId: String, pAny: Any?): Rslt {
        // The same request CallServer makes, run on a worker thread. Its Rslt, including error and
        // warning results, is handed to resolve unchanged.
        Util.runOnThread {
            val rslt = CallServer(pAny)
            resolve(deferId, rslt)
        }
        return Rslt.ok()
    }
}
