package prcj.common

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Shows the page at url in a dialog; while it is open, deferred answers go to its WebView.
 */
class DailogWebView(val main: MainActivity, url: String) : AlertDialog(main) {
    init {
        val webView = Web.View(main, false)
        webView.doSetting()
        webView.webViewClient = Web.ViewClient(main)
        webView.webChromeClient = Web.ChromeClient(main)
        // Uses the app suite's Db when one is set, else the application Db.
        webView.addJavascriptInterface(DbNative(main.appSuiteDb ?: getDb(main)), "Native_Db")
        webView.addJavascriptInterface(main, "Native_Main")
        webView.loadUrl(url)
        setView(webView)
        // Cleared for each dialog, so a value read later comes from this dialog's buttons.
        buttonAction = null
        for ((which, label) in arrayOf(DialogInterface.BUTTON_POSITIVE to "OK", DialogInterface.BUTTON_NEGATIVE to "Cancel"))
            setButton(which, label) { _, _ -> buttonAction = label }
        // Deferred answers go to this WebView only while it shows; dismissing clears the
        // reference.
        setOnShowListener { main.mDailogWebView = webView }
        setOnDismissListener { main.mDailogWebView = null }
    }

    companion object {
        // Label of the button that closed the last dialog, null while none has
        var buttonAction: String? = null
    }
}

fun getDialogButtonAction(main: MainActivity): String? = DailogWebView.buttonAction
