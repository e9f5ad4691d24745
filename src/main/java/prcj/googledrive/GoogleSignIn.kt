/*
 * Wraps Google Sign-In for a MainActivity. signIn tries a silent sign-in first, and only when that
 * fails does it register a one-off ActivityResult handler under RC_SIGN_IN and launch the
 * interactive sign-in. Outcomes reach the caller later through main.resolve with its defer_id, so
 * ensureToken and getSignInAccount return Rslt.ok() once the work has started. afterSignIn is the
 * shared success step: it copies the account's email and ID token into Appl and merges the account
 * into the stored "accounts" map. ensureToken reads the expiry from Appl.idToken and forces a new
 * sign-in when it is close.
 */
package prcj.googledrive

import android.content.Intent
import android.util.Base64
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import prcj.common.ActivityResult
import prcj.common.Appl
import prcj.common.MainActivity
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.getDb
import prcj.common.toast

class GoogleSignIn(var main: MainActivity) : ActivityResult(main)
{
    fun signIn(defer_id: String, email: String?)
    {
        try
        {
            // When an email is given it is set as the account name, so the client targets that
            // account.
            var gso: GoogleSignInOptions = getSignInOptions(email)
            var mGoogleSignInClient: GoogleSignInClient =
                com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(main, gso)


            mGoogleSignInClient.silentSignIn().addOnCompleteListener(
                object: OnCompleteListener<GoogleSignInAccount>
                {
                    override fun onComplete(task: Task<GoogleSignInAccount>)
                    {
                        if (task.isSuccessful)
                            // Silent sign-in succeeded, so getSignInAccount reads the now-cached
                            // account and resolves defer_id through afterSignIn.
                            getSignInAccount(defer_id)
                        else
                        {
                            // REQUEST SIGN IN BY GOING TO THE ACTIVITY
                            // PUT OUR HANDLER INTO THE MAP
                            activityResultMap.put(RC_SIGN_IN,
                                object: ActivityResult(main)
                                {
                                    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?)
                                    {
                                        val result: GoogleSignInResult =
                                            Auth.GoogleSignInApi.getSignInResultFromIntent(resultIntent)
                                        // On success, afterSignIn stores the account, and its
                                        // Rslt, error or not, becomes the resolution of defer_id.
                                        if (result.isSuccess)
                                            main.resolve(defer_id, afterSignIn())
                                        else
                                        {
                                            // Sign-in failed, pass the status back
                                            main.resolve(defer_id, Rslt.err(result.status.toString()))
                                        }
                                    }
                                }
                            )
                            // this is where we launch the activity
                            val signInIntent = mGoogleSignInClient.signInIntent
                            // The handler is put into activityResultMap before this launch, so it
                            // is registered by the time a result for RC_SIGN_IN can arrive.
                            main.startActivityForResult(signInIntent, RC_SIGN_IN)
                        }
                    }
                }
            )
        }
        catch (ex: Throwable)
        {
            Util.log(ex)
            // signIn returns nothing, so an exception thrown while building the client or starting
            // the silent sign-in is reported by resolving defer_id with it.
            main.resolve(defer_id, Rslt.ex(ex))
        }
    }

    fun signOut(): Rslt
    {
        // No account name is needed here because these options only configure the client used to
        // sign out.
        val gso = getSignInOptions(null)

        try
        {
            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(activity)
            // With no cached account nothing is signed out, and Appl.email and Appl.idToken stay
            // as they are.
            if (account != null)
            {
                val googleSignInClient: GoogleSignInClient =
                    com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity, gso)

                // Google sign out
                if (Appl.revoke_access)
                {
                    // revoke asynchronously
                    googleSignInClient.revokeAccess()
                }
                // Neither task is awaited, so the Appl fields are cleared right away while
                // revokeAccess and signOut are still running.
                googleSignInClient.signOut()
                Appl.email = null
                Appl.idToken = null
            }
        }
        catch (ex: Throwable)
        {
            Util.log(ex)
            return Rslt.ex(ex)
        }

        return Rslt.ok()
    }

    fun ensureToken(defer_id: String, email: String): Rslt
    {
        try
        {
            // EXAMINE TOKEN LIFETIME
            if (Appl.idToken != null)
            {
                // value to decode
                val token = Appl.idToken!!
                // The token is read as a JWT: its middle dot-separated part is a URL-safe Base64
                // JSON payload whose exp field is the expiry in epoch seconds.
                val chunks = token.split('.')
                val text: String = Base64.decode(chunks[1], Base64.URL_SAFE).toString(Charsets.UTF_8)
                val json = JSONObject(text)
                val exp = json.getInt("exp")
                val curseconds = System.currentTimeMillis() / 1000
                // Example: exp 5000 and a current time of 4950 give delta 50, which is under 100,
                // so the user is signed out and the token dropped.
                val delta = (exp-curseconds).toInt()

                // IF TOKEN WILL EXPIRE IN 100 SECONDS MAKE USER SIGN IN AGAIN
                if (delta < 100)
                {
                    signOut()
                    Appl.idToken = null
                }
            }

            // A missing or just-cleared token starts signIn, which resolves defer_id later; a
            // valid token resolves defer_id at once.
            if (Appl.idToken == null)
            {
                signIn(defer_id, email) // NOTE ASYNC
            }
            else
                main.resolve(defer_id, Rslt.ok())
        }
        catch (ex: Throwable)
        {
            Util.log(ex)
            // A token with no second part, or a payload without exp, throws and ends here;
            // defer_id is not resolved on this path.
            return Rslt.ex(ex)
        }
        return Rslt.ok()
    }

    fun getSignInAccount(defer_id: String): Rslt
    {
        try
        {
            // Check for existing Google Sign In account, if the user is already signed in
            // the GoogleSignInAccount will be non-null.

            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(main)
            // A cached account resolves through afterSignIn. No account and no remembered
            // Appl.email resolves with a plain ok, meaning signed out. Otherwise a silent sign-in
            // is tried for the remembered email.
            if (account != null)
            {
                // the success path
                main.resolve(defer_id, afterSignIn())
                return Rslt.ok()
            }
            else if (Appl.email == null)
            {
                main.resolve(defer_id, Rslt.ok())
                return Rslt.ok()
            }


            // AUTHENTICATE CACHED USER
            val gso = getSignInOptions(Appl.email)
            val mGoogleSignInClient: GoogleSignInClient =
                com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(main, gso)
            // silent sign in with cached account
            val res = mGoogleSignInClient.silentSignIn()
            res.addOnCompleteListener(
                object : OnCompleteListener<GoogleSignInAccount>
                {
                    override fun onComplete(task: Task<GoogleSignInAccount>)
                    {
                        // A failed silent sign-in is not an error here: defer_id resolves ok and
                        // the app continues without an account.
                        if (task.isSuccessful)
                            main.resolve(defer_id, afterSignIn())
                        else
                            // JUST CONTINUE WITH NO EMAIL
                            main.resolve(defer_id, Rslt.ok())
                    }
                }
            )
        }
        catch (ex: Throwable)
        {
            Util.log(ex)
            return Rslt.ex(ex)
        }
        return Rslt.ok()
    }

    // example { "accounts": {"user@example.com": {"displayName": "Sample User"}} }
    fun afterSignIn(): Rslt
    {
        try
        {
            val db = getDb(main)
            // The stored map is read first so this update merges into it and other accounts are
            // kept.
            var accounts = db.ctrl.getAsMap("accounts")
            if (accounts == null)
                accounts = HashMap()
            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(main)
            // With no signed-in account, the stored map and the Appl fields are left untouched and
            // the result is still ok.
            if (account != null)
            {
                // Update the whole list of accounts to registry
                // SPECIAL ACCOUNT USED TO DETERMINE ACTIVE ACCOUNT
                val email = account.email as String
                // Setting Appl.email lets later getSignInAccount calls retry a silent sign-in for
                // this account.
                Appl.email = email

                // An existing entry keeps its other keys; displayName is overwritten only when the
                // account has one.
                var accountEntry = accounts.get(email) as HashMap<String, Any>?    // entry for this account
                if (accountEntry == null)
                    accountEntry = HashMap<String, Any>()
                if (account.displayName != null)
                {
                    accountEntry.put("displayName", account.displayName as String)
                }

                // SAVE THE TOKEN
                Appl.idToken = account.idToken
                // PUT US BACK INTO REGISTRY
                accounts.put(email, accountEntry)
                db.ctrl.put("accounts", accounts)
            }

        }
        catch (ex: Exception)
        {
            Util.log(ex)
            return Rslt.ex(ex)
        }
        return Rslt.ok()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?)
    {
        try
        {
            // This default handler only logs or toasts the outcome and resolves no defer_id,
            // unlike the handler that signIn registers.
            val result: GoogleSignInResult =
                Auth.GoogleSignInApi.getSignInResultFromIntent(resultIntent)
            if (result.isSuccess)
            {
                // SIGNED IN
                // The signed in account is stored in the result.
                val signedInAccount = result.signInAccount!!
                val email: String = signedInAccount.email!!
                Util.log("SignedIn $email")
            }
            else
            {
                val msg = "SignIn failed. Message: ${result.status.statusMessage} StatusCode: ${result.status.statusCode}"
                Util.log(msg)
                activity.toast(msg)
            }
        }
        catch (ex: Throwable)
        {
            Util.log(ex)
            activity.toast("SignIn failed. Message: ${ex.message}")
        }

    }

    companion object
    {
        // request code for the sign-in activity
        private const val RC_SIGN_IN = 9001

        // Building and returning GoogleSignInOptions configured for sign-in with Google.
        fun getSignInOptions(email: String?): GoogleSignInOptions
        {
            // Email is always requested. An ID token is requested only when Appl.webClientId is
            // set; otherwise Appl.idToken can end up null after afterSignIn. Each entry of
            // Appl.scopes is added as an extra scope.
            var builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()

            if (Appl.webClientId != null)
                builder.requestIdToken(Appl.webClientId)

            for (scope in Appl.scopes)
                builder.requestScopes(Scope(scope))
            if (email != null)
                builder.setAccountName(email)
            return builder.build()
        }
    }
}
