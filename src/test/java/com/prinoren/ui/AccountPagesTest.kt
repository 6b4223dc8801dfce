/*
 * Runs the SDK's account pages for a logged-in guest against the local SdkServer. Each check looks
 * at the page, the toast, the clipboard, started intents and the server's account records
 * together. setUp puts UI modules, addresses and three VIP tiers into the server config before
 * starting it, and tearDown logs the game out if a login is still live, then stops the server.
 * guestToBindPrompt and loginAsGuest launch an initialised game, send LoginRequest and log in as a
 * guest, filling game, gameController and uid for the other helpers. The view helpers find views
 * by resource name in the current fragment of an SdkUiActivity, and next and backToGame open SDK
 * pages and return to the game as the system would.
 */
package com.prinoren.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.dravirel.mrzj.GameLaunch
import com.dravirel.mrzj.UnityPlayerActivity
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.expand.toMd5Pwd
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.sdk.entrance.MgSDKManager
import com.prinoren.task.CommonDataDepot
import com.prinoren.ui.constant.EmailCodeType
import com.prinoren.ui.fragment.AlertBindFragment
import com.prinoren.ui.fragment.BindPhoneFragment
import com.prinoren.ui.fragment.BindPtFragment
import com.prinoren.ui.fragment.ChangePwdFragment
import com.prinoren.ui.fragment.CsCenterFragment
import com.prinoren.ui.fragment.FloatCenterFragment
import com.prinoren.ui.fragment.NoticeFragment
import com.prinoren.ui.fragment.PtLoginFragment
import com.prinoren.ui.fragment.UserCenterFragment
import com.prinoren.ui.fragment.VipCenterFragment
import com.prinoren.ui.fragment.WebViewFragment
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import server.SdkServer
import server.ServerConfig

