/*
 * Tests SubscriptionActivityMulti and BillingHelperSubscriptionSubsPrefMultiSKUS with no store
 * connection. ShadowBillingAsked, turned on per test through @Config, replaces purchaseProduct so
 * a plan button's request is only recorded in a static list, which reset() empties before each
 * test. Prices reach the buttons through theProductsList with a ProductDetails built from JSON,
 * and purchase state is driven through Prefs flags and the two checkPurchase overloads.
 */
package com.brararix.smartnotepad.premiumversion

import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.billing.BillingHelperSubscriptionSubsPrefMultiSKUS
import com.brararix.smartnotepad.prefs.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@Implements(BillingHelperSubscriptionSubsPrefMultiSKUS::class)
class ShadowBillingAsked {
    @Implementation
    fun purchaseProduct(sku: String) {
        // The list lives in the companion and outlasts a single test, which is why reset() clears
        // it.
        asked.add(sku)
    }

    companion object {
        val asked = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityMultiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)

    @Before
    fun reset() {
        ShadowBillingAsked.asked.clear()
    }

    private fun open(): SubscriptionActivityMulti {
        val activity = Robolectric.buildActivity(SubscriptionActivityMulti::class.java).setup().get()
        // Runs whatever the activity posted to the main thread while setting up billing.
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun opensWithThreePlanButtonsAndBillingWithoutStoreAnswersUnpaid() {
        val activity = open()
        assertEquals(context.getString(R.string.subscription_multi_monthly),
            activity.findViewById<android.widget.Button>(R.id.premiumbuttonmonthly).text.toString())
        assertTrue(activity.findViewById<android.view.View>(R.id.premiumbuttonthreemonths).isShown)
        assertTrue(activity.findViewById<android.view.View>(R.id.premiumbuttonyearly).isShown)
        // With no store answering, the app stays unpaid.
        assertFalse(prefs.isPurchased)
    }

    @Test
    @Config(shadows = [ShadowBillingAsked::class])
    fun planButtonWhileUnpaidAsksBillingForThatProductAndBuysNothing() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.premiumbuttonthreemonths).performClick()
        ShadowLooper.idleMainLooper()
        // Exactly one request, for the three-month product, and no toast, while nothing is marked
        // bought.
        assertEquals(listOf(context.getString(R.string.product_id_subscribe_threemonth)), ShadowBillingAsked.asked)
        assertNull(ShadowToast.getLatestToast())
        assertFalse(prefs.isPurchased)
    }

    @Test
    @Config(shadows = [ShadowBillingAsked::class])
    fun planButtonWhenPaidSaysAlreadyBought() {
        // Set before the activity opens, so the screen already treats the user as paid.
        prefs.subscriptionPurchase = true
        val activity = open()
        activity.findViewById<android.view.View>(R.id.premiumbuttonyearly).performClick()
        assertEquals(context.getString(R.string.premium_already_bought), ShadowToast.getTextOfLatestToast())
        // When paid, the button only shows a toast and never asks billing.
        assertTrue(ShadowBillingAsked.asked.isEmpty())
    }

    @Test
    fun manageButtonOpensStoreSubscriptions() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.managesubsbutton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), intent.data)
    }

    @Test
    fun pricesFromBillingGoOnTheirButtons() {
        val activity = open()
        val json = """{"productId":"${context.getString(R.string.product_id_subscribe_yearly)}","type":"subs",
            "subscriptionOfferDetails":[{"basePlanId":"y","offerIdToken":"t","offerTags":[],"pricingPhases":
            [{"formattedPrice":"9,99 €","priceAmountMicros":9990000,"priceCurrencyCode":"EUR","billingPeriod":"P1Y",
            "recurrenceMode":1,"billingCycleCount":0}]}]}"""
        // The JSON constructor of ProductDetails is not public, so it is reached by reflection.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
        // The yearly button gets its price after a space; the monthly button, with no details
        // given, keeps its plain label.
        activity.theProductsList(mutableListOf(details))
        assertEquals(context.getString(R.string.subscription_multi_yearly) + " 9,99 €",
            activity.findViewById<android.widget.Button>(R.id.premiumbuttonyearly).text.toString())
        assertEquals(context.getString(R.string.subscription_multi_monthly),
            activity.findViewById<android.widget.Button>(R.id.premiumbuttonmonthly).text.toString())
    }

    @Test
    fun checkPurchaseFollowsSubscriptionOrOneTimeFlag() {
        val activity = open()
        val helper = BillingHelperSubscriptionSubsPrefMultiSKUS(activity, activity, activity)
        prefs.subscriptionPurchase = true
        // isPurchased turns true when either the subscription or the one-time flag is set, and
        // false only when both are cleared.
        helper.checkPurchase()
        assertTrue(prefs.isPurchased)
        prefs.subscriptionPurchase = false
        prefs.oneTimePurchase = true
        helper.checkPurchase()
        assertTrue(prefs.isPurchased)
        prefs.oneTimePurchase = false
        helper.checkPurchase()
        assertFalse(prefs.isPurchased)
    }

    @Test
    fun storeListDecidesTheSubscriptionFlag() {
        val activity = open()
        val helper = BillingHelperSubscriptionSubsPrefMultiSKUS(activity, activity, activity)
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A purchase is built from its JSON with an empty signature; only productId matters to the
        // checks.
        fun purchase(id: String) = Purchase("""{"productId":"$id","purchaseToken":"tok","acknowledged":true}""", "")
        helper.checkPurchase(ok, listOf(purchase(context.getString(R.string.product_id_subscribe_monthly))))
        assertTrue(prefs.subscriptionPurchase)
        // A list without any of this app's products clears the flag.
        helper.checkPurchase(ok, listOf(purchase("other_app_item")))
        assertFalse(prefs.subscriptionPurchase)
        prefs.subscriptionPurchase = true
        // A null list also clears a flag that was set.
        helper.checkPurchase(ok, null)
        assertFalse(prefs.subscriptionPurchase)
    }
}
