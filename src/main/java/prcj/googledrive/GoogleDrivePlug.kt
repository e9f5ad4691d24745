/*
 * Exposes Google sign-in and Drive operations as named handlers, each taking one untyped argument
 * and returning an Rslt. EnsureToken and SignIn are registered as deferred handlers and receive a
 * deferId, which they pass on to GoogleSignIn. List arguments are read by position with the
 * account e-mail first, so a wrong order or type fails with a cast exception.
 */
package prcj.googledrive

import prcj.common.Appl
import prcj.common.BasePlug
import prcj.common.Rslt

class GoogleDrivePlug : BasePlug() {

    init {
        register(::SignOut)
        register(::InitApi)
        register(::PublicPermission)
        register(::TimeStampToString)
        register(::Query)
        register(::RetrieveById)
        register(::RetrieveByName)

        deferRegister(::EnsureToken)
        deferRegister(::SignIn)
    }

    fun SignOut(arg: Any?): Rslt {
        return GoogleSignIn(main).signOut()
    }

    fun EnsureToken(deferId: String, arg: Any?): Rslt {
        val googleSignIn = GoogleSignIn(main)
        return googleSignIn.ensureToken(deferId, arg as String)
    }

    fun SignIn(deferId: String, arg: Any?): Rslt {
        GoogleSignIn(main).signIn(deferId, arg as String?)
        // Reports ok at once and does not return what signIn produces.
        return Rslt.ok()
    }

    // Falls back to the application's account e-mail when none is given
    fun InitApi(arg: Any?): Rslt {
        val email: String = (arg as String?) ?: Appl.email!!
        // The returned API object is discarded.
        GooglRestApi.getGooglRestApi(main, email)
        return Rslt.ok()
    }

    fun PublicPermission(arg: Any?): Rslt {
        val args = arg as List<*>
        val api = GooglRestApi.getGooglRestApi(main, args[0] as String)
        return api.publicPermission(args[1] as String, args[2] as Boolean)
    }

    fun RetrieveByName(arg: Any?): Rslt {
        // The whole map goes to DriveFile, which is returned after selfRetrieve fills it.
        val args = arg as HashMap<String, Any?>
        val driveFile = DriveFile(main, args)
        driveFile.selfRetrieve()
        return Rslt.ok(driveFile)
    }

    fun TimeStampToString(arg: Any?): Rslt {
        return GooglRestApi.timeStampToString(arg as Long)
    }

    fun Query(arg: Any?): Rslt {
        val args = arg as List<*>
        // Only a Boolean true enables the flag, so null or the string "true" passes false.
        val api = GooglRestApi.getGooglRestApi(main, args[0] as String, args[1] == true)
        return api.retrieve(args[2] as String, args[3] as String)
    }

    fun RetrieveById(arg: Any?): Rslt {
        val args = arg as List<*>
        val api = GooglRestApi.getGooglRestApi(main, args[0] as String, args[1] == true)
        return api.retrieveById(args[2] as String, args[3] as String)
    }
}
