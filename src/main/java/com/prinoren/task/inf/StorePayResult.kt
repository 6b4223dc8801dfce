/*
 * Outcome of a store payment, carrying platform ids, status code and game order data.
 */
package com.prinoren.task.inf

data class StorePayResult(
    val platformUId: String,
    val platformOrderId: String?,
    val code: Int,
    val msg: String? = null,
    val gameOrderId: String,
    val gameExt: String,
)
