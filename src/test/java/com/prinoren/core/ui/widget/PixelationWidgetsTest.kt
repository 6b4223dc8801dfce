/*
 * Builds the pixelation text views straight from the application context, or from attribute sets
 * made with Robolectric. It checks that their text size and compound icons scale by countPow and
 * that ktag markup becomes RadiusBgSpan spans. It also checks that ResourceUtil inflates layouts
 * and reads missing metadata as empty values. No server or SDK launch is needed.
 */
package com.prinoren.core.ui.widget

import android.R.attr.drawableLeft
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.text.Spanned
import android.widget.TextView
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.ui.R
import com.prinoren.ui.widget.LoginSuccessTips
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scaled text views and the resource reader the SDK pages are built from. */
@RunWith(RobolectricTestRunner::class)
class PixelationWidgetsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Turns pairs of attribute id and value into an AttributeSet, as a layout would pass them to a
     * view's constructor.
     */
    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun viewsMadeInCodeScaleTheirTextSize() {
        val text = PixelationTextView(context).apply { setPixelationTextSize(20f) }
        val checked = PixelationCheckedTextView(context).apply { setPixelationTextSize(20f) }
        // A size set in code is scaled once by countPow; with a factor of 1.5, for example, 20
        // would become 30.
        assertEquals(20f * countPow(text), text.textSize, 0.01f)
        assertEquals(20f * countPow(checked), checked.textSize, 0.01f)
        // A login tip made while an earlier one was never shown takes its place.
        LoginSuccessTips(context)
        // The second tip is made while the first was never shown; the test passes as long as this
        // does not throw.
        LoginSuccessTips(context)
    }

    @Test
    fun compoundIconsKeepTheirSizeOrTakeTheIconSize() {
        val icon = drawableLeft to "@drawable/icon_login_guest"
        for (view in listOf(PixelationTextView(context, attrs(icon)), PixelationCheckedTextView(context, attrs(icon)))) {
            // Icons given as attributes get bounds even without an icon size, so they draw.
            assertFalse(view.compoundDrawables[0].bounds.isEmpty)
        }
        // A state list keeps each state's picture, at the icon size.
        val tab = PixelationTextView(context, attrs(drawableLeft to "@drawable/sdkui_tab_bg", R.attr.icon_width to "24"))
        val original = context.getDrawable(ResourceUtil.findDrawableIdByName("sdkui_tab_bg")) as StateListDrawable
        val rebuilt = tab.compoundDrawables[0] as StateListDrawable
        assertEquals(original.stateCount, rebuilt.stateCount)
        rebuilt.state = intArrayOf(android.R.attr.state_checked)
        assertSame(rebuilt.getStateDrawable(0), rebuilt.current)
        // The expected side is the icon_width of 24 times countPow, truncated; a factor of 1.5
        // would give 36.
        val side = (24 * countPow(tab)).toInt()
        assertEquals(side, rebuilt.current.bounds.width())
        // Both the picture for the selected state and the list itself take that square size.
        assertEquals(side, rebuilt.bounds.height())
    }

    @Test
    fun ktagsTakeQuotedColors() {
        val html = "<ktag kBgColor=\"#112233\" kFgColor='#445566'>A</ktag>"
        val text = PixelationTextView(context).apply { setHtml(html) }.text as Spanned
        // One ktag gives exactly one background span, whichever quote style its attributes use.
        val span = text.getSpans(0, text.length, RadiusBgSpan::class.java).single()
        // bgColor is private, so it is read by reflection.
        val bg = RadiusBgSpan::class.java.getDeclaredField("bgColor").apply { isAccessible = true }
        assertEquals(Color.parseColor("#112233"), bg.getInt(span))
        val checked = PixelationCheckedTextView(context).apply { setHtml(html) }.text as Spanned
        assertEquals(1, checked.getSpans(0, checked.length, RadiusBgSpan::class.java).size)
    }

    @Test
    fun layoutsInflateAndMetaDataReadersTakeAnAppWithoutMetaData() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(ResourceUtil.findLayoutByName(activity, "item_select") is TextView)

        // With the application's metadata removed, each reader falls back to an empty string,
        // zero, false or an empty array.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = null
        assertEquals("", ResourceUtil.getApplicationMetaData("channelId"))
        assertEquals(0, ResourceUtil.getApplicationIntMetaData("channelId"))
        assertEquals(0L, ResourceUtil.getApplicationLongMetaData("channelId"))
        assertFalse(ResourceUtil.getApplicationMetaBooleanData("channelId"))
        assertEquals(0, ResourceUtil.getApplicationMetaData(arrayOf("channelId"))!!.length())
    }
}
