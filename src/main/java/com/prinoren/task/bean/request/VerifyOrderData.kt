/*
 * Every field starts null or 0 and is filled by the caller. For a verify without a store purchase,
 * purchaseData and purchaseSign simply stay null.
 */
package com.prinoren.task.bean.request

/**
 * Body of the /sdk/Pay/...OrderVerify calls: the server order and, for a store purchase, what the
 * store handed over (purchase data and its signature).
 */
class VerifyOrderData : BaseReqData() {
    var platformUId: String? = null
    var authToken: String? = null
    var platformOrderId: String? = null
    var gameOrderId: String? = null
    var goodsId: String? = null
    var purchaseData: String? = null
    var purchaseSign: String? = null
    var amount: Int = 0
    var currency: String? = null
}
