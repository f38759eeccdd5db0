package com.brararix.smartnotepad.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/*
*  Callbacks that deliver product and price details
* */
interface PriceInfo {

    fun ThePurchaseInfo(sku: String, price: String)
    fun theSKUList(skulist: MutableList<SkuDetails>)
    fun theProductsList(skulist: MutableList<ProductDetails>)
}
