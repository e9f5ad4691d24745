/*
 * Exposes OneDrive sign-in and sign-out to the plug layer. SignIn is registered as deferred: it
 * returns ok at once, and the real outcome arrives later through `resolve` with the same deferId
 * from an MSAL or OneDriveApi callback. SignOut is registered as a plain, immediate call.
 */
package prcj.onedrive

import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.AuthenticationResult
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import prcj.common.Appl
import prcj.common.BasePlug
import prcj.common.JUtil
import prcj.common.Rslt
import prcj.common.getAppl

class OneDrivePlug: BasePlug() {
    init {
        // SignIn arg: optional email for silent sign-in
        deferRegister(this::SignIn)
        register(this::SignOut)
    }

    fun SignIn(deferId: String, pAny: Any?): Rslt {
        // A non-null argument is cast to String and used as the email for silent sign-in. A null
        // argument starts interactive sign-in.
        return if (pAny!=null) SilentSignIn(deferId, pAny as String)
            else InteractiveSignIn(deferId)
    }

    fun SilentSignIn(deferId: String, email: String): Rslt {
        OneDriveApi.SilentSignIn(main, email, object : JUtil.RsltUnit<Rslt?> {
            override fun done(rslt: Rslt?) {
                // On success the callback's data is dropped and a plain ok is resolved. Failures
                // are passed on unchanged.
                if (rslt!!.rc == 0) resolve(deferId, Rslt.ok())
                else resolve(deferId, rslt)
            }
        })
        return Rslt.ok()
    }

    fun InteractiveSignIn(deferId: String): Rslt {
        // Asks for the Graph Files.ReadWrite scope. On success the auth result is saved through
        // OneDriveApi before the deferred call is resolved.
        val pca = PublicClientApplication(getAppl(main), Appl.oneDriveClientId!!)
        pca.acquireToken(
            main, arrayOf("https://graph.microsoft.com/Files.ReadWrite"),
            object : AuthenticationCallback {
                override fun onSuccess(auth: AuthenticationResult) {
                    OneDriveApi.saveAuth(main, auth)
                    resolve(deferId, Rslt.ok())
                }
                override fun onCancel() {
                    resolve(deferId, Rslt.err("Canceled"))
                }
                override fun onError(ex: MsalException) {
                    resolve(deferId, Rslt.err(ex.message))
                }
            })

        return Rslt.ok()
    }

    fun SignOut(pAny: Any?): Rslt {
        val pca = PublicClientApplication(getAppl(main), Appl.oneDriveClientId!!)
        return Rslt.ok()
    }
}
