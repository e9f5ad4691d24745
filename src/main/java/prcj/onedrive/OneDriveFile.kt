/*
 * Wraps one OneDrive item from Microsoft Graph as a BaseFile so the common file code can list,
 * read, write and delete it. `path` holds either an item id or "parentId/name". `selfRetrieve`
 * turns that path into a live DriveItem, and `setFile` copies the item's fields into this object.
 * Most operations call `selfRetrieve` before they act, and mutating ones call it again afterwards
 * so `exists`, `size` and `path` match the drive. Every Graph request starts in `requestBuilder`,
 * which swaps "/" or "" for the drive's root id.
 */
package prcj.onedrive

import android.content.Context

import com.microsoft.graph.extensions.DriveItem
import com.microsoft.graph.extensions.Folder
import com.microsoft.graph.extensions.IDriveItemRequest
import com.microsoft.graph.extensions.IDriveItemRequestBuilder
import com.microsoft.graph.http.GraphServiceException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.FileSrcType
import prcj.common.FileType
import prcj.common.JUtil
import prcj.common.ProgressListener
import prcj.common.Rslt
import prcj.common.Util

class OneDriveFile: BaseFile {
    /**
     * Last DriveItem fetched; it stays null until `setFile` runs.
     */
    var item: DriveItem? = null
    /**
     * Parent item id. It is set from the parent's `path` when a child is built, from the first
     * half of a "parentId/name" path, or from the item's `parentReference`.
     */
    lateinit var pid: String

    constructor(): super()
    /**
     * Builds a child from a listing entry. `setFile` then replaces `pid` with the item's own
     * parent id.
     */
    constructor(parentFile: OneDriveFile, item: DriveItem): this() {
        context = parentFile.context
        src_id = parentFile.src_id
        pid = parentFile.path
        setFile(item)
    }
    /**
     * Rebuilds a file from a map holding "src_id" and "path" entries.
     */
    constructor(context: Context, map: HashMap<String, Any>): this() {
        setup(context, Util.getStr(map, "src_id"), Util.getString(map,
            "path"
        ))
    }

    override val src_type: Int
        get() = FileSrcType.OneDrive.value
    /**
     * Looked up again on every access from `context` and `src_id`, so `src_id` must be set first.
     */
    val api: OneDriveApi
        get() = OneDriveApi.getOneDriveApi(context, src_id!!)

