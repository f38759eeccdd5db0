/*
 * Shows three subscription plans (monthly, three-month, yearly) with their Google Play prices and
 * starts a purchase for the chosen plan. The activity builds a
 * BillingHelperSubscriptionSubsPrefMultiSKUS and passes itself as the PriceInfo receiver;
 * theSKUList then writes the prices from the SkuDetails it is given into the button labels. Each
 * button checks prefs.isPurchased first, which checkPurchase recomputes from the stored
 * subscription and one-time purchase flags on every resume and on back. Leaving through the home
 * button or back ends the helper's billing connection.
 */
package com.brararix.smartnotepad.premiumneu

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.billing.BillingHelperSubscriptionSubsPref
import com.brararix.smartnotepad.billing.BillingHelperSubscriptionSubsPrefMultiSKUS
import com.brararix.smartnotepad.billing.PriceInfo
import com.brararix.smartnotepad.databinding.ActivityPremiumSubscriptionMultiNeuBinding
import com.brararix.smartnotepad.prefs.Prefs
import es.dmoral.toasty.Toasty

/**
 * Activity for the Subscription with multiple subscription plans
 */
class SubscriptionActivityMulti : AppCompatActivity(), PriceInfo {
    private var menu: Menu? = null
    /**
     * Rebuilt on every onResume, so the click listeners and endConnection use whichever instance
     * was created last, because they read this property at call time.
     */
    private var billingHelperSubscriptionSubsPrefMultiSKUS: BillingHelperSubscriptionSubsPrefMultiSKUS? = null
    private var preferences: SharedPreferences? = null
    private lateinit var prefs: Prefs
    private lateinit var mContext: Context
    private lateinit var binding: ActivityPremiumSubscriptionMultiNeuBinding

    /**
     * Set to this activity in onCreate before any helper is built; the !! in onResume depends on
     * that order.
     */
    private var priceInfo: PriceInfo? = null
    private var billingHelperSubscriptionSubsPref: BillingHelperSubscriptionSubsPref? = null

    companion object {

    }

    /**
     * Start Purchases with different subscription packages
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        binding = ActivityPremiumSubscriptionMultiNeuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Log.e("SmartPad", " Activity multisubs started")

        mContext = this

        prefs = Prefs(mContext)
        priceInfo = this
        // The activity serves as both the context and the PriceInfo, so price callbacks arrive in
        // theSKUList below.
        billingHelperSubscriptionSubsPrefMultiSKUS =
            BillingHelperSubscriptionSubsPrefMultiSKUS(mContext, this, priceInfo!!)

        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        binding.premiumbuttonmonthly.setOnClickListener {
            // isPurchased is whatever checkPurchase last stored, so a user holding either a
            // subscription or a one-time purchase gets the info toast instead of a purchase flow.
            if (!prefs.isPurchased) {
                // This product id string must equal the sku that theSKUList compares against, or
                // this button's label never gets a price.
                billingHelperSubscriptionSubsPrefMultiSKUS?.purchaseProduct(resources.getString(R.string.product_id_subscribe_monthly))
            } else {
                Toasty.info(mContext, getString(R.string.premium_already_bought), Toast.LENGTH_LONG).show()
            }
        }

        binding.premiumbuttonthreemonths.setOnClickListener {
            if (!prefs.isPurchased) {
                billingHelperSubscriptionSubsPrefMultiSKUS?.purchaseProduct(resources.getString(R.string.product_id_subscribe_threemonth))
            } else {
                Toasty.info(mContext, getString(R.string.premium_already_bought), Toast.LENGTH_LONG).show()
            }
        }

        binding.premiumbuttonyearly.setOnClickListener {
            if (!prefs.isPurchased) {
                billingHelperSubscriptionSubsPrefMultiSKUS?.purchaseProduct(resources.getString(R.string.product_id_subscribe_yearly))
            } else {
                Toasty.info(mContext, getString(R.string.premium_already_bought), Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Called with purchase info; only logs the call
     */
    override fun ThePurchaseInfo(sku: String, price: String) {
        Log.e("SmartPad", " The PurchaseInfo is called ")
    }

