package prcj

import android.accounts.Account
import android.accounts.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import prcj.common.FileSrcType
import prcj.common.getDb
import prcj.common.service.AllSync
import java.io.File

// AllSync between two folders of the device, and between the device and Drive, OneDrive or Dropbox
class AllSyncTest : AppTest() {
    private val a by lazy { File(app.filesDir, "a").apply { mkdirs() } }
    private val b by lazy { File(app.filesDir, "b").apply { mkdirs() } }
    private val db get() = getDb(app)

    /**
     * A folder in the form that sync_q rows hold it.
     */
    private fun device(file: File) = hashMapOf("src_type" to 1, "path" to file.path)

    private fun queue(qid: String, type: String, bgSync: Boolean = true) =
        db.getTbl("sync_q").put(qid, hashMapOf("sync_type" to type, "src_folder" to device(a), "dest_folder" to device(b), "bg_sync" to bgSync))

    /**
     * Blocks until the run ends, so assertions see its outcome.
     */
    private fun sync() = Thread(AllSync(app)).apply { start(); join() }

    /**
     * The text must match AllSync's closing log line exactly.
     */
    private fun runs() = ShadowLog.getLogs().count { it.msg == "AllSyn doProcess finally " }

    // onReceive starts a run of its own; this waits for it to end
    private fun receive(vararg data: Pair<String, Any?>) {
        val before = runs()
        AllSync.onReceive(app, hashMapOf(*data))
        waitFor { runs() > before }
    }

    /**
     * Maps the relative path of every file to its text; empty folders don't show.
     */
    private fun tree(folder: File) = folder.walk().filter { it.isFile }.associate { it.relativeTo(folder).path to it.readText() }

    @Test
    fun itemQueue() {
        val items = db.getTbl("sync_item_q")
        fun item(id: String, action: String, name: String) =
            items.put(id, hashMapOf("name" to name, "action" to action, "src_item" to device(File(a, name)), "dest_item" to device(File(b, name))))
        write(File(a, "copy.txt"), "1")
        write(File(b, "back.txt"), "2")
        write(File(a, "move.txt"), "3")
        write(File(b, "moveback.txt"), "4")
        write(File(a, "del.txt"), "5")
        write(File(b, "deldest.txt"), "6")
        item("1", "CopySrc", "copy.txt")
        item("2", "CopyDest", "back.txt")
        item("3", "MoveSrc", "move.txt")
        item("4", "MoveDest", "moveback.txt")
        item("5", "DeleteSrc", "del.txt")
        item("6", "DeleteDest", "deldest.txt")
        // Its source file does not exist, so this item stays queued.
        item("7", "CopySrc", "missing.txt")
        sync()
        // Copy and Move bring the file from the named side to the other. Move and Delete also
        // leave the named side without it.
        assertEquals(mapOf("copy.txt" to "1", "back.txt" to "2", "moveback.txt" to "4"), tree(a))
        assertEquals(mapOf("copy.txt" to "1", "back.txt" to "2", "move.txt" to "3"), tree(b))
        assertEquals(setOf("7"), items.getAllAsMap().keys)
    }

    @Test
    fun replicate() {
        write(File(a, "new.txt"), "n")
        write(File(a, "same.txt"), "aa")
        write(File(b, "same.txt"), "bb")
        write(File(b, "fromb.txt"), "f")
        write(File(a, "sub/deep.txt"), "d")
        queue("q1", AllSync.replicate)
        sync()
        // same.txt has equal times on both sides, so each side keeps its own text.
        assertEquals(mapOf("new.txt" to "n", "same.txt" to "aa", "fromb.txt" to "f", "sub/deep.txt" to "d"), tree(a))
        assertEquals(mapOf("new.txt" to "n", "same.txt" to "bb", "fromb.txt" to "f", "sub/deep.txt" to "d"), tree(b))
        // History rows are keyed <qid>/<relative path>.
        assertEquals("1", db.getAsMap("sync_h", "q1/new.txt")!!["action"])
        assertTrue(db.exists("sync_h", "q1/sub/deep.txt"))

        // Second run: the later modification time wins either way, and a file deleted since the
        // last run is deleted on the other side too.
        write(File(a, "new.txt"), "changed", 1_800_000_000_000)
        File(b, "fromb.txt").delete()
        write(File(a, "same.txt"), "older", 1_750_000_000_000)
        write(File(b, "same.txt"), "newer", 1_760_000_000_000)
        write(File(b, "sub/deep.txt"), "from b", 1_760_000_000_000)
        sync()
        assertEquals(mapOf("new.txt" to "changed", "same.txt" to "newer", "sub/deep.txt" to "from b"), tree(a))
        assertEquals(tree(a), tree(b))
    }

