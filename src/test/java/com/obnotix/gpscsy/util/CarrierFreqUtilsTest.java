/*
 * Checks that CarrierFreqUtils names a satellite's band from its constellation and carrier
 * frequency together. The label is empty when the frequency is missing, matches no band, or the
 * constellation is unknown.
 */
package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;

import android.location.GnssStatus;

import com.obnotix.gpscsy.bean.SatelliteNewInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierFreqUtilsTest {

    private static String label(int constellation, float hz) {
        SatelliteNewInfo satellite = new SatelliteNewInfo(1, constellation, 45f, 90f, 30f, true, true, true);
        // A frequency of 0 or less leaves hasCarrierFrequencyHz unset, so the satellite reports no
        // frequency at all.
        if (hz > 0) {
            satellite.setHasCarrierFrequencyHz(true);
            satellite.setCarrierFrequencyHz(hz);
        }
        return CarrierFreqUtils.getCarrierFrequencyValue(satellite);
    }

    @Test
    public void labelFromConstellationAndFrequency() {
        assertEquals("L1", label(GnssStatus.CONSTELLATION_GPS, 1575.42e6f));
        assertEquals("L5", label(GnssStatus.CONSTELLATION_GPS, 1176.45e6f));
        // The same 1176.45 MHz is L5 for GPS but E5a for Galileo, so the band is chosen per
        // constellation.
        assertEquals("E5a", label(GnssStatus.CONSTELLATION_GALILEO, 1176.45e6f));
        assertEquals("B1", label(GnssStatus.CONSTELLATION_BEIDOU, 1561.098e6f));
        assertEquals("B1C", label(GnssStatus.CONSTELLATION_BEIDOU, 1575.42e6f));
        assertEquals("L1", label(GnssStatus.CONSTELLATION_GLONASS, 1602.5625e6f));
        assertEquals("L6", label(GnssStatus.CONSTELLATION_QZSS, 1278.75e6f));
    }

    @Test
    public void emptyWithoutFrequencyOrKnownBand() {
        assertEquals("", label(GnssStatus.CONSTELLATION_GPS, 0));
        assertEquals("", label(GnssStatus.CONSTELLATION_GPS, 1600e6f));
        assertEquals("", label(GnssStatus.CONSTELLATION_UNKNOWN, 1575.42e6f));
    }
}
