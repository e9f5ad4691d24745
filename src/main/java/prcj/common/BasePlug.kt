/*
 * Base class for plugins exposed to a WebView JavaScript bridge. Subclasses register function
 * references in three maps keyed by function name. JavaScript calls call or callDefer with a name
 * and a byte payload, and the matching handler runs. Handler exceptions are logged and returned as
 * a failed Rslt, so nothing is thrown back to JavaScript. init must run before resolve, which
 * hands deferred results to the activity.
 */
package prcj.common

import android.webkit.JavascriptInterface
import kotlin.jvm.internal.CallableReference

typealias Method = (p : Any?) -> Rslt
typealias RawMethod = (p : ByteArray) -> Rslt
typealias DeferMethodWrapper = (deferId : String, p : Any?) -> Rslt

open class BasePlug {
    lateinit var main: MainActivity

    var methods: HashMap<String, Method> = HashMap()
    var rawMethods: HashMap<String, RawMethod> = HashMap()
    var deferMethods: HashMap<String, DeferMethodWrapper> = HashMap()

    fun init(main: MainActivity) {
        this.main = main
    }

    // Methods are registered under the name of the passed function reference
    fun register(method: Method) {
        // Only function references such as ::open pass this cast, which stores the handler under
        // "open"; a plain lambda throws ClassCastException.
        methods[(method as CallableReference).name] = method
    }

    fun registerRaw(method: RawMethod) {
        rawMethods[(method as CallableReference).name] = method
    }

    fun deferRegister(method: DeferMethodWrapper) {
        deferMethods[(method as CallableReference).name] = method
    }

    @JavascriptInterface
    open fun call(methodName: String, pBytes: ByteArray): String {
        return doCall(methodName, pBytes).stringify()
    }

    @JavascriptInterface
    open fun callDefer(deferId: String, methodName: String, pBytes: ByteArray): String {
        val r =
            try {
                // An unknown name makes !! throw, and the catch below turns that into an error
                // result.
                deferMethods[methodName]!!(deferId, Buff.parse(pBytes))
            } catch (ex: Throwable) {
                Util.log(ex)
                Rslt.ex(ex)
            }
        return r.stringify()
    }

    open fun doCall(methodName: String, pBytes: ByteArray): Rslt =
        try {
            // Typed handlers take precedence over raw handlers of the same name; raw handlers get
            // the unparsed bytes.
            val m = methods[methodName]
            if (m == null) {
                rawMethods[methodName]!!(pBytes)
            } else {
                m(Buff.parse(pBytes))
            }
        } catch (ex: Throwable) {
            Util.log(ex)
            Rslt.ex(ex)
        }


    @Suppress("UNUSED")
    fun methodList(): HashMap<String, Any> {
        val ret = HashMap<String, Any>()
        val methodNames = ArrayList<String>()
        for (k in methods.keys) {
            methodNames.add(k)
        }
        for (k in rawMethods.keys) {
            methodNames.add(k)
        }
        ret["methods"] = methodNames
        val deferNames = ArrayList<String>()
        for (k in deferMethods.keys) {
            deferNames.add(k)
        }
        ret["deferMethods"] = deferNames
        return ret
    }

    fun resolve(deferId: String, rslt : Rslt) {
        // Throws UninitializedPropertyAccessException if init was never called.
        main.resolve(deferId, rslt)
    }

}
