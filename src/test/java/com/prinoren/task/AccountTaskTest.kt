package com.prinoren.task

import android.app.Application
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.expand.toMd5Pwd
import com.prinoren.core.common.inf.ThirdAuthResult
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.task.bean.request.BindPtData
import com.prinoren.task.bean.request.RegisterData
import com.prinoren.task.bean.request.ReqInitData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    fun initAnswersFromConfig() = runBlocking {
        server.config.sdkConfigVersion = 7
        server.config.continent = "Europe"
        val result = InitTaskPresenter.sdkInit(ReqInitData())
        assertTrue(result.res.isSuccess)
        assertEquals(7, result.sdkConfigVersion)
        assertEquals("Europe", result.continent)
        assertEquals(server.config.vipTiers.size, result.vipPoints!!.size)
        assertNotNull(server.devices["device-under-test"])
    }

    @Test
    fun guestQuickAndThirdLogin() = runBlocking {
        val guest = UserTaskPresenter.guestLogin()
        assertTrue(guest.res.isSuccess)
        assertEquals(PlatformDef.GUEST.platformId, guest.platformId)
        assertFalse(guest.isNoNeedBind)
        // The same device gets the same account back.
        assertEquals(guest.platformUId, UserTaskPresenter.guestLogin().platformUId)

        val quick = UserTaskPresenter.quickLogin(UserTaskPresenter.guestLogin().platformToken)
        assertTrue(quick.res.isSuccess)
        assertEquals(PlatformDef.QUICK.platformId, quick.platformId)
        assertEquals(guest.platformUId, quick.platformUId)
        assertEquals(40005, UserTaskPresenter.quickLogin("not-a-token").res.code)

        val gp = UserTaskPresenter.thirdLogin(PlatformDef.GP.platformId, ThirdAuthResult("g-1", "id-token"))
        assertTrue(gp.res.isSuccess)
        assertEquals("g-1", gp.thirdUId)
        assertTrue(gp.isNoNeedBind)
    }

    @Test
    fun registerLoginAndPasswords() = runBlocking {
        val email = "player@example.com"
        assertTrue(UserTaskPresenter.sendEmailCode(email, 1).res.isSuccess)
        val wrong = UserTaskPresenter.register(RegisterData().apply {
            this.email = email; password = "secret1"; verifyCode = "000000x"
        })
        assertEquals(40004, wrong.res.code)
        val registered = UserTaskPresenter.register(RegisterData().apply {
            this.email = email; password = "secret1"; verifyCode = server.accounts.lastCode("email:1", email)!!
        })
        assertTrue(registered.res.isSuccess)
        assertEquals(email, registered.email)

        // The saved MD5 works like the typed password.
        assertTrue(UserTaskPresenter.ptLogin(email, "secret1").res.isSuccess)
        val login = UserTaskPresenter.ptLogin(email, "secret1".toMd5Pwd())
        assertTrue(login.res.isSuccess)
        assertEquals(40002, UserTaskPresenter.ptLogin(email, "wrong").res.code)

        assertEquals(40006, UserTaskPresenter.changePwd(login.platformUId, login.authToken, "nope", "secret2").res.code)
        assertTrue(UserTaskPresenter.changePwd(login.platformUId, login.authToken, "secret1", "secret2").res.isSuccess)
        assertTrue(UserTaskPresenter.ptLogin(email, "secret2").res.isSuccess)

        assertTrue(UserTaskPresenter.sendEmailCode(email, 2).res.isSuccess)
        val find = UserTaskPresenter.findPwd(email, server.accounts.lastCode("email:2", email)!!)
        assertTrue(find.res.isSuccess)
        assertTrue(UserTaskPresenter.resetPwd(email, find.updatePassToken!!, "secret3").res.isSuccess)
        assertTrue(UserTaskPresenter.ptLogin(email, "secret3").res.isSuccess)
        assertFalse(UserTaskPresenter.resetPwd(email, find.updatePassToken!!, "secret4").res.isSuccess)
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

    @Test
    fun noServerIsNoResponse() = runBlocking {
        server.stop()
        assertEquals(CommonStatusCode.FAIL_NORESPONE.code, UserTaskPresenter.guestLogin().res.code)
    }
}
