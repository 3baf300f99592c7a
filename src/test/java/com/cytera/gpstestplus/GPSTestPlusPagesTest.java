/*
 * Runs the GPSTestPlus activity on a fixed 360×640 dp screen and feeds it simulated satellites,
 * fixes and sensor readings. The tests read the text each page draws, or tap elements and menu
 * rows the way a user would. Preferences and the static state of Theme, CustomView and Settings
 * survive between tests, so start() resets them before building the activity. The shadow sensors
 * are added first so the activity finds them when it registers. Helpers work as a chain: status
 * and fix feed data, page switches screens, tapElement and menu open menus, and pick chooses a row
 * of whatever menu is on top. Each step idles the main looper so posted work has run before the
 * next assertion.
 */
package com.cytera.gpstestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cytera.database.DataStore;
import com.cytera.display.SatelliteFilter;
import com.cytera.display.Theme;

import host.ShadowLegacyGpsStatus;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed size and density keep tap coordinates and the menu row height the same on every run;
 * ShadowLegacyGpsStatus supplies simulateGnssStatus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLegacyGpsStatus.class)
public class GPSTestPlusPagesTest {
    private GPSTestPlus activity;
    private SensorManager sensors;
    private LocationManager lm;
    private Sensor accelerometer, magnetometer, barometer;

