/*
 * Holds the application context in a static field and offers app metadata, decimal arithmetic and
 * coordinate text built on it.
 */
package com.obnotix.gpscsy.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * App-wide helpers. The application sets its context once with {@link #init(Context)}; the static
 * helpers (SpUtils, T, ...) read it through {@link #getContext()}.
 */
public class PublicUtil {
    /**
     * Null until init runs; every method here except the arithmetic and bitmap helpers, and every
     * helper that calls getContext, fails with NullPointerException before then.
     */
    private static Context context;

    public static void init(Context appContext) {
        // Keeping the application context rather than the caller's object means an Activity passed
        // in is not held for the life of the process.
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Looks up this app's own package, which is always installed, so NameNotFoundException is
     * rethrown unchecked instead of being returned as null.
     */
    public static PackageInfo getAppInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Manifest &lt;meta-data&gt; value of the application as text, "" when absent.
     */
    public static String metadata(String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // Non-string values such as integers or booleans come back through toString, e.g. an
            // integer 5 gives "5".
            Object value = data == null ? null : data.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static double round(double value, int scale) {
        // Going through Double.toString rounds the decimal as printed: round(2.675, 2) gives 2.68,
        // where the binary value 2.67499999… would give 2.67. NaN or infinity throws
        // NumberFormatException.
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Same string route: add(0.1, 0.2) returns 0.3 instead of 0.30000000000000004.
     */
    public static double add(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    /**
     * div(1, 3, 2) gives 0.33; a zero divisor throws ArithmeticException from BigDecimal.divide.
     */
    public static double div(double v1, double v2, int scale) {
        return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Decimal degrees as degrees, minutes and seconds, e.g. 116.3975 gives 116°23′51″.
     */
    public static String latLongitudeTransition(double value) {
        // Total seconds rounded to hundredths, from the absolute value, so the sign is added back
        // only as a prefix at the end.
        BigDecimal seconds = new BigDecimal(Double.toString(Math.abs(value))).multiply(BigDecimal.valueOf(3600)).setScale(2, RoundingMode.HALF_UP);
        // Integer division on the truncated seconds: 419031.00 s gives 116 degrees and 23 minutes,
        // and the remaining 51.00 s is kept with its fraction.
        int degree = seconds.intValue() / 3600;
        int minute = seconds.intValue() % 3600 / 60;
        // stripTrailingZeros turns 51.00 into 51 and 0.50 into 0.5, so whole seconds print without
        // decimals.
        BigDecimal second = seconds.subtract(BigDecimal.valueOf(degree * 3600L + minute * 60L)).stripTrailingZeros();
        return (value < 0 ? "-" : "") + degree + "°" + minute + "′" + second.toPlainString() + "″";
    }

    public static Bitmap changeBitmapSize(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
