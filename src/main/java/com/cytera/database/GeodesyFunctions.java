/*
 * Pure static functions using the haversine formula for distance and the forward-azimuth formula
 * for bearing, with all angles converted to radians first.
 */
package com.cytera.database;

/**
 * Great-circle distance and initial bearing between two positions in degrees, on a sphere of the
 * Earth's mean radius.
 */
public class GeodesyFunctions {
    private static final double EARTH_RADIUS = 6371008.8;

    // In metres
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double sinLat = Math.sin((p2 - p1) / 2);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double a = sinLat * sinLat + Math.cos(p1) * Math.cos(p2) * sinLon * sinLon;
        // Capping at 1 keeps asin defined when rounding pushes the root just above 1 for nearly
        // opposite points.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // In degrees from true north, 0 to less than 360
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon);
        // atan2 gives -180 to 180; adding 360 and taking the remainder maps -90 to 270 and leaves
        // 45 as 45.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
