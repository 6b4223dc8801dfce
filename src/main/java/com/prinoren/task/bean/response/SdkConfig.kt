/*
 * Every field is nullable and defaults to null, so a key missing from the server's JSON reads as
 * null rather than false or empty, and callers need their own default for it. Invite pairs the
 * per-language image and text with the text style and the box where it goes. Ui groups the page
 * switches in Model and the login buttons in Login. inviteImg is the only mutable map, so its
 * entries can be changed after parsing.
 */
package com.prinoren.task.bean.response

/** The SDK config of /sdk/DataReport/sdkConfig, cached in prefs as JSON. */
data class SdkConfig(
    val adjust: Map<String, String>? = null,
    val invite: Invite? = null,
    val ui: Ui? = null,
) {
    /** The invite picture: image and text per language, where the code is drawn. */
    data class Invite(
        var inviteImg: MutableMap<String, String>? = null,
        val inviteText: Map<String, String>? = null,
        val textSize: Float? = null,
        val textColor: String? = null,
        val startX: Float? = null,
        val startY: Float? = null,
        val endX: Float? = null,
        val endY: Float? = null,
    )

    /**
     * Groups Model, Login and loginBox; each one is null when the server leaves it out.
     */
    data class Ui(
        val model: Model? = null,
        val login: Login? = null,
        /** A platform name that logs in directly, without the login page. */
        val loginBox: String? = null,
    )

    /** Which SDK pages and buttons are on. */
    data class Model(
        val floatShow: Boolean? = null,
        val userCenter: Boolean? = null,
        val vipCenter: Boolean? = null,
        val discord: Boolean? = null,
        val fans: Boolean? = null,
        val share: Boolean? = null,
        val cancelUser: Boolean? = null,
        val community: Boolean? = null,
        val rateUs: Boolean? = null,
    )

    /** Which login buttons the login page shows. */
    data class Login(
        val platform: Boolean? = null,
        val guest: Boolean? = null,
        val google: Boolean? = null,
        val facebook: Boolean? = null,
        val huawei: Boolean? = null,
        val oppo: Boolean? = null,
        val qoo: Boolean? = null,
        val naver: Boolean? = null,
        val nowgg: Boolean? = null,
        val ld: Boolean? = null,
    )
}
