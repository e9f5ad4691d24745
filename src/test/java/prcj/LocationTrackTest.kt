package prcj

import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import prcj.common.Buff
import prcj.common.getDb
import prcj.common.service.LocationTrack

@Config(shadows = [TestGeocoder::class])
class LocationTrackTest : AppTest() {
    private val lm by lazy { shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager) }

    private fun location(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    private fun fix(latitude: Double, longitude: Double) {
        lm.simulateLocation(location(latitude, longitude))
        idle()
    }

    private fun rows() = getDb(app).retrieve("Select id, data From location_track Order By id").map { it[0] as String to Buff.parseAsMap(it[1] as String) }

    // The fixes so far as if taken minutes earlier: the app keeps wall-clock minutes, and the
    // location manager hands on a fix only minTime after the last one
    private fun ago(minutes: Long) {
        // Moves the clock so the location manager delivers the next fix, then shifts row ids and
        // timestamps back by the same number of minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
        val table = getDb(app).getTbl("location_track")
        for ((id, data) in rows()) {
            table.del(id)
            for (ts in listOf("ts_1", "ts_2")) (data[ts] as Long?)?.let { data[ts] = it - minutes }
            // Row ids are wall-clock minutes, equal to ts_1.
            table.put((id.toLong() - minutes).toString(), data)
        }
    }

    // Wall-clock minutes, which may have turned since
    private fun assertNow(minute: Any?) = assertTrue(System.currentTimeMillis() / 60000 - minute as Long in 0..1)

    @Test
    fun fixesBecomeLocationRows() {
        start()
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // area joins locality and sub-locality with " - ", and addr keeps the address lines.
        TestGeocoder.answer("1 Main Road", "Mysore", locality = "Mysore", subLocality = "Gokulam")
        LocationTrack(app).run()
        // a tracker that wakes again takes the place of the one before it
        LocationTrack(app).run()
        // Only one listener stays registered after the second run.
        assertEquals(1, lm.locationUpdateListeners.size)
        fix(12.3, 76.6)
        val first = rows().single()
        assertNow(first.second["ts_1"])
        assertEquals(first.first, first.second["ts_1"].toString())
        assertEquals(listOf("1 Main Road", "Mysore"), first.second["addr"])
        assertEquals("Mysore - Gokulam", first.second["area"])
        assertEquals("javascript:onLocationChanged()", shadowOf(main.mWebView).lastLoadedUrl)

        fix(12.3001, 76.6)
        // This fix is about 11 m off, with no time passed, so nothing changes.
        assertEquals(listOf(first), rows())
        ago(5)
        fix(12.3001, 76.6)
        // At the same place five minutes on, the row is kept and only ts_2 is updated.
        assertNow(rows().single().second["ts_2"])
        ago(5)
        fix(12.31, 76.6)
        // This fix is about 1.1 km off, so it makes a new row.
        assertEquals(2, rows().size)
        ago(10)
        fix(12.31004, 76.6)
        // This fix is only about 4 m off, but after ten minutes it makes a new row anyway.
        assertEquals(3, rows().size)
    }
}
