/*
 * Schedules work on java.util.Timer threads; values reach observers through postValue, which is
 * required off the main thread.
 */
package com.prinoren.core.common.util

import androidx.lifecycle.MutableLiveData
import java.util.Timer
import java.util.TimerTask

/** Timers for the code-resend countdowns and polling. */
object CountDown {

    /** Posts max, max-1, ... 0 into cd, one a second, on a new timer. */
    @JvmStatic
    fun startCount(max: Int, cd: MutableLiveData<Int>) {
        startCount(max, cd, Timer())
    }

    /** Posts max, max-1, ... 0 into cd, one a second, on the given timer (cancelled at 0). */
    @JvmStatic
    fun startCount(max: Int, cd: MutableLiveData<Int>, timer: Timer) {
        var cur = max
        // With max 3, the task posts 3 at once, then 2, 1 and 0 one second apart, and cancels the
        // timer along with the 0; a negative max posts once and cancels.
        timer.schedule(object : TimerTask() {
            override fun run() {
                cd.postValue(cur)
                if (cur <= 0) {
                    // A cancelled Timer rejects new schedules, so a timer passed in cannot be
                    // reused after the count ends.
                    timer.cancel()
                }
                cur--
            }
        }, 0, 1000)
    }

    /** Runs block after delay ms and then every period ms until the timer is cancelled. */
    @JvmStatic
    fun startCount(timer: Timer, delay: Long, period: Long, block: () -> Unit) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                block()
            }
        }, delay, period)
    }

    @JvmStatic
    fun cancel(timer: Timer?) {
        timer?.cancel()
    }
}
