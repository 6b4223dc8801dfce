package com.prinoren.task.db

/**
 * One store purchase with its platform order id; data class equality compares every field.
 */
data class InGameOrder(
    val platformOrderId: String,
    val goodsId: String,
    val purchaseData: String,
    val purchaseSign: String,
    val purchaseAmount: Int,
    val purchaseCurrency: String,
)
