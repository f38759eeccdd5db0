/*
 * Wraps the Play Billing client for one in-app product named by sku. Construction stores the
 * arguments and runs initBilling, which connects the client. Once setup reports OK, it fetches
 * product details, which purchaseProduct needs and which give PriceInfo its price, and it checks
 * owned purchases to set the one-time purchase flag in Prefs. New purchases come back through
 * onPurchasesUpdated: a non-consumable product is acknowledged and recorded, a consumable one is
 * consumed. queryPurchases repeats that handling for purchases already owned, and endConnection
 * closes the client.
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
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.prefs.Prefs

import es.dmoral.toasty.Toasty

/*
* A one time purchase which can also consumable
*
* */
class BillingHelperOneTime(mContext: Context, activity: Activity, sku: String, consumable: Boolean, priceInfo:PriceInfo) : PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener,ConsumeResponseListener {

    private val mContext: Context
    private var context: Context
    private var theactivity: Activity
    private val prefs: Prefs
    private var skuname: String
    /**
     * SKUs whose details are queried; initBilling adds skuname to it.
     */
    private val mSkuList: MutableList<String> = ArrayList()
    private var isconsumable: Boolean
    private var res: Resources
    private var getthePriceInfo: PriceInfo
    fun initBilling() {
        // initBilling runs from the constructor. Calling it again would add skuname a second time
        // and build a new client.
        mSkuList.add(skuname)
        setupBillingClient()
        applyUpgrades()
    }

