/*
 * Contract for starting, restoring and querying in-app purchases.
 */
package com.callevex.plugin

interface Iap {
    fun launchPurchase(productId: String)
    fun restorePurchase()
    fun querySkuDetails(productIds: String)
    fun queryPurchaseHistory(): String
}
