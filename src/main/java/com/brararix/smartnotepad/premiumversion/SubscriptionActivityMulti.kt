/*
 * Shows three subscription tiers (monthly, three-month and yearly), labels each button with a
 * price sent back by the multi-product billing helper, and starts a purchase through that helper
 * when the user is not already marked as purchased. The activity passes itself to the helper as
 * the PriceInfo listener, so product data arrives in theProductsList. The isPurchased flag in
 * Prefs is recomputed from the subscription and one-time flags by checkPurchase on resume, on the
 * home button and on back. The helper is built in onCreate, rebuilt in onResume, and endConnection
 * is called when the screen is left.
 */
package com.brararix.smartnotepad.premiumversion

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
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

class SubscriptionActivityMulti : AppCompatActivity(), PriceInfo {
    /**
     * Nullable and replaced on every resume, so the click handlers always use the most recently
     * built instance.
     */
    private var billingHelperSubscriptionSubsPrefMultiSKUS: BillingHelperSubscriptionSubsPrefMultiSKUS? = null
    private lateinit var binding: ActivityPremiumSubscriptionMultiNeuBinding
    private var billingHelperSubscriptionSubsPref: BillingHelperSubscriptionSubsPref? = null
    private var preferences: SharedPreferences? = null
    private var menu: Menu? = null

    private lateinit var prefs: Prefs
    /**
     * Holds this activity, so helper callbacks come back to the overrides below.
     */
    private lateinit var priceInfo: PriceInfo
    private lateinit var mContext: Context


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumSubscriptionMultiNeuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mContext = this
        prefs = Prefs(mContext)
        priceInfo = this

        // The helper receives the context, this activity and the listener, and its product
        // callbacks land in theProductsList.
        billingHelperSubscriptionSubsPrefMultiSKUS = BillingHelperSubscriptionSubsPrefMultiSKUS( mContext, this,priceInfo)

        setSupportActionBar(binding.toolbar)

