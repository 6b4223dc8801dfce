/*
 * Builds full API URLs for the SDK's server calls and holds the endpoint paths they use. Each
 * builder takes a base URL from app string resources and lets remote config replace it. It then
 * appends the given path, the game id after "/g/" and a language/regions query. The two builders
 * differ only in which resource and remote key they read, so callers choose a builder per path.
 */
package com.prinoren.task.constant

import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.firebase.FirebaseRemoteConfigHelper

/**
 * Task渠道相关常量信息
 */
object TaskConfig {

    //sdk统一加前缀
    private val accountBaseUrl: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Read once on first use and cached for the process. It also serves as the remote-config
        // default in the builder.
        ResourceUtil.findStringByName("sdk_url_base")
    }
    private val payBaseUrl: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ResourceUtil.findStringByName("sdk_url_advanced")
    }

    /**
     * Remote config overrides the resource base, e.g. base + "/sdk/User/getGift" + "/g/" + gameId
     * + "?language=en&regions=us".
     */
    fun buildBaseApiUrl(url: String): String {
        var baseUrl = accountBaseUrl
        try {
            // The resource value is passed as the default. Any failure, including a non-String
            // result failing the cast, is swallowed so the resource value stays in use.
            baseUrl = FirebaseRemoteConfigHelper.getInstance().getConfig("sdk_url_base", FirebaseRemoteConfigHelper.STRING, baseUrl) as String
        } catch (_: Throwable) {
        }
        val gameId = BasicInfo.getInstance().gameId
        val language: String = BasicInfo.getInstance().language
        val regions: String = BasicInfo.getInstance().regions
        val param = String.format(URL_PARAM_PREFIX, language, regions)
        // No separator is added here, so the base must not end with a slash and each path must
        // start with one.
        return baseUrl + url + "/g/" + gameId + param
    }

    /**
     * Same steps as buildBaseApiUrl, but it reads the sdk_url_advanced resource and remote key.
     * For example, base B, path URL_CREATEORDER, game 7, language en and regions us give
     * B/sdk/Pay/order/g/7?language=en&regions=us.
     */
    fun buildAdvancedApiUrl(url: String): String {
        var baseUrl = payBaseUrl
        try {
            baseUrl = FirebaseRemoteConfigHelper.getInstance().getConfig("sdk_url_advanced", FirebaseRemoteConfigHelper.STRING, baseUrl) as String
        } catch (_: Throwable) {
        }
        val gameId = BasicInfo.getInstance().gameId
        val language: String = BasicInfo.getInstance().language
        val regions: String = BasicInfo.getInstance().regions
        val param = String.format(URL_PARAM_PREFIX, language, regions)
        return baseUrl + url + "/g/" + gameId + param
    }


    //get_sdk_config
    const val URL_GET_SDKCONFIG = "/sdk/DataReport/sdkConfig"

    // init
    const val URL_INIT = "/sdk/Operate/init"

    //register
    const val URL_REGISTER = "/sdk/UserLogin/register"

    //login
    const val URL_LOGIN = "/sdk/UserLogin/login"

    //reset password
    const val URL_RESETPWD = "/sdk/User/updatePassword"

    //find password
    const val URL_FINDPWD = "/sdk/User/forgotPassword"

    //ChangePWD
    const val URL_CHANGEPWD = "/sdk/User/changePwd"

    //BindPhone
    const val URL_BINDPHONE = "/sdk/User/bindPhone"

    //gift get gift code
    const val URL_GET_GIFT = "/sdk/User/getGift"

    /**
     * Filled by String.format with language first, then regions, both inserted verbatim without
     * URL encoding.
     */
    private const val URL_PARAM_PREFIX = "?language=%s&regions=%s"

    // heartbeat
    const val URL_HEARTBEAT = "/sdk/User/onlinePop"

    //get area json
    const val URL_GETAREA = "/sdk/Area/getAreaJson"

    //enable bindPT
    const val URL_BINDPT = "/sdk/UserLogin/upgrade"

    //send email
    const val URL_SENDEMAIL = "/sdk/EmailCode/send"

    //send sms
    const val URL_SENDSMS = "/sdk/User/sendSms"

    //获取vip积分
    const val URL_VIP_POINT = "/sdk/User/vipPoints"

    //—————————————————————————————————————————————————— 订单相关 ————————————————————————————————————————
    const val URL_CREATEORDER = "/sdk/Pay/order"
    const val URL_NOTIFYORDER_PRE = "/sdk/Pay/preOrderVerify"
    const val URL_NOTIFYORDER_INAPP = "/sdk/Pay/inappOrderVerify"
    const val URL_NOTIFYORDER_SUBS = "/sdk/Pay/subsOrderVerify"
    const val URL_NOTIFYORDER_GIFT = "/sdk/Pay/giftOrderVerify"

    //—————————————————————————————————————————————————— 埋点/用户行为 ————————————————————————————————————
    /**
     *  单独渠道sdk维护的party单独url
     */
    //adjust 更新用户的adid
    const val URL_UPDATEADJUSTADID = "/sdk/User/updateAdId"

}
