package com.brararix.smartnotepad.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/*
*  This Class is used to handle the Consumable Purchase Info
* */
interface ConsumeInfo {

    fun ThePurchaseInfo(sku: String, price: String)
    fun theSKUList(skulist: MutableList<SkuDetails>)
    fun theProductsList(skulist: MutableList<ProductDetails>)
    fun getSuccess(isSuccess: Boolean)
}
