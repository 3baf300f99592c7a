/*
 * Computes each event from the calendar date of the given SolarTime. A first guess at the event's
 * time feeds the solar position formulas, and the hour angle at which the sun reaches the zenith
 * gives a better time; three passes refine it. The four public methods differ only in the zenith
 * and in the side of noon.
 */
package com.cytera.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Sunrise, sunset and civil dawn and dusk for a place (degrees, east and north positive) on the date
 * of a SolarTime, as SolarTimes in UTC. Uses the standard solar position formulas (mean anomaly,
 * equation of centre, obliquity, equation of time), worked out again at each event's own time.
 * Where the sun does not reach the event's altitude that day the event falls at solar noon (polar
 * night) or twelve hours from it (midnight sun).
 */
public class SunCalc {
    private static final double SUNRISE_ZENITH = 90.833;
    private static final double CIVIL_ZENITH = 96.0;

    public SolarTime sunrise(double latitude, double longitude, SolarTime day) {
        return event(latitude, longitude, day, SUNRISE_ZENITH, -1);
    }

    public SolarTime sunset(double latitude, double longitude, SolarTime day) {
        return event(latitude, longitude, day, SUNRISE_ZENITH, 1);
    }

    public SolarTime dawn(double latitude, double longitude, SolarTime day) {
        return event(latitude, longitude, day, CIVIL_ZENITH, -1);
    }

    public SolarTime dusk(double latitude, double longitude, SolarTime day) {
        return event(latitude, longitude, day, CIVIL_ZENITH, 1);
    }

    // side -1 for the morning event, 1 for the evening one
    private SolarTime event(double latitude, double longitude, SolarTime day, double zenith, int side) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar date = new GregorianCalendar(utc);
        date.clear();
        // Only the date fields are used, read in the SolarTime's own zone, so that zone's calendar
        // day is taken as a UTC date.
        date.set(day.year(), day.month() - 1, day.day());
        long midnight = date.getTimeInMillis();
        // Converts Unix milliseconds to a Julian date; 2440587.5 is the Julian date of the Unix
        // epoch.
        double julianMidnight = midnight / 86400000.0 + 2440587.5;
        double lat = Math.toRadians(latitude);
        // The first guess is solar noon in minutes after UTC midnight, four minutes earlier per
        // degree east. At longitude 15 that is 720 - 60 = 660, which is 11:00 UTC.
        double minutes = 720 - 4 * longitude;
        for (int i = 0; i < 3; i++) {
            // Julian centuries from J2000 at the current guess, so each pass evaluates the sun at
            // the time found by the pass before.
            double t = (julianMidnight + minutes / 1440.0 - 2451545.0) / 36525.0;
            double meanLongitude = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360);
            double anomaly = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
            double eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
            double centre = Math.sin(anomaly) * (1.914602 - t * (0.004817 + 0.000014 * t))
                    + Math.sin(2 * anomaly) * (0.019993 - 0.000101 * t)
                    + Math.sin(3 * anomaly) * 0.000289;
            double omega = Math.toRadians(125.04 - 1934.136 * t);
            double apparentLongitude = Math.toRadians(Math.toDegrees(meanLongitude) + centre
                    - 0.00569 - 0.00478 * Math.sin(omega));
            double obliquity = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
                    + 0.00256 * Math.cos(omega));
            double declination = Math.asin(Math.sin(obliquity) * Math.sin(apparentLongitude));
            double y = Math.pow(Math.tan(obliquity / 2), 2);
            double equationOfTime = 4 * Math.toDegrees(y * Math.sin(2 * meanLongitude)
                    - 2 * eccentricity * Math.sin(anomaly)
                    + 4 * eccentricity * y * Math.sin(anomaly) * Math.cos(2 * meanLongitude)
                    - 0.5 * y * y * Math.sin(4 * meanLongitude)
                    - 1.25 * eccentricity * eccentricity * Math.sin(2 * anomaly));
            double cosHourAngle = Math.cos(Math.toRadians(zenith)) / (Math.cos(lat) * Math.cos(declination))
                    - Math.tan(lat) * Math.tan(declination);
            // Clamping keeps acos from returning NaN. A value above 1 gives an hour angle of 0,
            // and one below -1 gives 180.
            double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHourAngle))));
            // Each degree of hour angle is four minutes, taken before noon for side -1 and after
            // it for side 1. Example: longitude 0, hour angle 90 and equation of time 0 give 360
            // (06:00) in the morning and 1080 (18:00) in the evening.
            minutes = 720 - 4 * (longitude - side * hourAngle) - equationOfTime;
        }
        // Minutes below 0 or above 1440 move the result into the previous or next UTC day.
        return new SolarTime(midnight + Math.round(minutes * 60000), utc);
    }
}
