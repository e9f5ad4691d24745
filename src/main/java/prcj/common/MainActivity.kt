/*
 * Hosts a web page inside an activity and bridges it to native code. onCreate builds a container,
 * and startup fills it with a web view over a hidden progress strip and a hidden message bar.
 * startup also binds the activity as "Native_Main" and a DbNative as "Native_Db" for page script,
 * then loads plugs by class name into plugMap. Script calls reach plugs through call or callDefer.
 * Deferred results are parked in resolveData until the page pulls them with getResolveData. Share
 * intents become entries in actionIntents, and the page is told about them with onActionIntent.
 * startup must run before any method that touches mWebView, mProgressLayout or mMessageLayout,
 * because those are lateinit and are first set there.
 */
package prcj.common

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import prcj.common.service.BackgroundService

/**
 * Subclasses customise start-up through preCreate, setAppSuiteDb and postCreate. The rest of the
 * activity's behaviour is fixed here.
 */
abstract class MainActivity : FragmentActivity() {
    /**
     * Assigned only when startup gets a non-zero appSuiteId. onDestroy closes it and sets it back
     * to null.
     */
    var appSuiteDb: Db? = null
    /**
     * Stays null on the default start-up. It is filled only when startup is given a params string
     * to parse.
     */
    var appSuiteParams: HashMap<String, Any>? = null
    // containing layout
    lateinit var contentView: LinearLayout
    // WebView is here
    lateinit var mWebView: Web.View
    /**
     * Nothing here assigns it. When it is non-null, resolve sends its callback to this view
     * instead of to mWebView.
     */
    var mDailogWebView: Web.View? = null
    // progress bar overlay layout
    lateinit var mProgressLayout: LinearLayout
    // message overlay layout
    lateinit var mMessageLayout: RelativeLayout
    // registered plugs
    lateinit var plugMap: HashMap<String, BasePlug>
    // resolve data
    var resolveData: MutableMap<String, String> = ConcurrentHashMap()
    // intent list
    var actionIntents: ArrayList<Array<Any?>> = ArrayList()

    // message colors
    var errTxtColor = Color.parseColor("#a94442")
    /**
     * showError uses the err pair when typ is 3, and the info pair for every other typ.
     */
    var errBgColor = Color.parseColor("#f2dede")
    var infoTxtColor = Color.parseColor("#8a6d3b")
    var infoBgColor = Color.parseColor("#fcf8e3")

    // socket ip
    var socketIp: String? = null
    // port
    var port = 8888

    /**
     * overridable hooks
     */
    open fun postCreate() {}

    /**
     * Returning true makes onCreate stop right after super.onCreate. No layout, web view, plugs or
     * job are then created, so any later use of the lateinit views would find them unset.
     */
    open fun preCreate(): Boolean {
        return false
    }

    /**
     * Called from startup only in the app-suite branch. By then appSuiteDb is assigned and bound
     * to the page, so an override can use it.
     */
    open fun setAppSuiteDb() {}

