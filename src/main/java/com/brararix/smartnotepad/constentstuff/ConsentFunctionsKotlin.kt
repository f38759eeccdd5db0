package com.brararix.smartnotepad.constentstuff

import android.content.Context
import com.google.android.ump.UserMessagingPlatform

/**
 * Ads serve only when the consent SDK allows ad requests.
 */
class ConsentFunctionsKotlin(private val context: Context) {
    fun AdsAreServing(): Boolean {
        return UserMessagingPlatform.getConsentInformation(context).canRequestAds()
    }
}
