// Stand-in for the Microsoft Graph Android SDK v1 (not served): the com.microsoft.graph.extensions
// types that prcj.onedrive uses, in that SDK's form, handing on to the served Microsoft Graph Java
// SDK (com.microsoft.graph:microsoft-graph), which does the REST work. Called members only.
package com.microsoft.graph.extensions

import com.microsoft.graph.authentication.IAuthenticationProvider
import com.microsoft.graph.concurrency.IExecutors
import com.microsoft.graph.http.IHttpProvider
import com.microsoft.graph.logger.ILogger
import com.microsoft.graph.serializer.ISerializer

typealias DriveItem = com.microsoft.graph.models.extensions.DriveItem
typealias Folder = com.microsoft.graph.models.extensions.Folder
typealias IDriveItemRequest = com.microsoft.graph.requests.extensions.IDriveItemRequest

object GraphServiceClient {
    class Builder {
        private var logger: ILogger? = null
        private var httpProvider: IHttpProvider? = null
        private var serializer: ISerializer? = null
        private var authenticationProvider: IAuthenticationProvider? = null
        private var executors: IExecutors? = null

        fun logger(logger: ILogger) = apply { this.logger = logger }
        fun httpProvider(httpProvider: IHttpProvider) = apply { this.httpProvider = httpProvider }
        fun serializer(serializer: ISerializer) = apply { this.serializer = serializer }
        fun authenticationProvider(provider: IAuthenticationProvider) = apply { authenticationProvider = provider }
        fun executors(executors: IExecutors) = apply { this.executors = executors }

        fun buildClient(): IGraphServiceClient {
            val builder = com.microsoft.graph.requests.extensions.GraphServiceClient.builder()
                .authenticationProvider(authenticationProvider)
            logger?.let { builder.logger(it) }
            httpProvider?.let { builder.httpProvider(it) }
            serializer?.let { builder.serializer(it) }
            executors?.let { builder.executors(it) }
            return IGraphServiceClient(builder.buildClient())
        }
    }
}

class IGraphServiceClient(private val client: com.microsoft.graph.models.extensions.IGraphServiceClient) {
    val drive: IDriveRequestBuilder
        get() = IDriveRequestBuilder(client.drive())
}

class IDriveRequestBuilder(private val builder: com.microsoft.graph.requests.extensions.IDriveRequestBuilder) {
    val root: IDriveItemRequestBuilder
        get() = IDriveItemRequestBuilder(builder.root())

    fun getItems(id: String) = IDriveItemRequestBuilder(builder.items(id))
}

class IDriveItemRequestBuilder(private val builder: com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder) {
    val children: IDriveItemCollectionRequestBuilder
        get() = IDriveItemCollectionRequestBuilder(builder.children())
    val content: com.microsoft.graph.requests.extensions.IDriveItemStreamRequestBuilder
        get() = builder.content()
    val thumbnails: com.microsoft.graph.requests.extensions.IThumbnailSetCollectionRequestBuilder
        get() = builder.thumbnails()

    fun getItemWithPath(path: String?) = IDriveItemRequestBuilder(builder.itemWithPath(path))

    fun buildRequest(): IDriveItemRequest = builder.buildRequest()
}

class IDriveItemCollectionRequestBuilder(private val builder: com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder) {
    fun byId(id: String?) = IDriveItemRequestBuilder(builder.byId(id))

    fun buildRequest(): com.microsoft.graph.requests.extensions.IDriveItemCollectionRequest = builder.buildRequest()
}