    /**
     * override functions
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Every creation step shares one catch. A failure part-way is logged, and the activity
        // keeps whatever was built up to that point.
        try {
            super.onCreate(savedInstanceState)
            if (preCreate()) return

            // hide the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // allow all operations on the main thread
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

            // creating containing layout
            this.contentView = LinearLayout(this)
            // contentView must exist before startup, because startup adds its outer layout to it.
            // setContentView follows the window-feature request, since Android needs features
            // requested before content is set.
            this.contentView.setLayoutParams(
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            )
            // set layout
            setContentView(this.contentView)

            // start
            startup()
            // schedule the background job
            scheduleJob()

            // user defined
            postCreate()

            // handle incoming share intent
            val intent = getIntent()
            // Passing true records share items in actionIntents without calling script, because
            // the page has not loaded yet.
            handleIntent(intent, true)

        } catch (ex: Throwable) {
            log(ex)
        }
    }

    public override fun onResume() {
        super.onResume()

        try {
            // deliver pending activity result
            if (ActivityResult.onResumeActivityResult != null) {
                // A pending callback is delivered once, with a request and result code of 0 and no
                // data.
                ActivityResult.onResumeActivityResult!!.onActivityResult(0, 0, null)
            }
        } catch (ex: Throwable) {
            log(ex)
        }

        // This is outside the try, so the pending callback is cleared even when delivering it
        // threw. It can never fire twice.
        ActivityResult.onResumeActivityResult = null
    }

    override fun onDestroy() {
        // dbclose
        try {
            // The web view teardown below needs startup to have run. If mWebView was never set,
            // the access throws and the catch only logs it.
            super.onDestroy()

            // closing app suite db if any
            if (appSuiteDb != null) {
                // The reference is cleared after closing, so a second teardown will not close it
                // again.
                appSuiteDb!!.close()
                appSuiteDb = null
            }

            // clearing the web view
            mWebView.loadUrl("about:blank")
            // Loading a blank page first stops the current page's content before the view is
            // destroyed.
            mWebView.destroy()

        } catch (ex: Throwable) {
            log(ex)
        }
    }

    /**
     * creating UI elements
     * start webview
     * register plugs
     */
    fun startup(params: String? = null) {
        // These defaults describe the normal start: id 0 loads the start page and binds the shared
        // getDb() instance. Each call appends a new outer layout to contentView and replaces
        // mWebView.
        var appSuiteId = 0
        var appUrl = ""
        var debuggingEnabled = false

        if (params != null) {
            // The keys read are appSuiteId, appUrl and debuggingEnabled. A non-zero appSuiteId
            // switches both the page and the Db used below.
            this.appSuiteParams = Buff.parseAsMap(params)
            appSuiteId = Util.getInt(this.appSuiteParams!!, "appSuiteId")
            appUrl = Util.getString(this.appSuiteParams!!, "appUrl")
            debuggingEnabled = Util.getBool(this.appSuiteParams!!, "debuggingEnabled")
        }

        // creating the outer vertical layout
        val progressViewLayout = LinearLayout(this)
        progressViewLayout.setLayoutParams(
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        )
        progressViewLayout.setOrientation(LinearLayout.VERTICAL)
        this.contentView.addView(progressViewLayout)

        // creating layout for web view
        val webViewLayout = LinearLayout(this)
        // Height 0 with weight 1 gives this layout all the vertical space left over. The progress
        // and message layouts added later wrap their content, so they sit below the web view.
        webViewLayout.setLayoutParams(
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        )
        progressViewLayout.addView(webViewLayout)

        // creating the web view
        mWebView = Web.View(this, debuggingEnabled)

        // CookieManager is process-wide, so the accept setting affects every web view in the app.
        // Third-party acceptance is set per view, for mWebView only.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(mWebView, true)
        mWebView.setLayoutParams(
                ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )
        // Both clients get this activity, so page events can reach back into it.
        mWebView.doSetting()
        mWebView.setWebViewClient(Web.ViewClient(this))
        mWebView.setWebChromeClient(Web.ChromeClient(this))

        // not to cache
        mWebView.clearHistory()
        // Passing true also clears the disk cache, so each start fetches page resources afresh.
        mWebView.clearCache(true)
        webViewLayout.addView(mWebView)

        // An app suite loads its own appUrl directly. It skips the version and resource checks in
        // loadStartPage.
        if (appSuiteId == 0) {
            // no app suite: normal startup page
            loadStartPage()
        } else {
            mWebView.loadUrl(appUrl)
        }
        mWebView.requestFocus()
        mWebView.requestFocusFromTouch()


        if (appSuiteId == 0) {
            // add javascript native db interface
            val db = getDb()
            // On the default start, script gets the shared Db returned by getDb().
            mWebView.addJavascriptInterface(DbNative(db), "Native_Db")
        } else {
            // add javascript native db interface with app suite specific one
            val dbName = "db_$appSuiteId"
            // Each app suite gets its own Db, named after its id with version 1. For example,
            // appSuiteId 7 gives "db_7".
            this.appSuiteDb = Db(this, dbName, 1)
            mWebView.addJavascriptInterface(DbNative(this.appSuiteDb!!), "Native_Db")

            this.setAppSuiteDb()
        }
        // Script sees the activity's @JavascriptInterface methods here: plugsData, call, callDefer
        // and getResolveData.
        mWebView.addJavascriptInterface(this, "Native_Main")

        // registering plugs
        registerPlugs()


        // creating progress layout
        mProgressLayout = LinearLayout(this)
        mProgressLayout.setOrientation(LinearLayout.VERTICAL)
        val progressParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The layout is hidden until showProgress gives it content.
        mProgressLayout.setLayoutParams(progressParams)
        mProgressLayout.setBackgroundColor(Color.WHITE)
        // bordered background
        val shape = GradientDrawable()
        shape.setColor(Color.WHITE) // Specify a solid color.
        shape.setStroke(1, Color.GRAY)
        // The stroke gives the progress strip a 1px grey border. It replaces the plain white
        // background set just above.
        mProgressLayout.setBackground(shape)
        mProgressLayout.setVisibility(View.GONE)
        progressViewLayout.addView(mProgressLayout)


        // creating message layout
        mMessageLayout = RelativeLayout(this)
        val messageParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Margins and sizes given to layout params here are in pixels, not dp.
        messageParams.setMargins(5, 5, 5, 5)
        mMessageLayout.setLayoutParams(messageParams)
        mMessageLayout.setVisibility(View.GONE)
        // The layout is hidden until showError fills it. dismissError hides it again.
        progressViewLayout.addView(mMessageLayout)
    }

