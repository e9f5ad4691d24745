// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth is not served, and its
// work is done by the Google Play services app): only the members that
// google-api-client-android's GoogleAccountCredential calls. A token is given for an account that
// the device's AccountManager holds or that signed in through the sign-in stand-in.
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.util.UUID

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent)

object GoogleAuthUtil {
    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String): String {
        if (!GoogleSignIn.isKnownAccount(context, accountName)) throw GoogleAuthException("Unknown account $accountName")
        return "standin-" + UUID.randomUUID()
    }

    /**
     * Empty body: unlike Play services, which drops the token from its cache.
     */
    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}
