/*
 * Wraps a Play Billing client for one subscription SKU. Construction records the SKU, builds the
 * client and starts connecting. Once setup reports OK, it fetches the SKU's details, passing the
 * matching price to the PriceInfo callback, and queries owned subscriptions to recompute the
 * subscription flag stored in Prefs. Results of a purchase flow arrive in onPurchasesUpdated,
 * which acknowledges unacknowledged purchases and sets the flag. Each acknowledgement reports back
 * through onAcknowledgePurchaseResponse. purchaseProduct reads the details cached by the earlier
 * query, so it can launch a flow only after setup and that query have completed.
 */
package com.brararix.smartnotepad.billing

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.prefs.Prefs

import es.dmoral.toasty.Toasty

import java.util.ArrayList

/**
 * The context must be non-null, because prefs and res dereference it with !! while the object is
 * being built. The activity is only used as the host for launchBillingFlow.
 */
class BillingHelperSubscriptionSubsPref(
    private val mContext: Context?, activity: Activity,
    sku: String,
    priceInfo: PriceInfo
) : PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener{
    private var mBillingClient: BillingClient? = null

    private val mSkuList: MutableList<String> = ArrayList()
    /**
     * The details callback replaces this list wholesale. It stays empty until setup succeeds and
     * the details query returns OK, and purchaseProduct depends on it.
     */
    private var mSkuDetailsList: List<SkuDetails> = ArrayList()
    private var mLastPurchaseClickTime: Long = 0

    private var context: Context? = mContext
    private var theactivity: Activity = activity
    private val prefs: Prefs = Prefs(context!!)
    private var skuname: String = sku
    private var res: Resources = context!!.resources
    private var getthePriceInfo: PriceInfo = priceInfo


    /**
     * Property initializers run in declaration order before this block, so prefs, res and skuname
     * are already set when billing starts.
     */
    init{
        initBilling()
    }

    /**
     * The init block already calls this. Each further call appends skuname to mSkuList again and
     * replaces mBillingClient with a newly connecting client.
     */
    fun initBilling() {
        mSkuList.add(skuname)
        setupBillingClient()

        applyUpgrades()
    }

    /**
     * Creating a BillingClient object and start the connection
     */
    private fun setupBillingClient() {
        // The listener passed here routes results of flows started by launchBillingFlow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context!!)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Connecting is asynchronous, so nothing else is queried until onBillingSetupFinished
        // runs.
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // If setup does not report OK, no details or purchases are fetched, and the stored
                // flag keeps its previous value.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    getAvailableProducts()
                    queryPurchaseList()
                }
            }

            // A disconnect is only logged. Nothing here reconnects the client.
            override fun onBillingServiceDisconnected() {
                Log.e("SmartPad", "onBillingServiceDisconnected")
            }
        })
    }


    fun queryPurchaseList(){
        // The result is handed to checkPurchase whatever its response code.
        mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, list ->  checkPurchase(billingResult,list) }
    }

    /**
     * The flag is cleared first, so a subscription missing from the list reads as not subscribed.
     * bresult is not inspected, so an empty list from any response leaves the flag false. For
     * example, a single PURCHASED but unacknowledged purchase of skuname skips the first loop; the
     * second loop sends its acknowledgement and applyPurchase sets the flag to true.
     */
    fun checkPurchase(bresult: BillingResult, list: MutableList<Purchase>){
        // First fill the shared value
        prefs.setSubscriptionPurchase(false)

        if(!list.isEmpty()) {
            for (purchase in list) {

                if (purchase.isAcknowledged) {
                    for (tsku in purchase.skus) {
                        Log.e("SmartPad", tsku)
                        if (tsku == skuname){
                            Log.e("SmartPad", " Product is subscribed" )
                            // fill the shared value
                            prefs.setSubscriptionPurchase(true)
                        }

                    }
                }
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    for (tsku in purchase.skus) {
                        Log.e("SmartPad", tsku)
                        if (tsku == skuname){

                            Log.e("SmartPad", " Product purchasequery is purchased" )
                            if (!purchase.isAcknowledged) {
                                Log.e("SmartPad", " Product purchasequery is purchased but not acknowledged" )
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()

                                mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams, this)
                                applyPurchase(purchase)
                            }
                        }

                    }

                }
            }
            prefs.getSubscriptionPurchase()
        }

    }

    /**
     * This path has no flag reset. It only sets the flag, through applyPurchase, for purchased and
     * unacknowledged purchases of skuname, so purchases that were already acknowledged leave it
     * untouched.
     */
    fun acknowledgeUnacknowledgedPurchases() {
        mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, list ->
            if(!list.isEmpty()) {
                for (purchase in list) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        for (tsku in purchase.skus) {
                            Log.e("SmartPad", tsku)
                            if (tsku == skuname){

                                Log.e("SmartPad", " Product purchasequery is purchased" )
                                if (!purchase.isAcknowledged) {
                                    Log.e("SmartPad", " Product purchasequery is purchased but not acknowledged" )
                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()

                                    // Inside this lambda, this is still the helper, so the
                                    // acknowledgement result goes to
                                    // onAcknowledgePurchaseResponse.
                                    mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams, this)
                                    applyPurchase(purchase)
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // Fetch data from play console
    /**
     * Queries the [SkuDetails] for the skus in the list, which are needed to launch the
     * billing flow. The skus must match the skus set up in the play console.
     */
    private fun getAvailableProducts() {
        // This is reached from the setup callback, so the client is normally ready. If it is not,
        // the query is skipped silently.
        if (mBillingClient!!.isReady) {
            val params =
                SkuDetailsParams.newBuilder().setSkusList(mSkuList).setType(BillingClient.SkuType.SUBS)
                    .build()

            // The lambda parameter shadows the field. The field is written through this, and the
            // later checks read the parameter.
            mBillingClient!!.querySkuDetailsAsync(params) { billingResult, mSkuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    this.mSkuDetailsList = mSkuDetailsList!!
                    if ((mSkuDetailsList != null) && (!mSkuDetailsList.isEmpty())) {
                        for (skuDetails in mSkuDetailsList) {
                            val sku = skuDetails.sku
                            val price = skuDetails.price

                            // The price is forwarded only for the SKU named by the
                            // product_id_subscribe resource, not for skuname. An exception from
                            // the callback is caught, so the remaining details are still
                            // processed.
                            if (res.getString(R.string.product_id_subscribe)==sku) {
                                Log.e("SmartPad", " The price is $price")
                                try {  getthePriceInfo.ThePurchaseInfo(sku,price)
                                } catch (e1: Exception) {
                                    e1.printStackTrace()
                                }
                            }


                        }
                         Log.e("SmartPad", " SKU Detailist is not emptry")
                    }
                }
            }
        }
    }


    /**
     * Any response other than OK, or OK with a null list, shows the problem toast. This includes a
     * user cancelling the flow.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.e("SmartPad", " onPurchasesUpdated Called")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else  {
            Toasty.error(context!!, res.getString(R.string.sub_purchase_problem), Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Acknowledges the purchased subscription if needed and applies it
     *
     * [Purchase] purchase is the product that has been purchased
     */
    private fun handlePurchase(purchase: Purchase) {
        // The acknowledgement is sent before applying, but applyPurchase runs right away without
        // waiting for its result. A pending purchase is only logged, and the flag does not change
        // until a later query reports it as purchased.
        Log.e("SmartPad", " Handle purchase called")
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.e("SmartPad", " The subscription purchased ")

            if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams, this)
            }
            // Apply the changes
            applyPurchase(purchase)

        }
        // Purchase is pending
        if(purchase.purchaseState == Purchase.PurchaseState.PENDING){
            Log.e("SmartPad", " The subscription is pending / purchase not compleated")
        }
    }

    /**
     * This runs for acknowledgements sent from checkPurchase, acknowledgeUnacknowledgedPurchases
     * and handlePurchase. Only an OK response produces a message; failures are silent.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Toasty.error(context!!, res.getString(R.string.sub_purchase_success), Toast.LENGTH_LONG).show()
            }
        }


    /**
     * This can only set the flag to true, never clear it. A purchase that lacks skuname leaves the
     * flag as it was.
     */
    private fun applyPurchase(purchase: Purchase) {
        for (tsku in purchase.skus) {
            Log.e("SmartPad", tsku)
            if (tsku == skuname){
                prefs.setSubscriptionPurchase(true)

            }
        }
        prefs.getSubscriptionPurchase()
    }

    /**
     * This uses the acknowledge-only query, so unlike queryPurchaseList it does not reset the flag
     * first.
     */
    fun queryPurchases() {
        acknowledgeUnacknowledgedPurchases()
    }

    private fun applyUpgrades() {
    }

    /**
     * After this, billing can only be used again by building a new client through initBilling.
     */
    fun endConnection() {
        if (mBillingClient != null) {
            mBillingClient!!.endConnection()
        }
    }


    // Purchase the product
    fun purchaseProduct(sku:String) {

        // Matching uses the sku argument, not skuname. The first matching entry launches the flow
        // and break stops the loop. If nothing matches, nothing happens. The outcome arrives in
        // onPurchasesUpdated.
        if (!mSkuDetailsList.isEmpty()) {

            for (skuDetails in mSkuDetailsList) {
                // This logs once for every entry checked, not once per call.
                Log.e("SmartPad", " SKUDetailsList size is " + mSkuDetailsList.size)
                if (sku.equals(skuDetails.sku)) {
                    Log.e("SmartPad", " SKU found")
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                    mBillingClient!!.launchBillingFlow(theactivity, billingFlowParams)
                    break
                }
            }

        } else {
            Log.e("SmartPad", " Purchasebutton skudetails is empty")
        }
    }
}
