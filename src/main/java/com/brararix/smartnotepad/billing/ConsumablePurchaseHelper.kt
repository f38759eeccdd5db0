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
*  This Class is used to handle the Consumable Purchase
* */
  class ConsumablePurchaseHelper(
    private val mContext: Context?,
    activity: Activity,
    skulist: MutableList<String>,
    consumable: Boolean
) : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener,
    ProductDetailsResponseListener {
    private var mBillingClient: BillingClient? = null
    private var mSkuList: MutableList<String> = skulist
    private val skuListConsumable: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
    private val consumableProductsList: MutableList<String> = mutableListOf()
    private var productsDetailsList: MutableList<ProductDetails> = mutableListOf()
    private val context: Context? = mContext
    private val theactivity: Activity = activity
    private val prefs = Prefs(this.context!!)
    private var mLastPurchaseClickTime: Long = 0
    private var isconsumable: Boolean = consumable
    private val res: Resources = context!!.resources
    private var gettheConsumeInfo: ConsumeInfo =  context as ConsumeInfo

    init {
        initBilling()
    }

    fun initBilling() {
        for (i in mSkuList.indices) {
            consumableProductsList.add(mSkuList[i])
        }
        for (i in consumableProductsList.indices) {
            skuListConsumable.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(consumableProductsList[i])
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        }

        setupBillingClient()
        applyUpgrades()
    }

    fun getSetConsumable():Boolean {
            return isconsumable
        }

    fun setSetConsumable(theconsumable:Boolean) {
        this.isconsumable = theconsumable
    }

    /**
     * In order to make async calls to BillingClient methods, BillingClient should be
     * connected first. To do this, startConnection() method should be called. Its listener parameter,
     * in the form of the BillingClientStateListener object, provides two callbacks that should be overridden.
     * onBillingSetupFinished() is the most important. This method is called when the setup process
     * is finished and BillingClient is ready. So, when this method is called, we query the
     * available products and the user's purchases.
     */
    private fun setupBillingClient() {
        mBillingClient = BillingClient.newBuilder(context!!).enablePendingPurchases()
            .setListener(this).build()
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    getAvailableProducts()
                    queryPurchaseList()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("SmartPad", "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Queries the user's in-app purchases and passes them to checkPurchase().
     */

    fun queryPurchaseList() {
        if (mBillingClient != null) {
            mBillingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, purchaseList ->
                checkPurchase(billingResult, purchaseList)
            }
        }
    }


    fun checkPurchase(bresult: BillingResult,list: List<Purchase> ) {
        if (!isconsumable) {
            prefs.setOneTimePurchase(false)
        }
        if (!list.isNullOrEmpty()) {
            for (purchase in list) {
                if (purchase.isAcknowledged) {
                    val sku: String =  purchase.products[0]
                    for (i in consumableProductsList.indices) {
                        if (consumableProductsList[i].contains(sku)) {
                            Log.e("SmartPad", " Product one time purchase is found and purchased")
                            if (!isconsumable) {
                                prefs.setOneTimePurchase(true)
                            }
                        }
                    }
                }
            }
            if (!isconsumable) {
                prefs.getOneTimePurchase()
            }
        }
    }


    /**
     * Goes through the user's purchased in-app products: one-time products that
     * aren't acknowledged yet are acknowledged and applied, consumable ones are consumed.
     */
    fun acknowledgeUnacknowledgedPurchases() {
        if (mBillingClient != null) {
            mBillingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, purchaseList ->
                if (!purchaseList.isNullOrEmpty()) {
                    for (purchase in purchaseList) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            val sku: String =  purchase.products[0]
                            for (i in consumableProductsList.indices) {
                                Log.e("SmartPad", " OneTimeProduct is purchased")
                                if (consumableProductsList[i].contains(sku)) {
                                    if (!isconsumable) {
                                        Log.e("SmartPad", " Product onetimepurchase is purchased")
                                        if (!purchase.isAcknowledged) {
                                            Log.e(
                                                "SmartPad",
                                                " Product purchaseonetime is purchased but not acknowledged"
                                            )
                                            val acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.purchaseToken)
                                                    .build()
                                            mBillingClient!!.acknowledgePurchase(
                                                acknowledgePurchaseParams,
                                                this
                                            )
                                            applyPurchase(purchase)
                                        }
                                    } else {
                                        consumePurchase( purchase)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
    *  This method is called when the product details are retrieved
    * */
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetails: MutableList<ProductDetails>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            productsDetailsList = productDetails

            if (productDetails.isNotEmpty()) {
                productsDetailsList = productDetails
                gettheConsumeInfo.theProductsList(productDetails)
            } else {
                Log.e("SmartPad", " theOneTimeSKUList is empty or null")
            }
        }
    }

    /**
     * Queries Google Play for the details of the configured products;
     * the result arrives in onProductDetailsResponse().
     */
    private fun getAvailableProducts() {
        if (mBillingClient!!.isReady && mBillingClient!!.isReady) {
            val params = QueryProductDetailsParams.newBuilder().setProductList(skuListConsumable).build()
            mBillingClient!!.queryProductDetailsAsync(params, this)
        }
    }


    /**
     * If purchases are made inside the app, PurchaseListener listener of
     * the onPurchasesUpdated() callback is responsible for handling these purchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.e("SmartPad", "on purchase updated called ConsumablePurchaseHelper")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase( purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e("SmartPad", "Error onPurchasesUpdated = Item already owned")
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ERROR) {
            Log.e("SmartPad", "Error onPurchasesUpdated = Error 6 Fatal error during the API action")
        } else {
            Toasty.error(          context!!, res.getString(R.string.inapp_purchase_problem),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /*
    *  This method is called when a purchase is made
    * */
    private fun handlePurchase(purchase: Purchase) {
        Log.e("SmartPad", " Handle purchase called")
        consumePurchase( purchase)

        purchase.purchaseState
    }

    /*
    *  This method is called when a purchase is acknowledged
    * */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Toasty.error(          context!!, res.getString(R.string.inapp_purchase_success),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun applyPurchase( purchase: Purchase) {
        val sku: String =  purchase.products[0]
        for (i in consumableProductsList.indices) {
            if (consumableProductsList[i].contains(sku)) {
                Log.e("SmartPad", "The OneTimeProduct is purchased and setting purchase to true ")
                prefs.setOneTimePurchase(true)
            }
        }
        prefs.getOneTimePurchase()
    }

    /*
    * This method is used to consume the purchase
    * */
    fun consumePurchase( purchase: Purchase) {
// basically, if we do not consume this purchase, we won't be able to proceed
// When the purchase will be proceeded then the product will be automatically
// available to purchase again
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        if (mBillingClient != null) {
            mBillingClient?.consumeAsync(consumeParams){ billingResult, outToken ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.e("SmartPad", "Item Consumed!!!")
                    gettheConsumeInfo.getSuccess(true)
                }
            }
        }
    }

    /**
     * This method will be called by the user of this class whenever
     * it needs to get every available purchase
     */
    fun queryPurchases() {
        acknowledgeUnacknowledgedPurchases()
    }

    /**
     * This method will be called by the user of this class when
     * it wants to close the billing connection
     */
    fun endConnection() {
        mBillingClient?.endConnection()
    }

    /**
     * This method will be called by the class user (client) when it wants
     * to start purchase process
     */
    fun purchaseProduct(sku: String) {

        if (!productsDetailsList.isNullOrEmpty()) {

            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        productList
                    )
                    .build()

            mBillingClient!!.queryProductDetailsAsync(queryProductDetailsParams){
                    billingResult,
                    productDetailsList ->
                productDetailsList[0].subscriptionOfferDetails?.get(0)?.offerToken
                var productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsList[0])
                        .build()
                )

                val billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                            productDetailsParamsList
                        )
                        .build()

// Launch the billing flow
                mBillingClient!!.launchBillingFlow(theactivity, billingFlowParams)
            }
        }
    }

    private fun applyUpgrades() {

    }
}
