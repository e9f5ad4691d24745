package prcj.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

private var appDb: Db? = null

// One Db for the application
@Synchronized
fun getDb(context: Context): Db {
    // Keyed on the application context, so an activity passed in is never held.
    val appContext = context.applicationContext
    // A Db made for another application context is replaced, not reused.
    appDb?.let { if (it.context === appContext) return it }
    return Db(appContext).also { appDb = it }
}

@JvmName("contextGetDb")
fun Context.getDb(): Db = getDb(this)

val Context.db: Db
    @JvmName("contextDb") get() = getDb(this)

fun getAppl(context: Context): Appl = context.applicationContext as Appl

// The MainActivity last resumed, while it lives
fun getMain(context: Context): MainActivity? = getAppl(context).currActivity as? MainActivity

// On-screen message while the app shows, an Android toast otherwise
fun Context.toast(msg: String?) {
    val main = getMain(this)
    if (main != null) toast(main, msg ?: "") else actualToast(this, msg ?: "")
}

// typ 1 is an info message that goes by itself, 3 an error message
fun toast(main: MainActivity, msg: String, typ: Int = 1) = main.showError(msg, typ)

fun showError(main: MainActivity, msg: String) = main.showError(msg, 3)

fun actualToast(context: Context, msg: String) {
    // Posted to the main looper, so any thread may call it.
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
}
