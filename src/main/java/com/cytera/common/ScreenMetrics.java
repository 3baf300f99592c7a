/*
 * Static holders for screen size, density, menu scale and the border, line and caption sizes of
 * the field drawing, shared by every view; setDensity and setScale only store their values.
 */
package com.cytera.common;

/**
 * The screen's size in pixels and the sizes of the field drawing, set once when the status app starts.
 */
public class ScreenMetrics {
    public static int screenHeight;
    public static int screenWidth;
    // The shorter screen side over 320 pixels
    public static float density = 1.0f;
    // The menu scale, 1.0 for the standard size
    public static float scale = 1.0f;
    public static float captionSize;
    public static float cornerRadius;
    public static float outerBorderSize;
    public static float innerBorderSize;
    public static float lineSize;

    public static void setDensity(float value) {
        density = value;
    }

    public static void setScale(float value) {
        scale = value;
    }
}
