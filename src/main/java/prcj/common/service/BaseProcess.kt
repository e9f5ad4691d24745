/*
 * Gives background tasks a fixed lifecycle and a network check. run calls onStart, then process,
 * and then always calls onEnd, so subclasses can pair counters across the two hooks.
 * isConnectionValid checks the current network against the stored "sync_setting" map.
 */
package prcj.common.service

import android.content.Context
import prcj.common.Util
import prcj.common.getDb

abstract class BaseProcess(var context: Context): Runnable {

    abstract fun process()
    abstract fun onStart()
    abstract fun onEnd()

    override fun run() {
        try {
            onStart()
            process()
        } catch (e: Throwable) {
            Util.log(e)
        } finally {
            // This runs even when onStart or process throws, keeping the onStart/onEnd pairs
            // balanced.
            onEnd()
        }
    }

    fun isConnectionValid(): Boolean {
        val netInfo = Util.GetNetworkInfo(context)
        val connected = Util.getBool(netInfo, "connected")
        if (!connected) {
            return false
        }

        // The fallback map allows wifi and mobile and has no roaming entry.
        val settings = getDb(context).ctrl.getAsMap("sync_setting")?:
        hashMapOf<String, Any?>("wifi" to true, "mobile" to true)

        val wifiAllowed = Util.getBool(settings, "wifi")
        val mobileAllowed = Util.getBool(settings, "mobile")
        val allowRoaming = Util.getBool(settings, "roaming")
        val nwRoaming = Util.getBool(netInfo, "roaming")
        val nwType = netInfo["type"]

        // A mobile network passes only if mobile is allowed and either roaming is allowed or the
        // network is not roaming.
        if (nwType == "wifi" && wifiAllowed || nwType == "mobile" && mobileAllowed && (allowRoaming || !nwRoaming)) {
            return true
        }

        return false
    }
}