    /**
     * Here the different skus are prepared on the launch view
     * Display prices dynamically from google play
     */
    override fun theSKUList(skulist: MutableList<SkuDetails>?) {
        Log.e("SmartPad", " theSKUList called")
        // A null or empty list is only logged; the buttons keep their layout text.
        if (skulist == null || skulist.isEmpty())
        {
            Log.e("SmartPad", " theSKUList is empty or null")
        }

        if ((skulist != null) && (!skulist.isEmpty())) {
            Log.e("SmartPad", " theSKUList is not null and size is " + skulist.size.toString())
            var s: Int
            s = 0
            // Index loop over 0..size-1; with three details it visits s = 0, 1 and 2.
            while (s <= (skulist.size - 1)) {
                Log.e("SmartPad", " S is " + s.toString())
                Log.e(
                    "SmartPad",
                    "When SKU called  and SKU is " + skulist[s].sku
                )



                // Each detail is matched to at most one button by its sku; an sku that matches
                // none of the three resource ids is only logged. The label becomes the plan text,
                // a space, then the store's formatted price.
                if (skulist[s].sku == getString(R.string.product_id_subscribe_monthly)) {
                    Log.e("SmartPad", " The price monthly is " + skulist[s].price)
                    binding.premiumbuttonmonthly.text = getString(R.string.subscription_multi_monthly) + " " + skulist[s].price
                } else if (skulist[s].sku == getString(R.string.product_id_subscribe_threemonth)) {
                    Log.e("SmartPad", " The price threemonth is " + skulist[s].price)

                    binding.premiumbuttonthreemonths.text = getString(R.string.subscription_multi_threemonth) + " " + skulist[s].price



                } else if (skulist[s].sku == getString(R.string.product_id_subscribe_yearly)) {
                    Log.e("SmartPad", " The price yearly is " + skulist[s].price)

                    binding.premiumbuttonyearly.text = getString(R.string.subscription_multi_yearly) + " " + skulist[s].price

                }
                s++
            }

        }
        else
        {
            Log.e("SmartPad", " SKU Detailist is emptry")
        }

    }

    /**
     * The PriceInfo callback for ProductDetails is left empty, so only the SkuDetails path updates
     * prices.
     */
    override fun theProductsList(skulist: MutableList<ProductDetails>?) {
    }

    override fun onResume() {
        super.onResume()
        // A new helper replaces the old one on each resume, including the first resume right after
        // onCreate.
        billingHelperSubscriptionSubsPrefMultiSKUS =
            BillingHelperSubscriptionSubsPrefMultiSKUS(mContext, this, priceInfo!!)
        // Refreshes isPurchased so the button checks see the current stored purchase flags.
        checkPurchase()
    }


    // Menu icons are inflated just as they were with actionbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_premium_subs, menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // Up navigation closes the billing connection before finishing, matching the back-button
        // path.
        if (id == android.R.id.home) {
            Log.e("SmartPad", " home button called")
            billingHelperSubscriptionSubsPrefMultiSKUS?.endConnection()
            finish()
            return true
        }


        return super.onOptionsItemSelected(item)
    }

    @Override
    override fun onBackPressed() {
        // The steps after super still run once back handling has begun: the purchase flag is
        // refreshed and the connection is ended.
        super.onBackPressed()
        checkPurchase()
        Log.e("SmartPad", " OnBackPressed called")
        billingHelperSubscriptionSubsPrefMultiSKUS?.endConnection()
    }

    fun checkPurchase() {
        // isPurchased becomes true when either stored flag is set and false only when both are
        // unset.
        if (prefs.subscriptionPurchase || prefs.oneTimePurchase) {
            prefs.isPurchased = true
        } else prefs.isPurchased = false
    }


}
