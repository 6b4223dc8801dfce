package com.prinoren.task.bean.response

/** One VIP tier of the init answer: its name and the points it needs. */
data class VipPoint(
    val vipExp: Int? = null,
    val vipLevel: String? = null,
)