    @Test
    fun oneWayTypes() {
        for (type in listOf(AllSync.copy, AllSync.mirror, AllSync.move, AllSync.merge, AllSync.merge_both)) {
            a.deleteRecursively()
            b.deleteRecursively()
            // Clears history so one type's run doesn't affect the next.
            db.delAll("sync_h")
            write(File(a, "x.txt"), "x")
            write(File(a, "sub/y.txt"), "y")
            write(File(b, "only-b.txt"), "b")
            // x.txt has the same time on both sides. copy, mirror and move overwrite it; merge and
            // merge_both keep b's text.
            write(File(b, "x.txt"), "old x")
            queue("q-$type", type)
            sync()
            db.del("sync_q", "q-$type")
            val expected = when (type) {
                AllSync.copy -> listOf(mapOf("x.txt" to "x", "sub/y.txt" to "y"), mapOf("x.txt" to "x", "sub/y.txt" to "y", "only-b.txt" to "b"))
                AllSync.mirror -> listOf(mapOf("x.txt" to "x", "sub/y.txt" to "y"), mapOf("x.txt" to "x", "sub/y.txt" to "y"))
                AllSync.move -> listOf(emptyMap(), mapOf("x.txt" to "x", "sub/y.txt" to "y", "only-b.txt" to "b"))
                AllSync.merge -> listOf(mapOf("x.txt" to "x", "sub/y.txt" to "y"), mapOf("x.txt" to "old x", "sub/y.txt" to "y", "only-b.txt" to "b"))
                else -> listOf(mapOf("x.txt" to "x", "sub/y.txt" to "y", "only-b.txt" to "b"), mapOf("x.txt" to "old x", "sub/y.txt" to "y", "only-b.txt" to "b"))
            }
            assertEquals(type, expected, listOf(tree(a), tree(b)))
        }
    }

    @Test
    fun stopAndForce() {
        write(File(a, "x.txt"), "x")
        queue("q1", AllSync.copy)
        queue("q2", AllSync.copy)
        receive("action" to "stop_bg_sync", "qid" to "q1")
        // Stopping turns off background sync for that queue entry.
        assertEquals(false, db.getAsMap("sync_q", "q1")!!["bg_sync"])
        // the run that came with it stopped at its first file
        assertEquals(emptyMap<String, String>(), tree(b))
        // The stop flag is cleared once the run has stopped.
        assertFalse(AllSync.stop)

        receive("action" to "force_id", "qid" to "q1")
        assertEquals(mapOf("x.txt" to "x"), tree(b))
        assertTrue(db.exists("sync_h", "q1/x.txt"))
        // force_id runs only the named queue entry.
        assertFalse(db.exists("sync_h", "q2/x.txt"))
    }

    // copy up to Drive, OneDrive and Dropbox, a change copied again, then mirror down from each
    @Test
    fun cloudSources() {
        val cloud = cloud()
        config("onedriveAppKey" to "od1")
        for (type in listOf("com.google", "com.microsoft.workaccount")) shadowOf(AccountManager.get(app)).addAccount(Account("a@example.com", type))
        db.ctrl.put("dbox_accounts", hashMapOf("a@example.com" to hashMapOf("access_token" to "t")))
        write(File(a, "sub/y.txt"), "y")
        fun run(qid: String, type: String, src: HashMap<String, *>, dest: HashMap<String, *>) {
            db.getTbl("sync_q").put(qid, hashMapOf("sync_type" to type, "src_folder" to src, "dest_folder" to dest, "bg_sync" to true))
            val before = runs()
            sync()
            // the run goes on after the sign-ins, on a thread of its own
            waitFor { runs() > before }
            db.del("sync_q", qid)
        }
        // Drive's root folder is "root" and the others' is "/". The server keeps each one's items
        // under its own folder.
        for ((src_type, root, folder) in listOf(Triple(FileSrcType.Drive, "root", "drive"), Triple(FileSrcType.OneDrive, "/", "graph"), Triple(FileSrcType.Dropbox, "/", "dropbox"))) {
            val remote = hashMapOf("src_type" to src_type.value, "src_id" to "a@example.com", "path" to root)
            val items = File(cloud, folder)
            write(File(a, "x.txt"), "x")
            run("up$folder", AllSync.copy, device(a), remote)
            assertEquals(tree(a), tree(items))
            // A later time, so the second copy overwrites the uploaded file.
            write(File(a, "x.txt"), "changed", 1_800_000_000_000)
            run("up$folder", AllSync.copy, device(a), remote)
            assertEquals("changed", File(items, "x.txt").readText())

            val down = File(app.filesDir, "down$folder")
            // This file exists only in the destination, so mirror removes it.
            write(File(down, "stale.txt"), "s")
            write(File(items, "sub/new.txt"), "n")
            run("down$folder", AllSync.mirror, remote, device(down))
            assertEquals(tree(items), tree(down))
        }
    }

    @Test
    fun noValidConnectionStopsTheRun() {
        write(File(a, "x.txt"), "x")
        queue("q1", AllSync.copy)
        // With only wifi allowed the run copies nothing, and with only mobile it copies, so the
        // test's network counts as mobile.
        db.ctrl.put("sync_setting", hashMapOf("wifi" to true, "mobile" to false))
        sync()
        assertEquals(emptyMap<String, String>(), tree(b))
        db.ctrl.put("sync_setting", hashMapOf("wifi" to false, "mobile" to true))
        sync()
        assertEquals(mapOf("x.txt" to "x"), tree(b))
    }
}
