/*
 * Fetches the advertising id on an IO coroutine, stores it in Prefs.adIdValue, and logs the
 * limit-ad-tracking flag on the IO thread and again on the main thread. getAdId launches that work
 * and returns without waiting for it. Its result is read from Prefs at that moment, which the
 * launched work may not yet have updated.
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
import kotlinx.coroutines.withContext

class GetAdInfo(context: Context) {

    var mContext: Context = context

    private var prefs: Prefs = Prefs(mContext)

    fun getAdId(): String? {
        var idInfo: AdvertisingIdClient.Info? = null
        var advertisingId: String? = ""
        var prefs = Prefs(mContext)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This is a blocking Play services call, which is why it runs on Dispatchers.IO.
                // Any of the three caught exceptions is printed and leaves prefs.adIdValue
                // unchanged.
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext)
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
            // Switches to the main thread only for logging. Any exception here, including the
            // non-null assertion when no info was fetched, is printed and dropped.
            withContext(Dispatchers.Main) {
                Log.e("SmartPad", "Your obtained adxxx id is $advertisingId")
                try {
                    if (idInfo != null) {
                        Log.e("SmartPad", "Your ad id idinfo is $advertisingId")

                    } else {
                        Log.e("SmartPad", "Idinfo is null ")

                    }
                    if (idInfo!!.isLimitAdTrackingEnabled) {
                        Log.e("SmartPad", "Limit Ad Tracking is enabled")
                    } else {
                        Log.e("SmartPad", "Limit Ad Tracking is enabled")

                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }
        // Reached right after launch, normally before the coroutine has finished, so adIdValue
        // here is whatever Prefs held already.
        Log.e("SmartPad", "Returning ad id is now ${prefs.adIdValue}")
        if (advertisingId == null)
            return null
        else
            return prefs.adIdValue
    }

}
