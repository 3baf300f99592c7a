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

    public static void setBackgroundImage(Context context, int drawableId) {
        backgroundImage = BitmapFactory.decodeResource(context.getResources(), drawableId);
    }
}
