/*
 * Device helpers: checks whether the GPS provider is on and opens the system share chooser for
 * text or for a bitmap saved to the shared pictures.
 */
package com.obnotix.gpscsy.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

public class AppPhoneUtil {

    public static boolean isOpenGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off, and network-only location also gives false,
        // since only GPS_PROVIDER is checked.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick the receiving app each time; context must be able to
        // start an activity, such as an Activity.
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The image goes to the shared pictures through MediaStore, and its content Uri to the share
     * sheet.
     */
    public static void shareImg(Context context, String title, Bitmap bitmap) {
        // insertImage returns null when saving fails; each call adds a new picture, even for the
        // same bitmap.
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null);
        if (uri == null) {
            T.s("图片保存失败");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        // Lets the chosen app read the content Uri it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
