package prcj.common

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.DocumentsContract

/**
 * A handler for the result of an activity or a permission request that this activity starts; the
 * request code routes the result back to it.
 */
open class ActivityResult(val activity: MainActivity) {

    open fun onResult(resultCode: Int, data: Intent?) {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onResult(resultCode, data)
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults counts as refused, so RESULT_OK needs every requested permission
        // granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        onResult(if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    fun start(intent: Intent) {
        activity.startActivityForResult(intent, register())
    }

    fun askPermission(permission: String) {
        activity.requestPermissions(arrayOf(permission), register())
    }

    fun setOnResumeActivityResult(activityResult: ActivityResult) {
        onResumeActivityResult = activityResult
    }

    private fun register(): Int {
        // Codes start at 101 and only grow, so no two pending requests share one.
        val requestCode = ++lastRequestCode
        // The handler stays registered until its result comes, and handleActivityResult removes it
        // then.
        activityResultMap[requestCode] = this
        return requestCode
    }

    // Keeps the tree the user grants, under the path it stands for, for DocFile
    class SDCardPermission(main: MainActivity) : ActivityResult(main) {
        fun start() = start(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))

        override fun onResult(resultCode: Int, data: Intent?) {
            val uri = data?.data ?: return
            // The persistable grant keeps the uri usable after the process restarts.
            activity.contentResolver.takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // A tree id is "<volume>:<folder>", the volume mounted at /storage/<volume>
            val treeId = DocumentsContract.getTreeDocumentId(uri).split(':', limit = 2)
            // "ABCD-1234:Music" gives /storage/ABCD-1234/Music; "ABCD-1234:" or an id with no
            // colon gives /storage/ABCD-1234.
            val path = "/storage/" + treeId[0] + if (treeId.getOrNull(1).isNullOrEmpty()) "" else "/" + treeId[1]
            val ctrl = getDb(activity).ctrl
            // Grants for other paths are kept; a new grant for the same path replaces its uri.
            val granted = ctrl.getAsMap("SDCardPermission") ?: HashMap()
            granted[path] = uri.toString()
            ctrl.put("SDCardPermission", granted)
        }
    }

    companion object {
        private var lastRequestCode = 100
        val activityResultMap = HashMap<Int, ActivityResult>()
        // Called when the activity resumes, for a flow that returns without a result
        var onResumeActivityResult: ActivityResult? = null

        fun handleActivityResult(activity: MainActivity, requestCode: Int, resultCode: Int, data: Intent?) {
            // remove makes each code answer once; unknown codes are ignored.
            activityResultMap.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
        }
    }
}
