package prcj

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.getDb
import java.io.File
import java.util.Calendar

class BasicPlugTest : AppTest() {
    @Test
    fun appAndDeviceFacts() {
        // The string "Y" comes back below as the boolean true.
        config("debugTools" to "Y")
        start()
        val build = ok(call("BasicPlug", "BuildConfig")) as Map<*, *>
        assertEquals(true, build["debugTools"])
        assertEquals("prcj.app", build["applId"])
        // Whole numbers cross the bridge as Long, hence 26L and 35L.
        assertEquals(26L, build["versionCode"])
        val names = ok(call("BasicPlug", "StorageNames")) as Map<*, *>
        assertEquals(Appl.downloadDir!!.path, names["DownloadDir"])
        assertTrue((names["PrimaryStorage"] as String).endsWith("/"))
        assertEquals(Appl.downloadDir!!.path, ok(call("BasicPlug", "DownloadDir")))
        assertEquals(app.getExternalFilesDir("x")!!.path, ok(call("BasicPlug", "GetExternalFilesDir", "x")))
        assertEquals(35L, (ok(call("BasicPlug", "GetDeviceInfo")) as Map<*, *>)["version"])
        val net = ok(call("BasicPlug", "GetNetworkInfo")) as Map<*, *>
        // Robolectric's default network is a connected mobile one.
        assertEquals(true, net["connected"])
        assertEquals("mobile", net["type"])
    }

    @Test
    fun permissions() {
        start()
        // The short name "CAMERA" answers the same as android.permission.CAMERA.
        assertEquals(false, ok(call("BasicPlug", "HasPermission", "CAMERA")))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, ok(call("BasicPlug", "HasPermission", "CAMERA")))
        assertEquals(true, ok(call("BasicPlug", "HasPermission", Manifest.permission.CAMERA)))

        for (granted in listOf(true, false)) {
            // The defer call answers rc 0 at once; the granted or denied result arrives later
            // under its own id.
            val started = Buff.parse(main.callDefer("p$granted", "BasicPlug", "AskPermission", Buff.bytify("ACCESS_FINE_LOCATION"))) as Map<*, *>
            assertEquals(0L, started["rc"])
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            // A grant result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
            assertEquals(granted, ok(resolved("p$granted")!!))
        }

