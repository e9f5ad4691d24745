// Stand-in for Google sign-in (play-services-auth is not served, and sign-in is done by the
// Google Play services app, which is not here). Plain: an account is known when the device's
// AccountManager holds it as a "com.google" account or when it signed in through this stand-in;
// silent sign-in answers only for a known account, and the interactive choice is made only by a
// test's own call to GoogleSignInClient.chooseAccount. An ID token, when one is asked for, is an
// unsigned JWT of the e-mail, the client id and an expiry one hour ahead.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GoogleSignInAccount(val email: String?, val displayName: String?, val idToken: String?)

class GoogleSignInOptions(val accountName: String?, val serverClientId: String?, val scopes: Set<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private var accountName = options.accountName
        private var serverClientId = options.serverClientId
        private val scopes = HashSet(options.scopes)

        /**
         * Ignored here, yet the account's email is always set; Google sign-in leaves getEmail null
         * unless requestEmail was called.
         */
        fun requestEmail() = this
        fun requestIdToken(serverClientId: String?) = apply { this.serverClientId = serverClientId }
        fun requestScopes(scope: Scope) = apply { scopes.add(scope) }
        fun setAccountName(accountName: String) = apply { this.accountName = accountName }
        fun build() = GoogleSignInOptions(accountName, serverClientId, scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, null, emptySet())
    }
}

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess: Boolean
        get() = status.isSuccess
}

class GoogleSignInApi {
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        val email = data?.getStringExtra(GoogleSignInClient.EXTRA_EMAIL)
            ?: return GoogleSignInResult(null, Status(CommonStatusCodes.CANCELED))
        return GoogleSignInResult(GoogleSignInAccount(email, null, data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN)), Status.RESULT_SUCCESS)
    }
}

class GoogleSignInClient(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN).putExtra(EXTRA_EMAIL, options.accountName).putExtra(EXTRA_CLIENT_ID, options.serverClientId)

    fun silentSignIn(): Task<GoogleSignInAccount> {
        val email = options.accountName ?: GoogleSignIn.getLastSignedInAccount(context)?.email
        if (email == null || !GoogleSignIn.isKnownAccount(context, email))
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignIn.signedIn(context, email, options.serverClientId))
    }

    fun signOut(): Task<Void?> = Tasks.forResult(GoogleSignIn.signOut(context, false))

    fun revokeAccess(): Task<Void?> = Tasks.forResult(GoogleSignIn.signOut(context, true))

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_CLIENT_ID = "serverClientId"
        const val EXTRA_ID_TOKEN = "idToken"

        // The account choice on the sign-in screen, made by a test: the result data for signInIntent
        fun chooseAccount(context: Context, signInIntent: Intent, email: String): Intent {
            val account = GoogleSignIn.signedIn(context, email, signInIntent.getStringExtra(EXTRA_CLIENT_ID))
            return Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_ID_TOKEN, account.idToken)
        }
    }
}

object GoogleSignIn {
    private fun prefs(context: Context) = context.getSharedPreferences("standin_google_signin", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val email = prefs(context).getString("email", null) ?: return null
        return GoogleSignInAccount(email, null, prefs(context).getString("idToken", null))
    }

    fun isKnownAccount(context: Context, email: String): Boolean =
        email in prefs(context).getStringSet("known", emptySet())!! ||
            AccountManager.get(context).getAccountsByType("com.google").any { it.name == email }

    internal fun signedIn(context: Context, email: String, clientId: String?): GoogleSignInAccount {
        val idToken = clientId?.let {
            val claims = JSONObject().put("email", email).put("aud", it).put("exp", System.currentTimeMillis() / 1000 + 3600)
            encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + "."
        }
        val known = prefs(context).getStringSet("known", emptySet())!! + email
        prefs(context).edit().putString("email", email).putString("idToken", idToken).putStringSet("known", known).apply()
        // Display name is always null, unlike Google sign-in, which fills it when the basic
        // profile is requested, as DEFAULT_SIGN_IN does.
        return GoogleSignInAccount(email, null, idToken)
    }

    internal fun signOut(context: Context, revoke: Boolean): Void? {
        val email = prefs(context).getString("email", null)
        val editor = prefs(context).edit().remove("email").remove("idToken")
        if (revoke) editor.putStringSet("known", prefs(context).getStringSet("known", emptySet())!! - email)
        editor.apply()
        return null
    }

    private fun encode(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
