/*
 * Checks SolarTime's conversions between a millisecond moment, calendar fields and android Time,
 * and checks SunCalc's sunrise, sunset, dawn and dusk against published times. The day helper
 * builds a noon-UTC SolarTime for a date. The minutes helper turns a result into fractional
 * minutes of the day, so assertMinutes can accept a one-minute difference either way.
 */
package com.cytera.time;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolarTimeTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test
    public void fieldsAreInTheTimesZoneAndDatabaseTimeIsTheMoment() {
        long millis = 1718976245000L; // 2024-06-21 13:24:05 UTC, 14:24:05 in London
        TimeZone zone = TimeZone.getDefault();
        // The default zone is London only while the SolarTime is built and is restored straight
        // after, so the fields come out in summer time (13:24 UTC is 14:24 there). toDatabaseTime
        // still returns the same moment, and feeding it back in returns it unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        SolarTime local = new SolarTime(millis);
        TimeZone.setDefault(zone);
        assertEquals(2024, local.year());
        assertEquals(6, local.month());
        assertEquals(21, local.day());
        assertEquals(14, local.hour());
        assertEquals(24, local.minute());
        assertEquals(millis, local.toDatabaseTime());
        assertEquals(millis, new SolarTime(local.toDatabaseTime()).toDatabaseTime());

        Time utc = new Time();
        utc.set(millis);
        // switchTimezone moves the Time's fields to UTC, so the SolarTime built from it reads
        // 13:24:05 while still holding the same moment.
        utc.switchTimezone("UTC");
        SolarTime fromTime = new SolarTime(utc);
        assertEquals(13, fromTime.getHour());
        assertEquals(24, fromTime.getMinute());
        assertEquals(5, fromTime.getSecond());
        assertEquals(millis, fromTime.toDatabaseTime());
    }

    // Published times (rounded to the minute) for London, 51.5074 N 0.1278 W, and the worked example
    // of the Almanac for Computers (Wayne, New Jersey, 40.9 N 74.3 W, 25 June 1990: sunrise 5:26 EDT).
    @Test
    public void sunriseAndSunsetWithinAMinuteOfPublishedTimes() {
        SunCalc sun = new SunCalc();
        SolarTime midsummer = day(2024, 6, 21);
        // Expected values are minutes of the day in UTC: the 3:43 sunrise is London's 4:43 summer
        // time less one hour.
        assertMinutes(3 * 60 + 43, sun.sunrise(51.5074, -0.1278, midsummer));
        assertMinutes(20 * 60 + 21, sun.sunset(51.5074, -0.1278, midsummer));
        SolarTime midwinter = day(2024, 12, 21);
        assertMinutes(8 * 60 + 4, sun.sunrise(51.5074, -0.1278, midwinter));
        assertMinutes(15 * 60 + 53, sun.sunset(51.5074, -0.1278, midwinter));
        // 5:26 EDT is UTC minus four hours, so the expected value is 9:26 UTC, or 566 minutes.
        assertMinutes(9 * 60 + 26, sun.sunrise(40.9, -74.3, day(1990, 6, 25)));
        // Dawn and dusk are only bounded, at more than 30 minutes before sunrise and after sunset,
        // not matched to a published minute.
        assertEquals(true, minutes(sun.dawn(51.5074, -0.1278, midwinter)) < 8 * 60 + 4 - 30);
        assertEquals(true, minutes(sun.dusk(51.5074, -0.1278, midwinter)) > 15 * 60 + 53 + 30);
    }

    private static SolarTime day(int year, int month, int day) {
        Calendar c = new GregorianCalendar(UTC);
        // clear zeroes the seconds and milliseconds, and set takes a zero-based month, so
        // day(2024, 6, 21) is exactly 12:00:00.000 UTC on 21 June.
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        Time t = new Time("UTC");
        t.set(c.getTimeInMillis());
        return new SolarTime(t);
    }

    private static double minutes(SolarTime t) {
        // Seconds are kept as a fraction, so 3:43:30 gives 223.5 and still falls within one minute
        // of 223.
        return t.getHour() * 60 + t.getMinute() + t.getSecond() / 60.0;
    }

    private static void assertMinutes(int published, SolarTime t) {
        assertEquals(published, minutes(t), 1.0);
    }
}
