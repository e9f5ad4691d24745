// Stand-in for MSAL, Microsoft's sign-in library (msal 0.2.2 is served but needs Android support
// libraries that are not; sign-in is Microsoft's service). Plain: an account is known when the
// device's AccountManager holds it as a "com.microsoft.workaccount" account or when it signed in
// through this stand-in; silent sign-in answers only for a known account, and the interactive
// choice is made only by a test's own call to PublicClientApplication.chooseAccount. A token is a
// random string valid for an hour. Called members only.
package com.microsoft.identity.client

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import com.microsoft.identity.client.exception.MsalException
import java.util.Date
import java.util.UUID

interface IAccount {
    val username: String
}

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: AuthenticationResult)
    fun onError(exception: MsalException)
    fun onCancel()
}

class AuthenticationResult(val account: IAccount, val accessToken: String, val expiresOn: Date)

class PublicClientApplication(context: Context, val clientId: String) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("standin_msal_$clientId", Context.MODE_PRIVATE)

    val accounts: List<IAccount>
        get() = ((prefs.getStringSet("accounts", emptySet())!! +
            AccountManager.get(context).getAccountsByType("com.microsoft.workaccount").map { it.name })).map(::account)

    /**
     * Calls back before returning, on the caller's thread; MSAL answers later.
     */
    fun acquireTokenSilentAsync(scopes: Array<String>, account: IAccount, callback: AuthenticationCallback) {
        if (accounts.none { it.username == account.username })
            callback.onError(MsalException("No account ${account.username} is signed in"))
        else callback.onSuccess(signedIn(account.username))
    }

    /**
     * Opens no sign-in screen and ignores the activity, unlike MSAL; the callback waits for
     * chooseAccount.
     */
    fun acquireToken(activity: Activity, scopes: Array<String>, callback: AuthenticationCallback) {
        pending = this to callback
    }

    private fun signedIn(username: String): AuthenticationResult {
        prefs.edit().putStringSet("accounts", prefs.getStringSet("accounts", emptySet())!! + username).apply()
        return AuthenticationResult(account(username), UUID.randomUUID().toString(), Date(System.currentTimeMillis() + 3600 * 1000))
    }

    private fun account(username: String) = object : IAccount {
        override val username = username
    }

    companion object {
        private var pending: Pair<PublicClientApplication, AuthenticationCallback>? = null

        // The account choice on the sign-in screen, made by a test; null cancels it
        fun chooseAccount(username: String?) {
            val (app, callback) = pending ?: return
            pending = null
            if (username == null) callback.onCancel() else callback.onSuccess(app.signedIn(username))
        }
    }
}
