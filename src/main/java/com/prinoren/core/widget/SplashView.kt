/*
 * Covers the activity's decor view with an image while a game loads, steps through the frames of
 * the "launch_screens" drawable, and then fades out. All state lives in the companion. show adds
 * the view and sets the timing, tick polls every 25 ms to advance curTime and the drawable level,
 * and closeSplash fades, removes the view and fires the listener. onGameReady may come before or
 * after showSplashView. The splash closes once the minimum time has passed and the game is ready,
 * or once the limit is reached.
 */
package com.prinoren.core.widget

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler

/**
 * 闪屏界面。
 */
class SplashView : AppCompatImageView {

    interface SplashFinishListener {
        fun onFinish()
    }

    companion object {
        private var splashView: SplashView? = null
        private var gameReady = false
        /**
         * miniTime, timeLimit and curTime are in milliseconds, and tick adds 25 to curTime per
         * step.
         */
        private var miniTime = 0
        private var timeLimit = 10000
        private var curTime = 0

        private var splashFinishListener: SplashFinishListener? = null

        /**
         * 标记游戏已加载完成，闪屏达到最小显示时间后即可关闭。
         */
        fun onGameReady() {
            gameReady = true
            MgLog.d("游戏加载完成")
        }

        @JvmStatic
        fun showSplashView(activity: Activity, splashFinishListener: SplashFinishListener?) {
            this.splashFinishListener = splashFinishListener
            val decorView = activity.window.decorView
            show(decorView as ViewGroup, activity)
        }

        /**
         * 闪屏每帧的最小显示时间：1600 ms
         * 闪屏显示的限制时间，默认 10 s
         */
        private fun show(viewGroup: ViewGroup, context: Context) {
            // A second call while a splash exists adds nothing, though showSplashView has already
            // replaced the listener.
            if (splashView == null) {
                curTime = 0
                // If the game is already ready, no view is created, and closeSplash calls the
                // listener directly.
                if (gameReady) {
                    miniTime = 0
                    timeLimit = 0
                    closeSplash()
                    return
                }
                splashView = SplashView(context)
                splashView?.setBackgroundResource(
                    ResourceUtil.findDrawableIdByName(
                        "launch_screens"
                    )
                )
                viewGroup.addView(splashView)
                var childCount = 1
                // The frame count comes from the background's DrawableContainerState. A background
                // of another kind fails the cast or gives null, which leaves one frame.
                try {
                    var stateList =
                        (splashView?.background?.constantState as DrawableContainer.DrawableContainerState?)
                    childCount = stateList?.childCount ?: 1
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                // With 8 frames miniTime is 12800 ms, which raises a 10000 ms timeLimit to 12800.
                // A single frame uses 1600 ms and 10000 ms.
                if (childCount > 1) {
                    miniTime = childCount * 1600
                    timeLimit = if (miniTime > timeLimit) miniTime else timeLimit
                } else {
                    miniTime = 1600
                    timeLimit = 10000
                }
                tick(childCount)
            }
        }

        private fun tick(count: Int) {
            RunnableHandler.postDelayed({
                curTime += 25
                // && binds tighter than ||, so reaching timeLimit closes the splash even while the
                // game is not ready.
                if (curTime >= miniTime && gameReady || curTime >= timeLimit) {
                    closeSplash()
                } else {
                    val curTag = splashView?.tag ?: 0
                    // Each frame lasts miniTime / count. With 4 frames (6400 ms), curTime 3200
                    // gives target 3. The tag check keeps the level and animations from being
                    // reset on every tick.
                    val target = curTime / (miniTime / count) + 1
                    if (curTag !is Int || target != curTag) {
                        // Once curTime passes miniTime without the game being ready, the level
                        // stays on the last frame.
                        if (target <= count) {
                            splashView?.tag = target
                            splashView?.background?.level = target
                            val curDrawable = splashView?.background?.current
                            // Only the AnimatedVectorDrawable layers of a LayerDrawable frame are
                            // started.
                            if (curDrawable is LayerDrawable) {
                                val layersCount = curDrawable.numberOfLayers
                                for (layer in 0 until layersCount) {
                                    val drawable = curDrawable.getDrawable(layer)
                                    if (drawable is AnimatedVectorDrawable) {
                                        drawable.start()
                                    }
                                }
                            }
                        }
                    }
                    tick(count)
                }
            }, 25)
        }

        private fun closeSplash() {
            MgLog.d("闪屏关闭了, miniTime:$miniTime timeLimit:$timeLimit curTime:$curTime gameReady:$gameReady")
            if (splashView != null) {
                // Fades alpha linearly from 1 to 0 over 200 ms, and stops early if splashView has
                // been cleared meanwhile.
                var animator = ValueAnimator.ofFloat(0f, 1f)
                animator.interpolator = LinearInterpolator()
                animator.duration = 200
                animator.addUpdateListener {
                    val fraction = it.animatedValue as Float
                    if (splashView == null) {
                        it.cancel()
                    } else if (fraction < 1) {
                        splashView?.alpha = 1 - fraction
                    } else {
                        it.cancel()
                        splashView?.alpha = 0f
                        // After a further 50 ms the view is removed, and the listener is fired and
                        // cleared so it runs at most once.
                        RunnableHandler.postDelayed(Runnable {
                            if (splashView != null) {
                                splashView?.removeFromParent()
                                splashView = null
                            }
                            splashFinishListener?.onFinish()
                            splashFinishListener = null
                        }, 50)
                    }
                }
                animator.start()
            } else {
                splashFinishListener?.onFinish()
                splashFinishListener = null
            }
        }
    }

    constructor(context: Context) : super(context) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        // The view draws through a hardware layer using an anti-aliased, bitmap-filtering paint.
        setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        scaleType = ImageView.ScaleType.FIT_XY
    }


    /**
     * Clears the image drawable and detaches the view. closeSplash calls it only while splashView
     * is non-null.
     */
    private fun removeFromParent() {
        splashView!!.setImageDrawable(null)
        val parent = parent
        if (parent != null) {
            val viewGroup = parent as ViewGroup
            viewGroup.removeView(this)
        }
    }
}
