/*
 * Checks NmeaUtils parsing of single NMEA sentences, with or without the leading $ and the
 * trailing checksum or line end. It reads altitude above mean sea level from GGA and GNS, and
 * PDOP, HDOP and VDOP from GSA. Unreadable input gives 0 for altitude but null for DOP.
 */
package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnotix.gpscsy.bean.DilutionOfPrecision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaUtilsTest {

    @Test
    public void altitudeFromGgaAndGnsWithOrWithoutDollar() {
        // In both GGA and GNS the altitude is field 9, counting the sentence name as field 0: here
        // 61.7 and 25.63.
        assertEquals(61.7, NmeaUtils.getAltitudeMeanSeaLevel("$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76\r\n"), 1e-9);
        assertEquals(-12.5, NmeaUtils.getAltitudeMeanSeaLevel("GNGGA,092750.00,3954.9000,N,11623.5000,E,1,12,0.8,-12.5,M,-8.0,M,,*4A"), 1e-9);
        assertEquals(25.63, NmeaUtils.getAltitudeMeanSeaLevel("GNGNS,014035.00,4332.69262,S,17235.48549,E,RR,13,0.9,25.63,11.24,,*70"), 1e-9);
    }

    @Test
    public void altitudeIsZeroWhenUnreadable() {
        assertEquals(0, NmeaUtils.getAltitudeMeanSeaLevel("$GPGGA,092750.000,,,,,0,00,,,M,,M,,*6E"), 0);
        assertEquals(0, NmeaUtils.getAltitudeMeanSeaLevel("$GPRMC,092750.000,A,5321.6802,N,00630.3372,W,0.02,31.66,280511,,,A*43"), 0);
        assertEquals(0, NmeaUtils.getAltitudeMeanSeaLevel("$GPGGA,092750.000,5321.6802"), 0);
        assertEquals(0, NmeaUtils.getAltitudeMeanSeaLevel(""), 0);
    }

    @Test
    public void dopFromGsa() {
        // PDOP, HDOP and VDOP are fields 15 to 17, after twelve satellite slots. VDOP arrives as
        // 1.0*27, so the checksum must be cut off before parsing.
        DilutionOfPrecision dop = NmeaUtils.getDop("$GNGSA,A,3,21,5,29,25,12,10,26,2,,,,,1.2,0.7,1.0*27");
        assertEquals(1.2, dop.getPositionDop(), 1e-9);
        assertEquals(0.7, dop.getHorizontalDop(), 1e-9);
        assertEquals(1.0, dop.getVerticalDop(), 1e-9);
        // NMEA 4.10 adds a system id after VDOP.
        dop = NmeaUtils.getDop("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1,1*39");
        assertEquals(2.1, dop.getVerticalDop(), 1e-9);
    }

    @Test
    public void dopIsNullWhenUnreadable() {
        assertNull(NmeaUtils.getDop("$GPGSA,A,1,,,,,,,,,,,,,,,*1E"));
        assertNull(NmeaUtils.getDop("$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76"));
        assertNull(NmeaUtils.getDop("$GNGSA,A,3,21"));
    }
}
