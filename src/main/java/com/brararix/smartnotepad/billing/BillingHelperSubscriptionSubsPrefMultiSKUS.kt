/*
 * Wraps a Play Billing client for three subscription products whose IDs come from string
 * resources, and mirrors ownership into Prefs as a subscription flag. Construction builds the
 * product queries and connects; once connected it fetches product details, which go to PriceInfo,
 * and queries owned subscriptions. Purchases reach the class either from that query
 * (checkPurchase) or from the billing flow (onPurchasesUpdated, then handlePurchase). Both paths
 * acknowledge purchased items that are not yet acknowledged and set the flag through
 * applyPurchase. purchaseProduct only acts after product details have loaded, and the no-argument
 * checkPurchase folds the subscription and one-time flags into one purchased flag.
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
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.prefs.Prefs
import es.dmoral.toasty.Toasty

/*
 * Handles the subscription products (monthly, three-month, yearly) and stores
 * the subscription state in the preferences.
 */

class BillingHelperSubscriptionSubsPrefMultiSKUS (private val mContext: Context?, activity: Activity, priceInfo: PriceInfo) :  PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener, ProductDetailsResponseListener {

    /**
     * Built in setupBillingClient and null until then, which is why endConnection checks it before
     * use.
     */
    private var mBillingClient: BillingClient? = null
    private var mLastPurchaseClickTime: Long = 0
    //list of product queries for the subscriptions
    private var skuList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
    /**
     * Holds the three configured IDs in the order monthly, three-month, yearly; used both to build
     * the detail queries and to match owned purchases.
     */
    private val subsProductsList: MutableList<String> = ArrayList()
    private var context: Context? = null
    private var theactivity: Activity? = null
    private val prefs: Prefs
    private var res: Resources? = null
    private var getthePriceInfo: PriceInfo

    /**
     * Stays empty until a successful details response arrives; purchaseProduct does nothing while
     * it is empty.
     */
    private var productsDetailsList = listOf<ProductDetails>()

    /**
     * The order matters: prefs and res must be set before initBilling, which reads res, and
     * context!! throws if a null context was passed.
     */
    init {
        context = mContext
        theactivity = activity
        prefs = Prefs(context!!)
        res = context!!.resources
        getthePriceInfo = priceInfo
        initBilling()
    }

    /**
     * Public, and each call appends three more IDs and product entries to the lists and builds a
     * new client.
     */
    fun initBilling() {
        //get the product ID produced in the play store for subscriptions
        subsProductsList.add(res!!.getString(R.string.product_id_subscribe_monthly))
        subsProductsList.add(res!!.getString(R.string.product_id_subscribe_threemonth))
        subsProductsList.add(res!!.getString(R.string.product_id_subscribe_yearly))
        //loop for the number of items and set the product ID for each product object
        for (i in subsProductsList.indices) {
            // One SUBS entry per ID, so skuList lines up index for index with subsProductsList.
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(subsProductsList[i])
                .setProductType(BillingClient.ProductType.SUBS)
                .build())
        }

