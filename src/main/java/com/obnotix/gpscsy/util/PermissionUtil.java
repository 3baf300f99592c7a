/*
 * Checks and requests Android runtime permissions, and decides whether a location request should
 * go to the system settings. requestPermission answers at once when everything is granted.
 * Otherwise it shows PermissionTipDialog and attaches a headless PermissionFragment that asks the
 * system. The fragment later dismisses the dialog, removes itself and reports to the
 * OnGrantedListener. requestLocationPermission wraps this with a GPS-enabled check and, on a
 * permanent refusal, a jump to the app's details page.
 */
package com.obnotix.gpscsy.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.obnotix.gpscsy.dialog.PermissionTipDialog;

import java.util.Locale;

/**
 * Runtime permissions. A request shows PermissionTipDialog with the reason while the system asks,
 * and hands the answer to an {@link OnGrantedListener}.
 */
public class PermissionUtil {
    /**
     * Request codes that the calling fragment gets back in onActivityResult, so it can tell a
     * return from location settings (9000) from a return from the app's details page (9001).
     */
    public static final int REQUEST_CODE_GPS_SETTINGS = 9000;
    public static final int REQUEST_CODE_APP_SETTINGS = 9001;

    /**
     * Fine and coarse location are requested together, and isAllAccredit requires both; holding
     * only coarse counts as not granted.
     */
    public static final String[] locationPermission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String locationPermissionDescribe = "用于获取当前位置、卫星状态和指南针所在地的信息";
    public static final String[] recordAudioPermission = {Manifest.permission.RECORD_AUDIO};
    public static final String recordAudioPermissionDescribe = "用于通过麦克风测量环境声音的分贝值";

    private static final String TIP_TITLE = "权限使用说明";
    /**
     * Matched as substrings of the lower-cased manufacturer, so a value containing one of these
     * words also matches.
     */
    private static final String[] CUSTOMIZED_MANUFACTURERS = {"huawei", "honor", "xiaomi", "oppo", "vivo", "meizu", "oneplus", "realme"};

    /**
     * Exactly one of the two methods is called per completed request.
     */
    public interface OnGrantedListener {
        void onConsent();

        void onReject();
    }

    /**
     * No-op adapter, so a caller can override only the callback it cares about.
     */
    public static class OnGrantedListenerRealize implements OnGrantedListener {
        @Override
        public void onConsent() {
        }

        @Override
        public void onReject() {
        }
    }

    /**
     * Vendor systems, told by Build's manufacturer, that ask for permissions in their own way.
     */
    public static boolean isDeepCustomizationSystem() {
        // Locale.ROOT keeps lower-casing independent of the device language; a null manufacturer
        // becomes "" and matches nothing.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        for (String name : CUSTOMIZED_MANUFACTURERS) {
            if (manufacturer.contains(name)) return true;
        }
        return false;
    }

    /**
     * Context.checkSelfPermission exists from API 23; the check is per permission and says nothing
     * about the others.
     */
    public static boolean isAccredit(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array returns true, since no permission is missing.
     */
    public static boolean isAllAccredit(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isAccredit(context, permission)) return false;
        }
        return true;
    }

    /**
     * Runs the callback when location permission is already held.
     */
    public static void jumpAwardLocationPermission(Runnable callback) {
        // Only runs the callback; when permission is missing nothing is requested and the callback
        // is dropped. PublicUtil.init must have run, or the context is null.
        if (isAllAccredit(PublicUtil.getContext(), locationPermission)) {
            callback.run();
        }
    }

    /**
     * With GPS off, opens the location settings (result 9000 to the fragment). Otherwise asks for
     * location; refused for good, it opens the app's settings (result 9001 to the fragment).
     */
    public static void requestLocationPermission(Fragment fragment, OnGrantedListener listener) {
        // getActivity is null when the fragment is not attached, so this must be called while it
        // is attached.
        Activity activity = fragment.getActivity();
        // With GPS off, the method returns after opening settings and the listener is never
        // called; the caller learns the outcome only through onActivityResult with
        // REQUEST_CODE_GPS_SETTINGS.
        if (!AppPhoneUtil.isOpenGPS(activity)) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS_SETTINGS);
            return;
        }
        // The inner listener adds the refused-for-good handling and forwards both outcomes to the
        // caller's listener.
        requestPermission(activity, locationPermissionDescribe, locationPermission, new OnGrantedListener() {
            @Override
            public void onConsent() {
                listener.onConsent();
            }

            @Override
            public void onReject() {
                // Checked after the system's answer, when a denied permission without a rationale
                // means "don't ask again" was chosen.
                if (isRefusedForGood(activity, locationPermission)) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                    fragment.startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
                }
                // onReject is reported even when the settings page was opened, so the caller can't
                // assume the user will come back with the permission.
                listener.onReject();
            }
        });
    }

    /**
     * Call on the main thread with an activity that is not finishing: it shows a dialog and
     * commits a fragment transaction synchronously.
     */
    public static void requestPermission(Activity activity, String describe, String[] permissions, OnGrantedListener listener) {
        // Already granted: no dialog or fragment is created and onConsent runs synchronously,
        // before this method returns.
        if (isAllAccredit(activity, permissions)) {
            listener.onConsent();
            return;
        }
        // The dialog stays up while the system prompt is shown and is dismissed only in
        // onRequestPermissionsResult.
        PermissionTipDialog tipDialog = new PermissionTipDialog(activity, TIP_TITLE, describe);
        tipDialog.show();
        PermissionFragment fragment = new PermissionFragment();
        fragment.tipDialog = tipDialog;
        fragment.listener = listener;
        // commitNow attaches the fragment immediately; requestPermissions on a fragment that is
        // not yet attached to its activity would throw.
        activity.getFragmentManager().beginTransaction().add(fragment, PermissionFragment.class.getName()).commitNow();
        // Request code 1 is never checked, because each request gets its own fragment instance.
        fragment.requestPermissions(permissions, 1);
    }

    /**
     * A denied permission whose rationale the system no longer offers: the user chose not to be
     * asked again.
     */
    private static boolean isRefusedForGood(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // One such permission is enough: with {fine, coarse}, a permanently denied fine
            // location returns true even if coarse could still be asked.
            if (!isAccredit(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Headless fragment that receives the system's answer for any kind of activity.
     */
    public static class PermissionFragment extends android.app.Fragment {
        /**
         * Set by requestPermission right after construction; both are lost if the system recreates
         * the fragment, which is why they are null-checked below.
         */
        PermissionTipDialog tipDialog;
        OnGrantedListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The dialog is dismissed and the fragment removed before the listener runs, so a
            // listener that starts a new request begins from a clean state.
            if (tipDialog != null) tipDialog.dismiss();
            // commitAllowingStateLoss lets the removal go through even when the result arrives
            // after the activity saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener == null) return;
            // An empty result array, which happens when the request is interrupted, counts as a
            // refusal; otherwise every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                listener.onConsent();
            } else {
                listener.onReject();
            }
        }
    }
}
