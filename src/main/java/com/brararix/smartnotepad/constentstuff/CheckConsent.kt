package com.brararix.smartnotepad.constentstuff

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.brararix.smartnotepad.prefs.Prefs

/**
 * The consent flow of the User Messaging Platform for one screen.
 */
class CheckConsent(private val activity: Activity, private val context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /** Any status but NOT_REQUIRED, UNKNOWN included, counts as Europe. */
    fun IsUserinEurope(): Boolean =
        consentInformation.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED

    fun AdsAreServing(): Boolean = consentInformation.canRequestAds()

    /** Updates the consent information, then shows the consent form if one is required. */
    fun initConsentCheck() {
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                if (formError != null) Log.e("CONSENTSTUFF", formError.message)
            }
        }, { formError -> Log.e("CONSENTSTUFF", formError.message) })
    }

    /** The privacy options form, from the menu or the trial dialog; a failure is told in a toast. */
    fun loadFormoptionsfromUserlink() {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            if (formError != null) Toast.makeText(context, formError.message, Toast.LENGTH_LONG).show()
        }
    }

    /** IAB TCF purposes 1, 3 and 4 (store, personalised profile, personalised ads) consented. */
    fun canShowPersonalizedAds(context: Context): Boolean {
        val purposes = Prefs(context).getPurposeConsent()
        return listOf(1, 3, 4).all { purposes.length >= it && purposes[it - 1] == '1' }
    }
}
