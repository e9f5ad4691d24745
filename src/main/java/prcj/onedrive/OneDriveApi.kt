package prcj.onedrive

import android.content.Context
import com.microsoft.graph.authentication.IAuthenticationProvider
import com.microsoft.graph.concurrency.DefaultExecutors
import com.microsoft.graph.extensions.GraphServiceClient
import com.microsoft.graph.extensions.IDriveRequestBuilder
import com.microsoft.graph.extensions.IGraphServiceClient
import com.microsoft.graph.http.DefaultHttpProvider
import com.microsoft.graph.http.IHttpRequest
import com.microsoft.graph.logger.DefaultLogger
import com.microsoft.graph.logger.ILogger
import com.microsoft.graph.options.HeaderOption
import com.microsoft.graph.serializer.DefaultSerializer
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.AuthenticationResult
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import prcj.common.Appl
import prcj.common.JUtil
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.getDb

class OneDriveApi {

    companion object {
        /**
         * Cache of built API objects keyed by account username; getOneDriveApi fills it and
         * saveAuth evicts an entry when that account's token changes.
         */
        var instances = HashMap<String, OneDriveApi>()

        /**
         * Returns the cached instance unless it is absent or its drive is null; otherwise it
         * builds a Graph client from the token stored under the email and caches it. It throws if
         * no "onedrive_accounts" map or no entry for the email has been saved, so saveAuth must
         * run first for that account.
         */
        fun getOneDriveApi(context: Context, email: String): OneDriveApi {
            var api = instances[email]
            if (api == null || api.drive == null) {
                val amap = context.getDb().ctrl.getAsMap("onedrive_accounts")!!
                val map = Util.getMap(amap, email)!!
                val accessToken = Util.getString(map, "accessToken")
                val option = HeaderOption("Authorization", "Bearer $accessToken")
                val authenticationProvider: IAuthenticationProvider = object : IAuthenticationProvider {
                    override fun authenticateRequest(request: IHttpRequest) {
                        // The token is captured once when the client is built; saveAuth drops
                        // this cached instance when it stores a new token.
                        request.headers.add(option)
                    }
                }

                // One logger, serializer and executor set is shared by the HTTP provider and the
                // client, so requests and responses go through the same instances.
                val logger: ILogger = DefaultLogger()
                val executors = DefaultExecutors(logger)
                val serializer = DefaultSerializer(logger)
                val httpProvider = DefaultHttpProvider(serializer, authenticationProvider, executors, logger)
                val driveClient = GraphServiceClient.Builder()
                        .logger(logger)
                        .httpProvider(httpProvider)
                        .serializer(serializer)
                        .authenticationProvider(authenticationProvider)
                        .executors(executors)
                        .buildClient()

                // init runs before caching so a stored instance always has its drive set and is
                // reused on the next call.
                api = OneDriveApi()
                api.init(email, driveClient)
                instances[email] = api
            }
            return api
        }

        /**
         * Every outcome of the silent request is reported through callBack exactly once: success
         * after the token is saved, an error for an account that is not signed in, failure with
         * the exception, or a "Cancelled" error.
         */
        fun SilentSignIn(context: Context, email: String, callBack: JUtil.RsltUnit<in Rslt>) {

            // Throws if the client id has not been set.
            val clientId = Appl.oneDriveClientId!!

            val app = PublicClientApplication(context, clientId)
            var account: IAccount? = null
            // Picks the first signed-in account whose username equals the email exactly; no match
            // ends with the "No OneDrive account" error below.
            val accounts = app.accounts
            for (iacct in accounts) {
                if (iacct.username == email) {
                    account = iacct
                    break
                }
            }
            val scopes = arrayOf("https://graph.microsoft.com/Files.ReadWrite")
            if (account == null) return callBack.done(Rslt.err("No OneDrive account $email"))
            app.acquireTokenSilentAsync(scopes, account, object : AuthenticationCallback {
                override fun onSuccess(res: AuthenticationResult) {
                    // Saving comes first, so by the time callBack runs, the new token is stored
                    // and the cached instance for this account is gone.
                    saveAuth(context, res)
                    callBack.done(Rslt.ok())
                }
                override fun onError(ex: MsalException) {
                    callBack.done(Rslt.ex(ex))
                }
                override fun onCancel() {
                    callBack.done(Rslt.err("Cancelled"))
                }
            })
        }

        /**
         * Replaces this account's entry with its username, access token and expiry, keeping other
         * accounts' entries, then writes the whole map back. The entry is keyed by the username,
         * which is what getOneDriveApi and SilentSignIn look up by email.
         */
        fun saveAuth(context: Context, authenticationResult: AuthenticationResult) {
            val account = authenticationResult.account
            val email = account.username
            // On the first sign-in no map is stored yet, so an empty one is started.
            val amap = context.getDb().ctrl.getAsMap("onedrive_accounts") ?: HashMap()
            val map = HashMap<String, Any>()
            map["email"] = email
            map["accessToken"] = authenticationResult.accessToken
            map["expiresOn"] = authenticationResult.expiresOn
            amap[email] = map
            context.getDb().ctrl.put("onedrive_accounts", amap)
            // The next getOneDriveApi builds a client with the new token
            instances.remove(email)
        }
    }

    /**
     * Must be called before the fields are read, since email and driveClient are lateinit and
     * reading either earlier throws.
     */
    fun init(email: String, driveClient: IGraphServiceClient) {
        this.email = email
        this.driveClient = driveClient
        this.drive = driveClient.drive
    }

    lateinit var email: String
    lateinit var driveClient: IGraphServiceClient
    /**
     * Null until init runs; getOneDriveApi treats a null drive as a reason to rebuild the
     * instance.
     */
    var drive: IDriveRequestBuilder? = null
    var root: String? = null

}
