// Stand-in for the servers of Google Drive (www.googleapis.com, Drive v3), Microsoft Graph
// (graph.microsoft.com, v1.0 drive items) and Dropbox (www.dropbox.com's sign-in page,
// api.dropboxapi.com and content.dropboxapi.com, API v2), which cannot be reached from here: one
// small HTTPS server on 127.0.0.1:443 (okhttp's MockWebServer, which sends header names as
// written, as the Graph client needs) that answers the requests prcj.googledrive, prcj.onedrive
// and prcj.dropbox send through their served clients, and no others. Items are real files and
// folders under <folder>/drive, <folder>/graph and <folder>/dropbox, one tree each that every
// account shares; an item's id is its path there, base64url-coded, so a name is unique in its
// folder. Drive's spaces and trash are not kept: every item is in one space and none is trashed.
// Built with the tests and ./start only, no part of the app: keystore.p12 (a self-signed
// certificate for all five names, password changeit) and hosts, named in surefire's argLine, lead
// the clients here; com/dropbox/core/trusted-certs.raw, a test resource, has the Dropbox client,
// which trusts only the roots it lists, trust that certificate.
package cloud

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Properties
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToInt

object CloudServer {
    private const val DRIVE = "https://www.googleapis.com"
    private const val GRAPH = "https://graph.microsoft.com"
    private const val FOLDER = "application/vnd.google-apps.folder"

