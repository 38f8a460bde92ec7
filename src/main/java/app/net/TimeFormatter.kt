/*
 * Turns millisecond timestamps and durations into display text using Chinese-locale date patterns.
 * formatRelativeTime checks elapsed minutes first and only then compares calendar year and day of
 * year, so anything under an hour shows minutes, even across midnight. Both formatters are shared
 * instances held by the object.
 */
package app.net

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object TimeFormatter {
    val yearDateFormatter = SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE)
    val dateFormatter = SimpleDateFormat("MM 月 dd 日", Locale.CHINESE)
    /** A day, as the year-dated format writes it. */
    fun formatDate(time: Long): String = yearDateFormatter.format(Date(time))

    fun formatRelativeTime(time: Long): String {
        val theDay = Calendar.getInstance()
        theDay.time = Date(time)
        val year = theDay[Calendar.YEAR]
        val day = theDay[Calendar.DAY_OF_YEAR]

        val currentCalendar = Calendar.getInstance()

        // A timestamp in the future gives a negative count, which falls into the first branch.
        val printTime = System.currentTimeMillis() - time
        val minute = 1000 * 60
        val hour = minute * 60
        val minuteCount = printTime / minute
        val hourCount = printTime / hour

        // For example, 90 minutes ago on the same day gives hourCount 1 and the hours text. If
        // those 90 minutes crossed midnight, the day check fires first and the month-day format is
        // used.
        return when {
            minuteCount < 1 -> "刚刚"
            minuteCount < 60 -> "$minuteCount 分钟前"
            year != currentCalendar[Calendar.YEAR] -> yearDateFormatter.format(theDay.time)
            day != currentCalendar[Calendar.DAY_OF_YEAR] -> dateFormatter.format(theDay.time)
            else -> "$hourCount 小时前"
        }
    }

    fun formatDuration(length: Long): String {
        // For example, 125600 ms is 125.6 s, which rounds to 126 and prints "02:06". Minutes are
        // never wrapped into hours, so 3600000 ms prints "60:00".
        val duration = (length / 1000.0f).roundToInt()
        val minute = duration / 60
        val second = duration % 60
        return "${minute.toString().padStart(2, '0')}:${second.toString().padStart(2, '0')}"
    }
}
