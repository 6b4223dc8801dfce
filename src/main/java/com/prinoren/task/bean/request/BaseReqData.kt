/*
 * Every subclass body gets these fields filled when it is constructed, so a request should be
 * built just before it is sent.
 */
package com.prinoren.task.bean.request

import com.prinoren.core.common.bean.BasicInfo

/**
 * Fields every request carries: the game, channel, SDK and device it comes from, read from
 * BasicInfo when the request is built.
 */
open class BaseReqData {
    /**
     * Each initializer calls BasicInfo.getInstance() again. The values are copied once, so later
     * changes to BasicInfo do not reach a body already built.
     */
    var gameId: String = BasicInfo.getInstance().gameId
    var channelId: Int = BasicInfo.getInstance().channelId
    var channelIdSecond: Int = BasicInfo.getInstance().channelIdSecond
    var sdkVersion: String = BasicInfo.getInstance().sdkVersion
    var terminal: String = BasicInfo.getInstance().terminal
    var manufacturer: String = BasicInfo.getInstance().manufacturer
    var model: String = BasicInfo.getInstance().model
    var osVersion: String = BasicInfo.getInstance().osVersion
    var deviceId: String? = BasicInfo.getInstance().deviceId
    var adjustAdId: String? = BasicInfo.getInstance().adjustAdId
    var versionName: String = BasicInfo.getInstance().versionName
    var packageName: String = BasicInfo.getInstance().packageName
    var language: String = BasicInfo.getInstance().language
    var regions: String = BasicInfo.getInstance().regions
    var fcmDeviceToken: String? = BasicInfo.getInstance().fcmDeviceToken
    /**
     * Taken when the body is constructed, not when it is posted.
     */
    var timestamp: Long = System.currentTimeMillis()
}
