package com.prinoren.task.bean.response

/** Answer of getGift: the account's gift code. */
data class GiftResult(
    val res: BaseResult = BaseResult(),
    val giftCode: String? = null,
)
