// Stand-in for Firebase Dynamic Links (no version is served): builds the long dynamic link itself,
// <domain prefix>/?link=<link>&apn=<package>[&efr=1], which needs no server. Called members only.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.firebase.FirebaseApp

class DynamicLink(val uri: Uri) {
    class AndroidParameters(val packageName: String) {
        // Without a package name, the app's own, as the real builder takes it from FirebaseApp
        class Builder(private val packageName: String = FirebaseApp.getInstance().applicationContext.packageName) {
            fun build() = AndroidParameters(packageName)
        }
    }

    class NavigationInfoParameters(val forcedRedirectEnabled: Boolean) {
        class Builder {
            private var forcedRedirectEnabled = false
            fun setForcedRedirectEnabled(enabled: Boolean) = apply { forcedRedirectEnabled = enabled }
            fun build() = NavigationInfoParameters(forcedRedirectEnabled)
        }
    }

    class Builder {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null
        private var androidParameters: AndroidParameters? = null
        private var navigationInfoParameters: NavigationInfoParameters? = null

        fun setLink(link: Uri) = apply { this.link = link }
        fun setDomainUriPrefix(prefix: String) = apply { domainUriPrefix = prefix }
        fun setAndroidParameters(parameters: AndroidParameters) = apply { androidParameters = parameters }
        fun setNavigationInfoParameters(parameters: NavigationInfoParameters) = apply { navigationInfoParameters = parameters }

        fun buildDynamicLink(): DynamicLink {
            val builder = Uri.parse(domainUriPrefix ?: throw IllegalArgumentException("No domain URI prefix")).buildUpon()
                .path("/").appendQueryParameter("link", link.toString())
            androidParameters?.let { builder.appendQueryParameter("apn", it.packageName) }
            if (navigationInfoParameters?.forcedRedirectEnabled == true) builder.appendQueryParameter("efr", "1")
            return DynamicLink(builder.build())
        }
    }
}

class FirebaseDynamicLinks {
    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        // A new instance on every call, unlike Firebase, which gives the default app's single
        // instance.
        @JvmStatic
        fun getInstance() = FirebaseDynamicLinks()
    }
}
