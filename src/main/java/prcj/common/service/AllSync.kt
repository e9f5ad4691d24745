/*
 * Synchronizes pairs of files and folders between sources, using queues and a history table kept
 * in the app database. onReceive handles stop and force requests, then starts a run on another
 * thread. process collects the Drive and OneDrive accounts that either queue refers to and signs
 * each in, one after another, through chained callbacks. After that, doProcess runs, guarded by
 * the shared ACTIVE_THREADS counter. doProcess first works through single-item actions in
 * sync_item_q, then walks each folder pair in sync_q through processFolder and processFile, which
 * call each other recursively. At every entry, the current modifiedTime and size are compared with
 * the sync_h history row for that path to choose copies and deletes. The companion flags stop and
 * forceId are written by onReceive and read by the running walk.
 */
package prcj.common.service

import android.content.Context

import java.io.File

import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.Buff
import prcj.common.Db
import prcj.common.FileSrcType
import prcj.common.JUtil
import prcj.common.Notification
import prcj.common.ProgressListener
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.db
import prcj.common.toast

/**
 * One instance serves one run: process, which overrides BaseProcess, must set the three table
 * fields before any sync method uses them.
 */
class AllSync(context: Context) : BaseProcess(context) {
    /**
     * These are assigned at the top of process; processSyncQueue and processFile read sync_q and
     * sync_h, so they only work after process has run.
     */
    private lateinit var db: Db
    private lateinit var sync_q: Db.tbl
    private lateinit var sync_h: Db.tbl

    companion object {

        /**
         * A null map skips the action handling and just starts a run. Each handled action, stop
         * included, also ends by starting a new AllSync thread.
         */
        fun onReceive(context: Context, data: HashMap<String, Any?>?) {
            try {
                if (data != null) {
                    // If there is no "action" string, this returns out of onReceive, so no run is
                    // started at all.
                    val action = data.get("action") as String? ?: return

                    val sync_q = context.db.getTbl("sync_q")
                    if (action == "stop_bg_sync") {
                        // The flag is raised even when qid is absent or unknown; processFolder
                        // clears it the first time it sees it and unwinds the walk.
                        stop = true
                        val qid = data.get("qid") as String?
                        if (qid != null) {
                            val qData = sync_q.getAsMap(qid)
                            if (qData == null) {
                                context.toast("No qData for " + qid)
                            } else {
                                // With bg_sync false, doProcess skips this queue on later runs,
                                // but a force_id request can still run it.
                                qData.put("bg_sync", false)
                                sync_q.set(qid, qData)

                                stop = true
                                context.toast("Sync Stopped and Background Sync Disabled")
                            }
                        }
                    } else if (action == "force_id") {
                        // Once this is set, doProcess and processFolder stop working on other
                        // queues, and doProcess then runs this id.
                        forceId = data.get("qid") as String?
                    } else {
                        context.toast("Unknown Action " + action)
                    }
                }
                // A run that starts while another is active only logs "already running", because
                // of the counter check in ensureSignIn.
                Util.runOnThread(AllSync(context))
            } catch (e: Throwable) {
                Util.log(e)
            }
        }

        /**
         * Shared by every instance and changed only inside synchronized(Companion). With
         * MAX_THREADS at 1, only one doProcess runs at a time.
         */
        var ACTIVE_THREADS = 0
        var MAX_THREADS = 1
        var stop = false
        var forceId: String? = null

        /**
         * CMD is both the methodMap key and the notification "target"; the sync type strings below
         * are compared with each queue's sync_type.
         */
        var CMD = "AllSync"
        var replicate = "replicate"
        var copy = "copy"
        var move = "move"
        var mirror = "mirror"
        var merge = "merge"
        var merge_both = "merge_both"

        init {
            // Runs once, when the companion is initialized, so that the background service can
            // route CMD to onReceive.
            BackgroundService.methodMap.put(CMD, Companion::onReceive)
        }
    }

