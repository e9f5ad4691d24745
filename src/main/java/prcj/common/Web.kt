package prcj.common

import android.annotation.SuppressLint
import android.content.Context
import android.media.ExifInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

object Web {
    class View(context: Context, debuggingEnabled: Boolean) : WebView(context) {
        init {
            // Debugging is process-wide for every WebView and is never turned back off here.
            if (debuggingEnabled) setWebContentsDebuggingEnabled(true)
        }

        @SuppressLint("SetJavaScriptEnabled")
        fun doSetting() {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
        }
    }

    /**
     * Answers the page's thumbnail URLs: file:///exif<path> (Gallery.getThumbnailUrl) with the
     * EXIF thumbnail of the file at path, and file:///thumb/<hexified file map> with
     * BaseFile.getThumbnailStream.
     */
    class ViewClient(val main: MainActivity) : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val path = request.url.path ?: return null
            try {
                if (path.startsWith("/exif/")) {
                    // substring(5) keeps the slash, so /exif/sdcard/a.jpg reads /sdcard/a.jpg.
                    // With no EXIF thumbnail the request is left to the WebView.
                    val bytes = ExifInterface(path.substring(5)).thumbnail ?: return null
                    return WebResourceResponse("image/jpeg", null, ByteArrayInputStream(bytes))
                }
                if (path.startsWith("/thumb/")) {
                    // substring(7) drops all of "/thumb/", leaving only the hex text.
                    val stream = BaseFile.getThumbnailStream(main, path.substring(7)) ?: return null
                    return WebResourceResponse("image/jpeg", null, stream)
                }
            } catch (ex: Throwable) {
                Util.log(ex)
            }
            return null
        }
    }

    class ChromeClient(val main: MainActivity) : WebChromeClient()
}
