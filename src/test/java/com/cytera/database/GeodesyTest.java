/*
 * Tests great-circle distance and initial course in GeodesyFunctions, and the geoid height table
 * in DataStore, against known values. Distances are in metres on a sphere whose radius is the
 * 6371008.8 m used in the expected values. Courses are degrees clockwise from north.
 */
package com.cytera.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Android classes so DataStore can load its data off a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GeodesyTest {
    @Test
    public void distanceAndBearingOfKnownPairs() {
        // LAX to JFK: 0.623585 rad (2144 nm) at an initial course of 65.89 degrees
        assertEquals(0.623585 * 6371008.8, GeodesyFunctions.distance(33.95, -118.4, 40.6333, -73.7833), 200);
        // 0.05° is the allowed course error from the rounded reference value.
        assertEquals(65.89, GeodesyFunctions.bearing(33.95, -118.4, 40.6333, -73.7833), 0.05);
        // A quarter of a meridian, and the courses of the four directions
        assertEquals(Math.PI / 2 * 6371008.8, GeodesyFunctions.distance(0, 0, 90, 0), 1);
        // Along a meridian or the equator the course is exact, hence the 1e-9 tolerance.
        assertEquals(0, GeodesyFunctions.bearing(0, 0, 10, 0), 1e-9);
        assertEquals(90, GeodesyFunctions.bearing(0, 0, 0, 10), 1e-9);
        assertEquals(180, GeodesyFunctions.bearing(10, 0, 0, 0), 1e-9);
        // Due west must come back as 270, so courses are in 0 to 360, not -180 to 180.
        assertEquals(270, GeodesyFunctions.bearing(0, 10, 0, 0), 1e-9);
        // Identical points give zero, with no NaN from a zero-length path.
        assertEquals(0, GeodesyFunctions.distance(51.5, -0.1, 51.5, -0.1), 1e-9);
    }

    // NGA's EGM96 test values
    @Test
    public void geoidHeightWithinAMetreOrSoOfEgm96() {
        // 1.5 m covers the error of the interpolated grid against the reference values.
        DataStore store = new DataStore();
        assertEquals(-31.628, store.geoidHeight(38.6281550, -90.2208450), 1.5);
        assertEquals(-2.969, store.geoidHeight(-14.6212170, -54.9788860), 1.5);
        assertEquals(-43.575, store.geoidHeight(46.8743190, 102.4487290), 1.5);
        assertEquals(15.871, store.geoidHeight(-23.6174460, 133.8747120), 1.5);
        // A longitude of 359.9995 is accepted, so the lookup handles longitudes given in the 0 to
        // 360 form.
        assertEquals(50.066, store.geoidHeight(38.6254730, 359.9995000), 1.5);
        assertEquals(17.329, store.geoidHeight(-0.4667440, 0.0023000), 1.5);
        // The pole itself must give a finite value, so the grid's edge row is usable.
        assertEquals(-30, store.geoidHeight(-90, 0), 1.5);
    }
}
