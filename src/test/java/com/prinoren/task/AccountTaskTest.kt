package com.prinoren.task

import android.app.Application
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.task.bean.request.BindPtData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.SdkServer

/** The task layer against the server stand-in on 127.0.0.1:18765 (the sdk_url_base string). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountTaskTest {
    private lateinit var server: SdkServer

    @Before
    fun setUp() {
        ContextUtil.applicationContext = RuntimeEnvironment.getApplication()
        BasicInfo.instance.deviceId = "device-under-test"
        BasicInfo.instance.adjustAdId = "adjust-under-test"
        server = SdkServer()
        server.start(SdkServer.DEFAULT_PORT)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun bindAreaAndVip() = runBlocking {
        val guest = UserTaskPresenter.guestLogin()
        val email = "bind@example.com"
        assertTrue(UserTaskPresenter.sendEmailCode(email, 3).res.isSuccess)
        val bound = UserTaskPresenter.bindPt(BindPtData().apply {
            accountType = guest.platformId; this.email = email; password = "pw123456"
            verifyCode = server.accounts.lastCode("email:3", email)!!
            platformUId = guest.platformUId; authToken = guest.authToken
        })
        assertTrue(bound.res.isSuccess)
        assertEquals(email, bound.email)

        assertTrue(UserTaskPresenter.sendSms(guest.platformUId, guest.authToken, "86", "13800000000").res.isSuccess)
        val code = server.accounts.lastCode("sms", "+86 13800000000")!!
        assertTrue(UserTaskPresenter.bindPhone(guest.platformUId, guest.authToken, "86", "13800000000", code).res.isSuccess)
        assertEquals("(+86) 13800000000", UserTaskPresenter.ptLogin(email, "pw123456").phone)

        val areas = UserTaskPresenter.getArea(guest.authToken)
        assertTrue(areas.res.isSuccess)
        assertTrue(areas.areaJson!!.any { it.areaCode == 86 })

        val login = UserTaskPresenter.ptLogin(email, "pw123456")
        CommonDataDepot.loginResultLiveData.value = login
        assertEquals(0f, VipTaskPresenter.getVipPoint().vipPoints)
        assertEquals(40007, VipTaskPresenter.getGift().res.code)
        server.accounts.byUid(login.platformUId).vipPoints = 150f
        assertEquals(150f, VipTaskPresenter.getVipPoint().vipPoints)
        val gift = VipTaskPresenter.getGift()
        assertTrue(gift.res.isSuccess)
        assertEquals(gift.giftCode, VipTaskPresenter.getGift().giftCode)
    }
}
