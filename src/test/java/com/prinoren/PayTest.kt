/*
 * Drives the game's pay requests through the SDK against a server started fresh for each test,
 * with the game launched already initialized and Unity's sent messages cleared. Helpers send a
 * PayRequest with a fixed product and a caller-chosen game order number, log in as a guest, and
 * pick up the next SDK page. Results are read from SDKDelegate's failure log lines, MgLog lines,
 * the latest toast, and the server's own order and account records. Store tests either let the
 * presenter find no billing or swap its static billingClient field for a Mockito mock, which
 * tearDown clears again.
 */
package com.prinoren

import android.app.Activity
import android.os.Looper
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.dravirel.mrzj.GameLaunch
import com.dravirel.mrzj.UnityPlayerActivity
import com.prinoren.core.common.util.DebugUtils
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.starcore.pay.StarCoreStorePresenter
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.db.OrderDatabase
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.fragment.AlertBindFragment
import com.prinoren.ui.fragment.SelectHomeFragment
import com.prinoren.ui.fragment.WebViewFragment
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import server.SdkServer
import java.net.URL

/**
 * The game's PayRequest on the running game activity, against the server stand-in: the login
 * gate, the pay-channel page, web pay, and the store (Google Play billing, which can't be had
 * here): unpaid, or paid only where the test says so on the server. SDKDelegate's pay callbacks only
 * toast or log, so the answers are read there and from the server's order state.
 */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private lateinit var server: SdkServer
    private lateinit var game: UnityPlayerActivity

    @Before
    fun setUp() {
        server = SdkServer()
        server.start(SdkServer.DEFAULT_PORT)
        game = GameLaunch.launchInited().get()
        // Messages sent during launch are cleared before the test's own calls.
        UnityPlayer.clearSentMessages()
    }

    @After
    fun tearDown() {
        // The field is static (it is set with a null receiver), so a mock left in it would carry
        // over into the next test in this JVM.
        billingClient.set(null, null)
        server.stop()
    }

    /** StarCoreStorePresenter's client, which a test may replace with its own. */
    private val billingClient = StarCoreStorePresenter::class.java.getDeclaredField("billingClient").apply { isAccessible = true }

    /** The arguments of each call of the mock's method. */
    private fun calls(mock: Any, method: String) = mockingDetails(mock).invocations.filter { it.method.name == method }.map { it.arguments }

    /**
     * The JSON body is passed without its braces. The order number comes back as gameExt in the
     * success toast. The store product id is padded with spaces around gem_60, while the purchases
     * below carry gem_60 without them.
     */
    private fun pay(order: String) = game.GameCallInto(GameLaunch.call("SDKPlatform", "PayRequest",
        "\"product_name\":\"60 gems\",\"real_server\":\"1\",\"server_name\":\"S1\",\"role_id\":\"r1\",\"role_name\":\"Hero\"," +
            "\"role_level\":\"10\",\"order_num\":\"$order\",\"pay_money\":5.99,\"appstore_product_id\":\" gem_60 \""))

    /** What SDKDelegate.onPayFail logged, newest last. */
    private fun payFails() = ShadowLog.getLogsForTag("SDKDelegate").map { it.msg }.filter { it.startsWith("支付失败") }

    /**
     * Finds a view by its resource name inside the page's current fragment, and throws if the page
     * has no fragment yet.
     */
    private fun view(ui: SdkUiActivity, name: String): View =
        ui.getCurFragment()!!.requireView().findViewById(ResourceUtil.findViewIdByName(name))

    /** The game's login: a guest on the login page, the bind prompt skipped. */
    private fun login() {
        game.GameCallInto(GameLaunch.call("SDKPlatform", "LoginRequest", null))
        var ui: Activity? = null
        // Keeping the first page found means startNext is called only until a page appears.
        GameLaunch.waitFor({ ui = ui ?: GameLaunch.startNext(); ui != null }, 5000)
        val page = ui as SdkUiActivity
        view(page, "checkbox_agreement").performClick()
        view(page, "btn_login_guest").performClick()
        GameLaunch.waitFor({ page.getCurFragment() is AlertBindFragment }, 5000)
        view(page, "skip_btn").performClick()
        // Returns only after the game has its LoginRequest answer, so a pay that follows login()
        // runs on a logged-in SDK.
        GameLaunch.awaitAnswer("SDKPlatform", "LoginRequest", 0, 5000)
    }

    /** The SDK page the pay opened. */
    private fun nextPage(): SdkUiActivity {
        var ui: Activity? = null
        GameLaunch.waitFor({ ui = ui ?: GameLaunch.startNext(); ui != null }, 5000)
        return ui as SdkUiActivity
    }

    /**
     * Reads the order's JSON from the server's notify endpoint; the tests match its status field,
     * which is created before payment and done after it.
     */
    private fun orderState(platformOrderId: String): String =
        URL("http://127.0.0.1:${SdkServer.DEFAULT_PORT}/sdk/Pay/notify?platformOrderId=$platformOrderId").readText()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun mgLogs() = ShadowLog.getLogsForTag("MgLog").map { it.msg }

    /** The server's id of the last order, from the SDK's own log (as `setprop log.tag.mglog true` turns it on). */
    private fun orderIdLogged() = mgLogs().last { it.startsWith("answer ") && it.contains("/sdk/Pay/order") }
        .substringAfter("\"platformOrderId\":\"").substringBefore("\"")

    @Test
    fun payNeedsLogin() {
        // Login state lives in a shared LiveData that can outlast a test, so an earlier login is
        // undone first and the test waits until the value clears.
        if (CommonDataDepot.loginResultLiveData.value != null) {
            game.GameCallInto(GameLaunch.call("SDKPlatform", "LoginOut", null))
            GameLaunch.waitFor({ CommonDataDepot.loginResultLiveData.value == null }, 5000)
        }
        pay("g-0")
        GameLaunch.waitFor({ payFails().isNotEmpty() }, 3000)
        // The request fails at once with code -1, and the next check confirms that no SDK page
        // opened.
        assertEquals("支付失败 code:-1 msg:Please log in first!", payFails().last())
        assertNull(GameLaunch.startNext())
    }

    /** The select page's "sub" is web pay: order, the server's pay page, paid (by the test), then verified. */
    @Test
    fun webPayPaidIsVerified() {
        // Turns on the SDK's log, which the logPurchase count below reads.
        DebugUtils.getInstance().enableLog(true)
        // With needPlay set and the sf key on, the pay goes to the select page rather than
        // straight to the store.
        server.config.needPlay = true
        server.config.platformAn["sf"] = true
        login()
        pay("g-1")
        val select = nextPage()
        assertTrue(select.getCurFragment() is SelectHomeFragment)
        view(select, "btn_select_sub").performClick()
        val web = nextPage()
        assertTrue(web.getCurFragment() is WebViewFragment)
        val page = shadowOf(web.getCurFragment()!!.requireView().findViewById<android.webkit.WebView>(
            ResourceUtil.findViewIdByName("webview"))).lastLoadedUrl
        // Everything after the key is taken as the id, so a page ending in ?platformOrderId=P1
        // gives P1.
        val orderId = page.substringAfter("platformOrderId=")
        // At this point the server holds the order but not its payment.
        assertTrue(orderState(orderId).contains("\"status\":\"created\""))

        // A second pay while this one runs is ignored: no select page, no order.
        pay("g-2")
        GameLaunch.waitFor({ true }, 500)
        assertNull(GameLaunch.startNext())

        // Nothing can be paid here: the test tells the server the order is paid.
        server.pay.markPaid(orderId)
        // Verification happens asynchronously, hence the longer wait; the toast names the game's
        // order g-1 as gameExt.
        GameLaunch.waitFor({ toast()?.startsWith("支付成功") == true }, 10000)
        assertEquals("支付成功 gameExt:g-1", toast())
        // Counting exact lines, rather than checking that one exists, shows the purchase event is
        // not logged twice.
        assertEquals(1, mgLogs().count { it.startsWith("logPurchase iap_events $orderId 6.0 USD") })
        assertTrue(orderState(orderId).contains("\"status\":\"done\""))
        // Both the logged amount and the points credited are 6, while the request sent pay_money
        // 5.99.
        assertEquals(6f, server.accounts.byUid(CommonDataDepot.loginResultLiveData.value!!.platformUId).vipPoints, 0.01f)
    }

    /** back = cancel, main = the pay_presenter store (no billing here: unpaid), pt = the platform's pay page. */
    @Test
    fun selectPageChoices() {
        server.config.needPlay = true
        // Enables the qd, sf and pt keys so the select page offers the buttons this test taps.
        server.config.platformAn.putAll(mapOf("qd" to true, "sf" to true, "pt" to true))
        login()
        // The uid is read right after login so the points check at the end can find the account.
        val uid = CommonDataDepot.loginResultLiveData.value!!.platformUId
        pay("g-3")
        view(nextPage(), "back").performClick()
        // Each choice adds one failure line, so the line count (1, then 2, then 3) tells which pay
        // has finished.
        GameLaunch.waitFor({ payFails().size == 1 }, 3000)
        assertEquals("支付失败 code:-10001 msg:cancel", payFails().last())

        pay("g-4")
        view(nextPage(), "btn_select_main").performClick()
        GameLaunch.waitFor({ payFails().size == 2 }, 5000)
        // There is no Play billing under Robolectric, so the store reports BILLING_UNAVAILABLE,
        // logs it with that code, and also shows it as a toast.
        assertEquals("支付失败 code:${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE} msg:Google Play billing is unavailable", payFails().last())
        assertEquals("Google Play billing is unavailable", toast())

        pay("g-5")
        view(nextPage(), "btn_select_pt").performClick()
        val web = nextPage()
        val page = shadowOf(web.getCurFragment()!!.requireView().findViewById<android.webkit.WebView>(
            ResourceUtil.findViewIdByName("webview"))).lastLoadedUrl
        // The platform page opens at the config's platfromAddress followed by ?data=; if the check
        // fails, the page address is the failure message.
        assertTrue(page, page.startsWith(server.config.addresses["platfromAddress"] + "?data="))
        GameLaunch.waitFor({ payFails().size == 3 }, 5000)
        assertEquals("支付失败 code:30001 msg:", payFails().last())
        // The pt path ends with code 30001 and an empty message, and no points are credited.
        assertEquals(0f, server.accounts.byUid(uid).vipPoints, 0.01f)
    }

    /** The store's purchase reaches the server's verify, which can't check it: unpaid, and the row is kept. */
    @Test
    fun storePurchaseFailsVerifyAndIsKept() {
        DebugUtils.getInstance().enableLog(true)
        login()
        val uid = CommonDataDepot.loginResultLiveData.value!!.platformUId
        // Without needPlay no select page opens: the pay goes to the store, finds no billing and
        // fails, but only after the server has created the order.
        pay("g-6")
        GameLaunch.waitFor({ payFails().isNotEmpty() }, 5000)
        // The order id is taken from the SDK's log of the server's order answer, because nothing
        // on screen shows it.
        val orderId = orderIdLogged()
        assertTrue(orderState(orderId).contains("\"status\":\"created\""))
        val dao = OrderDatabase.instance.inGameOrderDao()
        // The failed store start leaves no purchase row behind.
        assertTrue(io { dao.getAll() }.isEmpty())

        // Play hands the purchase over later (e.g. after the app restarted): twice, and one bought outside the game.
        val json = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_60\",\"purchaseState\":0,\"purchaseToken\":\"tok-1\"," +
            "\"obfuscatedAccountId\":\"$uid\",\"obfuscatedProfileId\":\"$orderId\"}"
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The same purchase arrives twice; the next one carries no account or profile ids, so
        // nothing links it to a game order.
        repeat(2) { StarCoreStorePresenter.onPurchasesUpdated(ok, mutableListOf(Purchase(json, "sig-1"))) }
        StarCoreStorePresenter.onPurchasesUpdated(ok, mutableListOf(Purchase("{\"productId\":\"gem_60\",\"purchaseState\":0,\"purchaseToken\":\"tok-2\"}", "sig-2")))
        // Waits for one verify log line per purchase delivered, three in all.
        GameLaunch.waitFor({ ShadowLog.getLogsForTag("MgLog").count { it.msg.startsWith("verify ") } >= 3 }, 5000)
        assertTrue(ShadowLog.getLogsForTag("MgLog").any { it.msg == "verify $orderId: 30015 The purchase could not be verified" })
        // The duplicate delivery collapses into a single in-game row, which stays because
        // verification failed.
        assertEquals(listOf("sig-1"), io { dao.getAll() }.map { it.purchaseSign })
        // The purchase without ids goes to the outside-game table and is found there by its
        // signature.
        assertEquals("sig-2", io { OrderDatabase.instance.outsideGameOrderDao().findByOrderId("sig-2") }?.purchaseSign)
        assertTrue(orderState(orderId).contains("\"status\":\"created\""))
        // The order stays created and no points are credited.
        assertEquals(0f, server.accounts.byUid(uid).vipPoints, 0.01f)
    }

    /**
     * Play (a test double: ready, its purchase screen left open) hands over the purchase of the order
     * being paid; the test registers it paid on the server: verified, its row removed, consumed, the
     * pay event sent once, and the game's pay succeeds.
     */
    @Test
    fun storePurchaseRegisteredPaidIsVerifiedAndConsumed() {
        DebugUtils.getInstance().enableLog(true)
        val play = mock(BillingClient::class.java)
        // Reporting ready lets the presenter go on with the mock as its client.
        `when`(play.isReady).thenReturn(true)
        // Replaces the presenter's static client before any pay runs.
        billingClient.set(null, play)
        login()
        val uid = CommonDataDepot.loginResultLiveData.value!!.platformUId
        pay("g-7")
        // A product query on the mock shows the order exists and the store flow has started; the
        // mock never answers, so the purchase screen stays open.
        GameLaunch.waitFor({ calls(play, "queryProductDetailsAsync").isNotEmpty() }, 5000)
        val orderId = orderIdLogged()

        // From here on, the server accepts a purchase signed sig-7 as paid.
        server.pay.registerPaidPurchase("sig-7")
        val json = "{\"orderId\":\"GPA.7\",\"productId\":\"gem_60\",\"purchaseState\":0,\"purchaseToken\":\"tok-7\"," +
            "\"obfuscatedAccountId\":\"$uid\",\"obfuscatedProfileId\":\"$orderId\"}"
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        StarCoreStorePresenter.onPurchasesUpdated(ok, mutableListOf(Purchase(json, "sig-7")))
        GameLaunch.waitFor({ toast()?.startsWith("支付成功") == true }, 10000)
        assertEquals("支付成功 gameExt:g-7", toast())
        assertTrue(io { OrderDatabase.instance.inGameOrderDao().getAll() }.isEmpty())
        // The list must equal exactly [tok-7], so the purchase is consumed once, with its own
        // token.
        GameLaunch.waitFor({ calls(play, "consumeAsync").map { (it[0] as ConsumeParams).purchaseToken } == listOf("tok-7") }, 5000)
        assertEquals(1, mgLogs().count { it.startsWith("logPurchase iap_events $orderId 6.0 USD") })
        assertTrue(orderState(orderId).contains("\"status\":\"done\""))
        // Success credits the account with 6 points, the same figure as the web pay.
        assertEquals(6f, server.accounts.byUid(uid).vipPoints, 0.01f)
    }

    /** Room refuses the main thread. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
}
