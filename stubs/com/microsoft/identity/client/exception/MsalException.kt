// Stand-in for MSAL's exception type (see ../PublicClientApplication.kt).
package com.microsoft.identity.client.exception

open class MsalException(message: String?) : Exception(message)
