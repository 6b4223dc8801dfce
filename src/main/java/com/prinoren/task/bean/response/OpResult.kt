package com.prinoren.task.bean.response

/** Answer that carries only res (send code, reset/change password, bind phone, heartbeat). */
data class OpResult(val res: BaseResult = BaseResult())
