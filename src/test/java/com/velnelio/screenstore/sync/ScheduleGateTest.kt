/*
 * Tests ScheduleGate.shouldPlay with schedules whose time zone is a fixed GMT offset, chosen so
 * the local clock reads exactly the wanted hour. Because of this, the results do not depend on
 * when the test runs. Weekdays are numbered Monday=1 to Sunday=7.
 */
package com.velnelio.screenstore.sync

import com.velnelio.screenstore.app
import com.velnelio.screenstore.data.ManifestSchedule
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleGateTest {
    /** A zone whose clock now reads about [hour]:00. */
    private fun zoneAt(hour: Int): String {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Minutes from UTC to the wanted hour, folded into -720..719. Example: at 15:40 UTC, hour
        // 12 gives 720-900-40+720=500, and 500-720 = -220, which is GMT-03:40, where it is 12:00.
        val offset = Math.floorMod(hour * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720
        return "GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)
    }

    private fun plays(hour: Int, start: String, end: String, days: List<Int> = emptyList(), enabled: Boolean = true) =
        ScheduleGate.shouldPlay(ManifestSchedule(enabled, start, end, days, zoneAt(hour)))

    private fun todayAtNoon(): Int {
        val day = Calendar.getInstance(TimeZone.getTimeZone(zoneAt(12))).get(Calendar.DAY_OF_WEEK)
        // Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7: MONDAY (2) becomes 1 and
        // SUNDAY becomes 7.
        return if (day == Calendar.SUNDAY) 7 else day - 1
    }

    @Test
    fun windowPlaysInsideAndSleepsOutside() {
        assertEquals(listOf(true, false, false), listOf(12, 23, 7).map { plays(it, "08:00", "22:00") })
    }

    @Test
    fun windowCrossingMidnightPlaysOnBothSides() {
        // 22:00 to 08:00 wraps past midnight, so 23:00 and 01:00 play and noon does not.
        assertEquals(listOf(true, true, false), listOf(23, 1, 12).map { plays(it, "22:00", "08:00") })
    }

    @Test
    fun onlyListedDaysPlayUnlessTheListIsEmptyOrTheScheduleDisabled() {
        // The next weekday in the same numbering, with 7 wrapping to 1.
        val other = todayAtNoon() % 7 + 1
        assertEquals(true, plays(12, "08:00", "22:00", listOf(todayAtNoon())))
        assertEquals(false, plays(12, "08:00", "22:00", listOf(other)))
        assertEquals(true, plays(12, "08:00", "22:00", emptyList()))
        // A disabled schedule plays even outside its window on an unlisted day.
        assertEquals(true, plays(23, "08:00", "22:00", listOf(other), enabled = false))
    }

    @Test
    fun storedScheduleIsReadAndAnythingUnreadablePlays() {
        val prefs = app.devicePrefs
        val stored = listOf(
            null,
            """{"start_time": "10:00", "end_time": "10:00"}""",
            "not json",
            """{"start_time": "10:00", "end_time": "10:00", "days": ["monday"]}""",
        )
        // Null plays. An equal start and end puts now outside the window. Text that is not JSON
        // plays, and so does a days list of names instead of numbers.
        assertEquals(listOf(true, false, true, true), stored.map { prefs.scheduleJson = it; ScheduleGate.shouldPlay(prefs) })
    }
}