    /**
     * Plug names map to class names, and each class is loaded by reflection. A class missing from
     * the build raises ClassNotFoundException, which is ignored, so that plug is simply absent
     * from plugMap. Any other failure, such as a bad cast or an exception in init, leaves this
     * method and ends startup. HashMap iteration order is unspecified, so plugs are not created in
     * the order listed.
     */
    private fun registerPlugs() {
        // create map
        this.plugMap = HashMap()
        // register plugs
        val plugTypeMap = HashMap<String, String>()
        // google drive plug
        plugTypeMap["GoogleDrivePlug"] = "prcj.googledrive.GoogleDrivePlug"
        // gallery plug
        plugTypeMap["GalleryPlug"] = "prcj.common.GalleryPlug"
        // basic plug
        plugTypeMap["BasicPlug"] = "prcj.common.BasicPlug"
        // media plug
        plugTypeMap["MediaPlug"] = "prcj.common.MediaPlug"
        // file plug
        plugTypeMap["FilePlug"] = "prcj.common.FilePlug"
        // base file plug
        plugTypeMap["BaseFilePlug"] = "prcj.common.BaseFilePlug"
        // dropbox resource plug
        plugTypeMap["DropboxResourcePlug"] = "prcj.dropbox.DropboxResourcePlug"
        // dropbox plug
        plugTypeMap["DropboxPlug"] = "prcj.dropbox.DropboxPlug"
        //  firebase plug
        plugTypeMap["FirebaseMsgPlug"] = "prcj.firebasemessaging.FirebaseMsgPlug"
        // onedrive plug
        plugTypeMap["OneDrivePlug"] = "prcj.onedrive.OneDrivePlug"


        // registering plugs
        for ((key, value) in plugTypeMap) {
            try {
                // newInstance needs a no-argument constructor. The cast fails if the class is not
                // a BasePlug. init runs before the plug goes into plugMap.
                val obj = Class.forName(value).newInstance() as BasePlug
                obj.init(this)
                this.plugMap[key] = obj

            } catch (ex: ClassNotFoundException) {

            }

        }

    }

    /**
     * Maps each registered plug name to its methodList and stringifies the result with Buff. Only
     * plugs that loaded appear, so the page can find out what is available.
     */
    @JavascriptInterface
    fun plugsData(): String {
        val data = HashMap<String, Any>()
        for ((key, value) in this.plugMap) {
            data[key] = value.methodList()
        }
        return Buff.stringify(data)
    }

    @JavascriptInterface
    open fun call(plugName: String, methodName: String, pBytes: ByteArray): String {
        return plugMap.get(plugName)!!.call(methodName, pBytes)
    }

    @JavascriptInterface
    open fun callDefer(deferId: String, plugName: String, methodName: String, pBytes: ByteArray): String {
        return plugMap.get(plugName)!!.callDefer(deferId, methodName, pBytes)
    }

