/*
 * Does the same advertising-id lookup as GetAdInfo, but as a singleton that takes the Context on
 * each call. An IO coroutine fetches the id, stores it in Prefs.adIdValue and logs the
 * limit-ad-tracking flag. getAdId returns its local advertisingId variable without waiting for the
 * coroutine.
 */
package com.brararix.smartnotepad.admobstuff

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.brararix.smartnotepad.prefs.Prefs
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GetInfo {

    fun getAdId(context: Context): String? {
        var idInfo: AdvertisingIdClient.Info? = null
        var advertisingId: String?
        advertisingId = ""
        var prefs = Prefs(context)
        CoroutineScope(Dispatchers.IO).launch {
            // The outer catch also covers exceptions the inner three do not, such as the non-null
            // assertions failing when Play services gives no id, so nothing escapes the coroutine.
            try {
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    advertisingId = idInfo!!.id!!
                    Log.e("SmartPad", "Your getiad id is $advertisingId")

                    prefs.adIdValue = advertisingId

                    if (idInfo!!.isLimitAdTrackingEnabled) {
                        Log.e("SmartPad", "Limit Ad Tracking is enabled")
                    } else {
                        Log.e("SmartPad", "Limit Ad Tracking is not enabled")
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Read immediately after launch, so the coroutine's assignment normally has not happened
        // yet and the value set above is what gets returned.
        Log.e("SmartPad", "Returning ad id is $advertisingId")
        if (advertisingId == null)
            return null
        else
            return advertisingId
    }

}
