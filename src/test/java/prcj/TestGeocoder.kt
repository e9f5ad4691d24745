package prcj

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

// The geocoder's answer that a test gives, for every Geocoder the app makes
@Implements(Geocoder::class)
class TestGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    companion object {
        var addresses = listOf<Address>()

        // Replaces any earlier answer with one address, lines at indexes from 0; every
        // getFromLocation then returns it, whatever the coordinates.
        fun answer(vararg lines: String, locality: String?, subLocality: String?) {
            val address = Address(Locale.US)
            lines.forEachIndexed { i, line -> address.setAddressLine(i, line) }
            address.locality = locality
            address.subLocality = subLocality
            addresses = listOf(address)
        }
    }
}