    /**
     * Native-side version of call. It is not exposed to script and returns the Rslt object itself.
     */
    open fun doCall(plugName: String, methodName: String, pBytes: ByteArray): Rslt {
        return plugMap.get(plugName)!!.doCall(methodName, pBytes)
    }

    private fun loadStartPage() {
        // get resource version
        var hasFiles = true
        try {
            if (Appl.srv_url != null || Appl.dropbox_resource) {
                val db = getDb()
                // -1 stands for "no record". With no tsResource entry, any app versionCode other
                // than -1 counts as a mismatch.
                var existingVc = -1
                val r = db.ctrl.getAsMap("tsResource")
                if (r != null && r.containsKey("www")) {
                    val obj = r["www"]
                    // A www value that is not a map is deleted, and existingVc stays -1. The
                    // mismatch branch then clears the zips as well.
                    if (obj !is HashMap<*, *>) {
                        log("tsResource www error $obj")
                        db.ctrl.del("tsResource")
                    } else {
                        val rMap = obj as HashMap<String, Any>
                        existingVc = Util.getInt(rMap, "versionCode")
                    }
                }

                if (Appl.versionCode != existingVc) {
                    File(Appl.downloadDir, "www.zip").delete()
                    File(Appl.downloadDir, "svg.zip").delete()

                    // delete tsResource
                    db.ctrl.del("tsResource")
                }
            }

            if (Appl.www_folder != null)
                ZipUtil.CreateResourceZip(Appl.www_folder!!, "${Appl.downloadDir}/www.zip")

            if (!File(Appl.downloadDir, "www.zip").exists()) hasFiles = false
            if (!File(Appl.downloadDir, "svg.zip").exists()) hasFiles = false

        } catch (ex: Throwable) {
            // On any failure here, nothing is loaded and the web view stays on whatever it showed
            // before.
            log(ex)
            return
        }

        try {
            if (hasFiles) {
                // load the web page assets/main.html
                val data = getIntent().getStringExtra("data")
                if (data != null) {
                    mWebView.loadUrl("file:///android_asset/main.html?data=" + Uri.encode(data))
                } else {
                    mWebView.loadUrl("file:///android_asset/main.html")
                }
            } else {
                // delete tsResource
                getDb().ctrl.del("tsResource")
                // load download page
                mWebView.loadUrl("file:///android_asset/startup/startup.html")
            }
        } catch (ex: Throwable) {
            log(ex)
        }

    }