        val actionBar = supportActionBar
        // setSupportActionBar runs just above, so supportActionBar is set when the !! is applied.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // Opens the Play Store subscription management page
        val managesub_button = binding.managesubsbutton
        managesub_button.setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/account/subscriptions")
            startActivity(intent)
        })


        val premiummonthly = binding.premiumbuttonmonthly
        premiummonthly.setOnClickListener(View.OnClickListener {
            // A purchase starts only while isPurchased is false, which checkPurchase last computed
            // on resume; otherwise a toast is shown and no billing call is made.
            if(!prefs!!.isPurchased) {
                // This resource id must be the same id that theProductsList compares against, or
                // the button label never gets a price.
                val theSubscribeMonthlyLibKey = resources.getString(R.string.product_id_subscribe_monthly)
                billingHelperSubscriptionSubsPrefMultiSKUS?.purchaseProduct(theSubscribeMonthlyLibKey)
            }else{
                Toasty.info(mContext, getString(R.string.premium_already_bought), Toast.LENGTH_LONG)
                    .show()
            }
        })


        val premiumthreemonth = binding.premiumbuttonthreemonths
        premiumthreemonth.setOnClickListener(View.OnClickListener {
            if(!prefs!!.isPurchased) {
                val theSubscribeThreeMonthlyLibKey = resources.getString(R.string.product_id_subscribe_threemonth)
                billingHelperSubscriptionSubsPrefMultiSKUS?.purchaseProduct(theSubscribeThreeMonthlyLibKey)
            }else{
                Toasty.info(mContext, getString(R.string.premium_already_bought), Toast.LENGTH_LONG)
                    .show()
            }

        })

        val premiumyearly = binding.premiumbuttonyearly
        premiumyearly.setOnClickListener(View.OnClickListener {
            if(!prefs!!.isPurchased) {
                val theSubscribeYearlyLibKey = resources.getString(R.string.product_id_subscribe_yearly)
                billingHelperSubscriptionSubsPrefMultiSKUS?.purchaseProduct(theSubscribeYearlyLibKey)
            }else{
                Toasty.info(mContext, getString(R.string.premium_already_bought), Toast.LENGTH_LONG)
                    .show()
            }
        })
    }

    /**
     * Only logs; prices for this screen come through theProductsList instead.
     */
    override fun ThePurchaseInfo(sku: String?, price: String?) {
        Log.e("SmartPad", " The PurchaseInfo is called ")

    }

    override fun theProductsList(skulist: MutableList<ProductDetails>?) {
        // A null or empty list only logs, and the three buttons keep the labels set by the layout.
        if((skulist == null) || (skulist.isEmpty())){
            Log.e("SmartPad", " theSKUList is empty or null")
        }

        if ((skulist != null) && !skulist.isEmpty()){
            Log.e("SmartPad", " theSKUList is not null and size is " + skulist.size)

            val sizen = skulist.size
            for(S in 0 until sizen) {
                Log.e("SmartPad", " S is "+ S)

                val offerDetails = skulist.get(S).subscriptionOfferDetails
                // Uses the formatted price of the first pricing phase of the first offer; if any
                // nullable step is null, the result is null, and string concatenation then renders
                // it as the word null in the label.
                val theProductPrice = offerDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
                Log.e("SmartPad", "When SKU called " + " and SKU is " + skulist.get(S).productId)

                val theProductID = skulist.get(S).productId

                // The match is by id, so list order does not matter: a list of yearly then monthly
                // updates both of those buttons. Ids that match none of the three resources are
                // skipped.
                if(theProductID == resources.getString(R.string.product_id_subscribe_monthly)){
                    Log.e("SmartPad", " The price monthly is "+ theProductPrice)
                    binding.premiumbuttonmonthly.setText(
                            resources.getString(R.string.subscription_multi_monthly) + " " + theProductPrice
                    )
                }
                else if(theProductID == resources.getString(R.string.product_id_subscribe_threemonth)){
                    Log.e("SmartPad", " The price threemonth is "+ theProductPrice)
                    binding.premiumbuttonthreemonths.setText(
                            resources.getString(R.string.subscription_multi_threemonth) + " " + theProductPrice
                    )

                }
                else if(theProductID == resources.getString(R.string.product_id_subscribe_yearly)){
                    Log.e("SmartPad", " The price yearly is "+ theProductPrice)
                    binding.premiumbuttonyearly.setText(
                            resources.getString(R.string.subscription_multi_yearly) + " " + theProductPrice
                    )
                }
            }
        }
        else{
            Log.e("SmartPad", " SKU Detailist is emptry")
        }

    }

    /**
     * Empty, because this screen reads ProductDetails rather than SkuDetails.
     */
    override fun theSKUList(skulist: MutableList<SkuDetails>?) {
       }

    override fun onResume() {
        super.onResume()

        // This also runs right after onCreate, so the instance built there is overwritten on the
        // first resume.
        billingHelperSubscriptionSubsPrefMultiSKUS = BillingHelperSubscriptionSubsPrefMultiSKUS( mContext, this ,priceInfo)

        checkPurchase()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_premium_subs, menu)
        this.menu = menu


        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Recomputes the flag, ends the billing connection and then closes the screen,
            // consuming the event.
            android.R.id.home -> {
                Log.e("SmartPad", " home button called")
                checkPurchase()
                billingHelperSubscriptionSubsPrefMultiSKUS?.endConnection()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onBackPressed() {
        // super.onBackPressed runs first and finishes the activity, but the flag update and
        // endConnection below still run within this same call.
        super.onBackPressed()
        checkPurchase()
        Log.e("SmartPad", " OnBackPressed called")
        billingHelperSubscriptionSubsPrefMultiSKUS?.endConnection()
    }

    /**
     * Derives isPurchased from the two stored flags. For example, subscription false and one-time
     * true gives true, while both false writes false, so clearing both stored flags also clears
     * the purchased state.
     */
    fun checkPurchase() {
        if(prefs!!.subscriptionPurchase || prefs!!.oneTimePurchase){
            prefs!!.isPurchased = true
        }else{
            prefs!!.isPurchased = false

        }
    }

    companion object
}
