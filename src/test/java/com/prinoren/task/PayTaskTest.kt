package com.prinoren.task

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.starcore.pay.StarCorePayPresenter
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.db.InGameOrder
import com.prinoren.task.db.OrderDatabase
import com.prinoren.task.db.OutsideGameOrder
import com.prinoren.task.inf.StorePayResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.SdkServer
import java.net.HttpURLConnection
import java.net.URL

/** Orders, web pay, store pay and the order database against the server stand-in on 127.0.0.1:18765. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@OptIn(DelicateCoroutinesApi::class)
class PayTaskTest {
    private lateinit var server: SdkServer

    @Before
    fun setUp() {
        ContextUtil.applicationContext = RuntimeEnvironment.getApplication()
        BasicInfo.instance.deviceId = "device-under-test"
        server = SdkServer()
        server.start(SdkServer.DEFAULT_PORT)
    }

    @After
    fun tearDown() {
        server.stop()
        io { OrderDatabase.instance.clearAllTables() }
    }

    private fun payment(): PaymentInfo {
        val account = server.accounts.issueTokens(server.accounts.create(2))
        val info = PaymentInfo.Builder().productCode("gem_60").gameOrderId("g-1").gameExt("ext-1")
            .amount(6).currency("USD").productName("60 gems").build()
        info.platformUId = account.platformUId
        info.authToken = account.authToken
        return info
    }

    /** Room refuses the main thread. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs a pay call off the main thread while the main looper keeps turning. */
    private fun <T> whileLooping(block: suspend () -> T): T {
        val job: Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
        val deadline = System.currentTimeMillis() + 20000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return runBlocking { job.await() }
    }

    @Test
    fun orderRowsKeptAndRemoved() = io {
        val db = OrderDatabase.instance
        val inGame = InGameOrder("PO-1", "gem_60", "{\"orderId\":\"1\"}", "sign-1", 6, "USD")
        db.inGameOrderDao().insertAll(inGame, InGameOrder("PO-2", "gem_120", "{}", "sign-2", 12, "USD"))
        assertEquals(inGame, db.inGameOrderDao().findByOrderId("PO-1"))
        assertEquals(listOf("PO-2"), db.inGameOrderDao().loadAllByIds(listOf("gem_120")).map { it.platformOrderId })
        db.inGameOrderDao().delete(inGame)
        assertNull(db.inGameOrderDao().findByOrderId("PO-1"))
        assertEquals(1, db.inGameOrderDao().getAll().size)

        val outside = OutsideGameOrder("gem_60", "{}", "sign-3")
        db.outsideGameOrderDao().insertAll(outside)
        assertEquals(outside, db.outsideGameOrderDao().findByOrderId("sign-3"))
        db.outsideGameOrderDao().delete(outside)
        assertTrue(db.outsideGameOrderDao().getAll().isEmpty())
    }

    @Test
    fun orderNeedsLogin() = runBlocking {
        val info = payment()
        info.authToken = "not-a-token"
        val order = PayTaskPresenter.createOrder(info)
        assertFalse(order.res.isSuccess)
        assertNull(order.webPlayAddress)
    }

    @Test
    fun webPayPaidOnThePage() {
        val info = payment()
        val order = runBlocking { PayTaskPresenter.createOrder(info) }
        assertTrue(order.res.isSuccess)
        val page = order.webPlayAddress!!
        assertTrue(page.startsWith("http://127.0.0.1:${SdkServer.DEFAULT_PORT}/sdk/Pay/webPay"))
        // The user presses Pay on the page.
        val pay = URL(page.replace("/sdk/Pay/webPay?", "/sdk/Pay/webPay/pay?")).openConnection() as HttpURLConnection
        pay.requestMethod = "POST"
        assertEquals(200, pay.responseCode)
        val result: StorePayResult = whileLooping { PayTaskPresenter.awaitPayResult(info) }
        assertEquals(CommonStatusCode.SUCCESS.code, result.code)
        assertEquals(order.platformOrderId, result.platformOrderId)
        assertEquals("ext-1", result.gameExt)
        assertEquals(6f, server.accounts.byUid(info.platformUId).vipPoints, 0.01f)
    }

    @Test
    fun storePurchaseFailsVerifyAndIsKept() {
        val info = payment()
        val order = runBlocking { PayTaskPresenter.createOrder(info) }
        val id = order.platformOrderId!!
        PayTaskPresenter.onStoreLaunched()
        runBlocking {
            PayTaskPresenter.onStorePayResult(id, "gem_60", CommonStatusCode.SUCCESS.code, null, "{\"productId\":\"gem_60\"}", "sig")
        }
        val result = whileLooping { PayTaskPresenter.awaitPayResult(info) }
        assertFalse(result.code == CommonStatusCode.SUCCESS.code)
        assertNotNull(io { OrderDatabase.instance.inGameOrderDao().findByOrderId(id) })
    }

    @Test
    fun storePayWithoutPlayStaysUnpaid() {
        val activity: Activity = Robolectric.buildActivity(Activity::class.java, Intent("com.prinoren.action.main")).setup().get()
        ContextUtil.addActivity(activity, true)
        val info = payment()
        val result = whileLooping { StarCorePayPresenter.instance.pay(activity, info) }
        assertFalse(result.code == CommonStatusCode.SUCCESS.code)
        assertNotNull(result.platformOrderId)
        assertTrue(io { OrderDatabase.instance.inGameOrderDao().getAll() }.isEmpty())
    }
}