    /**
     * Runs before every test, so each test starts with no fix, no satellite status and the light
     * theme.
     */
    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the prefs are empty before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Theme.nightMode = false;
        CustomView.hudMode = false;
        Settings.hasFix = false;
        Settings.gpsStatus = null;
        Settings.solarDay = -1;
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // Sensors must exist before the activity is built, or it would find no accelerometer,
        // magnetometer or barometer to register for.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        shadowOf(sensors).addSensor(barometer);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // visible() attaches the window, so views are laid out and have the sizes the tap helpers
        // need.
        activity = Robolectric.buildActivity(GPSTestPlus.class).setup().visible().get();
        idle();
    }

    /**
     * Runs messages due within the next 50 ms of the paused test clock, enough for posted and
     * short-delayed redraws.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    // Satellites as {constellation, svid, cn0, used}
    private void status(int[]... sats) {
        // Each entry is {constellation, svid, cn0, used}; 1 is GnssStatus.CONSTELLATION_GPS, 3
        // GLONASS, 5 BeiDou and 6 Galileo.
        GnssStatus.Builder b = new GnssStatus.Builder();
        // Elevation and azimuth are derived from svid so satellites spread over the sky: svid 3
        // sits at elevation 33° and azimuth 30°.
        for (int[] s : sats) b.addSatellite(s[0], s[1], s[2], 30 + s[1], s[1] * 10, true, true, s[3] == 1, false, 0f, false, 0f);
        ((ShadowLegacyGpsStatus) Shadow.extract(lm)).simulateGnssStatus(b.build());
    }

    /**
     * Returns the fix it sent, after the looper has run, so the pages already show it.
     */
    private Location fix(double lat, double lon, double alt, float speed, float bearing) {
        // Advances the test clock by a second, so each fix is newer than the last; the elapsed
        // time is set after the sleep.
        SystemClock.sleep(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(4);
        l.setTime(1718445600000L);
        // The elapsed-realtime stamp from the advanced clock is what makes a fix fresh or stale;
        // gpsStateFollowsFixAgeSatellitesAndProvider relies on it.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
        return l;
    }

    private void sense(Sensor s, float... v) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build());
    }

    /**
     * The first child of the content frame is the root layout; the page sits at index 0 and
     * overlays are stacked above it.
     */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Switches screens and returns the page from index 0 of the root.
     */
    private CustomView page(int n) {
        activity.showScreen(n);
        idle();
        return (CustomView) root().getChildAt(0);
    }

    /**
     * Joins the strings of one element, e.g. label and value as "Speed|36 km/h".
     */
    private String field(CustomView page, int type) {
        return String.join("|", page.field(type));
    }

    /**
     * Offsets are relative to the view and converted to window coordinates, because the activity
     * dispatches in window space.
     */
    private void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // Up 50 ms after down at the same point reads as a tap, not a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        idle();
    }

    private void tapElement(CustomView page, int type) {
        // The page is drawn into an off-screen bitmap before element bounds are read.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        Layout l = null;
        // The last element of the type wins; if none matches, l stays null and the tap below
        // throws NullPointerException.
        for (Layout e : page.elements()) if (e.type == type) l = e;
        tap(page, l.bounds.centerX(), l.bounds.centerY());
    }

    private View top() {
        // Searches from the top of the stack down to index 1 for a visible overlay; with none, the
        // page itself is on top.
        for (int i = root().getChildCount() - 1; i > 0; i--) {
            if (root().getChildAt(i).getVisibility() == View.VISIBLE) return root().getChildAt(i);
        }
        return root().getChildAt(0);
    }

    // Taps entry n (from 0) of the menu on top
    private void pick(int n) {
        // Throws ClassCastException if the top view is not a menu, e.g. when a previous pick
        // closed it.
        PopupMenu menu = (PopupMenu) top();
        float item = activity.getResources().getDimension(R.dimen.menu_item_size);
        // Aims at the middle of row n: with 48 px rows, n = 2 lands at menuRect.top + 120.
        tap(menu, menu.menuRect.centerX(), menu.menuRect.top + (n + 0.5f) * item);
    }

    private void menu(View page) {
        // 90% of the width, half the toolbar height: the right end of the toolbar, where the page
        // menu opens.
        tap(page, page.getWidth() * 0.9f, activity.getResources().getDimension(R.dimen.toolbar_size) / 2);
    }

    @Test
    public void statusPageShowsStateCountsSignalAndOneBarPerFilteredSatellite() {
        // Four satellites are marked used (three GPS, one GLONASS); the BeiDou one is not.
        status(new int[] {1, 3, 40, 1}, new int[] {1, 7, 30, 1}, new int[] {1, 9, 20, 1}, new int[] {3, 5, 35, 1},
                new int[] {5, 20, 25, 0});
        fix(51.5, -0.1275, 80, 0, 0);
        CustomView p1 = page(1);
        assertEquals("GPS state|3D fix", field(p1, 0));
        // "4 of 5 used" counts the used flags; SNR 30.0 is both the mean and the median of all
        // five cn0 values (40, 30, 20, 35, 25), not the 31.25 mean of the four used ones.
        assertEquals("Satellites|4 of 5 used|SNR 30.0", field(p1, 1));
        assertEquals(5, p1.satellites().size());

        // Element 3 opens the satellite filter menu, and row 1 switches GLONASS off.
        tapElement(p1, 3);
        pick(1);
        assertFalse(SatelliteFilter.showGlonassSatellites);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("property_show_glonass_satellites", true));
        assertEquals(0, ((PopupMenu) top()).items.elementAt(1).state);
        // The filter changes the flag, the saved preference, the menu item state and the satellite
        // list together; GLONASS satellites are the ones whose PRN falls in 65 to 96.
        for (GpsSatellite s : p1.satellites()) assertTrue(s.getPrn() < 65 || s.getPrn() > 96);
        assertEquals(4, p1.satellites().size());
    }

    @Test
    public void statusKindsOpenTheStatusDialogWithLocationServicesAndTheDetails() {
        fix(51.5, -0.1275, 80, 0, 0);
        CustomView p1 = page(1);
        // With a fix but no used satellites, the state dialog shows its no-fix title.
        tapElement(p1, 0);
        ArrowView dialog = (ArrowView) top();
        assertEquals(R.string.title_gps_status_no_fix, dialog.titleId);
        PanelView.Button services = dialog.buttons.get(1);
        assertEquals(R.string.button_location_services, services.textRes);
        // Drawn once so the button rect is set before it is tapped.
        dialog.draw(new Canvas(Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(dialog, services.rect.centerX(), services.rect.centerY());
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Element 1 opens the position details, in degrees and WGS 84 by default.
        tapElement(p1, 1);
        PanelView details = (PanelView) top();
        assertEquals("Degrees, World Geodetic System 1984: 51.50000° N 0.12750° W", details.lines.get(0));
    }

    @Test
    public void statusMenuSharesOnlyWithAFixAndAsksForAgpsData() {
        View p1 = page(1);
        menu(p1);
        // Row 3 of the page menu shares the location; without a fix it only shows the error toast.
        pick(3);
        assertEquals(activity.getString(R.string.msg_share_error), ShadowToast.getTextOfLatestToast());
        fix(51.5, -0.1275, 80, 0, 0);
        menu(p1);
        pick(3);
        // Sharing starts a chooser that wraps the send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text uses six decimals with signed values, unlike the page's hemisphere
        // letters.
        assertEquals("My location: 51.500000, -0.127500", sent.getStringExtra(Intent.EXTRA_TEXT));

        menu(p1);
        // Row 2 opens the AGPS submenu, which then takes the next pick; its row 1 clears AGPS
        // data.
        pick(2);
        pick(1);
        assertEquals(activity.getString(R.string.msg_clear_agps_request), ShadowToast.getTextOfLatestToast());
        menu(p1);
        // Row 0 of the page menu opens the system location settings.
        pick(0);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void skyPagePlacesSatellitesByAzimuthAndElevation() {
        // One GPS and one Galileo satellite, both used; only the GPS one is on the sky page with
        // the default filter.
        status(new int[] {1, 3, 40, 1}, new int[] {6, 11, 30, 1});
        CustomView p2 = page(2);
        assertEquals(1, p2.satellites().size());
        assertEquals(3, p2.satellites().get(0).getPrn());
        // skyPoint(azimuth, elevation, cx, cy, r): azimuth 90 at the horizon lands a full radius
        // to the right, at (150, 100).
        float[] east = CustomView.skyPoint(90, 0, 100, 100, 50);
        assertEquals(150, east[0], 0.01);
        assertEquals(100, east[1], 0.01);
        // Screen y grows downward, so south is below the centre; the distance from centre is (90 −
        // 45)/90 × 50 = 25, giving y = 125.
        float[] south = CustomView.skyPoint(180, 45, 100, 100, 50);
        assertEquals(125, south[1], 0.01);
        // Elevation 90 is the zenith, at the centre x of 100.
        float[] up = CustomView.skyPoint(270, 90, 100, 100, 50);
        assertEquals(100, up[0], 0.01);
    }

    @Test
    public void fieldPagesShowPositionSpeedAltitudeHeadingTimeAndSun() {
        status(new int[] {1, 3, 40, 1}, new int[] {1, 7, 30, 1}, new int[] {1, 9, 20, 1}, new int[] {1, 12, 35, 1});
        fix(51.5, -0.1275, 80, 10, 90);
        // 1000 hPa against the 1013.25 hPa standard atmosphere gives about 111 m, the "Baro 111 m"
        // below.
        sense(barometer, 1000f);
        CustomView p3 = page(3);
        assertEquals("Degrees|51.50000° N|0.12750° W|± 4 m", field(p3, 11));
        // The fix's 10 m/s shows as 36 km/h, the default unit.
        assertEquals("Speed|36 km/h", field(p3, 17));
        assertTrue(field(p3, 32).startsWith("Time|"));
        // Expected MSL altitude is the 80 m fix altitude minus the geoid height from DataStore,
        // rounded.
        float geoid = new DataStore().geoidHeight(51.5, -0.1275);
        assertEquals("Altitude (MSL)|" + Math.round(80 - geoid) + " m|Baro 111 m", field(page(4), 20));
        CustomView p5 = page(5);
        assertEquals("Latitude|51.50000° N", field(p5, 27));
        assertEquals("Datum|World Geodetic System 1984", field(p5, 30));
        // London on 15 June 2024: sunrise 03:43 and sunset 20:21 UTC
        assertEquals(1718423000000L, Settings.sunriseTime.toMillis(false), 90000);
        assertEquals(1718482800000L, Settings.sunsetTime.toMillis(false), 120000);
        // The field must show the same text that Settings.timeText makes from the computed
        // sunrise.
        assertTrue(field(p5, 21).contains("Sunrise " + Settings.timeText(Settings.sunriseTime, false)));
        // The declination is taken from Android's own field model for the fix position and time,
        // so the test matches whatever model the device uses.
        float declination = new GeomagneticField(51.5f, -0.1275f, 80f, 1718445600000L).getDeclination();
        // The 90° course minus the declination, as three digits: a declination of 1.0 would give
        // "089° M".
        String magnetic = String.format(java.util.Locale.UK, "%03.0f° M", 90 - declination);
        assertEquals("Heading (GPS)|" + magnetic, field(page(14), 40));
        assertEquals("Course|" + magnetic, field(p5, 26));
    }

    @Test
    public void panelsSaveTheirSettingAndThePageShowsIt() {
        fix(51.5, -0.1275, 80, 10, 90);
        CustomView p3 = page(3);
        // Element 17 is the speed field; the first pick opens its unit list and the second chooses
        // unit 0.
        tapElement(p3, 17);
        pick(0);
        pick(0);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("property_speed_units", -1));
        // Unit 0 is saved as 0 and shows mph: 10 m/s is 22.37 mph, shown as 22.
        assertEquals("Speed|22 mph", field(p3, 17));
        // Back closes the open menus and leaves the page on top.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(p3, top());

        tapElement(p3, 11);
        // Row 0 opens the position formats, row 4 picks UTM; the menu stays open, so the next
        // picks still go to it.
        pick(0);
        pick(4);
        assertTrue(field(p3, 11).startsWith("UTM|30U 699"));
        // Row 1 then opens the datum list and row 3 picks datum 3, which updates both the index
        // and the name in Settings.
        pick(1);
        pick(3);
        assertEquals(3, Settings.datum);
        assertEquals("Ordnance Survey of Great Britain 1936", Settings.datumName);
    }

    @Test
    public void settingsKeepTheScreenOnGoFullscreenTurnAndChangeColours() {
        View p1 = page(1);
        menu(p1);
        // Row 4 of the page menu opens the settings list that the following picks go to.
        pick(4);
        pick(0);
        assertTrue(p1.getKeepScreenOn());
        pick(1);
        // Row 1 turns on fullscreen through the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Row 2 opens orientation choices, and its row 2 locks landscape.
        pick(2);
        pick(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Row 5 opens the colours, and its row 1 sets the accent colour checked below.
        pick(5);
        pick(1);
        assertEquals(0xFFFFE040, Theme.accentColor);
    }

    @Test
    public void hudModeMirrorsTheFields() {
        CustomView p3 = page(3);
        menu(p3);
        // Row 1 of the page menu switches HUD mode on and saves it.
        pick(1);
        assertTrue(CustomView.hudMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("property_hud_mode", false));
        float bar = activity.getResources().getDimension(R.dimen.toolbar_size);
        // In HUD mode the layout is mirrored; this spot, 70% across and 10% below the toolbar,
        // lands on the speed field, whose menu then opens.
        tap(p3, p3.getWidth() * 0.7f, bar + (p3.getHeight() - bar) * 0.1f);
        PopupMenu speed = (PopupMenu) top();
        assertEquals("Speed: km/h", speed.items.elementAt(0).text);
    }

    @Test
    public void gpsStateFollowsFixAgeSatellitesAndProvider() {
        // No fix and one used satellite gives state 3.
        status(new int[] {1, 3, 40, 1});
        assertEquals(3, Settings.gpsState);
        fix(51.5, -0.1275, 80, 0, 0);
        // After a fix, three used satellites give state 4 and four give state 5.
        status(new int[] {1, 3, 40, 1}, new int[] {1, 7, 30, 1}, new int[] {1, 9, 20, 1});
        assertEquals(4, Settings.gpsState);
        status(new int[] {1, 3, 40, 1}, new int[] {1, 7, 30, 1}, new int[] {1, 9, 20, 1}, new int[] {1, 12, 20, 1});
        assertEquals(5, Settings.gpsState);
        // Seven seconds without a new fix makes the last fix too old: the state drops to 3 and
        // hasFix clears.
        SystemClock.sleep(7000);
        status(new int[] {1, 3, 40, 1}, new int[] {1, 7, 30, 1}, new int[] {1, 9, 20, 1}, new int[] {1, 12, 20, 1});
        assertEquals(3, Settings.gpsState);
        assertFalse(Settings.hasFix);
        // With the GPS provider disabled, the state becomes 2 whatever the satellites.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        status(new int[] {1, 3, 40, 1});
        assertEquals(2, Settings.gpsState);
    }

    @Test
    public void headingComesFromCompassOrGpsTrueOrMagnetic() {
        fix(51.5, -0.1275, 80, 0, 200);
        float declination = Settings.declination;
        // Heading from device 1 with north reference 0; the broadcast with event 1 makes the
        // activity reload these prefs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("property_heading_device", 1)
                .putInt("property_north_reference", 0).commit();
        activity.sendBroadcast(new Intent("com.cytera.gpstestplus.APP_EVENT").putExtra("event", 1));
        idle();
        // The device lies flat (gravity on +z) with the horizontal field along +x, so north is to
        // the device's right and it faces west, 270° magnetic. The 60 identical readings are sent
        // before the heading is checked.
        for (int i = 0; i < 60; i++) {
            sense(accelerometer, 0f, 0f, 9.81f);
            sense(magnetometer, 20f, 0f, -40f);
        }
        // Reference 0 reports 270 plus the declination.
        assertEquals(270 + declination, Settings.heading, 0.1);
        assertEquals(1, Settings.headingSourceUsed);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("property_north_reference", 1).commit();
        activity.sendBroadcast(new Intent("com.cytera.gpstestplus.APP_EVENT").putExtra("event", 1));
        idle();
        sense(magnetometer, 20f, 0f, -40f);
        // With reference 1 the heading stays 270, unconverted.
        assertEquals(270, Settings.heading, 0.1);
        // Device 2 takes the heading from the GPS course; with reference 1 still set, the 200°
        // course comes back as 200 minus the declination.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("property_heading_device", 2).commit();
        activity.sendBroadcast(new Intent("com.cytera.gpstestplus.APP_EVENT").putExtra("event", 1));
        idle();
        fix(51.5, -0.1275, 80, 0, 200);
        assertEquals(200 - declination, Settings.heading, 0.01);
        assertEquals(2, Settings.headingSourceUsed);
    }

    /**
     * Datum index 0 for every format; out-of-range results come back as null.
     */
    private String grid(int format, int precision, double lat, double lon) {
        PositionCalc pc = new PositionCalc(format, 0, precision, true, false);
        pc.calculate(true, lat, lon);
        return pc.outOfRange ? null : pc.text();
    }

    @Test
    public void positionFormatsAndGridsForKnownPoints() {
        assertEquals("51.50000° N 0.12750° W", grid(0, 0, 51.5, -0.1275));
        // 0.1275° × 60 = 7.65′, shown with a leading zero as 07.650′.
        assertEquals("51° 30.000' N 0° 07.650' W", grid(1, 0, 51.5, -0.1275));
        // The remaining 0.65′ × 60 = 39.0″.
        assertEquals("51° 30' 00.0\" N 0° 07' 39.0\" W", grid(2, 0, 51.5, -0.1275));
        assertEquals("51.50000, -0.12750", grid(3, 0, 51.5, -0.1275));
        // CN Tower, 43°38'33.24"N 79°23'13.7"W: UTM 17T 630084 4833438
        double lat = 43 + 38 / 60.0 + 33.24 / 3600, lon = -(79 + 23 / 60.0 + 13.7 / 3600);
        assertEquals("17T 630084 4833438", grid(4, 0, lat, lon));
        // Precision 2 cuts UTM to 100 m by truncating: 630084 becomes 630000, not the rounded
        // 630100.
        assertEquals("17T 630000 4833400", grid(4, 2, lat, lon));
        assertEquals("17T PJ 30084 33438", grid(5, 0, lat, lon));
        // The same truncation with the zone letters kept: 30084 gives 300 and 33438 gives 334.
        assertEquals("17T PJ 300 334", grid(5, 2, lat, lon));
        // Munich: JN58td
        assertEquals("JN58td", grid(8, 0, 48.146667, 11.608333));
        // Swiss grid origin test point, 46°02'38.87"N 8°43'49.79"E: 700000 100000
        assertEquals("700000 100000", grid(9, 0, 46 + 2 / 60.0 + 38.87 / 3600, 8 + 43 / 60.0 + 49.79 / 3600));
        // Caister water tower (OSGB 36 651409.9 313177.3), from its ETRS89 position; Helmert is good to a few metres
        PositionCalc bng = new PositionCalc(6, 0, 0, true, false);
        // easting and northing are compared as numbers here, not as text.
        bng.calculate(true, 52 + 39 / 60.0 + 28.8282 / 3600, 1 + 42 / 60.0 + 57.8663 / 3600);
        // 5 m covers the conversion error noted above.
        assertEquals(651409.9, bng.easting, 5);
        assertEquals(313177.3, bng.northing, 5);
        // Precision 3 keeps two digits each, so only the prefix is checked.
        assertTrue(grid(7, 3, 52.6580, 1.7161).startsWith("TG 51 13"));
        assertTrue(grid(11, 0, 53.3498, -6.2603).startsWith("O 1"));
        // A point far outside format 6's area comes back null from outOfRange.
        assertEquals(null, grid(6, 0, -33.86, 151.21));
        // Datum index 4 marks the result out of range even for plain degrees.
        PositionCalc unknownDatum = new PositionCalc(0, 4, 0, true, false);
        unknownDatum.calculate(true, 51.5, -0.1275);
        assertTrue(unknownDatum.outOfRange);
    }
}
