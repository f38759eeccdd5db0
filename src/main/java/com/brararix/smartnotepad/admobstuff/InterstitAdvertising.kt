/*
 * Keeps at most one AdMob interstitial loaded for an Activity while Prefs reports no purchase.
 * Construction starts the first request, and a successful load stores the ad and attaches
 * full-screen callbacks through loadCallback. showInterstitial shows the stored ad if one is
 * ready. The callbacks clear it when shown and request a replacement after dismissal or a failed
 * show. The non-personalized flag is chosen from the stored ad id in the same way as for the
 * banner.
 */
package com.brararix.smartnotepad.admobstuff

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.prefs.Prefs

/*
* Admob class
*
*/

class InterstitAdvertising(private val _activity: Activity, mContext: Context) {

  private var mActivity: Activity

    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(mContext)
    /**
     * At most one loaded ad; null until a load succeeds, and again after it is shown, fails to
     * show, or a load fails.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private val prefs2: Prefs


    /******
     * Initialize context variables
     */
    init {
        mActivity = _activity
        prefs2 = Prefs(mActivity)
        // Prefs has to be built before this call, since requestNewInterstitial reads the purchase
        // flag and the stored ad id from it.
        requestNewInterstitial()
    }

    /**
     * Does nothing if no ad is held, so it only takes effect right after onAdLoaded has assigned
     * one.
     */
    fun loadCallback() {
        if (prefs2.isPurchased == false) {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    // mInterstitialAd is already null here from onAdShowedFullScreenContent, so
                    // the new request just fills the slot again.
                    override fun onAdDismissedFullScreenContent() {
                        Log.e("SmartPad", "Ad dismissed closed?")
                        requestNewInterstitial()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        // The ad that failed to show is dropped, and a fresh one is requested.
                        Log.e("SmartPad", "Ad failed to show.")
                        mInterstitialAd = null
                        requestNewInterstitial()
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.e("SmartPad", "Ad showed fullscreen content.")
                        // Clearing on show keeps showInterstitial from showing the same ad object
                        // a second time.
                        mInterstitialAd = null
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no ad is loaded yet or the last load failed, and the caller gets no signal
     * either way.
     */
    fun showInterstitial() {
        if (prefs2.isPurchased == false) {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(mActivity)

            }
        }
    }

    /**
     * In either consent branch, only the "npa"="1" extra differs: it is added when the stored ad
     * id equals the fixed id string. The load runs asynchronously, and its result arrives through
     * the callback below.
     */
    private fun requestNewInterstitial() {

        if (prefs2.isPurchased == false) {
            val builder = AdRequest.Builder()
            if (IsUserinEurope()) {
                if (prefs2.adIdValue != "00000000-0000-0000-0000-000000000000") {


                } else {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

                }
            } else {
                if (prefs2.adIdValue != "00000000-0000-0000-0000-000000000000") {

                }
                else {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

                }
            }
            InterstitialAd.load(mActivity, mActivity.resources.getString(R.string.interstitial_ad_unit_id), builder.build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    loadCallback()
                    Log.e("SmartPad", "onAdLoaded")
                }

                // A failed load is not retried here. Another request starts only from the
                // constructor or from the full-screen callbacks, which need a loaded ad.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.e("SmartPad", loadAdError.message)
                    mInterstitialAd = null
                }
            })
        }
    }

    /**
     * Returns true for every consent status except NOT_REQUIRED, including UNKNOWN.
     */
    fun IsUserinEurope(): Boolean {
        return consentInformation.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
    }
}
