/*
 * Counts whole calendar days between two instants in the default time zone.
 */
package com.prinoren.core.common.util

import android.text.format.DateUtils
import java.util.Calendar

object TimeUtils {
    /** Calendar days (local time) from the day of `from` to the day of `to`. */
    @JvmStatic
    fun daysBetween(from: Long, to: Long): Int {
        fun dayStart(t: Long): Long = Calendar.getInstance().apply {
            timeInMillis = t
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Both ends are cut to local midnight, so 23:00 to 01:00 the next day gives 1. Rounding
        // absorbs 23- or 25-hour daylight-saving days. A `to` before `from` gives a negative
        // count.
        return Math.round((dayStart(to) - dayStart(from)) / DateUtils.DAY_IN_MILLIS.toDouble()).toInt()
    }
}