    override fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>) {
        OneDriveApi.SilentSignIn(context, src_id!!, callBack)
    }

    /**
     * Reads the whole file into memory and PUTs it as the content of the child called `name` under
     * `pid`. Progress is reported only before (0) and after (full size, 100). The first
     * `selfRetrieve` fills `pid` and `name` when `path` is "parentId/name".
     */
    override fun upload(inFile: File, progressListener: ProgressListener): Rslt {
        return try {
            selfRetrieve()
            progressListener.onProgress(0, 0)

            val data = inFile.readBytes()
            requestBuilder(pid).children.byId(name)
                .content.buildRequest().put(data)

            progressListener.onProgress(data.size.toLong(), 100)
            selfRetrieve()
            Rslt.ok()
        }
        catch (e: Throwable) {
            Util.log(e)
            Rslt.ex(e)
        }
    }

    /**
     * Missing items give an error result. Exceptions from the content stream are not caught here,
     * so they reach the caller.
     */
    override fun download(tempFile: String, progressListener: ProgressListener): Rslt {
        selfRetrieve()
        if (!exists) return Rslt.err("File does not exist for Download")
        progressListener.onProgress(0, 0)

        // copy stream to file in chunks
        val istream = selfBuilder().content.buildRequest().get()
        val file = File(Appl.cacheDir, tempFile)
        val ostream = FileOutputStream(file)
        istream.use { ostream.use {
            val buff = ByteArray(1048576)
            var cum = 0L
            while (true) {
                val n = istream.read(buff)
                if (n <= 0) break

                cum += n
                // Size 0 would otherwise divide by zero, so progress is skipped.
                if (this.size > 0) {
                    // Example: 3 MB read of a 12 MB file reports those bytes and 25 percent.
                    progressListener.onProgress(cum, (cum * 100 / this.size).toInt())
                }
                ostream.write(buff, 0, n)
            }
        } }

        // Final call marks completion at 100 percent.
        progressListener.onProgress(0, 100)
        return Rslt.ok(file)
    }

    override fun delete(deleteContent: Boolean): Rslt {
        return try {
            selfRetrieve()
            // A missing item counts as already deleted.
            if (!exists) return Rslt.ok()

            // delete only if empty
            if (this.isFolder && !deleteContent) {
                val count = item!!.folder!!.childCount
                // An unknown child count (null) is treated as not empty. The folder is kept and
                // the call still returns ok, not an error.
                if (count==null || count.toInt()!=0) {
                    Util.log("Folder $path is not empty")
                    return Rslt.ok()
                }
            }

            itemRequest(path).delete()
            selfRetrieve()
            return Rslt.ok()
        }
        catch (e: Throwable) {
            Util.log(e)
            Rslt.ex(e)
        }
    }

    override fun createFolder(): Rslt {
        return try {
            selfRetrieve()
            if (!exists) {
                val item = DriveItem()
                item.name = name
                item.folder = Folder()

                // The new item's id becomes `path`, so the next `selfRetrieve` takes the single-id
                // branch.
                path = requestBuilder(pid).children.buildRequest().post(item).id
                selfRetrieve()
            }

            Rslt.ok(this)
        }
        catch (e: Throwable) {
            Util.log(e)
            Rslt.ex(e)
        }
    }

    override fun list(): Rslt {
        val list = ArrayList<OneDriveFile>()
        // Follows `nextPage` links until none remain, so children from every page are collected.
        var page = selfBuilder().children.buildRequest().get()
        while (true) {
            for (i in page.currentPage) {
                list.add(OneDriveFile(this, i))
            }

            if (page.nextPage==null) break
            page = page.nextPage.buildRequest().get()
        }

        return Rslt.ok(list)
    }

    override fun folderList(): Rslt {
        val list = ArrayList<OneDriveFile>()
        var page = selfBuilder().children.buildRequest().get()
        while (true) {
            for (i in page.currentPage) {
                val df = OneDriveFile(this, i)
                // A wrapper is built for each entry, but only entries with a folder facet are
                // kept.
                if (i.folder != null) list.add(df)
            }

            if (page.nextPage==null) break
            page = page.nextPage.buildRequest().get()
        }

        return Rslt.ok(list)
    }

    override fun fileInfo(): Rslt {
        selfRetrieve()
        // A missing item gives ok with no data instead of an error.
        return if (!this.exists) Rslt.ok()
        else Rslt.ok(this.buffData)
    }

    override fun listAsMap(): Rslt {
        var rslt = list()
        if (rslt.rc!=0) return rslt
        val list = rslt.data as ArrayList<OneDriveFile>

        val map = HashMap<String, OneDriveFile>()
        for (df in list)
            // When two children share a name, the later one replaces the earlier.
            map[df.name as String] = df

        return Rslt.ok(map)
    }

    // path is either an item id or "parentId/name"
    fun selfRetrieve() {
        try {
            // Example: "abc" has one part and is fetched by id. "abc/photo.jpg" sets `pid` to abc
            // and `name` to photo.jpg, then looks the name up under that parent. Only the first
            // two parts are used.
            val parts = path.split('/')
            if (parts.size == 1) {
                val item = selfRequest().get()
                setFile(item)
            }
            else {
                this.pid = parts[0]
                this.name = parts[1]

                val item = requestBuilder(pid)
                    .getItemWithPath(name).buildRequest().get()
                // A null result marks the file missing and keeps the old item fields.
                if (item == null) this.exists = false
                else setFile(item)
            }
        }
        catch (e: GraphServiceException) {
            this.exists = false
            val msg = e.getMessage(false)
            // Only errors whose message contains "Not Found" are swallowed as a missing item;
            // every other Graph error is rethrown to the caller.
            if (msg==null || msg.indexOf("Not Found")==-1) throw e
        }
    }

    @Throws(IOException::class)
    override fun getThumbnail(map: HashMap<String, Any>): Rslt {
        val request = selfBuilder().thumbnails.buildRequest()
        val page = request.get()
        val array = page.currentPage
        // Only the first thumbnail set is used, and only its medium size.
        if (array.size==0) return Rslt.err("No thumbnail found $path")

        val url = array[0].medium.url
        val urlcon = URL(url).openConnection() as HttpURLConnection
        urlcon.requestMethod = "GET"
        // On success the open connection's input stream is returned, and the caller reads and
        // closes it.
        return if (urlcon.responseCode == HttpURLConnection.HTTP_OK) Rslt.ok(urlcon.inputStream)
        else Rslt.err("No thumbnail found $path")
    }

    /**
     * Snapshot of the current fields, built fresh on each read. It is what `fileInfo` returns.
     */
    override val buffData: Any? get() {
        val data = HashMap<String, Any?>()
        data["name"] = name as String
        data["path"] = path
        data["modifiedTime"] = modifiedTime
        data["size"] = size
        data["exists"] = exists
        data["fileType"] = fileType
        data["src_type"] = FileSrcType.OneDrive.value
        data["src_id"] = src_id

        return data
    }

    override fun setApi() {
    }

    fun selfRequest(): IDriveItemRequest {
        return itemRequest(path)
    }
    fun itemRequest(pth: String): IDriveItemRequest {
        return requestBuilder(pth).buildRequest()
    }
    fun selfBuilder(): IDriveItemRequestBuilder {
        return requestBuilder(path)
    }
    fun requestBuilder(p: String): IDriveItemRequestBuilder {
        var pth = p
        if (pth=="/" || pth=="") {
            // The root id is fetched once and cached on the shared api object, so later root
            // lookups skip the request.
            if (api.root==null) api.root = api.drive!!.root.buildRequest().get().id
            pth = api.root!!
        }

        return api.drive!!.getItems(pth)
    }
    private fun setFile(itm: DriveItem) {
        item = itm
        path = itm.id

        pid = itm.parentReference.id
        exists = true

        name = itm.name
        // Order decides ties: a folder wins, then image or photo, then video, then audio.
        // Otherwise the type is guessed from the name.
        fileType = when {
            (itm.folder != null) -> FileType.Folder.value
            (itm.image!=null || itm.photo!=null) -> FileType.Image.value
            (itm.video!=null) -> FileType.Video.value
            (itm.audio!=null) -> FileType.Audio.value
            else -> Util.getFileType(itm.name)
        }
        modifiedTime = itm.lastModifiedDateTime.timeInMillis
        // Folders keep whatever `size` they had before.
        if (fileType!=FileType.Folder.value) size = itm.size
    }
}