        ok(call("BasicPlug", "ShowAppSetting"))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings page is opened for the app's own id, the applId seen in BuildConfig.
        assertEquals("package:prcj.app", settings.dataString)
    }

    @Test
    fun sdCardPermissionKeepsTheGrantedTree() {
        start()
        ok(call("BasicPlug", "SDCardPermission"))
        val request = shadowOf(main).nextStartedActivityForResult
        // The tree id "1234-ABCD:Pictures" (%3A is the colon) is stored under the volume path
        // /storage/1234-ABCD/Pictures.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3APictures")
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, android.content.Intent().setData(tree))
        assertEquals(tree.toString(), getDb(app).ctrl.getAsMap("SDCardPermission")!!["/storage/1234-ABCD/Pictures"])
    }

    @Test
    @Config(shadows = [TestGeocoder::class])
    fun location() {
        start()
        // With no provider enabled there is no fix, so data is absent.
        assertNull(call("BasicPlug", "CurrLocation")["data"])
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 12.3456789
        fix.longitude = 76.5
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        TestGeocoder.answer("1 Main Road", locality = "Mysore", subLocality = "Gokulam")
        val here = ok(call("BasicPlug", "CurrLocation")) as Map<*, *>
        // Coordinates come back rounded to six decimals: 12.3456789 becomes 12.345679.
        assertEquals(12.345679, here["latitude"])
        assertEquals(listOf("1 Main Road"), here["addr"])
        // The area joins locality and sub-locality with " - ".
        assertEquals("Mysore - Gokulam", here["area"])
        val there = ok(call("BasicPlug", "GetAddrFromLocation", mapOf("latitude" to 1.5, "longitude" to 2.5))) as Map<*, *>
        assertEquals("Mysore - Gokulam", there["area"])
    }

    @Test
    fun logs() {
        start()
        ok(call("BasicPlug", "log", "first line"))
        ok(call("BasicPlug", "Log", "second line"))
        assertTrue(logged("first line") && logged("second line"))
        // debug_log writes nothing until config debug is true.
        ok(call("BasicPlug", "debug_log", "not kept"))
        config("debug" to true)
        ok(call("BasicPlug", "debug_log", "kept"))
        // substringAfterLast(' ') drops whatever precedes the message on each line.
        assertEquals(listOf("kept"), File(Appl.downloadDir, "debug_log.txt").readLines().map { it.substringAfterLast(' ') })
        // the host has no logcat command
        assertEquals(-2L, call("BasicPlug", "GetLogcat")["rc"])
        assertEquals(-2L, call("BasicPlug", "ClearLogcat")["rc"])
    }

    @Test
    fun dates() {
        start()
        // A leap day checks the date handling both ways.
        assertEquals("2024-02-29 13:05", ok(call("BasicPlug", "FormatDate", listOf(parse("2024-02-29 13:05"), "yyyy-MM-dd HH:mm"))))
        assertEquals(parse("2024-02-29 13:05"), ok(call("BasicPlug", "ParseDate", listOf("29/02/2024 13:05", "dd/MM/yyyy HH:mm"))))
        // Text that does not match the pattern answers rc -2.
        assertEquals(-2L, call("BasicPlug", "ParseDate", listOf("Feb", "dd/MM/yyyy"))["rc"])

        Buff.parse(main.callDefer("date", "BasicPlug", "PickDateTime", Buff.bytify(parse("2024-02-29 13:05"))))
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(29, date.datePicker.dayOfMonth)
        // Months are zero-based here, so 0 is January; the time 13:05 is kept from the start
        // value.
        date.updateDate(2025, 0, 2)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(parse("2025-01-02 13:05"), ok(resolved("date")!!))

        // The list form with true asks for a time once the date is confirmed.
        Buff.parse(main.callDefer("time", "BasicPlug", "PickDateTime", Buff.bytify(listOf(parse("2024-02-29 13:05"), true))))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The time dialog opens only after the main looper runs.
        idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(7, 45)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date is kept and only the time changes.
        assertEquals(parse("2024-02-29 07:45"), ok(resolved("time")!!))
    }

    /**
     * SimpleDateFormat uses the JVM's default zone and locale.
     */
    private fun parse(text: String) = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text)!!.time

    @Test
    fun sharedItems() {
        start(android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, arrayListOf(Uri.parse("file:///a.jpg"), Uri.parse("file:///b.jpg"))))
        val all = ok(call("BasicPlug", "GetAllIntents")) as List<*>
        assertEquals(listOf("file:///a.jpg", "file:///b.jpg"), all.map { (it as Map<*, *>)["url"] })
        assertEquals(2L, (all[0] as Map<*, *>)["fileType"])
        // ClearIntent drops the item at the given index and keeps the rest in order.
        ok(call("BasicPlug", "ClearIntent", 0L))
        assertEquals(listOf("file:///b.jpg"), (ok(call("BasicPlug", "GetAllIntents")) as List<*>).map { (it as Map<*, *>)["url"] })
        ok(call("BasicPlug", "ClearIntents"))
        assertEquals(emptyList<Any>(), ok(call("BasicPlug", "GetAllIntents")))
    }

    @Test
    fun sequenceAndCurrentAccount() {
        start()
        getDb(app).ctrl.put("instance", hashMapOf("instance_id" to 42))
        // The asserted numbers read as the id's length 2, the id 42, then the sequence: 2 42 1.
        assertEquals(2421L, ok(call("BasicPlug", "NextSeq", "inv")))
        assertEquals(2422L, ok(call("BasicPlug", "NextSeq", "inv")))
        // A call with no name has its own sequence, which starts again at 1.
        assertEquals(2421L, ok(call("BasicPlug", "NextSeq")))
        getDb(app).execute("Insert Into seq_geninv (id) Values (99999999)")
        // After 99999999 the next value is 100000000, so the result grows to 2 42 100000000.
        assertEquals(242100000000L, ok(call("BasicPlug", "NextSeq", "inv")))
        getDb(app).ctrl.put("accounts", hashMapOf(
            "a@x.in" to hashMapOf("user_id" to "A"),
            "b@x.in" to hashMapOf("user_id" to "B", "current" to true, "displayName" to "Bee"),
            "c@x.in" to hashMapOf("user_id" to "C")))
        // Only the account marked current is returned, with its email added and the flag left out.
        assertEquals(mapOf("email" to "b@x.in", "user_id" to "B", "displayName" to "Bee"), ok(call("BasicPlug", "GetCurrAcct")))
    }

    @Test
    fun markdown() {
        start()
        // The rendered HTML ends with a newline.
        assertEquals("<p><strong>a</strong> b</p>\n", ok(call("BasicPlug", "ParseMarkDown", "**a** b")))
    }
}
