package com.example.jinhaigang

import com.example.jinhaigang.util.TimeUtil
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parts of the sale countdown: days, hours within the day, minutes, seconds; none past the end. */
class TimeUtilTest {
    private fun parts(now: String, end: String?) =
        listOf(TimeUtil.getDays(now, end), TimeUtil.getHours(now, end), TimeUtil.getMinutes(now, end), TimeUtil.getSeconds(now, end))

    @Test
    fun splitsTheTimeLeftAndStopsAtTheEnd() {
        assertEquals(listOf(1L, 6L, 0L, 1L), parts("2026-12-17 10:00:00", "2026-12-18 16:00:01"))
        assertEquals(listOf(0L, 0L, 59L, 59L), parts("2026-12-17 10:00:01", "2026-12-17 11:00:00"))
        assertEquals(listOf(0L, 0L, 0L, 0L), parts("2026-12-17 10:00:00", "2026-12-17 09:00:00"))
        assertEquals(listOf(0L, 0L, 0L, 0L), parts("2026-12-17 10:00:00", null))
    }
}
