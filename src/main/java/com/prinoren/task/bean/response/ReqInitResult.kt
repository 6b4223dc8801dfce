package com.prinoren.task.bean.response

/** Answer of /sdk/Operate/init. */
data class ReqInitResult(
    val res: BaseResult = BaseResult(),
    val sdkConfigVersion: Int = 0,
    val continent: String? = null,
    val currentVersion: String? = null,
    val serviceAddress: String? = null,
    val privacyAddress: String? = null,
    val csEmail: String? = null,
    val shareAddress: String? = null,
    val communityAddress: String? = null,
    val communityDiscordAddress: String? = null,
    val manualCsAddress: String? = null,
    val qaAddress: String? = null,
    val cancelUserAddress: String? = null,
    val gamePopAddress: String? = null,
    val webPlayAddress: String? = null,
    /** "id|qr" */
    val whatsAppId: String? = null,
    val vipPoints: List<VipPoint>? = null,
    val giftDetails: String? = null,
    /** Store product ids to query, in-app and subscription. */
    val inAppSkuList: List<String>? = null,
    val subSkuList: List<String>? = null,
)