    /**
     * A reload action only reloads the page. Any other intent is first treated as a share, and
     * then, if it carries data, reopens main.html with that data.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        try {
            // get the action
            val action = intent.getAction()

            if (Appl.ACTION_RELOAD == action) {
                // reload
                reload()
            } else {

                // handle incoming share intent
                handleIntent(intent, false)

                // call js
                var data = intent.getStringExtra("data")

                // data from a prcj.in link
                if (data == null && intent.getData() != null) {
                    // An intent with no data extra but a link with this authority takes its data
                    // from the text after the last slash, decoded. For example, a link ending
                    // "/ab%20c" gives "ab c", which is re-encoded into the URL below.
                    if (intent.getData()!!.getAuthority() == "prcj.in") {
                        if (intent.getData() is Uri) {
                            val link = intent.getData().toString()
                            val idx = link.lastIndexOf("/") + 1
                            data = Uri.decode(link.substring(idx))
                        }
                    }
                }

                // Loading main.html again replaces the current page and its script state.
                if (data != null) {
                    mWebView.loadUrl("file:///android_asset/main.html?data=" + Uri.encode(data))
                }
            }
        } catch (ex: Throwable) {
            log(ex)
        }

    }

    /**
     * Collects the stream URIs of SEND and SEND_MULTIPLE intents and works out a file path and
     * kind for each one. The results are appended to actionIntents. Each entry is an array of URI,
     * type, action and path. After processing, slot 1 holds a FileType value instead of a mime
     * string, and slot 3 holds the resolved path or null.
     */
    fun handleIntent(intent: Intent, onCreate: Boolean) {
        // image intents
        val intentImages = ArrayList<Array<Any?>>()

        // get the action
        val action = intent.getAction()

        // get the mime type
        var mime = intent.getType()
        if (mime == null) mime = "*/*"

        // text type intent
        if (mime == "text/plain") {
            val txt = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            val idx = txt.indexOf("https:")
            if (idx != -1) {
                val beforeLink = txt.substring(0, idx)
                val link = txt.substring(idx)

                log(link)
                log(beforeLink)
            }
        }

        // if action is - single image or multiple images
        // get the uri list
        if (action == Intent.ACTION_SEND_MULTIPLE || action == Intent.ACTION_SEND) {

            if (action == Intent.ACTION_SEND) {
                // A single shared stream. Items without a URI are skipped.
                val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri?
                if (uri != null) {
                    intentImages.add(arrayOf<Any?>(uri, mime, action, null))
                }
            } else if (action == Intent.ACTION_SEND_MULTIPLE) {
                // Each element is stored as Parcelable here and cast to Uri in the loop below.
                val uris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (uris != null && uris.size > 0) {
                    val i = uris.iterator()
                    while (i.hasNext()) {
                        intentImages.add(arrayOf(i.next(), mime, action, null))
                    }
                }
            }
        }

        // process image uris
        for (ia in intentImages) {
            val uri = ia[0] as Uri
            var mimeType = ia[1] as String
            var imagePath: String? = null

            // URIs with this authority are never added to actionIntents.
            if (uri.getAuthority() == "prcj.in") continue

            // get the image path
            if (uri.scheme == "content") {
                val rslt = Gallery.getPathByUri(this, uri)
                if (rslt.rc == 0 && rslt.data != null) {
                    imagePath = rslt.data as String
                    mimeType = Util.getMimeType(imagePath) ?: "*/*"
                }
            }

            // fall back to the content resolver
            if (mimeType == "*/*") {
                // If the type is still unknown, the content resolver is asked.
                val wildcardMime = contentResolver.getType(uri)
                if (wildcardMime != null) mimeType = wildcardMime
            }

            // The last fallback guesses from the URI path's extension. It only tries when the path
            // contains a dot.
            if (mimeType == "*/*" && uri.getPath() != null) {
                val pth = uri.getPath() as String
                if (pth.indexOf('.') != -1) {
                    val m = Util.getMimeType(pth)
                    if (m != null) mimeType = m
                }
            }

            // map mime type to file type
            ia[1] = if (mimeType.startsWith("image/"))
                FileType.Image.value
            else if (mimeType.startsWith("video/"))
                FileType.Video.value
            else if (mimeType.startsWith("audio/"))
                FileType.Audio.value
            else if (mimeType == "application/pdf")
                FileType.PDF.value
            else
                FileType.Other.value

            // alteration
            ia[3] = imagePath

            // add to list
            this.actionIntents.add(ia)
        }

        // if some action intent(s) found
        if (this.actionIntents.size > 0) {
            // call js - at the time of create, can not call js
            if (!onCreate)
                // callJS with an empty params string runs "onActionIntent()". The check above uses
                // the list's total size, so earlier entries still in actionIntents trigger the
                // call even when this intent added none.
                try {
                    callJS("onActionIntent", "")

                } catch (ex: Exception) {
                    log(ex)
                }
        }
    }

    /**
     * The work runs on the UI thread because the web view must be used there. Zip rebuilding for a
     * local www_folder happens on that thread too. The page reloads without any data parameter.
     */
    fun reload() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (Appl.www_folder != null) ZipUtil.CreateResourceZip(Appl.www_folder!!, "${Appl.downloadDir}/www.zip")

