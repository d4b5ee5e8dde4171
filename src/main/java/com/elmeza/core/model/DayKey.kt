package com.elmeza.core.model

import java.util.Calendar

/**
 * A calendar-day key (yyyymmdd) read from the device clock.
 */
object DayKey {
    fun today(): Long {
        val cal = Calendar.getInstance()
        return of(cal)
    }

    private fun of(cal: Calendar): Long {
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is zero-based, hence the +1. As plain numbers the keys sort in day order,
        // in the device's default time zone.
        return y * 10_000L + m * 100L + d
    }
}
