/*
 * Builds and caches one Dropbox client per account email, taking its access token from the
 * dbox_accounts map in the database's ctrl table. getDropboxApi returns the cached instance or
 * creates one through init, throwing an Error when the account has no entry.
 */
package prcj.dropbox

import android.content.Context
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.db

class DropboxApi {
    lateinit var email: String
    lateinit var sDbxClient: DbxClientV2

    /** init api, called by getDropboxApi when a new instance is created **/
    fun init(context: Context, email: String): Rslt {
        this.email = email

        // Keyed by email, and each value is a map holding access_token.
        val accounts = context.db.ctrl.getAsMap("dbox_accounts")!!
        var account = accounts.get(email) as HashMap<String, Any?>?
        if (account == null) {
            return Rslt.err("No data for access_token " + email)
        }

        var access_token = Util.getStr(account, "access_token")

        val config = DbxRequestConfig.newBuilder("client.example")
                .withHttpRequestor(OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build()
        sDbxClient = DbxClientV2(config, access_token!!);
        return Rslt.ok(email)
    }

    companion object {
        /**
         * Filled only by getDropboxApi, and only with instances whose init succeeded.
         */
        var instances = HashMap<String, DropboxApi>()

        fun getDropboxApi(context: Context, email: String): DropboxApi {
            var api = instances.get(email)
            if (api != null) {
                return api
            }
            api = DropboxApi()
            var rslt = api.init(context, email)
            // A failed init is not cached, so the next call for that email tries again.
            if (rslt.rc != 0) {
                throw Error(rslt.msg)
            }
            instances.put(email, api)
            return api
        }
    }
}
