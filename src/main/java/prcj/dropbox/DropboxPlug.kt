/*
 * Plugin with a deferred SignIn, which passes the defer id to DropboxSignIn, and a SignOut that
 * only reports success.
 */
package prcj.dropbox

import prcj.common.BasePlug
import prcj.common.Rslt

open class DropboxPlug:BasePlug() {
    init {
        deferRegister(::SignIn)
        register(::SignOut)
    }

    fun SignIn(deferId: String, pAny: Any?):Rslt {
        val signIn = DropboxSignIn(main)
        signIn.signIn(deferId,pAny as String?)
        return Rslt.ok()
    }

    fun SignOut(pAny: Any?):Rslt {
        return Rslt.ok()
    }
}