    override fun onStart() {
    }

    override fun onEnd() {
    }

    /**
     * Returns without syncing if the connection check fails; otherwise the sync itself starts from
     * the end of the sign-in chain in ensureSignIn.
     */
    override fun process() {
        if (!isConnectionValid()) {
            Util.log("Sync connection is not valid")
            Util.clearNotifications(context)
            return
        }

        this.db = context.db;
        this.sync_q = db.getTbl("sync_q");
        this.sync_h = db.getTbl("sync_h");
        db.getTbl("sync_item_q")

        // sign in to Drive or OneDrive sources before syncing
        val signInData = HashMap<String, Any?>()
        // Item rows keep their ends under src_item and dest_item, while folder queues use
        // src_folder and dest_folder. Both kinds feed the same map, so an account used by several
        // rows is signed in once.
        for (row in db.retrieve("Select id, data From sync_item_q Order By id")) {
            val qData = Buff.parse(row[1] as String) as HashMap<String, Any?>
            val src_item = Util.getMap(qData, "src_item") as HashMap<String, Any?>
            val dest_item = Util.getMap(qData, "dest_item") as HashMap<String, Any?>

            addToSignInData(signInData, src_item)
            addToSignInData(signInData, dest_item)
        }
        for (row in db.retrieve("Select id, data From sync_q Order By id")) {
            val qData = Buff.parse(row[1] as String) as HashMap<String, Any?>
            val src_item = Util.getMap(qData, "src_folder") as HashMap<String, Any?>
            val dest_item = Util.getMap(qData, "dest_folder") as HashMap<String, Any?>

            addToSignInData(signInData, src_item)
            addToSignInData(signInData, dest_item)
        }
        val toSignIn = ArrayList<BaseFile>()
        for (entry in signInData.entries) {
            // Each value is the two-element array built by addToSignInData. The BaseFile made
            // here, with an empty path, is used only to call ensureSignIn.
            val usr = entry.value as Array<Any?>
            val src_type = usr[0] as Int
            val src_id = usr[1] as String
            val user = BaseFile.getFile(context, src_type, src_id, "")
            toSignIn.add(user)
        }
        ensureSignIn(toSignIn)
    }

    /**
     * Only Drive and OneDrive sources are recorded. The key joins the type number and src_id with
     * "-", so a repeated account overwrites its own entry rather than adding a new one.
     */
    fun addToSignInData(signInData: HashMap<String, Any?>, map: HashMap<String, Any?>) {
        val src_type = Util.getInt(map, "src_type")
        if (src_type == FileSrcType.Drive.value || src_type == FileSrcType.OneDrive.value) {
            val src_id = Util.getStr(map, "src_id")
            val key = src_type.toString() + "-" + src_id
            signInData.put(key, arrayOf(src_type, src_id))
        }
    }

    /**
     * Removes the first file and signs it in; the callback starts the next step on a new thread
     * whatever the result, and a failure is only logged. When the list is empty, the sync runs on
     * the current thread.
     */
    fun ensureSignIn(baseFiles: ArrayList<BaseFile>) {
        if (baseFiles.size > 0) {
            val user = baseFiles.removeAt(0)
            user.ensureSignIn(object : JUtil.RsltUnit<Rslt> {
                override fun done(rslt: Rslt) {
                    if (rslt.rc == 0) {
                        Util.log("Signed In " + user.src_id)
                    } else {
                        Util.log(rslt.msg)
                    }

                    Util.runOnThread {
                        ensureSignIn(baseFiles)
                    }
                }
            })
        } else {
            // sync now after log in
            // The check and the count go together, so a second run cannot pass the check too
            if (synchronized(Companion) { (ACTIVE_THREADS < MAX_THREADS).also { if (it) ++ACTIVE_THREADS } }) {
                // The finally block gives back the slot even when doProcess throws, so later runs
                // are not locked out.
                try {
                    Util.log("AllSyn doProcess starting")
                    doProcess();
                    Util.log("AllSyn doProcess end successfully")
                } catch (e: Throwable) {
                    Util.log(e)
                } finally {
                    Util.log("AllSyn doProcess finally ")
                    synchronized(Companion) { --ACTIVE_THREADS }
                }
            } else {
                Util.log("AllSyn already running")
            }
        }
    }

