/*
 * Checks that GnssType.getSbasType maps an SBAS svid to its system name, for one svid per system,
 * and that svid 127, which none of them use, gives UNKNOWN.
 */
package com.obnotix.gpscsy.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GnssTypeTest {

    @Test
    public void sbasTypeBySvid() {
        assertEquals("WAAS", GnssType.getSbasType(138));
        assertEquals("EGNOS", GnssType.getSbasType(123));
        assertEquals("MSAS", GnssType.getSbasType(137));
        assertEquals("BDSBAS", GnssType.getSbasType(130));
        assertEquals("SDCM", GnssType.getSbasType(140));
        assertEquals("UNKNOWN", GnssType.getSbasType(127));
    }
}
