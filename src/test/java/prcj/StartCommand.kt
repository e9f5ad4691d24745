package prcj

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Service
import cloud.CloudServer
import com.dropbox.core.android.AuthActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.DocFile
import java.io.File
import java.lang.reflect.InvocationTargetException

/**
 * The README's start command (./start): puts the --storage files and the --account accounts on
 * the device (com.dropbox: the account its browser is signed in to at Dropbox), starts the cloud
 * stand-in server (stubs/cloud, items in target/cloud) and the app, prints the page that the
 * WebView loaded and plugsData(), then makes each PLUG METHOD JSON call (or Native_Db METHOD
 * [args]) as the page would, does Android's and the browser's part of a Dropbox sign-in that the
 * call started, and prints the answer, the services the call started (which it then runs, as
 * Android would) and the app's log lines.
 * Left out of the normal test run.
 */
class StartCommand : AppTest() {
    /**
     * Turns parsed JSON into HashMap, ArrayList and null, and turns Int into Long, before the
     * value is passed to Buff.bytify.
     */
    private fun value(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONObject -> json.keys().asSequence().associateWithTo(HashMap()) { value(json.get(it)) }
        is JSONArray -> (0 until json.length()).mapTo(ArrayList()) { value(json.get(it)) }
        is Int -> json.toLong()
        else -> json
    }

    /**
     * Count of the app's log lines already printed, so each call prints only its new lines.
     */
    private var logs = 0

    // Android's part for the services that a call starts (ServiceCommand starts its own on a thread)
    private fun startedServices() {
        // Gives services that were started on other threads 300 ms to be queued before they are
        // drained.
        Thread.sleep(300)
        idle()
        while (true) {
            // Runs started services until none are queued. A service that starts another is run in
            // the same loop.
            val intent = shadowOf(app).nextStartedService ?: return
            println("  service: ${intent.component!!.className} data=${intent.getStringExtra("data")?.let { Buff.parse(it) }}")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    // Native_Db METHOD [args]: a value that is no text (a row's data, query parameters) goes as
    // Buff.stringify text, as the page sends it; a text answer is read back the same way
    private fun nativeDb(method: String, args: List<*>): Any? {
        val db = shadowOf(main.mWebView).getJavascriptInterface("Native_Db")
        val parms = args.map { if (it == null || it is String) it else Buff.stringify(it) }
        val answer = try {
            // Takes the first public method with this name and argument count, so overloads with
            // equal counts are not told apart.
            db.javaClass.methods.first { it.name == method && it.parameterCount == parms.size }.invoke(db, *parms.toTypedArray())
        } catch (e: InvocationTargetException) { return "error: ${e.cause}" }
        return if (answer is String) Buff.parse(answer) else answer
    }

    @Test
    fun run() {
        // The args file is NUL-separated and ends with a NUL, so its last, empty element is
        // dropped.
        var args = File(System.getProperty("start.args")).readText().split('\u0000').dropLast(1)
        var dropboxAccount: String? = null
        // Options come before the calls. --config and --storage take one value each; any other
        // option takes a type and a name.
        while (args.firstOrNull()?.startsWith("--") == true) {
            if (args[0] == "--config") {
                File(app.getExternalFilesDir("config"), "config.json").writeText(File(args[1]).readText())
                app.readConfig()
                args = args.drop(2)
            } else if (args[0] == "--storage") {
                val from = File(args[1])
                // Keeps each file's modified time on the copy.
                for (file in from.walk().filter { it.isFile }) file.copyTo(File(DocFile.PrimaryStorage, file.relativeTo(from).path), true).setLastModified(file.lastModified())
                args = args.drop(2)
            } else if (args[1] == "com.dropbox") {
                dropboxAccount = args[2]
                args = args.drop(3)
            } else {
                shadowOf(AccountManager.get(app)).addAccount(Account(args[2], args[1]))
                args = args.drop(3)
            }
        }
        CloudServer.start(File("target/cloud"))
        start()
        idle()
        println("page: " + shadowOf(main.mWebView).lastLoadedUrl)
        val plugs = Buff.parse(main.plugsData()) as Map<*, *>
        println("plugs: $plugs")
        // Skips log lines written during start-up.
        logs = ShadowLog.getLogsForTag("prcj").size
        for ((n, triple) in args.chunked(3).withIndex()) {
            // A missing method or JSON argument is padded with "null".
            val (plug, method, json) = triple + List(3 - triple.size) { "null" }
            val arg = value(JSONTokener(json).nextValue())
            // A method is deferred only when plugsData lists it under deferMethods for that plug.
            val deferred = ((plugs[plug] as Map<*, *>?)?.get("deferMethods") as List<*>?)?.contains(method) == true
            val answer = if (plug == "Native_Db") nativeDb(method, arg as List<*>) else if (deferred) {
                val started = Buff.parse(main.callDefer("s$n", plug, method, Buff.bytify(arg))) as Map<*, *>
                if (shadowOf(main).peekNextStartedActivity()?.component?.className == AuthActivity::class.java.name) dropboxBrowser(dropboxAccount)
                // Only rc 0 means an answer will follow. The wait is up to 60 s, else the start
                // answer is printed.
                if (started["rc"] == 0L) resolved("s$n", wait = 60000) ?: "no answer in 60 s" else started
            } else Buff.parse(main.call(plug, method, Buff.bytify(arg)))
            println("$plug.$method: $answer")
            startedServices()
            val lines = ShadowLog.getLogsForTag("prcj")
            for (log in lines.drop(logs)) println("  log: " + log.msg.lineSequence().first())
            logs = lines.size
        }
        println("config: " + Appl.config)
    }
}