    /**
     * The whole sync does blocking network and file work, so it refuses to run on the main thread.
     */
    fun doProcess() {
        if (Util.isMainThread()) {
            Util.log("AllSyn Should not run on main thread")
            return;
        }

        processItemQueue()

        // Queues are taken in id order. A true result from processSyncQueue (connection lost, stop
        // requested, or listing failure) ends the loop over the remaining queues.
        for (row in db.retrieve("Select id, data From sync_q Order By id")) {
            // forceId is checked again after parsing, so a force request that arrives mid-loop is
            // caught before the next queue starts.
            if (forceId != null) {
                break
            }

            val qData = Buff.parse(row[1] as String) as HashMap<String, Any?>

            val bg_sync = Util.getBool(qData, "bg_sync")
            if (!bg_sync) {
                continue
            }
            if (forceId != null) {
                break
            }
            val qid = row[0] as String
            if (processSyncQueue(qid)) {
                break
            }
        }
        // The id is cleared before the forced run, so processFolder, which compares forceId with
        // its own qid, does not break out of it.
        val id = forceId
        if (id != null) {
            forceId = null
            processSyncQueue(id)
        }
    }

    /**
     * Each row asks for one action on one src/dest pair. A row is deleted only when all of its
     * steps succeed; any failed step continues to the next row and keeps this one for the next
     * run. All item notifications share id 0 and carry no qid.
     */
    fun processItemQueue() {
        val sync_item_q = db.getTbl("sync_item_q")
        val notification_id: Int = 0

        val rows = db.retrieve("Select id, data From sync_item_q Order By id")
        if (rows.size > 0) {
            Util.log("AllSync processItemQueue " + rows.size)
        }

        for (row in rows) {
            // Returning here leaves every unprocessed row in the queue.
            if (!isConnectionValid()) {
                Util.log("Sync connection is not valid")
                Util.clearNotifications(context)
                return
            }

            val id = row[0] as String
            val data = Buff.parse(row[1] as String) as HashMap<String, Any?>
            val name = Util.getString(data, "name")
            val action = Util.getString(data, "action")
            val src_item = Util.getMap(data, "src_item") as HashMap<String, Any?>
            val dest_item = Util.getMap(data, "dest_item") as HashMap<String, Any?>
            val srcFile = BaseFile.getFile(context, src_item)
            val destFile = BaseFile.getFile(context, dest_item)

            var doCopySrcToDest = false
            var doCopyDestToSrc = false
            var doDeleteSrc = false
            var doDeleteDest = false

            // For example, "MoveSrc" copies src to dest and then deletes src, and if the copy
            // fails the delete never happens. An unknown action sets no step, so its row is simply
            // deleted.
            when (action) {
                "CopySrc" -> {
                    doCopySrcToDest = true
                }
                "CopyDest" -> {
                    doCopyDestToSrc = true
                }
                "MoveSrc" -> {
                    doCopySrcToDest = true
                    doDeleteSrc = true
                }
                "MoveDest" -> {
                    doCopyDestToSrc = true
                    doDeleteDest = true
                }
                "DeleteSrc" -> {
                    doDeleteSrc = true
                }
                "DeleteDest" -> {
                    doDeleteDest = true
                }
                else -> {
                    // nothing
                }
            }

            if (doCopySrcToDest) {
                var rslt = doCopy(notification_id, null, name, srcFile, destFile)
                if (rslt.rc != 0) {
                    Util.log(rslt.msg)
                    continue
                }
            }

            if (doCopyDestToSrc) {
                var rslt = doCopy(notification_id, null, name, destFile, srcFile)
                if (rslt.rc != 0) {
                    Util.log(rslt.msg)
                    continue
                }
            }

            if (doDeleteSrc) {
                sendNotification(notification_id, null, "Delete", name)
                val rslt = srcFile.delete()
                if (rslt.rc != 0) {
                    Util.log(rslt.msg)
                    continue
                }
            }

            if (doDeleteDest) {
                sendNotification(notification_id, null, "Delete", name)
                val rslt = destFile.delete()
                if (rslt.rc != 0) {
                    Util.log(rslt.msg)
                    continue
                }
            }

            sync_item_q.del(id)
        }
        Util.clearNotifications(context)
    }

