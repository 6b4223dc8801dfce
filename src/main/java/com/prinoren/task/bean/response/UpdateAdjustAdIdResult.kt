/*
 * Server answer carrying only a status, which defaults to a fresh BaseResult.
 */
package com.prinoren.task.bean.response

data class UpdateAdjustAdIdResult(val res: BaseResult = BaseResult())
