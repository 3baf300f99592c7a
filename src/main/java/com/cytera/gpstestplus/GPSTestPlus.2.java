package com.cytera.gpstestplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.cytera.b.DataStore;
import com.cytera.b.GeodesyFunctions;
import com.cytera.c.SolarTime;
import com.cytera.c.SunCalc;
import com.cytera.d.Theme;
import java.util.EmptyStackException;
import java.util.Stack;

@SuppressWarnings("deprecation")
public class GPSTestPlus extends Activity {
    private static LocationStore currentStore = new LocationStore();
    private static int currentPage = 0;
    /**
     * Static, so the screen history and current page are shared by every instance of the activity
     * and outlive its recreation within the process.
     */
    private static Stack<Integer> screenStack = new Stack<>();
    private static long lastFixTime = 0;

    private final static float[] orientationValues = new float[3];
    private final static float[] accelerometerValues = new float[3];
    private final static float[] magneticValues = new float[3];

    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private SensorManager sensorManager;
    private Sensor orientationSensor;

    private Location lastLocation;

    private RelativeLayout rootLayout;
    private BackgroundView backgroundView;
    private ControlView2 elementView;
    private ControlView panelView;
    private ScreenEditorView dashboardView;
    private MainToolbarView bottomBar;
    private SideFieldView infoView;
    private HelpView listView;
    private AboutView arrowView;
    private ElementList elementList;
    private MainFieldView chartPanel;
    private MainOverlay compassView;
    private InfoPanel drawer;
    private LocationDetailsView chartView;
    private LocationEditorView infoView2;
    private ScreenEditorView2 fieldView;
    private ArrowView dialogView;

    private String currentFileName;
    private ConfigStore field = new ConfigStore();
    private DataStore data = new DataStore();


    /**
     * Fills its whole area with the theme background colour on every draw. It is the only view
     * shown on page 0.
     */
    private class BackgroundView extends CustomView {
        private Rect bounds = new Rect();

        public BackgroundView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            bounds.left = 0;
            bounds.right = getWidth();
            bounds.top = 0;
            bounds.bottom = bounds.top + getHeight();