    /**
     * Returns true when the caller should stop processing further queues, and false when the queue
     * id no longer exists or the walk finishes.
     */
    fun processSyncQueue(qid: String): Boolean {
        if (!isConnectionValid()) {
            Util.log("Sync connection is not valid")
            Util.clearNotifications(context)
            return true
        }
        Util.clearNotifications(context)

        if (!sync_q.exists(qid)) {
            return false
        }

        val item = sync_q.getAsMap(qid) as HashMap<String, Any?>

        val sync_type = Util.getString(item, "sync_type")
        val src_folder = Util.getMap(item, "src_folder") as HashMap<String, Any?>
        val dest_folder = Util.getMap(item, "dest_folder") as HashMap<String, Any?>
        val srcFolder = BaseFile.getFile(context, src_folder)
        val destFolder = BaseFile.getFile(context, dest_folder)

        Util.log("AllSync processSyncQueue " + qid)

        // History keys start with qid and "/", so queue "12" stores "12/docs" and "12/docs/a.txt".
        val offline = processFolder(qid, srcFolder, destFolder, sync_type, qid + "/")
        Util.clearNotifications(context)
        return offline
    }

    /**
     * Lists both folders and handles the union of child names. Returns true only when the
     * connection check fails, a listing fails, stop is raised, or a child returns true; every
     * other case returns false.
     */
    fun processFolder(
        qid: String,
        srcFolder: BaseFile,
        destFolder: BaseFile,
        syncType: String,
        histKey: String
    ): Boolean {
        if (!isConnectionValid()) {
            Util.log("Sync connection is not valid")
            Util.clearNotifications(context)
            return true
        }
        var rslt = srcFolder.listAsMap()
        if (rslt.rc != 0) {
            Util.log(rslt.msg)
            return true
        }
        val srcChildren = rslt.data as HashMap<String, BaseFile>

        rslt = destFolder.listAsMap()
        if (rslt.rc != 0) {
            Util.log(rslt.msg)
            return true
        }
        val destChildren = rslt.data as HashMap<String, BaseFile>

        val lst = ArrayList<String>()

        // Each name gets a "1" prefix for a folder and "0" for a file, so after sorting, files
        // come before folders, each group alphabetical. For example, src {b.txt, docs} and dest
        // {a.txt} sort to "0a.txt", "0b.txt", "1docs". A name present in both keeps only src's
        // prefix.
        for (item in srcChildren.values) {
            lst.add((if(item.isFolder) "1" else "0") + item.name)
        }
        for (item in destChildren.values) {
            val name = item.name
            if (srcChildren.containsKey(name)) {
                continue
            }
            lst.add((if(item.isFolder) "1" else "0") + item.name)
        }

        val names = lst.toTypedArray<String>()
        names.sort()
        for (name in names) {
            if (!isConnectionValid()) {
                Util.log("Sync connection is not valid")
                Util.clearNotifications(context)
                return true
            }
            val realName = name.substring(1)
            // The flag is consumed here; returning true unwinds every level of recursion and ends
            // doProcess's queue loop.
            if (stop) {
                stop = false
                return true
            }
            // A force request for another queue breaks this loop and returns false. Each enclosing
            // level then breaks on its next pass.
            val id = forceId
            if (id != null) {
                if (id != qid) {
                    break
                }
            }
            var srcEntry = srcChildren.get(realName)
            var destEntry = destChildren.get(realName)

            // The name came from one of the two maps, so at least one entry exists. The missing
            // side is built under its own folder with the other side's fileType, which lets a copy
            // create a file or a folder to match.
            if (srcEntry == null) {
                srcEntry = BaseFile.getFile(context, srcFolder, realName)
                srcEntry.fileType = destEntry!!.fileType
            }
            if (destEntry == null) {
                destEntry = BaseFile.getFile(context, destFolder, realName)
                destEntry.fileType = srcEntry.fileType
            }
            val offline = processFile(qid, srcEntry, destEntry, syncType, histKey + realName)
            if (offline) {
                return offline
            }
        }
        return false
    }

