/*
 * Immutable value holding an enabled flag, start and end times as text, day numbers and a timezone
 * name.
 */
package com.velnelio.screenstore.data

data class ManifestSchedule(
    val enabled: Boolean,
    val startTime: String,
    val endTime: String,
    val days: List<Int>,
    val timezone: String,
)