            paint.setColor(Theme.backgroundColour);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);
        }
    }

    /**
     * Asks the user to confirm navigating to the stored location sat. The id is kept in
     * dialogView.locationId so the click listener reads it after this method has returned.
     */
    private void showReNavigateDialog(int msgId, int sat) {
        dialogView.titleId = R.string.title_re_navigate;
        dialogView.titleColour = Theme.dialogColour;
        dialogView.layoutType = 2;
        dialogView.locationId = sat;
        dialogView.setMessage(R.string.msg_re_navigate, msgId);

        dialogView.buttons.clear();
        dialogView.buttons.add(new ElementView.ButtonBuilder(4, 1)
                .text(R.string.button_cancel)
                .colour(0)
                .build());
        dialogView.buttons.add(new ElementView.ButtonBuilder(4, 2)
                .text(R.string.button_navigate)
                .colour(1)
                .build());

        // Precondition: dialogView must not already be attached, because addView throws if the
        // view already has a parent. Both buttons detach it again.
        rootLayout.addView(dialogView);
        dialogView.open(false);
        dialogView.setButtonClickListener(new PanelView.ButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId) {
                if (buttonId == 1) {
                    dialogView.close();
                    rootLayout.removeView(dialogView);
                }
                if (buttonId == 2) {
                    Settings.needsRefresh = true;
                    // The target is loaded before switching to screen 6, so the navigation screen
                    // has the new target on its first draw.
                    selectSatellite(dialogView.locationId);
                    Settings.navigationStartTime = System.currentTimeMillis();
                    showScreen(6);
                    dialogView.close();
                    rootLayout.removeView(dialogView);
                }
            }
        });
    }

    private void createViews(Context surfaceContext) {
        rootLayout = new RelativeLayout(surfaceContext);
        backgroundView = new BackgroundView(surfaceContext);
        elementView = new ControlView2(surfaceContext);
        panelView = new ControlView(surfaceContext);
        bottomBar = new MainToolbarView(surfaceContext);
        chartPanel = new MainFieldView(surfaceContext);
        compassView = new MainOverlay(surfaceContext);
        dashboardView = new ScreenEditorView(surfaceContext);
        infoView = new SideFieldView(surfaceContext);
        listView = new HelpView(surfaceContext);
        arrowView = new AboutView(surfaceContext);
        drawer = new InfoPanel(surfaceContext);
        chartView = new LocationDetailsView(surfaceContext);
        infoView2 = new LocationEditorView(surfaceContext);
        fieldView = new ScreenEditorView2(surfaceContext);
        elementList = new ElementList();
        elementList.init(surfaceContext, rootLayout);
        dialogView = new ArrowView(surfaceContext);
        // The dialog starts hidden and is only attached to rootLayout while one of the dialog
        // methods has it open.
        dialogView.setVisibility(View.GONE);
    }

    /**
     * The flag is set on every view because only one page is attached at a time, and
     * keep-screen-on only holds while a view that carries it is shown.
     */
    private void setKeepScreenOn(boolean keepOn) {
        backgroundView.setKeepScreenOn(keepOn);
        elementView.setKeepScreenOn(keepOn);
        panelView.setKeepScreenOn(keepOn);
        chartPanel.setKeepScreenOn(keepOn);
        compassView.setKeepScreenOn(keepOn);
        dashboardView.setKeepScreenOn(keepOn);
        bottomBar.setKeepScreenOn(keepOn);
        infoView.setKeepScreenOn(keepOn);
        drawer.setKeepScreenOn(keepOn);
        chartView.setKeepScreenOn(keepOn);
        infoView2.setKeepScreenOn(keepOn);
        fieldView.setKeepScreenOn(keepOn);
        elementList.setKeepScreenOn(keepOn);
        dialogView.setKeepScreenOn(keepOn);
        listView.setKeepScreenOn(keepOn);
        arrowView.setKeepScreenOn(keepOn);
    }

    private void showStopNavigationDialog(int msgId) {
        dialogView.titleId = R.string.title_stop_navigation;
        dialogView.titleColour = Theme.dialogColour;
        dialogView.layoutType = 2;
        dialogView.setMessage(R.string.msg_stop_navigation, msgId);

        dialogView.buttons.clear();
        dialogView.buttons.add(new ElementView.ButtonBuilder(4, 1)
                .text(R.string.button_cancel)
                .colour(0)
                .build());
        dialogView.buttons.add(new ElementView.ButtonBuilder(4, 2)
                .text(R.string.button_stop)
                .colour(1)
                .build());

        rootLayout.addView(dialogView);
        dialogView.open(false);
        dialogView.setButtonClickListener(new PanelView.ButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId) {
                if (buttonId == 1) {
                    dialogView.close();
                    rootLayout.removeView(dialogView);
                }
                if (buttonId == 2) {
                    // targetId -1 with an empty name means no target. Later code relies on this
                    // pair to tell that navigation is off.
                    Settings.targetId = -1;
                    Settings.targetName = "";
                    Settings.needsRefresh = true;
                    Settings.navigationStartTime = 0;
                    dialogView.close();
                    rootLayout.removeView(dialogView);
                    // With the target cleared the navigation page has nothing to show, so it is
                    // replaced by the compass page (14).
                    if (currentPage == 6) {
                        showScreen(14);
                    }
                }
            }
        });
    }

    /**
     * Works out the displayed heading from the orientation readings, the screen rotation, the
     * direction mode and the heading source, and stores it in Settings together with its
     * reciprocal.
     */
    private void updateBearing() {
        final float prev = Settings.heading;

        // The rotation is needed because the sensor azimuth is relative to the device's natural
        // orientation, not to the way the screen is turned.
        final int screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getOrientation();

        // True heading is the magnetic azimuth plus declination, so a declination of 10 turns a
        // reading of 350 into 360, which the wrap below brings to 0.
        Settings.trueCompassHeading = (orientationValues[0])+Settings.declination;
        Settings.magneticCompassHeading = orientationValues[0];
        Settings.pitch = orientationValues[1];
        Settings.roll = orientationValues[2];

        switch (screenRotation) {
            case Surface.ROTATION_90:
                Settings.magneticCompassHeading += 90f;
                Settings.trueCompassHeading += 90f;
                break;
            case Surface.ROTATION_180:
                Settings.magneticCompassHeading += 180f;
                Settings.trueCompassHeading += 180f;
                break;
            case Surface.ROTATION_270:
                Settings.magneticCompassHeading -= 90f;
                Settings.trueCompassHeading -= 90f;
                break;
            default:
                break;
        }
        // A single correction step brings the value back into 0 to 360, e.g. 300 plus 90 for
        // ROTATION_90 gives 390, which becomes 30.
        if(Settings.magneticCompassHeading >= 360) Settings.magneticCompassHeading -= 360;
        if(Settings.magneticCompassHeading < 0) Settings.magneticCompassHeading += 360;
        if(Settings.trueCompassHeading >= 360) Settings.trueCompassHeading -= 360;
        if(Settings.trueCompassHeading < 0) Settings.trueCompassHeading += 360;

        final float compassBearing;
        switch (Settings.directionMode) {
            case 1: // Magnetic
                compassBearing = Settings.magneticCompassHeading;
                break;
            default:
                compassBearing = Settings.trueCompassHeading;
                break;
        }

        switch (Settings.headingSource) {
            case 0: // Auto
                if (lastLocation == null) {
                    // headingSourceUsed is 1 when the compass supplied the heading and 2 when the
                    // GPS bearing did.
                    Settings.headingSourceUsed = 1;
                    Settings.heading = compassBearing;
                } else {
                    // getSpeed() is in metres per second, so 2.25 m/s is about 8.1 km/h. Above
                    // that the GPS course is used, because below it the course from successive
                    // fixes is unsteady.
                    if (lastLocation.getSpeed() > 2.25) { // About 8km/hr
                        Settings.heading = lastLocation.getBearing();
                        Settings.headingSourceUsed = 2;
                    } else {
                        Settings.heading = compassBearing;
                        Settings.headingSourceUsed = 1;
                    }
                }
                break;
            case 1:
                Settings.heading = compassBearing;
                Settings.headingSourceUsed = 1;
                break;
            default: // Bearing
                Settings.heading = Settings.gpsBearing;
                Settings.headingSourceUsed = 2;
                break;
        }

        // Reciprocal stays in 0 to 360, e.g. 30 gives 210 and 200 gives 20.
        if (Settings.heading < 180) {
            Settings.reciprocalHeading = Settings.heading + 180;
        } else {
            Settings.reciprocalHeading = Settings.heading - 180;
        }
    }

    /**
     * gpsState codes: 0 error, 1 no GPS provider, 2 provider off, 3 no fix, 4 2D fix, 5 3D fix.
     */
    private void updateProviderStatus() {
        // An error status is left unchanged
        if (Settings.gpsState != 0) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (!Settings.fixReceived) {
                    // Provider on but no fix received
                    Settings.gpsState = 3;
                } else {
                    // Provider on and a fix has been received
                    if (Settings.satellitesUsed >= 4) {
                        Settings.gpsState = 5; // 3D Fix
                    } else if (Settings.satellitesUsed == 3) {
                        Settings.gpsState = 4; // 2D Fix
                    } else {
                        Settings.gpsState = 3; // No Fix
                    }
                }
            } else {
                // A missing provider (1) is kept apart from one that exists but is switched off
                // (2), so the status dialog can give a different message for each.
                if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    Settings.gpsState = 2; // OFF
                } else {
                    Settings.gpsState = 1; // NONE
                }
            }
        }
    }

    /**
     * Recounts the satellites in view and in use on every call, so counts from the previous status
     * are never added to. If gpsStatus is null, the previous values are kept.
     */
    private void updateSatelliteStatus() {
        float snrCn0Total = 0;
        if (Settings.gpsStatus != null) {
            Settings.timeToFirstFix = Settings.gpsStatus.getTimeToFirstFix();
            Settings.satellitesInView = 0;
            Settings.satellitesUsed = 0;
            for (GpsSatellite gpsSatellite : Settings.gpsStatus.getSatellites()) {
                Settings.satellitesInView++;
                snrCn0Total += gpsSatellite.getSnr();
                if (gpsSatellite.usedInFix()) Settings.satellitesUsed++;
            }
            // With no satellites in view the average is set to 0 rather than computed as 0/0,
            // which would give NaN.
            if (Settings.satellitesInView > 0) Settings.averageSnr = snrCn0Total / (float) Settings.satellitesInView;
            else Settings.averageSnr = 0;
        }
    }

    /**
     * Precondition: when fixReceived is true, lastLocation must be non-null, because it is read
     * without a check.
     */
    private void updateLocationData() {
        if (Settings.fixReceived) {
            Settings.positionKnown = true;

            // Take a note of the current location
            Settings.latitude = lastLocation.getLatitude();
            Settings.longitude = lastLocation.getLongitude();

            // Convert the location with the current coordinate settings
            PositionCalc pc = new PositionCalc(Settings.coordinateFormat, Settings.coordinateDatum,
                    Settings.coordinateGrid, Settings.coordinatePrecision, Settings.coordinateOptions);
            pc.calculate(Settings.positionKnown, Settings.latitude, Settings.longitude);
            Settings.gridOutOfRange = pc.outOfRange;
            if (!Settings.gridOutOfRange) {
                Settings.gridEasting = pc.easting;
                Settings.gridNorthing = pc.northing;
                Settings.gridZone = pc.zone;
                Settings.gridBand = pc.band;
            }

            // A target latitude or longitude of 999 or more means no target is set, so bearing and
            // distance are shown as zero.
            if (Settings.targetLatitude >= 999.0D || Settings.targetLongitude >= 999.0D) {
                Settings.targetBearing = 0.0D;
                Settings.targetDistance = 0.0D;
            } else {
                Settings.targetDistance = GeodesyFunctions.distance(
                        lastLocation.getLatitude(), lastLocation.getLongitude(),
                        Settings.targetLatitude, Settings.targetLongitude);
                // Below this distance the bearing is set to zero rather than computed, since the
                // direction between two almost equal points jumps around.
                if (Settings.targetDistance > 0.5D) {
                    Settings.targetBearing = GeodesyFunctions.bearing(
                            lastLocation.getLatitude(), lastLocation.getLongitude(),
                            Settings.targetLatitude, Settings.targetLongitude);
                } else {
                    Settings.targetBearing = 0.0D; // If very close to target, show zero
                }
                if (Settings.directionMode == 1) {
                    // Magnetic bearing is true bearing minus declination, e.g. true 5 with
                    // declination 10 gives -5, which the wrap below turns into 355.
                    Settings.targetBearing = Settings.targetBearing - Settings.declination; // Adjust for magnetic declination
                }
                if (Settings.targetBearing >= 360.0D) {
                    Settings.targetBearing -= 360.0D;
                }
                if (Settings.targetBearing < 0.0D) {
                    Settings.targetBearing += 360.0D;
                }
            }

            Settings.altitude = (double) lastLocation.getAltitude();
            // The geoid height is only subtracted when mean sea level is selected. Otherwise the
            // altitude is left as the provider's value.
            float n = data.geoidHeight(lastLocation.getLatitude(), lastLocation.getLongitude());
            if (Settings.useMeanSeaLevel) {
                Settings.altitude -= n;
            }

            Settings.speed = lastLocation.getSpeed();
            Settings.accuracy = lastLocation.getAccuracy();
            Settings.fixTime = lastLocation.getTime();

            Settings.localTime.set(Settings.fixTime);
            Settings.utcTime.set(Settings.fixTime);
            Settings.utcTime.switchTimezone("UTC");

            // Calculate solar times if we have a new day (UTC)
            if (Settings.solarDay != Settings.utcTime.monthDay) {
                final SolarTime ts = new SolarTime(Settings.utcTime);
                SunCalc sunCalc = new SunCalc();
                final SolarTime ts2 = sunCalc.sunrise(Settings.latitude,
                        Settings.longitude, ts);
                final SolarTime ts3 = sunCalc.sunset(Settings.latitude,
                        Settings.longitude, ts);
                final SolarTime ts4 = sunCalc.dawn(Settings.latitude,
                        Settings.longitude, ts);
                final SolarTime ts5 = sunCalc.dusk(Settings.latitude,
                        Settings.longitude, ts);

                // The hour, minute and second from SunCalc are set with the zone at UTC. The zone
                // is then switched to Settings.timeZone so the time is shown locally.
                Settings.sunriseTime.switchTimezone("UTC");
                Settings.sunriseTime.set(ts2.getSecond(), ts2.getMinute(),
                        ts2.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.sunriseTime.switchTimezone(Settings.timeZone);

                Settings.sunsetTime.switchTimezone("UTC");
                Settings.sunsetTime.set(ts3.getSecond(), ts3.getMinute(),
                        ts3.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.sunsetTime.switchTimezone(Settings.timeZone);

                Settings.dawnTime.switchTimezone("UTC");
                Settings.dawnTime.set(ts4.getSecond(), ts4.getMinute(),
                        ts4.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.dawnTime.switchTimezone(Settings.timeZone);

                Settings.duskTime.switchTimezone("UTC");
                Settings.duskTime.set(ts5.getSecond(), ts5.getMinute(),
                        ts5.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.duskTime.switchTimezone(Settings.timeZone);

                // Recording the day last means the times are worked out again on the next fix if
                // anything above throws.
                Settings.solarDay = Settings.utcTime.monthDay;
            }

            Settings.gpsTrueBearing = lastLocation.getBearing();
            Settings.gpsMagneticBearing = Settings.gpsTrueBearing - Settings.declination;
            if(Settings.gpsMagneticBearing >= 360) Settings.gpsMagneticBearing -= 360;
            if(Settings.gpsMagneticBearing < 0) Settings.gpsMagneticBearing += 360;

            // directionMode 0 selects true bearings. Any other value selects magnetic.
            if (Settings.directionMode == 0) {
                Settings.gpsBearing = Settings.gpsTrueBearing;
            } else {
                Settings.gpsBearing = Settings.gpsMagneticBearing;
            }
        }
    }

    private void releaseViews() {
        elementList.release();
        elementView.release();
        panelView.release();
        chartPanel.release();
        compassView.release();
        dashboardView.release();
        bottomBar.release();
        infoView.release();
        fieldView.release();

        rootLayout = null;
        backgroundView = null;
        elementView = null;
        panelView = null;
        chartPanel = null;
        dashboardView = null;
        bottomBar = null;
        infoView = null;
        listView = null;
        arrowView = null;
        drawer = null;
        chartView = null;
        infoView2 = null;
        fieldView = null;
        dialogView = null;
    }

    /**
     * Each layout is saved under its own key, so the dashboard, navigation and compass layouts are
     * stored separately.
     */
    private void saveLayouts() {
        dashboardView.saveLayout("dashboard_layout");
        chartPanel.saveLayout("navigation_layout");
        compassView.saveLayout("compass_layout");
        fieldView.saveScreens();
    }

    /**
     * Each view is null-checked because this can run after releaseViews() has cleared the fields.
     */
    private void invalidateCurrentView() {

        if (elementList != null) {
            elementList.invalidateViews();
        }
        if (dialogView != null) {
            dialogView.invalidate();
        }
        // Only the view of the current page is redrawn. Other pages are detached, so invalidating
        // them would do nothing.
        switch (currentPage) {
            case 0:
                if (backgroundView != null) { backgroundView.invalidate(); }
                break;
            case 1:
                if (elementView != null) { elementView.invalidate(); }
                break;
            case 2:
                if (panelView != null) { panelView.invalidate(); }
                break;
            case 3:
                if (dashboardView != null) { dashboardView.invalidate(); }
                break;
            case 4:
                if (bottomBar != null) { bottomBar.invalidate(); }
                break;
            case 5:
                if (infoView != null) { infoView.invalidate(); }
                break;
            case 6:
                if (chartPanel != null) { chartPanel.invalidate(); }
                break;
            case 7:
                if (drawer != null) { drawer.invalidate(); }
                break;
            case 8:
                if (chartView != null) { chartView.invalidate(); }
                break;
            case 9:
                if (infoView2 != null) { infoView2.invalidate(); }
                break;
            case 11:
                if (listView != null) { listView.invalidate(); }
                break;
            case 12:
                if (arrowView != null) { arrowView.invalidate(); }
                break;
            case 13:
                if (fieldView != null) { fieldView.invalidate(); }
                break;
            case 14:
                if (compassView != null) { compassView.invalidate(); }
                break;
        }
    }

    /**
     * Returns to the last pushed screen. An empty stack falls back to screen 1.
     */
    public void popScreen() {
        try {
            final int sNumber = screenStack.pop();
            showScreen(sNumber);
        } catch (EmptyStackException ex) {
            showScreen(1);
        }
    }

    public void pushScreen(int scr) {
        screenStack.push(scr);
    }

    /**
     * The title and message follow gpsState. A state outside 0 to 5 leaves the title and message
     * from the last dialog.
     */
    public void showGpsStatusDialog(int msgId, int sat, boolean actionable, int style) {
        switch (Settings.gpsState) {
            case 0:
                dialogView.titleId = R.string.title_gps_status_error;
                dialogView.setMessage(R.string.msg_gps_status_error, msgId);
                break;
            case 1:
                dialogView.titleId = R.string.title_gps_status_none;
                dialogView.setMessage(R.string.msg_gps_status_none, msgId);
                break;
            case 2:
                dialogView.titleId = R.string.title_gps_status_off;
                dialogView.setMessage(R.string.msg_gps_status_off, msgId);
                break;
            case 3:
                dialogView.titleId = R.string.title_gps_status_no_fix;
                dialogView.setMessage(R.string.msg_gps_status_no_fix, msgId);
                break;
            case 4:
                dialogView.titleId = R.string.title_gps_status_2d_fix;
                dialogView.setMessage(R.string.msg_gps_status_2d_fix, msgId);
                break;
            case 5:
                dialogView.titleId = R.string.title_gps_status_3d_fix;
                dialogView.setMessage(R.string.msg_gps_status_3d_fix, msgId);
                break;
        }
        dialogView.titleColour = Theme.dialogColour;
        dialogView.layoutType = 3;

        dialogView.buttons.clear();
        dialogView.buttons.add(new ElementView.ButtonBuilder(4, 1)
                .text(R.string.button_close)
                .colour(0)
                .build());
        dialogView.buttons.add(new ElementView.ButtonBuilder(4, 2)
                .text(R.string.button_location_services)
                .colour(1)
                .style(2)
                .build());

        rootLayout.addView(dialogView);
        dialogView.open(false);
        dialogView.setButtonClickListener(new PanelView.ButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId) {
                if (buttonId == 1) {
                    dialogView.close();
                    rootLayout.removeView(dialogView);
                }
                if (buttonId == 2) {
                    // The dialog is closed and detached before the settings activity starts, so it
                    // is gone when the user returns.
                    dialogView.close();
                    rootLayout.removeView(dialogView);
                    try {
                        final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Ignore failures to open the location settings
                    }
                }
            }
        });
    }

    /**
     * Clears the readings before listening again, so old values from the last session cannot feed
     * into the heading.
     */
    public void registerSensors() {
        magneticValues[0] = 0.0F;
        magneticValues[1] = 0.0F;
        magneticValues[2] = 0.0F;
        accelerometerValues[0] = 0.0F;
        accelerometerValues[1] = 0.0F;
        accelerometerValues[2] = 0.0F;
        orientationValues[0] = 0.0F;
        orientationValues[1] = 0.0F;
        orientationValues[2] = 0.0F;
        Settings.compassAccuracy = 3;
        if (accelerometerSensor != null)
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        if (magneticSensor != null)
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        // The orientation sensor is registered at the normal rate, and the accelerometer and
        // magnetic sensors at the faster UI rate.
        if (orientationSensor != null)
            sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Each case first removes every view, so only one page and its menus are attached at a time.
     * Menus are added after their page so they are drawn above it. Always returns true.
     */
    public boolean showScreen(int viewNumber) {
        currentPage = viewNumber;
        Settings.needsRefresh = true;
        switch (viewNumber) {
            case 0:
                rootLayout.removeAllViews();
                rootLayout.addView(backgroundView);
                backgroundView.requestFocus();
                break;
            case 1:
                rootLayout.removeAllViews();
                rootLayout.addView(elementView);
                rootLayout.addView(elementView.mainMenu);
                rootLayout.addView(elementView.agpsMenu);
                elementView.requestFocus();
                break;
            case 2:
                rootLayout.removeAllViews();
                rootLayout.addView(panelView);
                rootLayout.addView(panelView.mainMenu);
                rootLayout.addView(panelView.agpsMenu);
                panelView.requestFocus();
                break;
            case 3: // Dashboard
                rootLayout.removeAllViews();
                rootLayout.addView(dashboardView);
                rootLayout.addView(dashboardView.menu);
                rootLayout.addView(dashboardView.saveMenu);
                dashboardView.requestFocus();
                break;
            case 4:
                rootLayout.removeAllViews();
                rootLayout.addView(bottomBar);
                rootLayout.addView(bottomBar.menu);
                bottomBar.requestFocus();
                break;
            case 5:
                rootLayout.removeAllViews();
                rootLayout.addView(infoView);
                rootLayout.addView(infoView.menu);
                infoView.requestFocus();
                break;
            case 6: // Navigation
                rootLayout.removeAllViews();
                rootLayout.addView(chartPanel);
                rootLayout.addView(chartPanel.menu);
                chartPanel.requestFocus();
                break;
            case 7:
                rootLayout.removeAllViews();
                rootLayout.addView(drawer);
                rootLayout.addView(drawer.listView);
                rootLayout.addView(drawer.headerView);
                rootLayout.addView(drawer.editButton);
                rootLayout.addView(drawer.actionButton);
                rootLayout.addView(drawer.bottomMenu);
                rootLayout.addView(drawer.cancelButton);
                drawer.setNavigateMode(false);
                drawer.layoutListView();
                drawer.requestFocus();
                break;
            case 8:
                rootLayout.removeAllViews();
                rootLayout.addView(chartView);
                rootLayout.addView(chartView.detailsLayout);
                chartView.applyStyles();
                chartView.requestFocus();
                break;
            case 9:
                rootLayout.removeAllViews();
                rootLayout.addView(infoView2);
                rootLayout.addView(infoView2.editorView);
                infoView2.resetEditor();
                infoView2.requestFocus();
                break;
            // Screen 10 reuses the drawer from screen 7 in navigate mode, with the delete button
            // instead of the header, bottom menu and cancel button.
            case 10:
                rootLayout.removeAllViews();
                rootLayout.addView(drawer);
                rootLayout.addView(drawer.listView);
                rootLayout.addView(drawer.editButton);
                rootLayout.addView(drawer.deleteButton);
                drawer.setNavigateMode(true);
                drawer.layoutListView();
                drawer.requestFocus();
                break;
            case 11:
                rootLayout.removeAllViews();
                rootLayout.addView(listView);
                rootLayout.addView(listView.textView);
                rootLayout.addView(listView.titleView);
                listView.reset();
                listView.requestFocus();
                break;
            case 12:
                rootLayout.removeAllViews();
                rootLayout.addView(arrowView);
                rootLayout.addView(arrowView.contentView);
                arrowView.refreshColours();
                arrowView.requestFocus();
                break;
            case 13:
                rootLayout.removeAllViews();
                rootLayout.addView(fieldView);
                fieldView.requestFocus();
                break;
            case 14: // Compass
                rootLayout.removeAllViews();
                rootLayout.addView(compassView);
                rootLayout.addView(compassView.menu);
                compassView.requestFocus();
                break;
        }
        invalidateCurrentView();
        return true;
    }

    /**
     * field.load returns 0 on success. Any other result clears the target id and name.
     */
    public void selectSatellite(int sdId) {
        final int result = field.load(sdId);
        if (result != 0) {
            Settings.targetId = -1;
            Settings.targetName = "";
        } else {
            Settings.targetId = sdId;
            Settings.targetName = field.name;
            Settings.targetDescription = field.description;
            Settings.targetLatitude = field.latitude;
            Settings.targetLongitude = field.longitude;
            Settings.targetAltitude = field.altitude;
            Settings.targetAccuracy = field.accuracy;
            Settings.targetCategory = field.category;
            Settings.targetTimestamp = field.timestamp;
        }
    }

    /**
     * isInMultiWindowMode() only exists from API 24 (N). Earlier versions are treated as
     * single-window.
     */
    public boolean isMultiWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        } else {
            return false;
        }
    }

    /**
     * Runtime permissions exist from API 23. The request is only made when fine location has not
     * been granted yet, with request code 1.
     */
    public void requestLocationPermission() {
        // Ask for location permission if necessary
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    /**
     * setTheme only applies to views created afterwards, so it must be called before the views are
     * built. Any value other than 2 gives the light day theme.
     */
    public void applyDayTheme(int applyTheme) {
        switch (applyTheme) {
            case 2:
                setTheme(R.style.DayGreenTheme);
                break;
            default:
                // Light theme
                setTheme(R.style.DayLightTheme);
                break;
        }
    }

    /**
     * fixReceived is cleared so that no old fix is reported as current until a new location
     * arrives.
     */
    public void startLocationUpdates() {
        Settings.fixReceived = false;
        try {
            // Starts at 2 (off). updateProviderStatus later sets the real state, unless the error
            // state 0 set below has been reached.
            Settings.gpsState = 2;
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                locationManager.addGpsStatusListener(gpsStatusListener);
                // A minimum time of 0 and a minimum distance of 0 ask for every update the
                // provider produces.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener
                );
            }
        } catch (SecurityException ex) {
            Settings.gpsState = 0; // GPS Status Error
        }
    }

    public void applyNightTheme(int applyTheme) {
        // Night themes
        switch (applyTheme) {
            case 1:
                setTheme(R.style.NightBlueTheme);
                break;
            case 2:
                setTheme(R.style.NightGreenTheme);
                break;
            // Any value other than 1 or 2 gives the red night theme.
            default:
                setTheme(R.style.NightRedTheme);
                break;
        }
    }

    /**
     * Unregisters every sensor this listener was registered for, then resets the readings to the
     * same starting state as registerSensors().
     */
    public void unregisterSensors() {
        sensorManager.unregisterListener(sensorListener);
        magneticValues[0] = 0.0F;
        magneticValues[1] = 0.0F;
        magneticValues[2] = 0.0F;
        accelerometerValues[0] = 0.0F;
        accelerometerValues[1] = 0.0F;
        accelerometerValues[2] = 0.0F;
        orientationValues[0] = 0.0F;
        orientationValues[1] = 0.0F;
        orientationValues[2] = 0.0F;
        Settings.compassAccuracy = 3;
    }
}