        // The client is set up only after the lists are filled, because the connection callback
        // queries skuList.
        setupBillingClient()
        applyUpgrades()
    }

    private fun setupBillingClient() {
        mBillingClient = BillingClient.newBuilder(context!!)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // The connection is asynchronous, so product details and purchases are only requested from
        // inside this callback.
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // load the products and check again if all the purchases are acknowledged
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Both queries run only on OK; any other result leaves productsDetailsList
                    // empty and the stored flag unchanged.
                    getAvailableProducts()
                    queryPurchaseList()
                }
            }
            override fun onBillingServiceDisconnected() {
                // The disconnect is only logged; no reconnection is started here.
                Log.e("SmartPad", "onBillingServiceDisconnected")
            }
        })


    }

    /**
     * The result goes to checkPurchase, which rebuilds the subscription flag from what Play
     * reports as owned.
     */
    fun queryPurchaseList() {


        mBillingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, purchasesList ->
            checkPurchase(
                billingResult,
                purchasesList
            )
        }
    }

    /**
     * The flag is cleared first, so it ends up true only if some owned purchase matches a
     * configured ID; an expired subscription absent from the list therefore turns it off.
     */
    fun checkPurchase(bresult: BillingResult, list: List<Purchase>?) {
        //Reset first, if nothing is found the subscription stays not purchased
        prefs.setSubscriptionPurchase(false)

        // A null or empty list leaves the flag false after the reset above.
        if (list != null && list.isNotEmpty()) {
            for (purchases in list) {
                if (purchases.isAcknowledged) {
                    // Only the first product ID of each purchase is considered.
                    val actualSKU = purchases.products[0]
                    Log.e("SmartPad", "Compare SKU is $actualSKU")
                    for (i in subsProductsList.indices) {
                        // This is a substring check: a purchase whose ID is contained in one of
                        // the three configured IDs sets the flag.
                        if (subsProductsList[i].contains(actualSKU)) {  //iterates over names in list
                             Log.e("SmartPad", " Product is subscribed and setting purchase to true ")
                            prefs.setSubscriptionPurchase(true)
                        }
                    }
                }
                //No else statement since it is set to false at the start, no change means not purchased
                if (purchases.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Purchased but unacknowledged items are acknowledged here and granted right
                    // away through applyPurchase, without waiting for the acknowledgement result.
                    val actualSKU = purchases.products[0]
                    for (i in subsProductsList.indices) {
                        Log.e("SmartPad", " Product purchasequery is purchased")
                        if (!purchases.isAcknowledged) {
                            Log.e("SmartPad", " Product purchasequery is purchased but not acknowledged")
                            val ackPurchase = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchases.purchaseToken)
                                .build()
                            mBillingClient!!.acknowledgePurchase(ackPurchase, this)
                            applyPurchase(purchases)
                        }
                    }
                }
            }
            prefs.getSubscriptionPurchase()
        }
    }

    /**
     * Unlike checkPurchase, this never clears the flag; it only acknowledges and grants, so the
     * flag can only turn true along this path.
     */
    fun acknowledgeUnacknowledgedPurchases() {
        mBillingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, purchasesList ->
            if (purchasesList.isNotEmpty()){
            for (purchases in purchasesList) {
                if (purchases.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val actualSKU = purchases.products[0]

                    for (i in subsProductsList.indices) {
                        Log.e("SmartPad", " Product purchasequery is purchased")
                        if (!purchases.isAcknowledged) {
                            Log.e("SmartPad", " Product purchasequery is purchased but not acknowledged")
                            val ackPurchase = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchases.purchaseToken)
                                .build()
                            mBillingClient!!.acknowledgePurchase(ackPurchase, this)
                            applyPurchase(purchases)
                        }
                    }
                }
            }
        }}
    }

    /**
     * Also serves as the listener for getAvailableProducts; on OK it replaces the stored list and
     * forwards it to PriceInfo, and on failure it keeps the previous list.
     */
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetails: MutableList<ProductDetails>
    ) {
        Log.e("SmartPad", "onProductDetailsResponse SKU Details Response called ")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            productsDetailsList = productDetails
            getthePriceInfo.theProductsList(productDetails)
        }
    }



    /**
     * Called from the setup callback; if the client is not ready, nothing is queried and no
     * details response follows.
     */
    private fun getAvailableProducts() {
        if (mBillingClient!!.isReady) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build()
            mBillingClient!!.queryProductDetailsAsync(params, this)
        }
    }

    /**
     * Receives the outcome of launchBillingFlow; a user cancel and every other error show the same
     * message.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.e("SmartPad", " onPurchasesUpdated Called")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toasty.error(context!!, res!!.getString(R.string.sub_purchase_problem), Toast.LENGTH_LONG).show()
        } else {
            Toasty.error(context!!, res!!.getString(R.string.sub_purchase_problem), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only PURCHASED items are acknowledged and granted; PENDING ones are logged and grant nothing
     * until a later update reports them as purchased.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.e("SmartPad", " Handle purchase called")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.e("SmartPad", " The subscription was purchased ")
            //if item is purchased and not acknowledged
            if (!purchase.isAcknowledged) {
                //Acknowledge purchase
                val ackPurchase = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                mBillingClient!!.acknowledgePurchase(ackPurchase, this)
            }
            // The grant happens whether or not an acknowledgement was just sent, so an already
            // acknowledged purchase still sets the flag.
            applyPurchase(purchase)
        }
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.e("SmartPad", " The subscription is pending / purchase not compleated")
            //When purchase is pending ( Don't provide content )
        }
    }


    /**
     * Shows the success message only when the acknowledgement returns OK; other results are
     * ignored.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        //If purchase is acknowledged
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Toasty.error(context!!, res!!.getString(R.string.sub_purchase_success), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only ever sets the flag to true and never clears it; clearing happens in checkPurchase.
     */
    private fun applyPurchase(purchase: Purchase) {
        // Grant entitlement to the user.

        val actualSKU = purchase.products[0]

        for (i in subsProductsList.indices) { //iterates over names in list

            if (subsProductsList[i].contains(actualSKU)) {
                Log.e("SmartPad", " Product is subscribed and setting purchase to true ")
                prefs.setSubscriptionPurchase(true)
            }
        }
       prefs.getSubscriptionPurchase()
    }

    /**
     * Delegates to acknowledgeUnacknowledgedPurchases, so unlike queryPurchaseList it does not
     * reset the flag.
     */
    fun queryPurchases() {
        acknowledgeUnacknowledgedPurchases()
    }

    /**
     * Safe to call before setup has run, since a null client is skipped.
     */
    fun endConnection() {

        if (mBillingClient != null) {
            mBillingClient!!.endConnection()
        }
    }

    /**
     * The loaded list only acts as a readiness check; the chosen SKU is queried again on its own
     * to get fresh details for the billing flow.
     */
    fun purchaseProduct(sku: String) {

        if (productsDetailsList.isNotEmpty()) {
            val selection =
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(selection).build()
            mBillingClient!!.queryProductDetailsAsync(
                queryProductDetailsParams
            ){ productDetailsResult, productDetailsList->
                    val offerToken = productDetailsList[0].subscriptionOfferDetails?.get(0)?.offerToken
                    // Uses the first offer of the first returned product; the offerToken!!
                    // requires that the product has at least one subscription offer.
                    val skuRow = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsList[0])
                            .setOfferToken(offerToken!!) // offer token of the first offer
                            .build()
                    )
                    // Launches the flow on the activity passed to the constructor; the result
                    // arrives later in onPurchasesUpdated, not here.
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(skuRow)
                    // Launch the billing flow
                    val responseCode = mBillingClient!!.launchBillingFlow(theactivity!!, billingFlowParams.build())
                }
        }
    }

    /**
     * Either flag is enough: a subscription true with one-time false gives purchased true, and
     * only both false gives false.
     */
    fun checkPurchase(){
        if (prefs.getSubscriptionPurchase() || prefs.getOneTimePurchase()) {
            prefs.setPurchased(true)
        } else {
            prefs.setPurchased(false)
        }
    }
    private fun applyUpgrades() {
    }


}