                mWebView.clearHistory()
                mWebView.clearCache(true)
                mWebView.loadUrl("file:///android_asset/main.html")
            }
        })
    }

    /**
     * Schedules BackgroundService once per process. It returns early when background scheduling is
     * off, or when Appl.job_scheduled is already set. The job has id 0, so scheduling again
     * replaces any job with that id. With an INTERVAL of 60000 ms, the job runs no sooner than
     * 60000 ms and no later than 120000 ms.
     */
    private fun scheduleJob() {
        try {
            // if background schedule set
            if (!Appl.bg_schedule) return
            if (Appl.job_scheduled) return

            val job = ComponentName(this, BackgroundService::class.java)
            var builder = JobInfo.Builder(0, job)

            builder.setMinimumLatency(Appl.INTERVAL)
            builder.setOverrideDeadline(Appl.INTERVAL * 2)
            val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())

            Appl.job_scheduled = true

        } catch (ex: Throwable) {
            // Only the exception message is logged. job_scheduled stays false, so the next
            // onCreate tries again.
            log(ex.message)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to ActivityResult, and super is not called.
        ActivityResult.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // ActivityResult.activityResultMap must hold an entry for requestCode. Otherwise the !!
        // throws NullPointerException, which nothing here catches.
        ActivityResult.activityResultMap.get(requestCode)!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * log
     */
    fun log(msg: String?) {
        Util.log(msg)
    }

    fun log(ex: Throwable) {
        Util.log(ex)
    }

    /**
     * Shows one message at a time, replacing any earlier one. typ 3 uses the error colours, and
     * any other typ uses the info colours. Only typ 1 hides itself after 3000 ms. Other messages
     * stay until the close button is tapped or dismissError runs.
     */
    fun showError(msg: String, typ: Int) {
        try {
            // start on ui thread
            this.runOnUiThread(object : Runnable {
                public override fun run() {
                    try {
                        // remove all views
                        mMessageLayout.removeAllViews()

                        // shape
                        val shape = GradientDrawable()
                        // The rounded background shape is rebuilt on each call, so its colour
                        // always matches this message's typ.
                        shape.setColor(if (typ == 3) errBgColor else infoBgColor)
                        shape.setCornerRadius(10f)
                        mMessageLayout.setBackground(shape)

                        // message
                        val tview = TextView(this@MainActivity)
                        tview.setTextColor(if (typ == 3) errTxtColor else infoTxtColor)
                        tview.setText(msg)
                        val tParams = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        tParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                        tview.setLayoutParams(tParams)
                        mMessageLayout.addView(tview)

                        // close button
                        val closeBtn = Button(this@MainActivity)
                        closeBtn.setBackground(getDrawable(Appl.ic_close))
                        val cParams = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        cParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                        cParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                        cParams.setMargins(10, 10, 10, 10)
                        // 70 by 70 pixels, pinned to the top end corner of the message bar.
                        cParams.height = 70
                        cParams.width = 70
                        closeBtn.setLayoutParams(cParams)
                        closeBtn.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dismissError()
                            }
                        })
                        mMessageLayout.addView(closeBtn)

                        // show layout
                        mMessageLayout.setVisibility(View.VISIBLE)

                        // if info
                        if (typ == 1) {
                            // The timer is posted on this message's close button. It calls
                            // dismissError, which clears whatever the bar holds when the delay
                            // ends.
                            closeBtn.postDelayed(object : Runnable {
                                public override fun run() {
                                    dismissError()
                                }
                            }, 3000)
                        }

                    } catch (ex: Throwable) {
                        log("showMessage error " + ex.message)
                    }

                }
            })

        } catch (ex: Throwable) {
            log("showMessage error " + ex.message)

        }

    }

    /**
     * Removes the message views and hides the bar. It works whether or not a message is showing,
     * and is safe to call from any thread.
     */
    fun dismissError() {
        try {
            // start on ui thread
            this.runOnUiThread(object : Runnable {
                public override fun run() {
                    try {
                        // remove all views
                        mMessageLayout.removeAllViews()
                        // hide layout
                        mMessageLayout.setVisibility(View.GONE)

                    } catch (ex: Throwable) {
                        log("dismissError error " + ex.message)
                    }

                }
            })

        } catch (ex: Throwable) {
            log("dismissError error " + ex.message)

        }

    }

    /**
     * Rebuilds the progress strip on every call. Null hides it. Otherwise the title goes on the
     * left, the text goes on the right, and a bar is added when max > 0. Empty strings are left
     * out. For example, max 100 with progress 40 draws a bar 40% filled.
     */
    fun showProgress(notification: Notification?) {
        try {
            // start on ui thread
            this.runOnUiThread(object : Runnable {
                public override fun run() {
                    try {
                        // remove all views
                        mProgressLayout.removeAllViews()
                        // if notification is null, then hide
                        if (notification == null) {
                            mProgressLayout.setVisibility(View.GONE)
                            return
                        }

                        val rl = RelativeLayout(this@MainActivity)
                        rl.setLayoutParams(
                                RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT
                                )
                        )

                        mProgressLayout.addView(rl)

                        if (notification.title != "") {
                            val tview = TextView(this@MainActivity)
                            tview.setTextColor(Color.BLACK)
                            tview.setText("  " + notification.title)
                            tview.setTextSize(12f)
                            rl.addView(tview)
                        }

                        if (notification.txt != "") {
                            val tview = TextView(this@MainActivity)
                            tview.setTextColor(Color.BLACK)
                            tview.setText(notification.txt + "  ")
                            tview.setTextSize(12f)
                            rl.addView(tview)
                            // addView gave the TextView RelativeLayout params, so the cast holds.
                            // Changing them here moves the text to the right edge.
                            val lParams = tview.getLayoutParams() as RelativeLayout.LayoutParams
                            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                        }

                        // show view
                        mProgressLayout.setVisibility(View.VISIBLE)

                        if (notification.max > 0) {
                            // add progress bar
                            val pb = ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleHorizontal)
                            pb.setLayoutParams(
                                    ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            15))
                            pb.setMax(notification.max)
                            pb.setProgress(notification.progress)
                            mProgressLayout.addView(pb)
                        }

                    } catch (ex: Throwable) {
                        log("showProgress error " + ex.message)
                    }

                }
            })

        } catch (ex: Throwable) {
            log("showProgress error " + ex.message)

        }

    }

    /**
     * call to JS functions
     */
    fun callJS(function: String, params: String) {
        // params is put in as raw script text, so it must already be valid arguments. For example,
        // callJS("f", "1,2") runs "f(1,2)".
        executeJS(function + "(" + params + ")")
    }

    /**
     * Both values are wrapped in single quotes. For example, callbackJS("done") runs
     * onCallback('done'), and callbackJS("done", "x") runs onCallback('done', 'x').
     */
    fun callbackJS(function: String, params: String? = null) {
        if (params == null)
            executeJS("onCallback('$function')")
        else
            executeJS("onCallback('$function', '$params')")
    }

    /**
     * Always targets mWebView, never the dialog view. Posting to the UI thread lets callers on any
     * thread use it.
     */
    fun executeJS(js: String) {
        // start on ui thread
        runOnUiThread(object : Runnable {
            override fun run() {
                mWebView.loadUrl("javascript:$js")
            }
        })
    }

    /**
     * The result is stored under deferId before the page is told, so the data is already there
     * when the page asks for it. The page then pulls it with getResolveData. The dialog web view,
     * when set, gets the notice instead of mWebView.
     */
    fun resolve(deferId: String, rslt: Rslt) {

        try {
            // start on ui thread
            runOnUiThread(object : Runnable {
                override fun run() {
                    try {
                        // save data
                        resolveData.put(deferId, rslt.stringify())

                        // call js
                        if (mDailogWebView != null)
                            mDailogWebView!!.loadUrl("javascript:callBack.resolve('$deferId')")
                        else
                            mWebView.loadUrl("javascript:callBack.resolve('$deferId')")

                    } catch (ex: Throwable) {
                        log(ex)
                    }

                }
            })

        } catch (ex: Throwable) {
            log(ex)
        }

    }

    @JavascriptInterface
    fun getResolveData(deferId: String): String? {
        // Removing the entry makes each result readable only once. A second read, or an unknown
        // deferId, returns null.
        return resolveData.remove(deferId)
    }

    /**
     * The page decides whether back is handled. evaluateJavascript reports its result as JSON, so
     * only a numeric 1 matches "1", and any other result finishes the activity. super is not
     * called.
     */
    override fun onBackPressed() {
        mWebView.evaluateJavascript("onBack.back();", object : ValueCallback<String> {
            override fun onReceiveValue(rslt: String) {
                if ("1" != rslt) finish()
            }
        })
    }
}
