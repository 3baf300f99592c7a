/*
 * Drives the home and compass pages of MainActivity through Device, feeding in permission answers,
 * GNSS status, heading, location fixes and pressure readings, and checks what the views show. page
 * finds a fragment's root view by its class. The first test follows the home page from its
 * location tip through the satellite count, the sky drawing and the fix. The second gets a fix on
 * home, switches to the compass tab and checks that the compass page shows the same fix. It then
 * checks that heading and pressure are redrawn only past a threshold. Geocoding runs through the
 * Device.AddressGeocoder shadow, so each wait ends on Device.ADDRESS.
 */
package com.obnotix.gpscsy.fragment;

import static host.AccountDriver.await;
import static host.AccountDriver.idle;
import static host.AccountDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.location.GnssStatus;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnotix.gpscsy.Device;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.activity.MainActivity;
import com.obnotix.gpscsy.view.CompassSatelliteView;
import com.obnotix.gpscsy.view.CompassView;

import host.ShadowLegacyGpsStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLegacyGpsStatus.class, Device.AddressGeocoder.class})
public class HomeCompassTest {

    private static View page(MainActivity main, Class<? extends Fragment> cls) {
        // The first fragment that is an instance of cls wins. A missing page fails the test with
        // the class in its message.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(cls);
    }

    @Test
    public void homeAsksForLocationThenShowsSatellitesHeadingAndFix() throws Exception {
        MainActivity main = Device.startApp(false);
        View home = page(main, HomeFragment.class);
        // Before permissions are answered the tip shows. The answered permissions must include
        // fine location, and granting them hides the tip.
        assertEquals(View.VISIBLE, home.findViewById(R.id.notLocationTip).getVisibility());
        assertTrue(Device.answerPermissions(main, PackageManager.PERMISSION_GRANTED).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(View.GONE, home.findViewById(R.id.notLocationTip).getVisibility());

        // Used in the fix: one at the zenith and one on the horizon at east.
        shadowOf(Device.locationManager()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 90f, 0f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 12, 35f, 0f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20f, 30f, 180f, false, true, false, false, 0f, false, 0f)
                .build());
        // The arguments are constellation, svid, cn0, elevation, azimuth and then the ephemeris,
        // almanac and used-in-fix flags. GPS 5 and BeiDou 12 are used but GLONASS 3 is not, so the
        // page reads used over total, 2/3.
        idle();
        assertEquals("2/3", text(home, R.id.tvBottomRadar));

        Device.heading(90);
        CompassSatelliteView sky = home.findViewById(R.id.mCompassSatelliteView);
        assertEquals(90f, sky.getDegree(), 0.01f);
        // The legacy canvas lists each 14 px icon's top left, the dial's centre at (0, 0) and its
        // rim 150 away; the satellite not used in the fix is not drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        sky.draw(canvas);
        String drawn = shadowOf(canvas).getDescription();
        // split gives one more piece than there are matches, so 3 pieces means exactly two icons
        // are drawn.
        assertEquals(drawn, 3, drawn.split("satellite_default").length);
        // The zenith satellite sits at the centre: 0 minus half of 14 gives (-7,-7). The east
        // horizon satellite is 150 to the right, so 150 - 7 = 143.
        assertTrue(drawn, drawn.contains("satellite_default scaled to 14 x 14 with filter true at (-7,-7)"));
        assertTrue(drawn, drawn.contains("satellite_default scaled to 14 x 14 with filter true at (143,-7)"));

        Device.fix(Device.location(39.915123, 116.403987, 50.4, 12.6f, 0f));
        await(() -> text(home, R.id.tvAddress).equals(Device.ADDRESS));
        // 39.915123 is shown to four places as 39.9151, 116.403987 as 116.4040, and an accuracy of
        // 12.6 as 13米.
        assertEquals("39.9151", text(home, R.id.tvLatitude));
        assertEquals("116.4040", text(home, R.id.tvLongitude));
        assertEquals("13米", text(home, R.id.tvPrecision));
        // No fix: latitude 0 only says so.
        Device.fix(Device.location(0, 116.5, 0, 5f, 0f));
        await(() -> "无法获取到位置信息，请检查网络或定位是否打开".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("39.9151", text(home, R.id.tvLatitude));
    }

    @Test
    public void compassShowsHeadingSectorPressureAndTheFixHomePassesOn() throws Exception {
        MainActivity main = Device.startApp(true);
        // The fix arrives while home is showing. Clicking menu3 and idling attaches the compass
        // page, which must then show home's address, coordinates and an altitude of 50.4 as "50
        // 米".
        Device.fix(Device.location(39.915123, 116.403987, 50.4, 12.6f, 0f));
        View home = page(main, HomeFragment.class);
        await(() -> text(home, R.id.tvAddress).equals(Device.ADDRESS));
        main.findViewById(R.id.menu3).performClick();
        idle();
        View compass = page(main, CompassFragment.class);
        assertEquals(View.GONE, compass.findViewById(R.id.notLocationTip).getVisibility());
        assertEquals(Device.ADDRESS, text(compass, R.id.tvAddress));
        assertEquals("39.9151", text(compass, R.id.tvLatitude));
        assertEquals("116.4040", text(compass, R.id.tvLongitude));
        assertEquals("50 米", text(compass, R.id.tvAltitude));

        Device.heading(91.4);
        // 91.4 shows as 91 with the east sector label. The compass view keeps the exact 91.4.
        assertEquals("91°东", text(compass, R.id.tvDirection));
        assertEquals(91.4f, ((CompassView) compass.findViewById(R.id.mCompassSatelliteView)).getmDegree(), 0.01f);
        // Less than half a degree on is not redrawn, more is.
        Device.heading(91.6);
        assertEquals("91°东", text(compass, R.id.tvDirection));
        Device.heading(92.0);
        assertEquals("92°东", text(compass, R.id.tvDirection));
        Device.heading(350);
        assertEquals("350°北", text(compass, R.id.tvDirection));

        Device.send(Sensor.TYPE_PRESSURE, 1013.254f);
        // 1013.254 is shown to two places as 1013.25.
        assertEquals("气压 1013.25 hPa", text(compass, R.id.tvAirPressure));
        // A change that rounds to 0.00 hPa is not redrawn, a larger one is.
        Device.send(Sensor.TYPE_PRESSURE, 1013.2551f);
        assertEquals("气压 1013.25 hPa", text(compass, R.id.tvAirPressure));
        Device.send(Sensor.TYPE_PRESSURE, 1012f);
        assertEquals("气压 1012.0 hPa", text(compass, R.id.tvAirPressure));
    }
}
