/*
 * Wraps the Google Play Billing Library for subscriptions and keeps `prefs.subscriptionPurchase`
 * in step with what Play reports. Construction runs `initBilling`, which fills four product ids
 * from string resources and opens the connection. Once connected, SKU details are loaded into
 * `mSkuDetailsList` and passed to `PriceInfo`, and owned purchases are checked. `purchaseProduct`
 * can only launch a purchase after those details have arrived, and its result comes back through
 * `onPurchasesUpdated`.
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
import com.android.billingclient.api.SkuDetailsResponseListener
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.prefs.Prefs
import es.dmoral.toasty.Toasty

/**
 * The class registers itself as the listener for purchase updates, acknowledgements and SKU
 * details, so every billing callback lands on this instance. `mContext` is declared nullable, but
 * `init` dereferences it with `!!`, so passing null throws at construction.
 */
class BillingHelperSubscriptionSubsPrefMultiSKUSAlt(private val mContext: Context?, activity: Activity,priceInfo:PriceInfo):PurchasesUpdatedListener,AcknowledgePurchaseResponseListener,
    SkuDetailsResponseListener{

    // Creating a reference to the Billing Client

    private var mBillingClient: BillingClient?= null
    private var context:Context?
    private var mLastPurchaseClickTime: Long=0 // Sets the last puarchase click time as 0
    /**
     * Holds the four subscription ids in a fixed order; the checks below compare against indices 0
     * to 3 directly.
     */
    private val mSkuList : MutableList<String> = mutableListOf<String>() // Creates a mutable list of string
    private var theactivity:Activity
    /**
     * Stays empty until `onSkuDetailsResponse` replaces it; while empty, `purchaseProduct` only
     * logs.
     */
    private var mSkuDetailsList: MutableList<SkuDetails> = mutableListOf() // Creates a mutable list of SKU details
    private val prefs: Prefs
    private var res:Resources
    private var getthePriceInfo:com.brararix.smartnotepad.billing.PriceInfo
    /**
     * `prefs` and `res` must be assigned before `initBilling`, because it reads string resources
     * and later callbacks write to `prefs`.
     */
    init {
        context = mContext
        theactivity = activity
        prefs = Prefs(context!!)
        res= context!!.resources
        getthePriceInfo = priceInfo
        initBilling()
    }
    /**
     * A second call would append the ids again and build another client; the index checks would
     * still only read the first four entries.
     */
    fun initBilling()
    {
        mSkuList.add(res.getString(R.string.product_id_subscribe_monthly))
        mSkuList.add(res.getString(R.string.product_id_subscribe_threemonth))
        mSkuList.add(res.getString(R.string.product_id_subscribe_yearly))
        mSkuList.add(res.getString(R.string.product_id_subscribe))
        setupBillingClient()
        applyUpgrades()
    }
    /**
     * The client is built with pending purchases enabled, and this object is set as its purchase
     * listener.
     */
    private fun setupBillingClient() {
        mBillingClient = BillingClient.newBuilder(context!!)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponse = billingResult.responseCode
                // Products and purchases are queried only after a successful setup. Any other
                // response code, or a later disconnection, is just logged, and nothing here
                // reconnects.
                if (billingResponse == BillingClient.BillingResponseCode.OK)
                {
                    getAvailableProducts()
                    queryPurchaseList()
                }

            }
            override fun onBillingServiceDisconnected() {
                Log.e("SmartPad", "onBillingServiceDisconnected")
            }
        })
    }

    fun queryPurchaseList()
    {
        mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS,object:com.android.billingclient.api.PurchasesResponseListener{
            override fun onQueryPurchasesResponse(
                billingResult: BillingResult,
                list: MutableList<Purchase>
            ) {
                checkPurchase(billingResult,list)
            }

        })
    }

    /**
     * `bresult` is never read. The flag is first reset to false, so a subscription that no longer
     * shows up in `list` clears it. It turns true for any acknowledged purchase of one of the four
     * ids, whatever its state. A PURCHASED but unacknowledged one is acknowledged and then set
     * true through `applyPurchase`. Example: an empty list leaves it false. One unacknowledged
     * yearly purchase skips the first block, is acknowledged in the second, and ends true.
     */
    fun checkPurchase(bresult:BillingResult,list:List<Purchase>)
    {
        prefs.subscriptionPurchase = false
        if (!list.isEmpty())
        {
            for (purchase in list)
            {
                if (purchase.isAcknowledged)
                {
                    for (productid in purchase.skus) {
                        Log.e("SmartPad",productid)
                        if (productid == mSkuList[0] || productid == mSkuList[1] || productid == mSkuList[2] || productid == mSkuList[3]) {
                            Log.e("SmartPad", " Product is subscribed and setting purchase to true ")
                            prefs.subscriptionPurchase = true
                        }
                    }

                }
                if (purchase.purchaseState ==  Purchase.PurchaseState.PURCHASED)
                {
                    for (productid in purchase.skus) {
                        Log.e("SmartPad",productid)
                        if (productid == mSkuList[0] || productid == mSkuList[1] || productid == mSkuList[2] || productid == mSkuList[3]) {
                            Log.e("SmartPad", " Product purchasequery is purchased")
                            if (!purchase.isAcknowledged) {
                                Log.e("SmartPad", " Product purchasequery is purchased but not acknowledged")
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                // The flag is set right away without waiting for the
                                // acknowledgement; its outcome arrives later in
                                // `onAcknowledgePurchaseResponse`.
                                mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams, this)
                                applyPurchase(purchase)

                            }
                        }
                    }
                }
            }
            val purchaseStatefinal = prefs.subscriptionPurchase
        }

    }

    /**
     * Repeats the acknowledge part of `checkPurchase` without resetting the flag first, so it can
     * turn the subscription on but never off.
     */
    fun acknowledgeUnacknowledgedPurchases() {
        mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS,object :
            com.android.billingclient.api.PurchasesResponseListener{
            override fun onQueryPurchasesResponse(billingResult: BillingResult, list: MutableList<Purchase>) {
                if (!list.isNullOrEmpty()) {
                    for (purchase in list) {
                        if (purchase.purchaseState ==  Purchase.PurchaseState.PURCHASED) {
                            for (productid in purchase.skus) {
                                Log.e("SmartPad",productid)
                                if (productid == mSkuList[0] || productid == mSkuList[1] || productid == mSkuList[2] || productid == mSkuList[3]) {
                                    Log.e("SmartPad", " Product purchasequery is purchased")
                                    if (!purchase.isAcknowledged) {
                                        Log.e("SmartPad", " Product purchasequery is purchased but not acknowledged")
                                        val acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.purchaseToken)
                                                .build()
                                        // The qualified `this` is needed because a plain `this`
                                        // here would be the anonymous response listener.
                                        mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams, this@BillingHelperSubscriptionSubsPrefMultiSKUSAlt)
                                        applyPurchase(purchase)
                                    }
                                }
                            }
                        }

                    }
                }
            }

        })
    }

    /**
     * On OK, `skuDetails` is assumed non-null. It replaces the cached list and is passed to
     * `PriceInfo`. On any other code, the previous list is kept.
     */
    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetails: MutableList<SkuDetails>?
    )
    {
        Log.e("SmartPad", "SKU Details Response called ")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            mSkuDetailsList=skuDetails!!
            getthePriceInfo.theSKUList(skuDetails)
        }
    }

    private fun getAvailableProducts() {
        // Called from the setup callback, so the client is normally ready. If it is not, no
        // request is made.
        if (mBillingClient!!.isReady)
        {
            val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(mSkuList)
                .build()
            mBillingClient!!.querySkuDetailsAsync(
                params
            ,this)
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ){
        Log.e("SmartPad", " onPurchasesUpdated Called")
        // Response code 0 is OK. Any other code, such as a user cancel, or a null list shows the
        // purchase-problem toast.
        if (billingResult.responseCode == 0 && purchases != null)
        {
            for(purchase in purchases)
            {
                handlePurchase(purchase)
            }

        }else{
            Toasty.error(
               context!!,res.getString(R.string.sub_purchase_problem),Toast.LENGTH_LONG).show()

        }

    }

    /**
     * A PURCHASED purchase is acknowledged if needed and applied at once. A PENDING one is only
     * logged and does not change the flag. Any other state is ignored.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.e("SmartPad", " Handle purchase called")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.e("SmartPad", " The subscription purchased ")
            if (!purchase.isAcknowledged) {
                val acknowledgeParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                mBillingClient!!.acknowledgePurchase(acknowledgeParams, this)

            }
            applyPurchase(purchase)
        }
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                Log.e("SmartPad", " The subscription is pending / purchase not compleated")
            }
    }

    /**
     * A toast with the success string is shown only for an OK result; failed acknowledgements
     * produce no message.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
            Toasty.error(
                context!!,res.getString(R.string.sub_purchase_success),Toast.LENGTH_LONG).show()
        }
    }
    /**
     * This only ever sets the flag to true when any of the purchase's ids matches one of the four;
     * it never sets it to false.
     */
    private fun applyPurchase(purchase: Purchase) {
        for (productid in purchase.skus) {
            Log.e("SmartPad",productid)
            if (productid == mSkuList[0] || productid == mSkuList[1] || productid == mSkuList[2] || productid == mSkuList[3]) {
                prefs.subscriptionPurchase= true
            }
        }
        val purchaseState=prefs.subscriptionPurchase

    }
   /**
    * Unlike `checkPurchase`, this path does not clear a stale subscription flag.
    */
   fun queryPurchases()
    {
      acknowledgeUnacknowledgedPurchases()
    }
    /**
     * After this call, the client is not rebuilt unless `initBilling` runs again.
     */
    fun endConnection()
    {
        if (mBillingClient != null)
              mBillingClient?.endConnection()
    }
    /**
     * Searches the cached details for an exact id match and launches the billing flow for the
     * first match only. An id that is not in the list does nothing beyond logging. The purchase
     * result is delivered to `onPurchasesUpdated`.
     */
    fun purchaseProduct(sku:String)
    {
        if(mSkuDetailsList.isNotEmpty())
        {
            for (temp in mSkuDetailsList)
            {
                Log.e("SmartPad", " SKUDetailsList size is " + mSkuDetailsList.size)
                if (sku == temp.sku)
                {
                    Log.e("SmartPad", " SKU found")
                    val params = BillingFlowParams.newBuilder()
                        .setSkuDetails(temp)
                        .build()
                    mBillingClient!!.launchBillingFlow(theactivity, params)
                    break
                }
            }
        }
        else{
            Log.e("SmartPad", " Purchasebutton skudetails is empty")

        }

    }

    /**
     * Has an empty body, so the call at the end of `initBilling` has no effect.
     */
    private fun applyUpgrades() {}

}
