/*
 * Signs the user in to Dropbox through OAuth and stores the account under its email. signIn
 * registers a result handler before starting the auth activity, so the handler is ready when the
 * app resumes. That handler reads the token, fetches the account, merges it into the stored
 * "dbox_accounts" map and resolves the deferId.
 */
package prcj.dropbox

import android.content.Intent
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2
import prcj.common.ActivityResult
import prcj.common.Appl
import prcj.common.MainActivity
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.db

class DropboxSignIn(main: MainActivity): ActivityResult(main) {
  var main: MainActivity = main
  fun signIn(deferId: String, eml:String?) {
    try {
      setOnResumeActivityResult(object: ActivityResult(main) {
        override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
          try {
            val oauth2Token: String? = Auth.getOAuth2Token()
            val db = main.db

            // A null token means the flow ended without authorisation and resolves as cancelled.
            if (oauth2Token != null) {
              val requestConfig = DbxRequestConfig.newBuilder("prcj.in")
                .withHttpRequestor(OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build()

              val client = DbxClientV2(requestConfig, oauth2Token)
              val user = client.users().currentAccount
              val email = user.email

              val dboxAccounts: HashMap<String, Any> =
                db.ctrl.getAsMap("dbox_accounts") ?: HashMap()
              Appl.email = email
              // An existing entry for this email keeps its other keys; only these three fields are
              // overwritten.
              val oauth = (dboxAccounts[email] as HashMap<String, Any?>?) ?: HashMap()
              oauth["email"] = email
              oauth["access_token"] = oauth2Token
              oauth["displayName"] = user.name.displayName

              dboxAccounts[email] = oauth

              // The whole map is written back, so other stored accounts are kept.
              db.ctrl.put("dbox_accounts", dboxAccounts)

              main.resolve(deferId, Rslt.ok())
            } else main.resolve(deferId, Rslt.err("Dropbox sign-in cancelled"))
          } catch (t: Throwable) {
            main.resolve(deferId, Rslt.ex(t))
            Util.log(t)
          }
        }
      })
      // Failures starting the flow are caught below and resolve the deferId with the exception.
      Auth.startOAuth2Authentication(main, Appl.dropboxAppKey)
    } catch (t: Throwable) {
      Util.log(t)
      main.resolve(deferId, Rslt.ex(t) )
    }
  }
}