    fun processFile(
        qid: String,
        srcFile: BaseFile,
        destFile: BaseFile,
        syncType: String,
        histKey: String
    ): Boolean {
        // All notifications for one queue share an id derived from qid.
        val notification_id = Buff.strToNum(qid).toInt()

        val histData = sync_h.getAsMap(histKey)

        var old_src_state: HashMap<String, Any>? = null
        var old_dest_state: HashMap<String, Any>? = null

        if (histData != null) {
            old_src_state = Util.getMap(histData, "src")
            old_dest_state = Util.getMap(histData, "dest")
        }

        // "Changed" means the file exists and differs from the modifiedTime recorded in history.
        // "Deleted" means history knew the file but it is now gone.
        var changed_old_src = (srcFile.exists && old_src_state != null && Util.getLong(old_src_state, "modifiedTime") != srcFile.modifiedTime)
        val src_deleted = (!srcFile.exists && old_src_state != null)

        // a file without history counts as changed, a folder does not
        if (srcFile.exists && old_src_state == null && !srcFile.isFolder) changed_old_src = true

        var changed_old_dest = (destFile.exists && old_dest_state != null && Util.getLong(old_dest_state, "modifiedTime") != destFile.modifiedTime)
        val dest_deleted = (!destFile.exists && old_dest_state != null)

        if (destFile.exists && old_dest_state == null && !destFile.isFolder) changed_old_dest = true

        // if old state was empty and dest & src exists on first sync
        // last modified date will very likely be different even for exact same file.
        // assume both files are same. this is very likely a fair assumption
        if (histData == null && destFile.exists && srcFile.exists) {
            if (srcFile.size == destFile.size) {
                changed_old_src = false
                changed_old_dest = false
            }
        }

        var copy_src_to_dest = false
        var copy_dest_to_src = false
        var delete_src = false
        var delete_dest = false

        // Replicate logic: when both sides changed, the newer modifiedTime wins, and equal times
        // copy nothing. For a file found on one side only, history decides: if the other side was
        // recorded and is now gone, the deletion spreads; otherwise the file is copied across.
        fun convert_old_changes_to_copy_change_delete_change() {
            if (changed_old_src && changed_old_dest) {
                if (srcFile.modifiedTime > destFile.modifiedTime) {
                    copy_src_to_dest = true
                } else if (srcFile.modifiedTime < destFile.modifiedTime) {
                    copy_dest_to_src = true
                }
            } else if (changed_old_src) {
                copy_src_to_dest = true
            } else if (changed_old_dest) {
                copy_dest_to_src = true
            }

            if (destFile.exists && !srcFile.exists) {
                if (src_deleted) {// src deleted, dest still there
                    delete_dest = true
                } else {// src never seen
                    copy_dest_to_src = true
                }
            }

            if (srcFile.exists && !destFile.exists) {
                if (dest_deleted) {// dest deleted, src still there
                    delete_src = true
                } else {// dest never seen
                    copy_src_to_dest = true
                }
            }
        }
        // copy and mirror copy whenever src changed or dest is missing, and mirror also deletes
        // dest when src is gone. move copies and deletes src whenever it exists. merge only fills
        // gaps in dest, and merge_both fills gaps on both sides. Any other type acts on nothing
        // but still records history.
        when (syncType) {
            replicate -> convert_old_changes_to_copy_change_delete_change()
            copy, mirror -> if (changed_old_src || !destFile.exists) copy_src_to_dest = true
        }
        when (syncType) {
            mirror -> {
                if (!srcFile.exists && destFile.exists) delete_dest = true
            }
            move -> if (srcFile.exists) {
                copy_src_to_dest = true
                delete_src = true
            }
            merge -> {
                if (srcFile.exists && !destFile.exists) copy_src_to_dest = true
            }
            merge_both -> {
                if (srcFile.exists && !destFile.exists) copy_src_to_dest = true
                if (destFile.exists && !srcFile.exists) copy_dest_to_src = true
            }
        }

        // copied collects the codes of completed steps: "1" for src to dest, "2" for dest to src,
        // "3" for src deleted and "4" for dest deleted. A failed step returns false before history
        // is written, so the entry is judged again on the next run while the walk goes on.
        var copied = ""
        val name = srcFile.name as String

        if (copy_src_to_dest) {
            val rslt = doCopy(notification_id, qid, name, srcFile, destFile)
            if (rslt.rc != 0) {
                Util.log(rslt.msg)
                return false
            }
            copied += "1"
        }

        if (copy_dest_to_src) {
            val rslt = doCopy(notification_id, qid, name, destFile, srcFile)
            if (rslt.rc != 0) {
                Util.log(rslt.msg)
                return false
            }
            copied += "2"
        }
        // Folders are not deleted here; they are removed after the recursion below, once their
        // children have been handled.
        if (delete_src && !srcFile.isFolder) {
            sendNotification(notification_id, qid, "Delete", name)
            val rslt = srcFile.delete()
            if (rslt.rc != 0) {
                Util.log(rslt.msg)
                return false
            }
            copied += "3"
        }
        if (delete_dest && !destFile.isFolder) {
            sendNotification(notification_id, qid, "Delete", name)
            val rslt = destFile.delete()
            if (rslt.rc != 0) {
                Util.log(rslt.msg)
                return false
            }
            copied += "4"
        }

        val data = HashMap<String, Any?>()
        // When nothing was done, the previous ts and action are carried over, so history keeps the
        // last real action.
        if (!copied.isBlank()) {
            data.put("ts", System.currentTimeMillis());
            data.put("action", copied);
        } else if (histData != null && histData.containsKey("action")) {
            data.put("ts", histData.get("ts")!!);
            data.put("action", histData.get("action")!!);
        }
        // A side that is missing or was just deleted gets no state. Next time it then counts as
        // never seen rather than deleted.
        if (srcFile.exists && !delete_src) {
            val srcState = HashMap<String, Any?>()
            srcState.put("modifiedTime", srcFile.modifiedTime)
            if (srcFile.isFolder) {
                srcState.put("isFolder", true)
            } else {
                srcState.put("size", srcFile.size)
            }
            data.put("src", srcState)
        }
        if (destFile.exists && !delete_dest) {
            val destState = HashMap<String, Any?>()
            destState.put("modifiedTime", destFile.modifiedTime)
            if (destFile.isFolder) {
                destState.put("isFolder", true)
            } else {
                destState.put("size", destFile.size)
            }
            data.put("dest", destState)
        }

        // The row is written before recursing, so the folder's own history exists before its
        // children's.
        sync_h.put(histKey, data)

        if (srcFile.exists && srcFile.isFolder && destFile.exists && destFile.isFolder) {
            val offline = processFolder(qid, srcFile, destFile, syncType, histKey + "/")
            if (offline) {
                return offline
            }
        }

        // Deleting the folder after the recursion marks its row with action "3" on top of whatever
        // was written above.
        if (delete_src && srcFile.isFolder) {
            val rslt = srcFile.delete(syncType != move)
            if (rslt.rc != 0) {
                Util.log(rslt.msg)
                return false
            }
            run {
                val hist = sync_h.getAsMap(histKey)
                if (hist != null) {
                    hist.put("ts", System.currentTimeMillis())
                    hist.put("action", "3")
                    sync_h.put(histKey, hist)
                }
            }
        }

        if (delete_dest && destFile.isFolder) {
            val rslt = destFile.delete(true)
            if (rslt.rc != 0) {
                Util.log(rslt.msg)
                return false
            }
            run {
                val hist = sync_h.getAsMap(histKey)
                if (hist != null) {
                    hist.put("ts", System.currentTimeMillis())
                    hist.put("action", "4")
                    sync_h.put(histKey, hist)
                }
            }
        }
        // For example, histKey "12/my_dir" becomes the pattern "12/my!_dir/%", so only the rows of
        // that folder's descendants are removed.
        if (!srcFile.exists && srcFile.isFolder && !destFile.exists && destFile.isFolder) {
            // Both folders are gone, so every history row below this key is dropped. The LIKE
            // pattern matches keys that start with histKey plus "/"; "!" escapes the wildcards.
            val sql = "Delete From sync_h Where id like ? escape '!'"
            db.execute(sql, arrayOf(histKey.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "/%"))
        }

        return false
    }

