/*
 * Checks the float center and the VIP center at the top of a one-tier VIP ladder. The server holds
 * a single tier V1 at 100 points with the float button on. A guest logs in, the account is given
 * 150 points, and both pages must then show 150 over MAX, level V1 and a full bar. The helpers
 * read views by resource name from the current fragment of the SdkUiActivity that next() picks up.
 */
package com.prinoren.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.dravirel.mrzj.GameLaunch
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.task.CommonDataDepot
import com.prinoren.ui.fragment.AlertBindFragment
import com.prinoren.ui.fragment.FloatCenterFragment
import com.prinoren.ui.fragment.VipCenterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.SdkServer
import server.ServerConfig

/**
 * The float and VIP centers when the server's config has a single VIP level and the points reach
 * it. Its own class: the SDK takes the config at its init, once per JVM.
 */
@RunWith(RobolectricTestRunner::class)
class VipTopLevelTest {
    /**
     * !! throws while no fragment is attached; callers wait for the page first or read it after
     * next().
     */
    private fun page(ui: Activity) = (ui as SdkUiActivity).getCurFragment()!!

    private fun view(ui: Activity, name: String): View =
        page(ui).requireView().findViewById(ResourceUtil.findViewIdByName(name))

    private fun text(ui: Activity, name: String) = (view(ui, name) as TextView).text.toString()

    private fun next(): Activity {
        var ui: Activity? = null
        // ui ?: startNext keeps the first activity found, so checking the condition again does not
        // take another one.
        GameLaunch.waitFor({ ui = ui ?: GameLaunch.startNext(); ui != null }, 10000)
        return ui!!
    }

    @Test
    fun singleLevelReachedShowsMax() {
        val server = SdkServer()
        // floatShow makes the float button appear on the game's window; it is clicked further
        // down.
        server.config.uiModel["floatShow"] = true
        server.config.vipTiers.clear()
        // One tier at 100 points: 150 points lies past it, so both pages show MAX and 100%.
        server.config.vipTiers.add(ServerConfig.Tier("V1", 100))
        server.start(SdkServer.DEFAULT_PORT)
        try {
            val game = GameLaunch.launchInited().get()
            // Each call is followed by a looper idle so the SDK's posted work runs before the next
            // step.
            val gameCall = { func: String, extra: String? ->
                game.GameCallInto(GameLaunch.call("SDKPlatform", func, extra))
                GameLaunch.idle()
            }
            gameCall("LoginRequest", null)
            val login = next()
            (view(login, "checkbox_agreement") as CheckBox).isChecked = true
            view(login, "btn_login_guest").performClick()
            GameLaunch.waitFor({ page(login) is AlertBindFragment }, 10000)
            view(login, "skip_btn").performClick()
            // Waits for the first LoginRequest answer (count 0 before it).
            GameLaunch.awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000)
            // The uid comes from the SDK's login result, so points can be set on that server
            // account.
            val uid = CommonDataDepot.loginResultLiveData.value!!.platformUId
            server.accounts.byUid(uid).vipPoints = 150f

            // Sends role data for the logged-in uid before the float center is opened.
            gameCall("SubmitExtendData", "\"type\":\"103\",\"user_id\":\"$uid\",\"real_server\":\"1\",\"server_name\":\"S1\"," +
                    "\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":3")
            val decor = game.window.decorView as ViewGroup
            (0 until decor.childCount).map { decor.getChildAt(it) }.last { it is ImageView }.performClick()
            GameLaunch.idle()
            var ui = next()
            assertTrue(page(ui) is FloatCenterFragment)
            // The points are loaded after the page opens, so the test waits for 150 before reading
            // the other fields.
            GameLaunch.waitFor({ text(ui, "vip_level_exp_progress") == "150" }, 10000)
            assertEquals("/ MAX", text(ui, "vip_level_exp_progress_next"))
            assertEquals("Level: V1", text(ui, "vip_account_level"))
            assertEquals("100%", text(ui, "progress_seek"))
            // Closes the float center before the VIP center is opened by its own game call.
            ui.onBackPressed()
            GameLaunch.idle()

            // This game call opens the VIP center directly.
            gameCall("6kwVipCenter", null)
            ui = next()
            assertTrue(page(ui) is VipCenterFragment)
            GameLaunch.waitFor({ text(ui, "vip_level_exp_progress") == "150" }, 10000)
            assertEquals("/ MAX", text(ui, "vip_level_exp_progress_next"))
            assertEquals("Level: V1", text(ui, "vip_account_level"))
            assertEquals("100%", text(ui, "progress_seek"))
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop()
        }
    }
}
