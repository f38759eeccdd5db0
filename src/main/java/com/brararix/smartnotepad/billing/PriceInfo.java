/*
 * Listener for product data. BillingHelperOneTime calls ThePurchaseInfo with a product's sku and
 * its formatted price.
 */
package com.brararix.smartnotepad.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/*
*  Callbacks that deliver product and price details
* */
public interface PriceInfo {

    void ThePurchaseInfo(String sku, String price);
    void theSKUList(List<SkuDetails> skulist);
    void theProductsList(List<ProductDetails> skulist);
}
