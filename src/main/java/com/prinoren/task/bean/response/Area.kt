package com.prinoren.task.bean.response

/** One phone area: flag (emoji or code), dialling code and name. */
data class Area(
    val areaFlag: String = "",
    val areaCode: Int = 0,
    val areaName: String = "",
)
