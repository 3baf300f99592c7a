/*
 * Converts a satellite's carrier frequency from Hz to MHz and compares it with the nominal band
 * centres of its constellation, returning the first label within the tolerance; GLONASS L1 and L2
 * are ranges because each satellite there has its own channel frequency.
 */
package com.obnotix.gpscsy.util;

import android.location.GnssStatus;

import com.obnotix.gpscsy.bean.SatelliteNewInfo;

/**
 * Carrier band label (L1, E5a, B1, ...) from a satellite's constellation and carrier frequency.
 */
public class CarrierFreqUtils {
    private static final double TOLERANCE_MHZ = 0.5;

    /**
     * The band's label, or "" when the satellite reports no carrier frequency or the frequency
     * matches no band of its constellation.
     */
    public static String getCarrierFrequencyValue(SatelliteNewInfo satellite) {
        if (!satellite.isHasCarrierFrequencyHz()) {
            return "";
        }
        // e.g. 1176450000 Hz gives 1176.45 MHz, which is L5 for GPS but E5a for Galileo.
        double mhz = satellite.getCarrierFrequencyHz() / 1.0E6;
        switch (satellite.getType()) {
            case GnssStatus.CONSTELLATION_GPS:
                return band(mhz, 1575.42, "L1", 1227.6, "L2", 1176.45, "L5");
            case GnssStatus.CONSTELLATION_QZSS:
                return band(mhz, 1575.42, "L1", 1227.6, "L2", 1176.45, "L5", 1278.75, "L6");
            case GnssStatus.CONSTELLATION_SBAS:
                return band(mhz, 1575.42, "L1", 1176.45, "L5");
            // The ranges are inclusive and widened by the tolerance; e.g. channel +1 at 1602.5625
            // MHz gives L1.
            case GnssStatus.CONSTELLATION_GLONASS:
                // FDMA channels -7..+6 spread L1 and L2 over a range each.
                if (mhz >= 1598.0625 - TOLERANCE_MHZ && mhz <= 1605.375 + TOLERANCE_MHZ) return "L1";
                if (mhz >= 1242.9375 - TOLERANCE_MHZ && mhz <= 1248.625 + TOLERANCE_MHZ) return "L2";
                return band(mhz, 1202.025, "L3");
            case GnssStatus.CONSTELLATION_BEIDOU:
                return band(mhz, 1561.098, "B1", 1575.42, "B1C", 1176.45, "B2a", 1207.14, "B2b", 1268.52, "B3");
            case GnssStatus.CONSTELLATION_GALILEO:
                return band(mhz, 1575.42, "E1", 1176.45, "E5a", 1207.14, "E5b", 1191.795, "E5", 1278.75, "E6");
            case GnssStatus.CONSTELLATION_IRNSS:
                return band(mhz, 1176.45, "L5", 2492.028, "S");
            default:
                return "";
        }
    }

    /**
     * The label after the first listed frequency within the tolerance of mhz.
     */
    private static String band(double mhz, Object... frequencyAndLabel) {
        for (int i = 0; i < frequencyAndLabel.length; i += 2) {
            // Strictly less than 0.5 MHz, so a frequency exactly 0.5 away matches nothing; each
            // frequency must be a double literal, since an int would fail the (Double) cast.
            if (Math.abs(mhz - (Double) frequencyAndLabel[i]) < TOLERANCE_MHZ) {
                return (String) frequencyAndLabel[i + 1];
            }
        }
        return "";
    }
}
