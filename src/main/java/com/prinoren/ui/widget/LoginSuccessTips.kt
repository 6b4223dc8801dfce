/*
 * Shows a temporary banner with an icon and a text line over an activity, then removes it after
 * its animation. The constructor inflates the layout and detaches any earlier tip held in the
 * companion reference. It then lowers the banner below a display cutout if needed and applies the
 * styled attributes. show() adds the view to the decor view, fills in the icon and text, and runs
 * the "tips_show" animation. When that animation ends, the shared reference is cleared and the
 * view removes itself from its parent.
 */
package com.prinoren.ui.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.core.ui.widget.PixelationImageView
import com.prinoren.core.ui.widget.PixelationLinearLayout
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.ui.R

class LoginSuccessTips : PixelationLinearLayout {
    companion object{
        /**
         * Holds the most recently built tip. It is set in init and cleared either when a newer tip
         * evicts it or when its show animation ends.
         */
        var loginSuccessTips:LoginSuccessTips? = null
    }
    lateinit var tips:PixelationLinearLayout
    private lateinit var loginTipsIcon:PixelationImageView
    private lateinit var loginTipsName:PixelationTextView

    constructor(context: Context, attr: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attr,
        defStyle
    ) {
        init(context,attr)
    }

    private fun init(context:Context,attr: AttributeSet?){
        // Only one tip is kept at a time: detach the previous one
        loginSuccessTips?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            loginSuccessTips = null
        }
        loginSuccessTips = this
        LayoutInflater.from(context).inflate(R.layout.tips_login_success,this,true)
        tips = findViewById(R.id.tips)
        // In portrait with a used cutout, keep the tip below the notch
        if(!ScreenUtil.getInstance(context).isLandscape(context)&&ScreenUtil.getInstance(context).isHasCutout()&&ScreenUtil.getInstance(context).isUseCutout()){
            // A null notch height counts as 0, so the margin is left unchanged.
            val notchHeight = (ScreenUtil.getInstance(context).getNotchHeight()?:0).toFloat()
            // Compares the notch height with the margin multiplied by pow. With notch 90, margin
            // 20 and pow 3: 60 < 90, so the margin becomes 90 / 3 = 30.
            if(notchHeight>tips.designMarginTop*tips.pow){
                tips.designMarginTop = (notchHeight/tips.pow).toInt()
            }
        }
        loginTipsIcon = findViewById(R.id.tips_icon)
        loginTipsName = findViewById(R.id.tips_name)
        setBackgroundColor(Color.TRANSPARENT)
        orientation = VERTICAL
        attr?.let {
            // A missing or zero tips_icon_width keeps the layout's size. A positive value sets
            // both width and height, so the icon becomes square.
            var typedArray = context.obtainStyledAttributes(it, intArrayOf(R.attr.tips_icon_width))
            var size = typedArray.getInt(0,0)
            if(size>0){
                loginTipsIcon.design_width = size
                loginTipsIcon.design_height = size
            }
            typedArray.recycle()

            val nameArray = context.obtainStyledAttributes(it, intArrayOf(R.attr.tips_icon , R.attr.tips_name))
            // A resource id of 0 means the attribute is absent or not a reference. For the name,
            // the code then falls back to reading a literal string.
            if (nameArray.getResourceId(0,0) != 0){
                loginTipsIcon.setImageResource(nameArray.getResourceId(0,0))
            }
            if (nameArray.getResourceId(1,0) != 0){
                loginTipsName.setText(nameArray.getResourceId(1,0))
            }else{
                nameArray.getString(1)?.let { name->
                    loginTipsName.text = name
                }
            }

            typedArray = context.obtainStyledAttributes(it, intArrayOf(R.attr.tips_name_size))
            size = typedArray.getInt(0,0)
            if(size>0){
                loginTipsName.setPixelationTextSize(size.toFloat())
            }
            typedArray.recycle()

            typedArray = context.obtainStyledAttributes(it, intArrayOf(R.attr.tips_color))
            // An explicit transparent colour looks the same as a missing one here, so both cases
            // fall through to reading the attribute as text and parsing it.
            val color = typedArray.getColor(0, Color.TRANSPARENT)
            if(color!=Color.TRANSPARENT){
                loginTipsName.setTextColor(color)
            }else{
                typedArray.getString(0)?.let { colorText->
                    loginTipsName.setTextColor(Color.parseColor(colorText))
                }
            }
            typedArray.recycle()
            // nameArray stays open while the other arrays are read and recycled, so it is recycled
            // last.
            nameArray.recycle()
        }
    }

    /**
     * Attaches this view to the decor view, so each instance should be shown only once. addView
     * rejects a child that already has a parent.
     */
    fun show(activity: Activity,resourceId:Int,msg:String){
        (activity.window.decorView as ViewGroup).addView(this)
        loginTipsIcon.setImageResource(resourceId)
        loginTipsName.setHtml(msg)

        val showAnim = AnimationUtils.loadAnimation(activity, ResourceUtil.findAnimIdByName("tips_show"))
        showAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Clearing the reference first stops a later constructor from trying to detach
                // this view again.
                loginSuccessTips = null
                RunnableHandler.runOnUiThread {
                    (parent as? ViewGroup)?.removeView(this@LoginSuccessTips)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

        })
        // Only the inner tips container is animated. The transparent outer layout is the view that
        // gets removed when the animation ends.
        tips.startAnimation(showAnim)
    }
}