    private fun setupBillingClient(){
        // Purchase updates go to this object's onPurchasesUpdated. enablePendingPurchases lets
        // PENDING purchases arrive, and handlePurchase leaves those alone.
        mBillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        if (mBillingClient != null) {
            mBillingClient!!.startConnection(object :
                BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Details and owned purchases are queried only after a successful setup. With
                    // any other code, mSkuDetailsList stays empty, so purchaseProduct only logs.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        getAvailableProducts()
                        queryPurchaseList()
                    }
                }

                // A disconnect is only logged, and no reconnect is attempted here.
                override fun onBillingServiceDisconnected() {
                    Log.e("SmartPad","onBillingServiceDisconnected")
                }
            })
        }
    }

    /**
     * Results of the owned-purchase query go to checkPurchase.
     */
    fun queryPurchaseList(){
        mBillingClient?.queryPurchasesAsync(
            BillingClient.SkuType.INAPP
        ) { bresult, list -> checkPurchase(bresult, list) }}

    /**
     * For a non-consumable product the flag is cleared first, then set only if an acknowledged
     * purchase lists skuname. So an empty list leaves it false. Example: one purchase with skus
     * [skuname] that is acknowledged sets the flag to true; the same purchase unacknowledged
     * leaves it false. A consumable product never changes the flag.
     */
    fun checkPurchase(bresult: BillingResult, list: List<Purchase>){
        if (!isconsumable) {
            prefs.setOneTimePurchase(false)
        }
        if (list.isNotEmpty()) {
            for (i in list) {
                if ((i.isAcknowledged)){
                    for (j in i.skus) {
                        Log.e("SmartPad",  j)
                        if (j==skuname) {
                            Log.e("SmartPad"," Product one time purchase is found and purchased")
                                if (!isconsumable) {
                                    prefs.setOneTimePurchase(true)
                                }
                        }
                    }
                }
            }
            if (!isconsumable) {
                val purchase = prefs.getOneTimePurchase()
            }
        }
    }

    /**
     * Unlike checkPurchase, this looks at purchase state, not at acknowledgement. Each PURCHASED
     * purchase of skuname is acknowledged and recorded if it is non-consumable and not yet
     * acknowledged, or consumed if it is consumable.
     */
    fun acknowledgeUnacknowledgedPurchases(){
        mBillingClient?.queryPurchasesAsync(
            BillingClient.SkuType.INAPP
        ) { billingResult, list ->

            if (list.isNotEmpty()){
                for (purchase in list){
                    if (purchase.purchaseState==Purchase.PurchaseState.PURCHASED) {
                        for (j in purchase.skus) {
                            Log.e("SmartPad",  j)
                            if (j==skuname) {
                                if (!isconsumable) {
                                    Log.e("SmartPad"," Product onetimepurchase is purchased")
                                    if (!purchase.isAcknowledged) {
                                        Log.e(
                                            "SmartPad",
                                            " Product purchaseonetime is purchased but not acknowledged"
                                        )
                                        val params = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.purchaseToken)
                                            .build()
                                        // The acknowledge result arrives later in
                                        // onAcknowledgePurchaseResponse, but the flag is set right
                                        // away without waiting for it.
                                        mBillingClient!!.acknowledgePurchase(params, this)
                                        applyPurchase(purchase)
                                    }
                                }else{
                                    consumePurchase(purchase)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getAvailableProducts() {
        // Only runs on a ready client. The returned list replaces mSkuDetailsList, which
        // purchaseProduct later searches.
        if (mBillingClient!!.isReady) {
            val params = SkuDetailsParams
                .newBuilder()
                .setSkusList(mSkuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()

            mBillingClient!!.querySkuDetailsAsync(params) { billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>? ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mSkuDetailsList = skuDetailsList!!
                    for (skuDetails in skuDetailsList) {
                        val sku = skuDetails.sku
                        val price = skuDetails.price
                        // The price is passed on only for the product_id_purchase resource, which
                        // is compared here instead of skuname. An exception from the listener is
                        // caught and printed, so the loop goes on.
                        if (res.getString(R.string.product_id_purchase) == sku) {
                            Log.e("SmartPad", " The price is $price")
                            try{
                                getthePriceInfo.ThePurchaseInfo(sku,price)
                            }catch(e:Exception){
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        Log.e("SmartPad","on purchase updated called")
        // Any code other than OK, including a user cancel, or a null list shows the problem toast.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else  {
            Toasty.error(
                context, res.getString(R.string.inapp_purchase_problem),
                Toast.LENGTH_LONG
            ).show()

        }
    }

    /**
     * Only PURCHASED changes anything. PENDING and unspecified states are left as they are.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.e("SmartPad"," Handle purchase called")
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!isconsumable) {
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        mBillingClient!!.acknowledgePurchase(
                            acknowledgePurchaseParams,
                            this
                        )
                    }
                    // Recorded whether or not the acknowledge succeeds, and also for purchases
                    // that were already acknowledged.
                    applyPurchase(purchase)
                }else{
                    consumePurchase(purchase)
                }
            }
            Purchase.PurchaseState.PENDING -> {
            }
            Purchase.PurchaseState.UNSPECIFIED_STATE, null -> {
            }
        }
    }

    /**
     * Only an OK acknowledge shows the inapp_purchase_success message. Other codes show nothing.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Toasty.error(
                context, res.getString(R.string.inapp_purchase_success),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Sets the flag when any of the purchase's skus equals skuname. It never clears the flag.
     */
    private fun applyPurchase(purchase: Purchase) {
        for (j in purchase.skus) {
            Log.e("SmartPad",  j)
            if (j==skuname) {
                prefs.setOneTimePurchase(true)
            }
        }
        val purchase = prefs.getOneTimePurchase()
    }


    /**
     * Consuming lets the same product be bought again. The outcome arrives in onConsumeResponse,
     * which only logs.
     */
    fun consumePurchase(purchase: Purchase){
        val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        mBillingClient?.consumeAsync(consumeParams, this);
    }

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.e("SmartPad"," Purchase sucessfully consumed ")
        }
    }

    /**
     * Delegates to acknowledgeUnacknowledgedPurchases, so owned purchases are handled again.
     */
    fun queryPurchases() {
        acknowledgeUnacknowledgedPurchases()
    }

    /**
     * Does nothing if the client was never built.
     */
    fun endConnection() {
        if (mBillingClient != null) {
            mBillingClient!!.endConnection()
        }
    }

    private fun applyUpgrades() {}

    private var mBillingClient: BillingClient? = null

    /**
     * Launches the flow only for an sku found in the details cached by getAvailableProducts.
     * Before those arrive, or for an unknown sku, nothing is launched. The outcome comes back
     * through onPurchasesUpdated.
     */
    public fun purchaseProduct(sku: String) {
        if (mSkuDetailsList.isNotEmpty()) {
            for (skuDetails in mSkuDetailsList) {
                Log.e("SmartPad"," SKUDetailsList size is "+mSkuDetailsList.size)
                if (sku == skuDetails.sku) {
                    Log.e("SmartPad"," SKU found")
                    val billingFlowParams =
                        BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build()
                    mBillingClient!!.launchBillingFlow(theactivity, billingFlowParams)
                    break
                }
            }
        }else{Log.e("SmartPad"," Purchasebutton skudetails is empty") }
    }


    private var mLastPurchaseClickTime: Long = 0

    private var mSkuDetailsList: MutableList<SkuDetails> = ArrayList()

    init {
        this.mContext = mContext
        context = mContext
        theactivity = activity
        prefs = Prefs(context)
        skuname = sku
        isconsumable = consumable
        res = context.resources
        getthePriceInfo = priceInfo
        initBilling()
    }
}
