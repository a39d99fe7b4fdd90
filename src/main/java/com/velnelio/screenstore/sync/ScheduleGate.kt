/*
 * Decides whether content may play right now. The prefs overload parses the stored schedule JSON,
 * fills defaults for absent keys and passes the result to the schedule overload. That overload
 * checks, in the schedule's time zone, the enabled flag, then the weekday, then the time-of-day
 * window. A missing or unparsable schedule always allows playback.
 */
package com.velnelio.screenstore.sync

import com.velnelio.screenstore.data.DevicePrefs
import com.velnelio.screenstore.data.ManifestSchedule
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

object ScheduleGate {
    fun shouldPlay(devicePrefs: DevicePrefs): Boolean {
        // No stored schedule means no restriction.
        val raw = devicePrefs.scheduleJson ?: return true
        return try {
            val json = JSONObject(raw)
            val schedule = ManifestSchedule(
                enabled = json.optBoolean("enabled", true),
                startTime = json.optString("start_time", "08:00"),
                endTime = json.optString("end_time", "22:00"),
                days = buildList {
                    // An absent "days" array means all seven days; a present but empty array
                    // yields an empty list, which the other overload treats as no day restriction.
                    val arr = json.optJSONArray("days")
                    if (arr != null) {
                        for (i in 0 until arr.length()) add(arr.getInt(i))
                    } else {
                        addAll(listOf(1, 2, 3, 4, 5, 6, 7))
                    }
                },
                timezone = json.optString("timezone", "Asia/Jakarta"),
            )
            shouldPlay(schedule)
        } catch (_: Exception) {
            true
        }
    }

    fun shouldPlay(schedule: ManifestSchedule): Boolean {
        // A disabled schedule lifts every restriction rather than blocking playback.
        if (!schedule.enabled) return true
        val zoneId = schedule.timezone.ifBlank { "Asia/Jakarta" }
        val tz = TimeZone.getTimeZone(zoneId)
        val cal = Calendar.getInstance(tz)
        // Manifest: 1 = Monday … 7 = Sunday
        val javaDow = cal.get(Calendar.DAY_OF_WEEK) // Sunday = 1
        // Maps Sunday 1 to 7 and Monday 2 to 1, to match the numbering above.
        val manifestDow = if (javaDow == Calendar.SUNDAY) 7 else javaDow - 1
        if (schedule.days.isNotEmpty() && manifestDow !in schedule.days) {
            return false
        }
        val minutesNow = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val start = parseHm(schedule.startTime)
        val end = parseHm(schedule.endTime)
        // End is exclusive: 08:00–22:00 allows minutes 480 through 1319, and equal start and end
        // allow nothing.
        if (start <= end) {
            return minutesNow in start until end
        }
        // Cross-midnight window (e.g. 22:00–08:00)
        return minutesNow >= start || minutesNow < end
    }

    private fun parseHm(value: String): Int {
        val parts = value.split(":")
        // Missing or non-numeric parts count as 0, so "9" gives 540 and "" gives 0.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return h * 60 + m
    }
}
