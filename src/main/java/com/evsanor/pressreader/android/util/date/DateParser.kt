/*
 * Date helpers built on Joda-Time and SimpleDateFormat for parsing ISO strings, shifting and
 * comparing dates, and formatting.
 */
package com.evsanor.pressreader.android.util.date

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.ISOPeriodFormat

object DateParser {

@JvmStatic
fun parse(value: String): Date =
    DateTime.parse(value).toDate()

@JvmStatic
fun minusDays(date: Date, days: Int): Date =
    DateTime(date)
        .minusDays(days)
        .toDate()

@JvmStatic
fun daysBetween(date1: Date, date: Date): Int =
    ((date1.time - date.time) / (1000 * 60 * 60 * 24)).toInt()

@JvmStatic
fun formatDate(date: Date): String {
    val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
    return dateFormat.format(date)
}

/**
 * Approximates the length of a period string in days, counting months as 31 and years as 365 days.
 */
@JvmStatic
fun periodToDays(value: String): Int {
    val parser = ISOPeriodFormat.standard()
    val period = parser.parsePeriod(value)
    // P1M2W3D gives 3 + 14 + 31 = 48, and hours and smaller fields are ignored.
    return period.days + period.weeks * 7 + period.months * 31 + period.years * 365
}
}
