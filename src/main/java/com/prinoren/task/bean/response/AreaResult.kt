package com.prinoren.task.bean.response

/**
 * Answer of getAreaJson: the phone area codes. language/regions are not sent by the server; the
 * caller notes which language/regions the list was fetched for.
 */
data class AreaResult(
    val res: BaseResult = BaseResult(),
    val areaJson: List<Area>? = null,
    var language: String? = null,
    var regions: String? = null,
)
