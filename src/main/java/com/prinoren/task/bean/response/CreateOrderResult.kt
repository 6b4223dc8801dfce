package com.prinoren.task.bean.response

/**
 * Answer of /sdk/Pay/order: the server's order id, the web pay page for web channels and the
 * address the store reports the purchase to.
 */
data class CreateOrderResult(
    val res: BaseResult = BaseResult(),
    val platformOrderId: String? = null,
    val webPlayAddress: String? = null,
    val notifyUrl: String? = null,
)
