package com.evsanor.pressreader.android.f2.c

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.j_2

fun parseDate(value: String): Date =
    DateTime.parse(value).toDate()

fun minusDays(date: Date, days: Int): Date =
    DateTime(date)
        .minusDays(days)
        .toDate()

/**
 * Whole days, truncated toward zero: 36 hours apart gives 1, and date1 before date gives a
 * negative count.
 */
fun daysBetween(date1: Date, date: Date): Int =
    ((date1.time - date.time) / (1000 * 60 * 60 * 24)).toInt()

fun formatDate(date: Date): String {
    // Locale.US keeps month abbreviations in English whatever the device locale.
    val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
    return dateFormat.format(date)
}

/**
 * Approximates the length of a period string in days, counting months as 31 and years as 365 days.
 */
fun periodToDays(value: String): Int {
    val parser = j_2.a()
    val period = parser.h(value)
    return period.A() + period.D() * 7 + period.C() * 31 + period.E() * 365
}
