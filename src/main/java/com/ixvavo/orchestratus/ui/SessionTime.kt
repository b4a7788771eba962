/*
 * Turns timestamps into short labels relative to the current local day: parseIso tries isoPatterns
 * in order as UTC, and both label functions compare local day starts from dayStart to choose
 * between time only, a form for one day back, a weekday, a day and month, or a full date.
 */
package com.ixvavo.orchestratus.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val isoPatterns = listOf(
    "",
    "",
    "",
    "",
)

/** Подпись времени обновления сессии относительно сегодняшнего дня. */
internal fun sessionTimeText(updatedAt: String): String {
    val ts = parseIso(updatedAt) ?: return ""
    val date = Calendar.getInstance().apply { timeInMillis = ts }
    val now = Calendar.getInstance()
    // Rounding absorbs day starts 23 or 25 hours apart around clock changes; the count is in
    // calendar days, so 23:00 yesterday against 01:00 now gives 1, and future times give negative
    // values that fall into the first branch.
    val days = Math.round((dayStart(now) - dayStart(date)) / 86_400_000.0).toInt()
    val time = "".format(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE))
    return when {
        days <= 0 -> time // сегодня
        days == 1 -> ""
        days < 7 -> SimpleDateFormat("EEE", Locale("")).format(date.time).trimEnd(*charArrayOf()).lowercase(Locale(""))
        // Past a week, the current year shows day and month abbreviation, otherwise day, month and
        // year, with zero-based MONTH shifted by 1.
        date.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> {
            val month = SimpleDateFormat("MMM", Locale("")).format(date.time).trimEnd(*charArrayOf())
            "${date.get(Calendar.DAY_OF_MONTH)} $month."
        }
        else -> "".format(date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR))
    }
}

private fun dayStart(calendar: Calendar): Long {
    // Works on a clone so the caller's calendar keeps its time of day.
    val start = calendar.clone() as Calendar
    start.set(Calendar.HOUR_OF_DAY, 0)
    start.set(Calendar.MINUTE, 0)
    start.set(Calendar.SECOND, 0)
    start.set(Calendar.MILLISECOND, 0)
    return start.timeInMillis
}

internal fun parseIso(text: String): Long? {
    if (text.isEmpty()) return null
    var result: Long? = null
    // The first pattern that parses without throwing wins and ends the loop; if every pattern
    // throws, null is returned.
    for (pattern in isoPatterns) {
        try {
            val parser = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            result = parser.parse(text)?.time
        } catch (e: Exception) {
            continue
        }
        break
    }
    return result
}

/** Время записи потока относительно сегодняшнего дня. */
internal fun streamClockText(ts: Long?): String {
    if (ts == null || ts <= 0) return ""
    val date = Calendar.getInstance().apply { timeInMillis = ts }
    val now = Calendar.getInstance()
    val time = "".format(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE))
    val days = Math.round((dayStart(now) - dayStart(date)) / 86_400_000.0).toInt()
    return when {
        days <= 0 -> time
        days == 1 -> "" + time
        date.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> {
            "".format(date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1) + " " + time
        }
        else -> "".format(
            date.get(Calendar.DAY_OF_MONTH),
            date.get(Calendar.MONTH) + 1,
            date.get(Calendar.YEAR) % 100,
        ) + " " + time
    }
}