    /**
     * For a folder, only the destination folder is created; its contents are copied by the
     * recursion. A file is downloaded to a temporary file and then uploaded, and each stage shows
     * a notification when that side is not a Device source.
     */
    fun doCopy(notificationId: Int, qid: String?, name: String, srcEntry: BaseFile, destEntry: BaseFile): Rslt {
        if (srcEntry.isFolder) {
            return destEntry.createFolder()
        }
        if (srcEntry.src_type != FileSrcType.Device.value) {
            sendNotification(notificationId, qid, "Download", name)
        }
        var rslt = srcEntry.download("SyncTempFile", createListener(notificationId, qid, "Download", name))
        if (rslt.rc != 0) {
            return rslt
        }

        // On success, download returns the local File in rslt.data.
        val file = rslt.data as File

        if (destEntry.src_type != FileSrcType.Device.value) {
            sendNotification(notificationId, qid, "Upload", name)
        }
        rslt = destEntry.upload(file, createListener(notificationId, qid, "Upload", name))

        // The downloaded file is deleted only when it sits directly in Appl.cacheDir; any other
        // file is left where it is. The upload result is returned either way.
        if (file.parentFile == Appl.cacheDir) {
            file.delete()
        }
        return rslt
    }

    fun createListener(
        notificationId: Int,
        qid: String?,
        title: String,
        msg: String
    ): ProgressListener {
        // Each listener keeps its own notification id, qid, title and message, so one download and
        // one upload report separately.
        class MyProgressListener(
            private val notification_id: Int,
            private val qid: String?,
            private val title: String,
            private val msg: String
        ) : ProgressListener() {
            override fun onProgress(bytesWritten: Long, percent: Int) {
                sendNotification(
                    notification_id,
                    qid,
                    title,
                    if (bytesWritten == 0L) msg else (Util.fileSizeStr(bytesWritten) + " " + msg),
                    100,
                    percent
                )
            }
        }
        return MyProgressListener(notificationId, qid, title, msg)
    }

    /**
     * The payload carries the "target" and "action" keys that onReceive reads, plus qid when
     * given. Item-queue notifications pass null, so a stop from them only raises the stop flag.
     */
    fun sendNotification(
        notificationId: Int,
        qid: String?,
        title: String,
        msg: String,
        max: Int = 0,
        progress: Int = 0
    ) {
        val data = HashMap<String, Any?>()
        data.put("target", CMD)
        data.put("action", "stop_bg_sync")
        if (qid != null) {
            data.put("qid", qid)
        }
        Notification(null, notificationId, title, msg, data, "Stop Sync", null, max, progress, false, context)
    }
}
