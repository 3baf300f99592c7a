/*
 * Wraps a Gregorian calendar fixed to one zone and set to one moment, and reads that moment's
 * local date and clock fields. SunCalc reads the year, month and day from it and builds its
 * results in UTC through the package-private constructor.
 */
package com.cytera.time;

import android.text.format.Time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A moment with its date and time fields in one time zone: the device's zone when made from
 * milliseconds, the Time's own zone when made from a Time, and UTC for the times SunCalc gives.
 * The database time, as the location store keeps it, is the moment in milliseconds since 1970 UTC.
 */
public class SolarTime {
    private final Calendar calendar;

    public SolarTime(long millis) {
        this(millis, TimeZone.getDefault());
    }

    public SolarTime(Time time) {
        // toMillis(false) honours the Time's daylight-saving flag. The calendar takes the Time's
        // own zone, so the fields read back as the Time held them.
        this(time.toMillis(false), TimeZone.getTimeZone(time.timezone));
    }

    SolarTime(long millis, TimeZone zone) {
        calendar = new GregorianCalendar(zone);
        calendar.setTimeInMillis(millis);
    }

    public long toDatabaseTime() {
        return calendar.getTimeInMillis();
    }

    public int year() {
        return calendar.get(Calendar.YEAR);
    }

    // 1 to 12
    public int month() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int day() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int hour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int minute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getHour() {
        return hour();
    }

    public int getMinute() {
        return minute();
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
}
