/*
 * Server answer: an optional status and an optional SDK configuration, each null by default.
 */
package com.prinoren.task.bean.response

data class SdkConfigResult(
    val res: BaseResult? = null,
    val sdkConfig: SdkConfig? = null,
)
