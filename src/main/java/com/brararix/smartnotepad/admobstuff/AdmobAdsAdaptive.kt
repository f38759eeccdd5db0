/*
 * Shows an adaptive AdMob banner inside a given FrameLayout unless Prefs reports a purchase.
 * Construction adds an AdView to the container and sets its unit id and adaptive size.
 * prepareAdmobBanner then either hides the container or makes it visible and loads a request.
 * resume and pause pass lifecycle calls to the AdView only while the container is visible and
 * nothing is purchased. The stored ad id in Prefs decides whether the request carries the
 * non-personalized flag.
 */
package com.brararix.smartnotepad.admobstuff

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.prefs.Prefs

class AdmobAdsAdaptive(private val mContext: Context, private val ad_view_container: FrameLayout) {
    private val prefs: Prefs = Prefs(mContext)
    private var adView: AdView = AdView(mContext)
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(mContext)
    /**
     * In either consent branch, the request gets the "npa"="1" AdMob network extra only when the
     * stored ad id equals the fixed id string compared below. Any other stored value loads a plain
     * request.
     */
    fun prepareAdmobBanner() {
        Log.e("Prepare admob", "called")
        if (prefs.isPurchased) {
            ad_view_container.visibility = View.GONE
        } else {
            ad_view_container.visibility = View.VISIBLE
            val builder = AdRequest.Builder()
            if (IsUserinEurope()) {
                if (prefs.adIdValue != "00000000-0000-0000-0000-000000000000") {

                    Log.e("SmartPad", "Loading personalized ads")
                    adView.loadAd(builder.build())
                } else {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    Log.e("SmartPad", "Loadind non personalized ads")
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    adView.loadAd(builder.build())
                }
            } else {
                if (prefs.adIdValue != "00000000-0000-0000-0000-000000000000") {

                    Log.e("SmartPad", "Loading personalized ads")
                    adView.loadAd(builder.build())
                } else {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    Log.e("SmartPad", "Loadind non personalized ads")
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    adView.loadAd(builder.build())
                }
            }

        }

    }

    /**
     * Runs after the property initializers, so adView already exists here. The unit id and size
     * must be set before prepareAdmobBanner calls loadAd.
     */
    init {

        ad_view_container.addView(adView)
        adView.adUnitId = mContext.resources.getString(R.string.banner_ad_unit_id)
        // Calculate the adaptive ad size.
        adView.adSize = getAdSize()
    }

    /**
     * Converts the container width to dp for the anchored adaptive size. At construction the
     * container is often not yet laid out, so a width of 0 falls back to the display width.
     * Example: width 0, display 1080 px and density 2.75 give 1080 / 2.75 = 392.7, truncated to
     * 392 dp.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = ad_view_container.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth)
    }

    /**
     * The visibility check depends on prepareAdmobBanner having made the container VISIBLE, and a
     * purchased state also skips the call. pause below uses the same guard.
     */
    fun resume() {
        if (ad_view_container.visibility == View.VISIBLE) {
            if (!prefs.isPurchased) {
                adView.resume()
            }
        }
    }

    fun pause() {
        if (ad_view_container.visibility == View.VISIBLE) {
            if (!prefs.isPurchased) {
                adView.pause()
            }
        }
    }

    /**
     * Returns true for every consent status except NOT_REQUIRED, so UNKNOWN also counts as
     * requiring consent.
     */
    fun IsUserinEurope(): Boolean {
        return consentInformation.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
    }


}
