package com.prinoren.task.bean.response

/** Answer of the bind-e-mail (upgrade) call: the account's e-mail and phone after binding. */
data class BindPtResult(
    val res: BaseResult = BaseResult(),
    val email: String? = null,
    val phone: String? = null,
)
