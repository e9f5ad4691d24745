/*
 * Records where the device has been in the location_track table. onReceive starts a tracker on a
 * thread unless one is already counted as active. process prefers the network provider, removes
 * the listener stored in the companion and registers this tracker instead. Each fix in
 * onLocationChanged is rounded to six decimals and compared with the newest stored row. The fix
 * then either starts a new row with reverse-geocoded address fields or extends that row's end
 * time. After that, lastLocationChecked is set and the page is notified through callJS. The
 * companion's init puts onReceive into BackgroundService.methodMap under CMD.
 */
package prcj.common.service

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import prcj.common.Buff
import prcj.common.Db
import prcj.common.Util
import prcj.common.getDb
import prcj.common.getMain
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class LocationTrack(context: Context): BaseProcess(context), LocationListener {
    lateinit var location_track: Db.tbl
    /**
     * Returns right after registering for updates, so onEnd lowers ACTIVE_THREADS while the
     * listener is still registered; updates arrive on the main looper. A new tracker takes the
     * place of the one registered before it.
     */
    override fun process() {
        location_track = getDb(context).getTbl("location_track")
        var locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isNetwork = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )
        val isGPS = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )
        if (!isGPS && !isNetwork) {
            return
        }

        // When both providers are enabled the network one is chosen; GPS is used only when the
        // network provider is off.
        val locationProvider = if (isNetwork) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER

        try {
            listener?.let { locationManager.removeUpdates(it) }
            listener = this
            // Updates come at most once per minTime and only after the device moves at least 1
            // metre.
            locationManager.requestLocationUpdates(locationProvider, minTime, 1.0f, this, Looper.getMainLooper())
        } catch (e: Throwable) {
            Util.log(e.message)
        }
    }

    override fun onLocationChanged(location: Location) {
        try {
            val db = getDb(context)
            var newLatitude = BigDecimal(location.latitude).setScale(6, RoundingMode.HALF_UP).toDouble()
            var newLongitude = BigDecimal(location.longitude).setScale(6, RoundingMode.HALF_UP).toDouble()
            // The newest row is taken to be the one with the largest id.
            var rs = db.retrieve("Select id, data From location_track Where id = (Select max(id) From location_track)")
            // Minutes since the epoch; as a string this becomes the id of a new row, so at most
            // one new row is started per minute.
            var ts_curr = System.currentTimeMillis()/(60*1000)
            var id = ts_curr.toString()
            var data: HashMap<String, Any?>

            if (rs.size > 0) {
                data = Buff.parse(rs[0][1] as String) as HashMap<String, Any?>
                var latitude = (data["latitude"] as Number).toDouble()
                var longitude = (data["longitude"] as Number).toDouble()
                // ts_2 is the last time the row was extended, so the elapsed time counts from the
                // latest update, not from when the stay began.
                val ts_data = if (data.containsKey("ts_2")) data["ts_2"] as Long else data["ts_1"] as Long

                var ts_elapsed = ts_curr - ts_data
                if (ts_elapsed < 2) return  // not enough interval elapsed even for same area
                var result = FloatArray(1)
                Location.distanceBetween(latitude, longitude, newLatitude, newLongitude, result)
                var distance = result[0]

                // For example, the last stamp is 1000 and the fix moved 20 m. At 1005 the row is
                // extended with ts_2=1005. At 1012, or after moving 60 m, a new row "1012" starts.
                // The distance is measured from the row's first position.
                if (ts_elapsed >= 10 || distance >= 50) {
                    data = hashMapOf("ts_1" to ts_curr, "latitude" to newLatitude, "longitude" to newLongitude)

                    // only on new area
                    var addresses = Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)!!
                    if (addresses.size > 0) {
                        val addr = ArrayList<String>()
                        val address = addresses[0]
                        // Keeps up to five address lines and stops at the first missing one.
                        for (i in 0..4) {
                            address.getAddressLine(i)?.let{ addr.add(it) }?: break
                        }
                        data["addr"] = addr

                        var area = address.subLocality
                        var cityArea = address.locality
                        if (area != null) {
                            // The area becomes "locality - subLocality" when a sublocality is
                            // known, otherwise just the locality.
                            cityArea += " - $area"
                        }
                        data["area"] = cityArea
                    }
                }
                else {
                    data["ts_2"] = ts_curr
                    // Reusing the id makes put overwrite the row, which keeps its ts_1,
                    // coordinates and address from when the stay began.
                    id = rs[0][0] as String
                }
            }
            else {
                // On the first fix ever there is no interval or distance check, so a row is always
                // written.
                data = hashMapOf("ts_1" to ts_curr, "latitude" to newLatitude, "longitude" to newLongitude)

                // only on new area
                var addresses: MutableList<Address> = Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)!!
                if (addresses.size > 0) {
                    val addr = ArrayList<String>()
                    val address = addresses[0]
                    for (i in 0..4) {
                        address.getAddressLine(i)?.let{ addr.add(it) }?: break
                    }
                    data["addr"] = addr

                    var area = address.subLocality
                    var cityArea = address.locality
                    if (area != null) {
                        cityArea += " - $area"
                    }
                    data["area"] = cityArea
                }
            }
            location_track.put(id, data)
            lastLocationChecked = System.currentTimeMillis()

            var main = getMain(context)
            main?.callJS("onLocationChanged", "")

        } catch (e: Throwable) {
            Util.log(e)
        }
    }

    override fun onStart() {
        // ACTIVE_THREADS counts trackers currently inside run; onReceive reads it to limit starts.
        ACTIVE_THREADS++
    }

    override fun onEnd() {
        ACTIVE_THREADS--
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    companion object {
        public var lastLocationChecked: Long = 0
        /**
         * Holds the last registered tracker so that the next process call can unregister it before
         * registering itself.
         */
        var listener: LocationTrack? = null
        var CMD = "LocationTrack"
        var ACTIVE_THREADS = 0
        /**
         * With a limit of 1, onReceive starts no tracker while another is still inside run.
         */
        var MAX_THREADS = 1
        /**
         * 10 * 30 * 1000 = 300000 ms, which is five minutes.
         */
        val minTime: Long = 10 * 30 * 1000

        fun onReceive(context: Context, data: HashMap<String, Any?>?) {
            try {
                if (ACTIVE_THREADS < MAX_THREADS) {
                    Util.runOnThread(LocationTrack(context))
                }
            }
            catch(e: Throwable) { Util.log(e) }
        }

        init {
            // This runs when BackgroundService's init loads this class by name, which makes the
            // tracker reachable from wake and onReceiveAction.
            BackgroundService.methodMap.put(CMD, { context, data -> onReceive(context, data) })
        }
    }
}
