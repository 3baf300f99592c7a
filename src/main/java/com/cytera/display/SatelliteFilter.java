/*
 * Holds global show flags, one per satellite system, and the sky view's background bitmap.
 * system() maps a PRN to an index 0 to 6, and shown() lists the flags in that same index order, so
 * shows() is a single lookup. Keeping the two orders matched is what makes that lookup correct.
 */
package com.cytera.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Which constellations the satellite views show, and the map the sky view draws them over.
 */
public class SatelliteFilter {
    public static boolean showGpsSatellites = true;
    public static boolean showGlonassSatellites = true;
    public static boolean showGalileoSatellites = true;
    public static boolean showSbasSatellites = true;
    public static boolean showQzssSatellites = true;
    public static boolean showBeidouSatellites = true;
    public static boolean showUnknownSatellites = true;
    public static Bitmap backgroundImage;

    // The system of a satellite by its PRN as GpsStatus numbers them: 0 GPS (1-32), 1 GLONASS (65-96),
    // 2 Galileo (301-336), 3 SBAS (33-64), 4 QZSS (193-200), 5 BeiDou (201-237), 6 any other
    public static int system(int prn) {
        // The ranges do not overlap, so the order of tests does not change the result; PRN 40
        // gives 3, and 0 or 250 gives 6.
        if (prn >= 1 && prn <= 32) return 0;
        if (prn >= 65 && prn <= 96) return 1;
        if (prn >= 301 && prn <= 336) return 2;
        if (prn >= 33 && prn <= 64) return 3;
        if (prn >= 193 && prn <= 200) return 4;
        if (prn >= 201 && prn <= 237) return 5;
        return 6;
    }

    // Whether the filter shows each system, in the order system() numbers them
    public static boolean[] shown() {
        // A new array each call, so it reflects the flags as they are now.
        return new boolean[] {showGpsSatellites, showGlonassSatellites, showGalileoSatellites, showSbasSatellites,
                showQzssSatellites, showBeidouSatellites, showUnknownSatellites};
    }

    public static boolean shows(int prn) {
        return shown()[system(prn)];
    }

    public static void setBackgroundImage(Context context, int drawableId) {
        backgroundImage = BitmapFactory.decodeResource(context.getResources(), drawableId);
    }
}