    // Robolectric loads this class once per sandbox: the port and the folder are kept per JVM
    @Synchronized
    fun start(folder: File) {
        System.setProperty("cloud.folder", folder.absolutePath)
        if (System.getProperty("cloud.started") != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // the default provider: under Robolectric Conscrypt, whose clients reset a SunJSSE server
        val ssl = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        MockWebServer().apply {
            useHttps(ssl.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        System.setProperty("cloud.started", "true")
    }

    private class Failure(val status: Int, val reason: String, message: String) : Exception(message)

    private class Store(val dir: File, val graph: Boolean) {
        fun id(file: File) = Base64.getUrlEncoder().withoutPadding().encodeToString(("/" + file.relativeTo(dir).path).toByteArray())

        fun file(id: String): File {
            val path = if (id == "root") "/" else runCatching { String(Base64.getUrlDecoder().decode(id)) }.getOrDefault("")
            val file = File(dir, path).normalize()
            if (!path.startsWith("/") || !file.exists()) throw Failure(404, if (graph) "itemNotFound" else "notFound", "File not found: $id.")
            return file
        }

        fun child(parent: File, name: String): File {
            if (!parent.isDirectory || name.isEmpty() || name.contains('/') || name == "." || name == "..")
                throw Failure(400, "invalid", "Invalid name $name")
            return File(parent, name)
        }
    }

    private class Upload(val store: Store, val parent: File, val name: String, val fields: String?) {
        val bytes = ByteArrayOutputStream()
    }

    private val uploads = HashMap<String, Upload>()
    private var uploadCount = 0

    private fun handle(ex: RecordedRequest): MockResponse {
        val host = (ex.getHeader("Host") ?: ex.getHeader(":authority"))!!.substringBefore(':') // HTTP/1.1 or HTTP/2
        val graph = host == "graph.microsoft.com"
        val dropbox = host.endsWith("dropboxapi.com") || host == "www.dropbox.com"
        return try {
            val store = Store(File(System.getProperty("cloud.folder"), if (graph) "graph" else if (dropbox) "dropbox" else "drive").apply { mkdirs() }, graph)
            val path = ex.requestUrl!!.pathSegments.joinToString("/", "/")
            if (path.startsWith("/thumbnail/")) return thumbnail(store.file(path.substring(11)), if (graph) 176 else 220)
            if (host == "www.dropbox.com" && path == "/1/connect") return connect(ex)
            if (ex.getHeader("Authorization")?.startsWith("Bearer ") != true)
                throw Failure(401, if (dropbox) "invalid_access_token" else "authError", "Request is missing required authentication credential.")
            if (graph) graph(ex, store, path) else if (dropbox) dropbox(ex, store, path) else drive(ex, store, path)
        } catch (e: Throwable) {
            val failure = e as? Failure ?: Failure(500, "internalError", e.toString())
            if (dropbox) return dropboxError(failure)
            val error = if (graph) JSONObject().put("code", failure.reason).put("message", failure.message)
            else JSONObject().put("code", failure.status).put("message", failure.message)
                .put("errors", JSONArray().put(JSONObject().put("domain", "global").put("reason", failure.reason).put("message", failure.message)))
            send(failure.status, JSONObject().put("error", error))
        }
    }

    private val reasons = mapOf(200 to "OK", 201 to "Created", 204 to "No Content", 206 to "Partial Content", 302 to "Found", 308 to "Resume Incomplete",
        400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 409 to "Conflict", 500 to "Internal Server Error")

    private fun send(status: Int, json: JSONObject? = null) =
        send(status, json?.toString()?.toByteArray() ?: ByteArray(0), "application/json; charset=UTF-8")

    private fun send(status: Int, body: ByteArray, type: String): MockResponse {
        val response = MockResponse().setStatus("HTTP/1.1 $status ${reasons[status]}").setBody(Buffer().write(body))
        return if (body.isEmpty()) response else response.setHeader("Content-Type", type)
    }

    private fun params(ex: RecordedRequest) = (ex.requestUrl!!.encodedQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun bytes(ex: RecordedRequest) =
        (if (ex.getHeader("Content-Encoding") == "gzip") GZIPInputStream(ex.body.inputStream()) else ex.body.inputStream()).readBytes()

    private fun body(ex: RecordedRequest) = bytes(ex).let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }

    private fun mimeType(file: File) = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

    private fun time(file: File) = Instant.ofEpochMilli(file.lastModified()).toString()

    // A smaller copy of an image, at most width by height pixels
    private fun thumbnail(file: File, width: Int, height: Int = width): MockResponse {
        val image = ImageIO.read(file) ?: throw Failure(404, "notFound", "No thumbnail for ${file.name}")
        val scale = minOf(1.0, width.toDouble() / image.width, height.toDouble() / image.height)
        val thumb = BufferedImage(maxOf(1, (image.width * scale).roundToInt()), maxOf(1, (image.height * scale).roundToInt()), BufferedImage.TYPE_INT_RGB)
        thumb.createGraphics().apply { drawImage(image, 0, 0, thumb.width, thumb.height, null); dispose() }
        return send(200, ByteArrayOutputStream().also { ImageIO.write(thumb, "jpg", it) }.toByteArray(), "image/jpeg")
    }

    // ---- Drive v3 ----

    private fun drive(ex: RecordedRequest, store: Store, path: String): MockResponse {
        val method = ex.getHeader("X-HTTP-Method-Override") ?: ex.method!!
        val params = params(ex)
        val parts = path.split('/').drop(1)
        val upload = params["upload_id"]
        return when {
            upload != null -> uploadChunk(ex, upload)
            path.startsWith("/upload/drive/v3/files") && params["uploadType"] == "resumable" -> {
                val meta = body(ex)
                val target = parts.getOrNull(4)?.let { store.file(it) }
                val parent = target?.parentFile ?: meta.optJSONArray("parents")?.let { store.file(it.getString(0)) } ?: store.dir
                val name = meta.optString("name").ifEmpty { target?.name ?: "Untitled" }
                // As with create, an existing name is refused here, though Drive allows duplicate
                // names in a folder.
                if (target == null && store.child(parent, name).exists()) throw Failure(409, "conflict", "$name exists")
                val id = synchronized(uploads) { (++uploadCount).toString().also { uploads[it] = Upload(store, parent, name, params["fields"]) } }
                target?.takeIf { it.name != name }?.let { rename(store, it, name) }
                send(200).setHeader("Location", "$DRIVE/upload/drive/v3/files?uploadType=resumable&upload_id=$id")
            }
            !path.startsWith("/drive/v3/files") -> throw Failure(404, "notFound", "No such request $path")
            parts.size == 3 && method == "GET" -> list(store, params)
            parts.size == 3 && method == "POST" -> {
                val meta = body(ex)
                val parent = meta.optJSONArray("parents")?.let { store.file(it.getString(0)) } ?: store.dir
                val file = store.child(parent, meta.optString("name").ifEmpty { "Untitled" })
                // A name already in the folder gives a 409 here, unlike Drive, which lets one
                // folder hold many items of the same name.
                if (file.exists()) throw Failure(409, "conflict", "${file.name} exists")
                if (meta.optString("mimeType") == FOLDER) file.mkdir() else file.createNewFile()
                send(200, driveFile(store, file, params["fields"]))
            }
            parts.size == 4 && method == "GET" && params["alt"] == "media" -> media(ex, store.file(parts[3]))
            parts.size == 4 && method == "GET" -> send(200, driveFile(store, store.file(parts[3]), params["fields"]))
            // Only the name changes here: addParents and removeParents are ignored, unlike Drive
            // v3, where they move the file to another folder.
            parts.size == 4 && method == "PATCH" -> {
                val file = store.file(parts[3])
                val name = body(ex).optString("name")
                send(200, driveFile(store, if (name.isEmpty() || name == file.name) file else rename(store, file, name), params["fields"]))
            }
            parts.size == 4 && method == "DELETE" -> {
                store.file(parts[3]).deleteRecursively()
                send(204)
            }
            parts.size in 5..6 && parts[4] == "permissions" -> permission(ex, store, store.file(parts[3]), parts.getOrNull(5), method)
            else -> throw Failure(404, "notFound", "No such request $method $path")
        }
    }

    private fun rename(store: Store, file: File, name: String): File {
        val to = store.child(file.parentFile, name)
        if (to.exists() || !file.renameTo(to)) throw Failure(409, "conflict", "$name exists")
        return to
    }

    private fun driveFile(store: Store, file: File, fields: String?): JSONObject {
        val all = JSONObject().put("kind", "drive#file").put("id", store.id(file))
            .put("name", if (file == store.dir) "My Drive" else file.name)
            .put("mimeType", if (file.isDirectory) FOLDER else mimeType(file))
            .put("modifiedTime", time(file)).put("trashed", false)
        if (file != store.dir) all.put("parents", JSONArray().put(store.id(file.parentFile)))
        if (file.isFile) all.put("size", file.length().toString())
        if (mimeType(file).startsWith("image/")) all.put("thumbnailLink", "$DRIVE/thumbnail/${store.id(file)}")
        val keep = fields?.split(',')?.map { it.trim() } ?: listOf("kind", "id", "name", "mimeType")
        return JSONObject().apply { for (key in keep) all.opt(key)?.let { put(key, it) } }
    }

    private fun list(store: Store, params: Map<String, String>): MockResponse {
        val query = params["q"]?.let { DriveQuery(store, it).parse() }
        val files = store.dir.walk().drop(1).filter { query == null || query(it) }.sortedBy { it.path }.toList()
        val from = params["pageToken"]?.toInt() ?: 0
        val to = minOf(files.size, from + (params["pageSize"]?.toInt() ?: 100))
        // Only the keys inside files(...) are used and the rest of fields is ignored, so
        // nextPageToken and the others are always put, where Drive gives just the listed fields.
        val fields = params["fields"]?.let { Regex("""files\(([^)]*)\)""").find(it)?.groupValues?.get(1) }
        val answer = JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false)
            .put("files", JSONArray(files.subList(from, to).map { driveFile(store, it, fields) }))
        if (to < files.size) answer.put("nextPageToken", to.toString())
        return send(200, answer)
    }

    // The q forms the app builds: not trashed, 'ID' in parents, sharedWithMe, name = '...' and
    // mimeType = '...' (with \\ and \' escapes), joined by and / or, in brackets
    private class DriveQuery(val store: Store, q: String) {
        private val tokens = Regex("""'((?:[^'\\]|\\.)*)'|!=|[()=]|\w+""").findAll(q).map { it.value }.toList()
        private var at = 0

        private fun next() = tokens.getOrNull(at++) ?: throw Failure(400, "invalid", "Invalid Value")
        private fun text(token: String) =
            if (token.length > 1 && token.startsWith("'")) token.substring(1, token.length - 1).replace(Regex("""\\(.)"""), "$1")
            else throw Failure(400, "invalid", "Invalid Value")

        fun parse(): (File) -> Boolean = or().also { if (at < tokens.size) throw Failure(400, "invalid", "Invalid Value") }

        private fun or(): (File) -> Boolean {
            var left = and()
            while (tokens.getOrNull(at) == "or") { at++; val l = left; val r = and(); left = { l(it) || r(it) } }
            return left
        }

        private fun and(): (File) -> Boolean {
            var left = term()
            while (tokens.getOrNull(at) == "and") { at++; val l = left; val r = term(); left = { l(it) && r(it) } }
            return left
        }

        private fun term(): (File) -> Boolean {
            val token = next()
            if (token == "not") return term().let { t -> { f: File -> !t(f) } }
            if (token == "(") return or().also { if (next() != ")") throw Failure(400, "invalid", "Invalid Value") }
            // trashed and sharedWithMe hold for no file here, since nothing is kept trashed or
            // shared, while Drive tests each file's own state.
            if (token == "trashed" || token == "sharedWithMe") return { _: File -> false }
            if (token.startsWith("'")) {
                val parent = runCatching { store.file(text(token)) }.getOrNull()
                if (next() != "in" || next() != "parents") throw Failure(400, "invalid", "Invalid Value")
                return { f: File -> f.parentFile == parent }
            }
            if (token != "name" && token != "mimeType") throw Failure(400, "invalid", "Invalid Value")
            fun field(f: File) = if (token == "name") f.name else if (f.isDirectory) FOLDER else mimeType(f)
            val op = next()
            val value = text(next())
            if (op == "=") return { f: File -> field(f) == value }
            if (op == "!=") return { f: File -> field(f) != value }
            throw Failure(400, "invalid", "Invalid Value")
        }
    }

    // alt=media, in the byte range asked for
    private fun media(ex: RecordedRequest, file: File): MockResponse {
        if (file.isDirectory) throw Failure(403, "fileNotDownloadable", "Only files with binary content can be downloaded.")
        val bytes = file.readBytes()
        val range = ex.getHeader("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
        if (range == null || bytes.isEmpty()) return send(200, bytes, mimeType(file))
        val from = range.groupValues[1].toInt()
        val to = minOf(bytes.size - 1, range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE)
        return send(206, bytes.copyOfRange(from, to + 1), mimeType(file)).setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
    }

    // A resumable upload's chunk, "bytes FROM-TO/TOTAL" ("bytes */0" for an empty file); the last one writes the file
    private fun uploadChunk(ex: RecordedRequest, id: String): MockResponse {
        val upload = synchronized(uploads) { uploads[id] } ?: throw Failure(404, "notFound", "No upload $id")
        val range = Regex("""bytes (?:(\d+)-\d+|\*)/(\d+|\*)""").find(ex.getHeader("Content-Range") ?: "")
        val chunk = bytes(ex)
        if (range != null && range.groupValues[1] == upload.bytes.size().toString()) upload.bytes.write(chunk)
        if (range == null || range.groupValues[2] != upload.bytes.size().toString()) {
            return send(308).apply { if (upload.bytes.size() > 0) setHeader("Range", "bytes=0-${upload.bytes.size() - 1}") }
        }
        val file = upload.store.child(upload.parent, upload.name)
        file.writeBytes(upload.bytes.toByteArray())
        synchronized(uploads) { uploads.remove(id) }
        return send(200, driveFile(upload.store, file, upload.fields))
    }

    // The "anyone with the link" permission, kept in <folder>/drive-permissions.properties
    private fun permission(ex: RecordedRequest, store: Store, file: File, permissionId: String?, method: String): MockResponse {
        val saved = File(store.dir.parentFile, "drive-permissions.properties")
        val roles = Properties().apply { if (saved.exists()) saved.inputStream().use { load(it) } }
        val id = store.id(file)
        fun answer(role: String) = JSONObject().put("kind", "drive#permission").put("id", "anyoneWithLink")
            .put("type", "anyone").put("role", role).put("allowFileDiscovery", false)
        if (method == "GET" && permissionId == "anyoneWithLink") {
            val role = roles.getProperty(id) ?: throw Failure(404, "notFound", "Permission not found: anyoneWithLink.")
            return send(200, answer(role))
        }
        val request = body(ex)
        // Only a POST of an anyone permission is kept here; Drive v3 also creates user, group and
        // domain permissions and updates and deletes them.
        if (method != "POST" || permissionId != null || request.optString("type") != "anyone")
            throw Failure(400, "invalid", "Only a link permission for anyone is kept here")
        roles.setProperty(id, request.getString("role"))
        saved.outputStream().use { roles.store(it, null) }
        return send(200, answer(request.getString("role")))
    }

    // ---- Graph v1.0 drive items ----

    private fun graph(ex: RecordedRequest, store: Store, path: String): MockResponse {
        if (path == "/v1.0/drive/root" && ex.method == "GET") return send(200, driveItem(store, store.dir))
        val match = Regex("""/v1\.0/drive/items/([^/:]+)(?::/(.*):)?(/.*)?""").matchEntire(path)
            ?: throw Failure(400, "invalidRequest", "No such request $path")
        val (id, subPath, rest) = match.destructured
        val item = store.file(id).let { if (subPath.isEmpty()) it else store.child(it, subPath) }
        val children = Regex("""/children/([^/]+)/content""").matchEntire(rest)
        if (!item.exists()) throw Failure(404, "itemNotFound", "Item not found: ${item.name}.")
        return when {
            ex.method == "PUT" && children != null -> {
                val file = store.child(item, children.groupValues[1])
                val created = !file.exists()
                file.writeBytes(bytes(ex))
                send(if (created) 201 else 200, driveItem(store, file))
            }
            rest == "" && ex.method == "GET" -> send(200, driveItem(store, item))
            rest == "" && ex.method == "DELETE" -> {
                item.deleteRecursively()
                send(204)
            }
            rest == "/children" && ex.method == "GET" -> {
                val all = item.listFiles()!!.sortedBy { it.name }
                val from = params(ex)["\$skiptoken"]?.toInt() ?: 0
                val to = minOf(all.size, from + 200)
                val page = JSONObject().put("value", JSONArray(all.subList(from, to).map { driveItem(store, it) }))
                if (to < all.size) page.put("@odata.nextLink", "$GRAPH/v1.0/drive/items/${store.id(item)}/children?\$skiptoken=$to")
                send(200, page)
            }
            rest == "/children" && ex.method == "POST" -> {
                val request = body(ex)
                val file = store.child(item, request.optString("name"))
                if (file.exists()) throw Failure(409, "nameAlreadyExists", "An item with the name ${file.name} already exists.")
                if (request.has("folder")) file.mkdir() else file.createNewFile()
                send(201, driveItem(store, file))
            }
            rest == "/content" && ex.method == "GET" && item.isFile -> send(200, item.readBytes(), mimeType(item))
            rest == "/thumbnails" && ex.method == "GET" -> {
                val sets = JSONArray()
                if (item.isFile && mimeType(item).startsWith("image/"))
                    // Only a medium thumbnail is given here, where Graph's set has small, medium
                    // and large.
                    sets.put(JSONObject().put("id", "0").put("medium", JSONObject().put("url", "$GRAPH/thumbnail/${store.id(item)}")))
                send(200, JSONObject().put("value", sets))
            }
            else -> throw Failure(400, "invalidRequest", "No such request ${ex.method} $path")
        }
    }

    private fun driveItem(store: Store, file: File): JSONObject {
        val item = JSONObject().put("id", store.id(file)).put("name", if (file == store.dir) "root" else file.name)
            .put("lastModifiedDateTime", time(file))
            .put("size", if (file.isFile) file.length() else file.walk().filter { it.isFile }.sumOf { it.length() })
        // driveId is always "local" here, unlike Graph, which gives the id of the drive that holds
        // the item.
        val parent = JSONObject().put("driveId", "local")
        if (file != store.dir) parent.put("id", store.id(file.parentFile))
        item.put("parentReference", parent)
        if (file.isDirectory) return item.put("folder", JSONObject().put("childCount", file.list()!!.size))
        val type = mimeType(file)
        item.put("file", JSONObject().put("mimeType", type))
        for (facet in listOf("image", "video", "audio")) if (type.startsWith("$facet/")) item.put(facet, JSONObject())
        return item
    }

    // ---- Dropbox API v2 ----

    private val tokens = HashMap<String, String>() // each token issued at sign-in, with its account's email

    // www.dropbox.com/1/connect, the page that AuthActivity has the browser open: for the account
    // the browser is signed in as (its "account" cookie) a new token, back to the app by its
    // db-<key> scheme; without that cookie, only the sign-in page
    private fun connect(ex: RecordedRequest): MockResponse {
        val params = params(ex)
        val email = ex.getHeader("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("account=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            ?: return send(200, "<html><body><h1>Sign in to Dropbox</h1></body></html>".toByteArray(), "text/html; charset=utf-8")
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(tokens) { tokens[token] = email }
        val answer = mapOf("oauth_token" to "oauth2:", "oauth_token_secret" to token,
            "uid" to digest(email).take(8).toLong(16).toString(), "state" to (params["state"] ?: ""))
        return send(302).setHeader("Location", "db-${params["k"]}://1/connect?" +
            answer.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") })
    }

    private fun digest(email: String) = MessageDigest.getInstance("SHA-1").digest(email.toByteArray()).joinToString("") { "%02x".format(it) }

    // A route's error as Dropbox sends it: "path/not_found" is {".tag": "path", "path": {".tag": "not_found"}}
    private fun dropboxError(failure: Failure): MockResponse {
        if (failure.status != 401 && failure.status != 409) return send(failure.status, failure.message!!.toByteArray(), "text/plain; charset=utf-8")
        val error = failure.reason.split('/').foldRight(null as JSONObject?) { tag, inner -> JSONObject().put(".tag", tag).apply { inner?.let { put(tag, it) } } }
        return send(failure.status, JSONObject().put("error_summary", failure.reason + "/..").put("error", error))
    }

    private fun dropbox(ex: RecordedRequest, store: Store, route: String): MockResponse {
        if (route == "/2/users/get_current_account") {
            val email = synchronized(tokens) { tokens[ex.getHeader("Authorization")!!.substring(7)] }
                ?: throw Failure(401, "invalid_access_token", "Invalid access token")
            val id = digest(email)
            val name = email.substringBefore('@')
            return send(200, JSONObject().put("account_id", "dbid:" + id.take(35)).put("email", email).put("email_verified", true)
                .put("name", JSONObject().put("given_name", name).put("surname", "").put("familiar_name", name)
                    .put("display_name", name).put("abbreviated_name", name.take(1).uppercase()))
                .put("disabled", false).put("locale", "en").put("referral_link", "https://www.dropbox.com/referrals/" + id.take(10))
                .put("is_paired", false).put("account_type", JSONObject().put(".tag", "basic"))
                .put("root_info", JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1")))
        }
        // the route's argument: a header on content.dropboxapi.com, the body on api.dropboxapi.com
        val arg = ex.getHeader("Dropbox-API-Arg")?.let { JSONObject(it) } ?: body(ex)
        val file = dropboxFile(store, arg.optString("path"))
        fun found() = file.takeIf { it.exists() } ?: throw Failure(409, "path/not_found", "Not found: ${arg.optString("path")}")
        return when (route) {
            "/2/files/get_metadata" -> send(200, metadata(store, found()))
            "/2/files/create_folder_v2" -> {
                if (file.exists()) throw Failure(409, "path/conflict/" + if (file.isDirectory) "folder" else "file", "${file.name} exists")
                file.mkdirs()
                send(200, JSONObject().put("metadata", metadata(store, file)))
            }
            "/2/files/delete_v2" -> {
                if (!file.exists()) throw Failure(409, "path_lookup/not_found", "Not found: ${arg.optString("path")}")
                val deleted = metadata(store, file)
                file.deleteRecursively()
                send(200, JSONObject().put("metadata", deleted))
            }
            "/2/files/list_folder" -> listFolder(store, file, arg.optBoolean("recursive"), 0)
            "/2/files/list_folder/continue" -> {
                val cursor = JSONObject(String(Base64.getUrlDecoder().decode(arg.getString("cursor"))))
                listFolder(store, dropboxFile(store, cursor.getString("path")), cursor.getBoolean("recursive"), cursor.getInt("from"))
            }
            "/2/files/upload" -> {
                // Any mode other than overwrite, even none, gives a 400 here, unlike Dropbox,
                // whose upload also takes add and update and defaults to add.
                if (arg.optString("mode") != "overwrite") throw Failure(400, "", "Only mode overwrite is kept here")
                if (file.isDirectory) throw Failure(400, "", "${file.name} is a folder")
                file.parentFile.mkdirs()
                file.writeBytes(bytes(ex))
                arg.optString("client_modified").ifEmpty { null }?.let { file.setLastModified(Instant.parse(it).toEpochMilli()) }
                send(200, metadata(store, file))
            }
            "/2/files/download" -> {
                if (found().isDirectory) throw Failure(409, "path/not_file", "${file.name} is a folder")
                send(200, file.readBytes(), "application/octet-stream").setHeader("Dropbox-API-Result", header(metadata(store, file)))
            }
            "/2/files/get_thumbnail" -> {
                if (!found().isFile || !ImageIO.getImageReadersBySuffix(file.extension).hasNext())
                    throw Failure(409, "unsupported_extension", "No thumbnail for ${file.name}")
                // Any wNhM size is taken here, while Dropbox accepts only its fixed list of sizes,
                // such as w64h64 and w128h128.
                val (width, height) = Regex("""w(\d+)h(\d+)""").find(arg.optString("size", "w64h64"))!!.destructured
                thumbnail(file, width.toInt(), height.toInt()).setHeader("Dropbox-API-Result", header(metadata(store, file)))
            }
            else -> throw Failure(400, "", "Unknown API function: $route")
        }
    }

    // A Dropbox path ("" the root) as a file under the store, existing names matched without regard to case
    private fun dropboxFile(store: Store, path: String) = path.split('/').filter { it.isNotEmpty() }.fold(store.dir) { dir, name ->
        if (name == "." || name == "..") throw Failure(400, "", "Invalid path $path")
        dir.listFiles()?.firstOrNull { it.name.equals(name, true) } ?: File(dir, name)
    }

    // One page of a folder's entries (of every folder below it too when recursive), 100 at a time
    private fun listFolder(store: Store, folder: File, recursive: Boolean, from: Int): MockResponse {
        if (!folder.exists()) throw Failure(409, "path/not_found", "Not found: ${folder.name}")
        if (!folder.isDirectory) throw Failure(409, "path/not_folder", "${folder.name} is a file")
        val all = (if (recursive) folder.walk().drop(1) else folder.listFiles()!!.asSequence()).sortedBy { it.path }.toList()
        val to = minOf(all.size, from + 100)
        val cursor = JSONObject().put("path", "/" + folder.relativeTo(store.dir).path).put("recursive", recursive).put("from", to)
        return send(200, JSONObject().put("entries", JSONArray(all.subList(from, to).map { metadata(store, it) }))
            .put("cursor", Base64.getUrlEncoder().encodeToString(cursor.toString().toByteArray())).put("has_more", to < all.size))
    }

    // A file's times in whole seconds: client_modified the one its upload gave (the file's own),
    // server_modified when it last changed here
    private fun metadata(store: Store, file: File): JSONObject {
        val path = "/" + file.relativeTo(store.dir).path
        val meta = JSONObject().put(".tag", if (file.isDirectory) "folder" else "file").put("name", file.name)
            .put("id", "id:" + store.id(file)).put("path_lower", path.lowercase()).put("path_display", path)
        if (file.isDirectory) return meta
        val changed = (Files.getAttribute(file.toPath(), "unix:ctime") as FileTime).toMillis()
        return meta.put("client_modified", Instant.ofEpochSecond(file.lastModified() / 1000).toString())
            .put("server_modified", Instant.ofEpochSecond(changed / 1000).toString())
            .put("rev", "%09x".format(changed)).put("size", file.length()).put("is_downloadable", true)
    }

    // JSON in a header, non-ASCII characters escaped
    private fun header(json: JSONObject) = json.toString().map { if (it.code > 0x7e) "\\u%04x".format(it.code) else "$it" }.joinToString("")
}