/**
 * The account pages the game opens after a login (user center, binding, password, customer
 * service, VIP, float center, notice and links), from the game's calls against the server
 * stand-in. The SDK inits once per JVM, so every test serves the same config.
 */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    /**
     * These fields are set by guestToBindPrompt, which every test runs first, either directly or
     * through loginAsGuest. uid is set only by loginAsGuest, so a test that stops at the bind
     * prompt must not read it.
     */
    private lateinit var server: SdkServer
    private lateinit var gameController: ActivityController<UnityPlayerActivity>
    private lateinit var game: UnityPlayerActivity
    private lateinit var uid: String

    @Before
    fun setUp() {
        server = SdkServer()
        // Tests below rely on these modules: floatShow for the float button, and cancelUser and
        // rateUs for the game calls of those names.
        for (k in listOf("floatShow", "fans", "cancelUser", "rateUs")) server.config.uiModel[k] = true
        // The value is an id and a link split by the bar, and the VIP page shows and copies the
        // part before the bar.
        server.config.addresses["whatsAppId"] = "15550001|https://wa.me/15550001"
        // Shown as is on the VIP gift tab.
        server.config.addresses["giftDetails"] = "100 gems"
        // The list is cleared first so the tiers are exactly these three. With them, 0 points is
        // below V1 with 100 as the next target, 150 is V1, and 600 is V2 with 2000 as the next
        // target.
        server.config.vipTiers.clear()
        server.config.vipTiers.add(ServerConfig.Tier("V1", 100))
        server.config.vipTiers.add(ServerConfig.Tier("V2", 500))
        server.config.vipTiers.add(ServerConfig.Tier("V3", 2000))
        // The server is started only after all of the config is in place.
        server.start(SdkServer.DEFAULT_PORT)
    }

    @After
    fun tearDown() {
        // The game logs out, which also takes the float button off this test's game activity.
        if (CommonDataDepot.loginResultLiveData.value != null) {
            // Counting first makes the wait take a new answer: with one LoginOut answer already
            // recorded, had is 1 and awaitAnswer waits for the answer at index 1.
            val had = GameLaunch.answers("SDKPlatform", "LoginOut").size
            gameCall("LoginOut")
            GameLaunch.awaitAnswer("SDKPlatform", "LoginOut", had, 10000)
        }
        server.stop()
    }

    /**
     * Throws if the SDK page shows no fragment.
     */
    private fun page(ui: Activity) = (ui as SdkUiActivity).getCurFragment()!!

    /**
     * Views are looked up in the current fragment's view, so a name only resolves on the page
     * shown now.
     */
    private fun view(ui: Activity, name: String): View =
        page(ui).requireView().findViewById(ResourceUtil.findViewIdByName(name))

    /**
     * Running idle after each click lets posted work and fragment changes finish before the caller
     * asserts.
     */
    private fun click(ui: Activity, name: String) {
        view(ui, name).performClick()
        GameLaunch.idle()
    }

    private fun text(ui: Activity, name: String) = (view(ui, name) as TextView).text.toString()

    private fun type(ui: Activity, name: String, value: String) = (view(ui, name) as TextView).setText(value)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun str(name: String) = ResourceUtil.findStringByName(name)

    /**
     * Reads the first item of the primary clip and throws if nothing was copied.
     */
    private fun clip(ui: Activity) =
        (ui.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Every wait in this class has a ten-second limit.
     */
    private fun waitFor(condition: () -> Boolean) = GameLaunch.waitFor({ condition() }, 10000)

    /** The game's call into the running game activity. */
    private fun gameCall(func: String, extra: String? = null) {
        game.GameCallInto(GameLaunch.call("SDKPlatform", func, extra))
        GameLaunch.idle()
    }

    /**
     * Returns the int the SDK gives for the call, which the tests compare with 1 or 0.
     */
    private fun gameInt(func: String) = game.CallIntFunc(GameLaunch.call("SDKPlatform", func, null))

    /** The next activity the app asked for, started as the system would. */
    private fun next(): Activity {
        // The activity is kept across passes. Once one is started, the elvis operator stops
        // further startNext calls, so a second pending start stays queued.
        var ui: Activity? = null
        waitFor { ui = ui ?: GameLaunch.startNext(); ui != null }
        return ui!!
    }

    /** The browser page the app asked for (an ACTION_VIEW intent). */
    private fun browsed(): String? {
        // Takes the next start off the application's queue, giving null when the app started
        // nothing.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    /** Starts the game and, from its LoginRequest, logs in as a guest up to the bind prompt. */
    private fun guestToBindPrompt(): Activity {
        // launchInited is used so the SDK's init is done before the login.
        gameController = GameLaunch.launchInited()
        game = gameController.get()
        // Cleared so that earlier messages don't count, which makes index 0 in the awaitAnswer
        // calls below this test's first answer.
        UnityPlayer.clearSentMessages()
        gameCall("LoginRequest")
        val ui = next()
        (view(ui, "checkbox_agreement") as CheckBox).isChecked = true
        click(ui, "btn_login_guest")
        // A guest login stops on the bind prompt, and the game gets no LoginRequest answer until
        // the prompt is left.
        waitFor { page(ui) is AlertBindFragment }
        return ui
    }

    /** The SDK page closed: the system brings the game activity back. */
    private fun backToGame(ui: Activity) {
        // The SDK page must already be closing. Pause and resume then bring the game activity back
        // before the next game call.
        assertTrue(ui.isFinishing)
        gameController.pause().resume()
        GameLaunch.idle()
    }

    /** Logs in as a guest from the game's LoginRequest, skipping the bind prompt. */
    private fun loginAsGuest() {
        // skip_btn leaves the bind prompt, which completes the login and answers the game.
        click(guestToBindPrompt(), "skip_btn")
        GameLaunch.awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000)
        uid = CommonDataDepot.loginResultLiveData.value!!.platformUId
    }

    private fun openUserCenter(): Activity {
        // Each call starts a new SDK page through next, so tests open a fresh one after
        // backToGame.
        gameCall("6kwUserCenter")
        return next().also { assertTrue(page(it) is UserCenterFragment) }
    }

    /** Binds an e-mail on the bind page, with the code the server sent. */
    private fun bindEmail(ui: Activity, email: String, pwd: String) {
        assertTrue(page(ui) is BindPtFragment)
        type(ui, "email", email)
        type(ui, "pwd", pwd)
        click(ui, "send_email_code")
        // The send button is disabled once the code request has gone out, so the server then has a
        // code to read. lastCode is keyed by the BINDPT type and the address.
        waitFor { !view(ui, "send_email_code").isEnabled }
        type(ui, "code_edit", server.accounts.lastCode("email:${EmailCodeType.BINDPT.type}", email)!!)
        click(ui, "bind_btn")
    }

    @Test
    fun userCenterShowsAccountAndOpensItsPages() {
        loginAsGuest()
        // Returns 1 once the guest is logged in.
        assertEquals(1, gameInt("6kwUserCenter"))
        val ui = openUserCenter()
        assertTrue(text(ui, "platformUIdDes").contains(uid))
        assertEquals("Account type: Guest", text(ui, "platformTypeDes"))
        assertEquals("E-mail: not bound", text(ui, "emailDes"))
        assertEquals("Phone: not bound", text(ui, "phoneDes"))
        // Tapping the uid copies it.
        click(ui, "platformUIdDes")
        assertEquals(uid, clip(ui))

        // A guest has no password to change.
        click(ui, "userCenter_change_pwd")
        assertEquals(str("userCenter_change_pwd_incompatible"), toast())
        assertTrue(page(ui) is UserCenterFragment)

        // Customer service: copy the e-mail; the help link and account deletion open web pages.
        click(ui, "userCenter_cs")
        assertTrue(page(ui) is CsCenterFragment)
        assertEquals("Service e-mail: support@example.com", text(ui, "csCenter_csEmail"))
        click(ui, "csCenter_csEmail")
        assertEquals("support@example.com", clip(ui))
        assertEquals(str("csCenter_csEmail_copy"), toast())
        val help = view(ui, "cs_community") as TextView
        (help.text as Spanned).getSpans(0, help.text.length, ClickableSpan::class.java).single().onClick(help)
        GameLaunch.idle()
        assertTrue(page(ui) is WebViewFragment)
        // The page address is manualCsAddress followed by ?data= and the session data.
        assertTrue(page(ui).requireArguments().getString("url")!!.startsWith(server.config.addresses["manualCsAddress"] + "?data="))
        // Back on the web page closes the whole SDK page, which backToGame then checks.
        ui.onBackPressed()
        GameLaunch.idle()
        backToGame(ui)

        // Web pay opens the pay page with the session data.
        val ui2 = openUserCenter()
        click(ui2, "userCenter_web_pay")
        assertTrue(page(ui2).requireArguments().getString("url")!!.startsWith(server.config.addresses["webPlayAddress"] + "?data="))
        ui2.onBackPressed()
        GameLaunch.idle()
        backToGame(ui2)

        // The game asks for the VIP center while the user center shows: the open page (singleTop) switches.
        val open = openUserCenter()
        gameCall("6kwVipCenter")
        val vip = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ReflectionHelpers.callInstanceMethod<Unit>(open, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, vip))
        GameLaunch.idle()
        assertTrue(page(open) is VipCenterFragment)

        // Switching the account logs out: the game hears LoginOut and the float button goes.
        val ui3 = openUserCenter()
        click(ui3, "userCenter_account_switch")
        // Switching closes the page at once, and the logout answer comes after. The cleared login
        // result then lets tearDown skip its own logout.
        assertTrue(ui3.isFinishing)
        GameLaunch.awaitAnswer("SDKPlatform", "LoginOut", 0, 10000)
        assertNull(CommonDataDepot.loginResultLiveData.value)
    }

    @Test
    fun bindEmailFromUserCenterThenChangePassword() {
        loginAsGuest()
        val ui = openUserCenter()
        click(ui, "userCenter_bind_account")
        bindEmail(ui, "guest@example.com", "secret1")
        // Binding from the user center returns to it.
        waitFor { page(ui) is UserCenterFragment }
        assertEquals(str("userCenter_tips_bindPt_success"), toast())
        assertEquals("E-mail: guest@example.com", text(ui, "emailDes"))
        assertEquals("guest@example.com", server.accounts.byUid(uid).email)
        // A second tap after an e-mail is bound only shows a toast.
        click(ui, "userCenter_bind_account")
        assertEquals(str("userCenter_tips_bindPt_bound"), toast())

        click(ui, "userCenter_change_pwd")
        assertTrue(page(ui) is ChangePwdFragment)
        // Each row gives the old, new and repeated password with the expected tip. These tips
        // appear right after the click with no wait, unlike the server-checked wrong password
        // below. A three-character new password gets tips_pwd_mismatch, while seven-character ones
        // pass that check.
        val cases = listOf(
            listOf("", "secret2", "secret2", "changePwd_tips_oldPwd_empty"),
            listOf("secret1", "", "secret2", "changePwd_newPwd_hint"),
            listOf("secret1", "secret2", "", "changePwd_newPwd1_hint"),
            listOf("secret1", "secret2", "secret3", "tips_pwd_inconformity"),
            listOf("secret1", "secret1", "secret1", "changePwd_tips_pwd_same"),
            listOf("secret1", "abc", "abc", "tips_pwd_mismatch"),
        )
        // Kotlin destructures each four-item list by position.
        for ((old, pwd, pwd1, tip) in cases) {
            type(ui, "oldPwd", old); type(ui, "pwd", pwd); type(ui, "pwd1", pwd1)
            click(ui, "change")
            assertEquals(str(tip), toast())
        }
        // This attempt passes the local checks, so the server answers, and the stored password
        // stays the hash of secret1.
        type(ui, "oldPwd", "wrong1"); type(ui, "pwd", "secret2"); type(ui, "pwd1", "secret2")
        click(ui, "change")
        waitFor { toast() == "Wrong old password" }
        assertEquals("secret1".toMd5Pwd(), server.accounts.byUid(uid).password)

        // Only the old password is retyped; the new ones from the wrong attempt stay in their
        // fields.
        type(ui, "oldPwd", "secret1")
        click(ui, "change")
        GameLaunch.awaitAnswer("SDKPlatform", "LoginOut", 0, 10000)
        // showedToast searches every toast shown, because later toasts may replace the latest one.
        assertTrue(ShadowToast.showedToast(str("changePwd_tips_success")))
        assertEquals("secret2".toMd5Pwd(), server.accounts.byUid(uid).password)
        // A successful change logs the game out and closes the page.
        assertTrue(ui.isFinishing)
    }

    @Test
    fun bindPhoneWithAreaListAndSmsCode() {
        loginAsGuest()
        val ui = openUserCenter()
        click(ui, "userCenter_bind_phone")
        waitFor { page(ui) is BindPhoneFragment }
        // The device's region (US) is chosen; the list is kept for this language and region.
        val spinner = view(ui, "spinner") as Spinner
        assertEquals("United States  +1", spinner.selectedItem)
        // Going back to the user center before the server stops.
        ui.onBackPressed()
        GameLaunch.idle()
        // With the server down the page still opens at once, so the area list came from what was
        // kept for en-US.
        server.stop()
        click(ui, "userCenter_bind_phone")
        assertTrue(page(ui) is BindPhoneFragment)
        ui.onBackPressed()
        GameLaunch.idle()
        // Another region needs its own list.
        RuntimeEnvironment.setQualifiers("en-rGB")
        click(ui, "userCenter_bind_phone")
        waitFor { toast() == CommonStatusCode.FAIL_NORESPONE.des }
        assertTrue(page(ui) is UserCenterFragment)
        server.start(SdkServer.DEFAULT_PORT)
        click(ui, "userCenter_bind_phone")
        waitFor { page(ui) is BindPhoneFragment }
        // The area chosen before stays; the user picks another.
        val areas = view(ui, "spinner") as Spinner
        // The area picked before still holds after the list is reloaded for the new region.
        assertEquals("United States  +1", areas.selectedItem)
        // The entry is selected by matching its text, not by a fixed position.
        areas.setSelection((0 until areas.count).first { areas.getItemAtPosition(it) == "United Kingdom  +44" })
        GameLaunch.idle()

        // Two digits fail the local number check before any request is made.
        type(ui, "phone", "12")
        click(ui, "get_code")
        assertEquals(str("bindPhone_phone_mismatch"), toast())
        type(ui, "phone", "7700900123")
        click(ui, "get_code")
        // The server keys SMS codes by area code and number joined with a space.
        waitFor { server.accounts.lastCode("sms", "+44 7700900123") != null }
        // A code the server never sent is rejected by the server.
        type(ui, "code", "000000")
        click(ui, "bind_btn")
        waitFor { toast() == "Wrong or expired verification code" }
        type(ui, "code", server.accounts.lastCode("sms", "+44 7700900123")!!)
        click(ui, "bind_btn")
        waitFor { page(ui) is UserCenterFragment }
        assertEquals(str("bindPhone_tips_success"), toast())
        assertEquals("Phone: (+44) 7700900123", text(ui, "phoneDes"))
        // The phone is stored with the area code in brackets, the same form the user center shows.
        assertEquals("(+44) 7700900123", server.accounts.byUid(uid).phone)
        click(ui, "userCenter_bind_phone")
        assertEquals(str("userCenter_tips_phone_bound"), toast())
    }

    @Test
    fun bindEmailFromBindPromptThenLogIn() {
        val ui = guestToBindPrompt()
        // The prompt's bind button opens the e-mail bind page that bindEmail checks.
        click(ui, "bind_btn")
        bindEmail(ui, "prompt@example.com", "secret1")
        // Binding from the prompt goes on to the e-mail login page with the address filled in, not
        // back to the game.
        waitFor { page(ui) is PtLoginFragment }
        assertEquals(str("bindPt_tips_success"), toast())
        assertEquals("prompt@example.com", text(ui, "email"))
        type(ui, "pwd", "secret1")
        click(ui, "login_btn")
        // Index 0 is used because the prompt never answered the game.
        GameLaunch.awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000)
        assertEquals("prompt@example.com", CommonDataDepot.loginResultLiveData.value!!.email)
    }

    @Test
    fun payNeedingBindOpensBindPage() {
        loginAsGuest()
        // Set after login, so only the pay request meets it.
        server.config.needBindToPay = true
        gameCall("PayRequest", "\"product_name\":\"Gems\",\"real_server\":\"1\",\"server_name\":\"S1\",\"role_id\":\"r1\"," +
                "\"role_name\":\"Hero\",\"role_level\":\"3\",\"order_num\":\"G1\",\"pay_money\":4.99,\"appstore_product_id\":\"gems\"")
        // The pay request opens the bind page instead of a payment.
        val ui = next()
        assertTrue(page(ui) is BindPtFragment)
        bindEmail(ui, "payer@example.com", "secret1")
        // The page closes once the e-mail is bound.
        waitFor { ui.isFinishing }
        assertEquals(str("userCenter_tips_bindPt_success"), toast())
        assertEquals("payer@example.com", CommonDataDepot.loginResultLiveData.value!!.email)
    }

    @Test
    fun vipCenterPointsGiftAndWhatsApp() {
        loginAsGuest()
        assertEquals(1, gameInt("6kwVipCenter"))
        gameCall("6kwVipCenter")
        var ui = next()
        assertTrue(page(ui) is VipCenterFragment)
        // Waits for the points to load. 0 against V1's 100 means the guest is below the first
        // tier.
        waitFor { text(ui, "vip_level_exp_progress") == "0" }
        assertEquals("ID: $uid", text(ui, "vip_account_id"))
        assertEquals("/ 100", text(ui, "vip_level_exp_progress_next"))
        // Below the first level: no WhatsApp service, and the gift needs an e-mail first.
        click(ui, "vip_tab_service")
        click(ui, "vip_btn_whatsapp")
        assertEquals(str("vipCenter_vip_tips"), toast())
        click(ui, "vip_tab_gift")
        assertEquals("100 gems", text(ui, "vip_gift_detail"))
        // With no e-mail bound, the gift button opens the bind page.
        click(ui, "vip_btn_bind")
        bindEmail(ui, "vip@example.com", "secret1")
        waitFor { page(ui) is VipCenterFragment }
        click(ui, "vip_btn_bind")
        // Even with the e-mail bound, the server refuses the gift below V1.
        waitFor { toast() == "The gift needs VIP level V1" }
        ui.onBackPressed()
        GameLaunch.idle()
        backToGame(ui)

        // The points are set on the server account, and the page reads them when it opens, so the
        // next page shows them. 600 lies between V2's 500 and V3's 2000, so the level is V2 and
        // the next target is 2000.
        server.accounts.byUid(uid).vipPoints = 600f
        gameCall("6kwVipCenter")
        ui = next()
        waitFor { text(ui, "vip_level_exp_progress") == "600" }
        assertEquals("Level: V2", text(ui, "vip_account_level"))
        assertEquals("/ 2000", text(ui, "vip_level_exp_progress_next"))
        assertEquals("6%", text(ui, "progress_seek"))
        assertEquals("V2", text(ui, "vip_level_cur"))
        assertEquals("V3", text(ui, "vip_level_next"))
        click(ui, "vip_btn_bind")
        waitFor { toast()?.startsWith("Gift code VIP") == true }
        // The code stored on the server account is the one copied and named in the toast.
        val code = server.accounts.byUid(uid).giftCode
        assertEquals(code, clip(ui))
        assertEquals(String.format(str("vipCenter_gift_copy"), code), toast())

        click(ui, "vip_tab_service")
        click(ui, "vip_btn_whatsapp")
        // At V2 the WhatsApp button shows the panel instead of the VIP tip.
        assertEquals(View.VISIBLE, view(ui, "vip_view_whatsapp").visibility)
        assertEquals("WhatsApp: 15550001", text(ui, "vip_whatsapp_id"))
        assertNotNull((view(ui, "vip_whatsapp_qrcode") as ImageView).drawable)
        click(ui, "vip_whatsapp_copy")
        assertEquals("15550001", clip(ui))
        click(ui, "vipCenter_vip_discord")
        // The Discord button opens the configured address in the browser.
        assertEquals(server.config.addresses["communityDiscordAddress"], browsed())
        // Back leaves the WhatsApp panel first, then the page.
        click(ui, "back")
        assertEquals(View.VISIBLE, view(ui, "vip_view_service").visibility)
        click(ui, "back")
        backToGame(ui)

        // Points that can't be loaded close the page.
        server.stop()
        gameCall("6kwVipCenter")
        ui = next()
        waitFor { ui.isFinishing }
        assertNotNull(toast())
    }

    @Test
    fun floatButtonOpensFloatCenter() {
        loginAsGuest()
        // 150 points is V1 under the tiers set in setUp.
        server.accounts.byUid(uid).vipPoints = 150f
        val decor = game.window.decorView as ViewGroup
        // The float button is the last ImageView that the SDK added to the game's decor view after
        // login.
        val button = (0 until decor.childCount).map { decor.getChildAt(it) }.last { it is ImageView }
        // No role reported yet, so no points are loaded: WhatsApp service stays for VIPs.
        button.performClick()
        GameLaunch.idle()
        val noRole = next()
        // With no points loaded, the single WhatsApp button gives the VIP tip even though the
        // server holds 150 points.
        click(noRole, "vip_btn_whatsapp_single")
        assertEquals(str("vipCenter_vip_tips"), toast())
        noRole.onBackPressed()
        GameLaunch.idle()
        // A role report with the user id and server, after which the float center shows the role
        // view and loads the 150 points.
        gameCall("SubmitExtendData", "\"type\":\"103\",\"user_id\":\"$uid\",\"real_server\":\"1\",\"server_name\":\"S1\"," +
                "\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":3")
        button.performClick()
        GameLaunch.idle()
        val ui = next()
        assertTrue(page(ui) is FloatCenterFragment)
        assertTrue(text(ui, "platformUIdDes").contains(uid))
        assertEquals(View.VISIBLE, view(ui, "floatCenter_roleView").visibility)
        waitFor { text(ui, "vip_level_exp_progress") == "150" }
        assertEquals("Level: V1", text(ui, "vip_account_level"))

        click(ui, "floatCenter_setting")
        // The setting panel opens inside the float center with its own title.
        assertEquals(str("floatCenter_setting"), text(ui, "floatCenter_inner_title"))
        click(ui, "vipCenter_change_pwd")
        assertEquals(str("userCenter_change_pwd_incompatible"), toast())
        click(ui, "vipCenter_bind_account")
        // Bind from settings opens the bind page. Back returns to the setting panel, and its inner
        // back returns to the main content.
        assertTrue(page(ui) is BindPtFragment)
        ui.onBackPressed()
        GameLaunch.idle()
        click(ui, "floatCenter_inner_back")
        assertEquals(View.VISIBLE, view(ui, "contentPanel").visibility)

        click(ui, "floatCenter_switch")
        GameLaunch.awaitAnswer("SDKPlatform", "LoginOut", 0, 10000)
        // Logout takes the float button off the game window.
        assertFalse(button.isAttachedToWindow)
    }

    @Test
    fun gameOpensNoticeDeletionLinksAndDialogs() {
        loginAsGuest()
        gameCall("6kwShowGroup")
        var ui = next()
        assertTrue(page(ui) is NoticeFragment)
        // The notice address is checked only as a prefix, with no ?data= part.
        assertTrue(page(ui).requireArguments().getString("url")!!.startsWith(server.config.addresses["gamePopAddress"]!!))
        click(ui, "back")
        backToGame(ui)

        gameCall("6kwCancelUser")
        ui = next()
        assertTrue(page(ui) is WebViewFragment)
        assertTrue(page(ui).requireArguments().getString("url")!!.startsWith(server.config.addresses["cancelUserAddress"] + "?data="))
        ui.onBackPressed()
        GameLaunch.idle()
        backToGame(ui)

        assertEquals(1, gameInt("6kwShowCommunity"))
        gameCall("6kwShowCommunity")
        // From the game, the community call opens manualCsAddress as is in the browser, while the
        // user center's help link adds ?data=.
        assertEquals(server.config.addresses["manualCsAddress"], browsed())
        gameCall("6kwOpenUrl", "\"url\":\"https://example.com/news\"")
        assertEquals("https://example.com/news", browsed())
        gameCall("6kwOpenMarketPage")
        // The market URI names the game's own package.
        assertEquals("market://details?id=" + game.packageName, browsed())
        gameCall("6kwRateUs")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        GameLaunch.idle()
        assertEquals("market://details?id=" + game.packageName, browsed())

        MgSDKManager.instance.showExitDialog(game)
        GameLaunch.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        GameLaunch.idle()
        assertFalse(game.isFinishing)
        MgSDKManager.instance.showExitDialog(game)
        GameLaunch.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        GameLaunch.idle()
        assertTrue(game.isFinishing)

        assertEquals(0, gameInt("6kwShare"))
        assertEquals(1, gameInt("6kwAdSupport"))
        assertEquals(0, gameInt("6kwNotchHeight"))

        // Logged out, the deletion page asks for a login first.
        gameCall("LoginOut")
        GameLaunch.awaitAnswer("SDKPlatform", "LoginOut", 0, 10000)
        gameCall("6kwCancelUser")
        assertEquals("Please login first!", toast())
    }
}
