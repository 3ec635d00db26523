/*
 * Checks that DateParser turns ISO 8601 billing periods into day counts, and that it gives
 * whole-day differences and subtractions on parsed instants.
 */
package com.evsanor.pressreader.android.util.date;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateParserTest {

    @Test
    public void billingPeriodsBecomeDays() {
        assertEquals(7, DateParser.periodToDays("P1W"));
        assertEquals(31, DateParser.periodToDays("P1M"));
        // A month counts as 31 days, so three months give 93, not 90.
        assertEquals(93, DateParser.periodToDays("P3M"));
        assertEquals(365, DateParser.periodToDays("P1Y"));
        assertEquals(3, DateParser.periodToDays("P3D"));
    }

    @Test
    public void daysBetweenTruncatesTowardZero() {
        Date start = DateParser.parse("2024-03-01T00:00:00Z");
        Date later = new Date(start.getTime() + TimeUnit.HOURS.toMillis(36));
        // 36 hours is 1.5 days, which truncates to 1, or to -1 with the arguments swapped; a
        // positive count needs the later date first.
        assertEquals(1, DateParser.daysBetween(later, start));
        assertEquals(-1, DateParser.daysBetween(start, later));
        assertEquals(start.getTime() - TimeUnit.DAYS.toMillis(2), DateParser.minusDays(start, 2).getTime());
    }
}
