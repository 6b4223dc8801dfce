/*
 * Every property is copied from the PaymentInfo once, when this object is constructed. The SDK
 * must therefore set payChannelId and the account fields on PaymentInfo first, and later changes
 * to either object do not reach the other.
 */
package com.prinoren.task.bean.request

import com.prinoren.task.bean.PaymentInfo

/** Body of /sdk/Pay/order: the game's payment and the logged-in user it is for. */
class CreateOrderData(paymentInfo: PaymentInfo) : BaseReqData() {
    var payChannelId: Int = paymentInfo.payChannelId
    var platformUId: String? = paymentInfo.platformUId
    var authToken: String? = paymentInfo.authToken
    var platformToken: String? = paymentInfo.platformToken
    var productCode: String? = paymentInfo.productCode
    var productName: String? = paymentInfo.productName
    var productDesc: String? = paymentInfo.productDesc
    var amount: Int = paymentInfo.amount
    var currency: String? = paymentInfo.currency
    var serverId: String? = paymentInfo.serverId
    var serverName: String? = paymentInfo.serverName
    var roleId: String? = paymentInfo.roleId
    var roleName: String? = paymentInfo.roleName
    var gameOrderId: String? = paymentInfo.gameOrderId
    var gameExt: String? = paymentInfo.gameExt
}
