/*
 * Drives PermissionUtil's permission flow from a fragment under Robolectric. While the system
 * request is pending, a PermissionTipDialog shows. Answering the request through
 * Device.answerPermissions hides the tip and calls the listener's onConsent or onReject. A refusal
 * starts the app details settings with request code 9001, but only when neither location
 * permission may be asked again. A disabled GPS provider starts the location source settings with
 * code 9000 instead of asking. The listener and the award callbacks write into one list, so its
 * string shows the order they ran in.
 */
package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnotix.gpscsy.Device;
import com.obnotix.gpscsy.dialog.PermissionTipDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private FragmentActivity activity;
    private Fragment fragment;
    private final List<String> answers = new ArrayList<>();
    private final PermissionUtil.OnGrantedListener listener = new PermissionUtil.OnGrantedListener() {
        @Override
        public void onConsent() {
            answers.add("consent");
        }

        @Override
        public void onReject() {
            answers.add("reject");
        }
    };

    @Before
    public void setUp() {
        PublicUtil.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        // commitNow attaches the view-less fragment at once, so requests made from it already have
        // a host activity.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
    }

    /**
     * Answers the pending system request as the user does, and returns the tip shown meanwhile.
     */
    private Dialog answer(int result) {
        // The tip must be the latest dialog and still showing, which shows it stays up for as long
        // as the system request is pending.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PermissionTipDialog && tip.isShowing());
        Device.answerPermissions(activity, result);
        return tip;
    }

    @Test
    public void consentAfterTheSystemAsks() {
        PermissionUtil.jumpAwardLocationPermission(() -> answers.add("award"));
        PermissionUtil.requestLocationPermission(fragment, listener);
        assertTrue(answers.isEmpty());

        Dialog tip = answer(PackageManager.PERMISSION_GRANTED);
        assertFalse(tip.isShowing());
        // The award registered while the permission was missing did not run on consent; only the
        // consent is recorded.
        assertEquals("[consent]", answers.toString());
        // Held now: the award runs, and a new request consents without asking.
        PermissionUtil.jumpAwardLocationPermission(() -> answers.add("award"));
        PermissionUtil.requestPermission(activity, PermissionUtil.recordAudioPermissionDescribe, PermissionUtil.locationPermission, listener);
        assertEquals("[consent, award, consent]", answers.toString());
        // Neither request started a settings screen for result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusalRejectsAndOpensAppSettingsOnlyWhenForGood() {
        // With rationale true for both location permissions, Android may still ask again, so a
        // refusal only rejects.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        PermissionUtil.requestLocationPermission(fragment, listener);
        assertFalse(answer(PackageManager.PERMISSION_DENIED).isShowing());
        assertEquals("[reject]", answers.toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // After a denial, no rationale for either permission marks a refusal for good, so the same
        // denial now also opens app settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        PermissionUtil.requestLocationPermission(fragment, listener);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("[reject, reject]", answers.toString());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Only the low 16 bits are compared, as a request code started through a fragment can
        // carry extra high bits.
        assertEquals(9001, settings.requestCode & 0xffff);
    }

    @Test
    public void gpsOffOpensLocationSettings() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PermissionUtil.requestLocationPermission(fragment, listener);

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(9000, settings.requestCode & 0xffff);
        // Only one screen is started, and neither callback runs while GPS is off.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(answers.isEmpty());
    }
}
