/*
 * Checks PublicUtil's degree-minute-second formatting and its decimal rounding helpers.
 */
package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicUtilTest {

    @Test
    public void latLongitudeAsDegreesMinutesSeconds() {
        // 0.3975° × 60 = 23.85′, giving 23′, and 0.85′ × 60 = 51″.
        assertEquals("116°23′51″", PublicUtil.latLongitudeTransition(116.3975));
        assertEquals("39°54′54.36″", PublicUtil.latLongitudeTransition(39.9151));
        assertEquals("-0°30′0″", PublicUtil.latLongitudeTransition(-0.5));
        // 59.999 seconds rounded carries into the minute instead of showing 60″.
        assertEquals("10°1′0″", PublicUtil.latLongitudeTransition(10.0166666));
    }

    @Test
    public void roundingHelpersRoundHalfUpInDecimal() {
        // The double for 1.005 lies just below 1.005, so getting 1.01 shows the rounding works on
        // the decimal value; likewise, -2.45 rounds away from zero.
        assertEquals(1.01, PublicUtil.round(1.005, 2), 0);
        assertEquals(-2.5, PublicUtil.round(-2.45, 1), 0);
        assertEquals(0.3, PublicUtil.add(0.1, 0.2), 0);
        assertEquals(45.0, PublicUtil.div(90.0, 2, 1), 0);
        assertEquals(33.3, PublicUtil.div(100.0, 3, 1), 0);
    }
}
