package com.prinoren.core.common.inf

import java.util.LinkedHashMap

/*
**  第三方授权结果的封装
*/
data class ThirdAuthResult(
    val thirdUId: String? = null,
    val thirdToken: String? = null,
    val openIds: LinkedHashMap<String, String>? = null,
    val failCode: Int = 0,
    val failMsg: String? = null
)
