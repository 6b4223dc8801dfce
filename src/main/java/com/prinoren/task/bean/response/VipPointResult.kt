package com.prinoren.task.bean.response

/** The account's VIP points. */
data class VipPointResult(
    val res: BaseResult = BaseResult(),
    val vipPoints: Float = 0f,
)
