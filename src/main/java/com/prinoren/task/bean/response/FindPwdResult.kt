package com.prinoren.task.bean.response

/** Answer of the find-password code check: the token that allows the reset. */
data class FindPwdResult(
    val res: BaseResult = BaseResult(),
    val updatePassToken: String? = null,
)
