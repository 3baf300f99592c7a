package com.cytera.gpstestplus;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cytera.common.SatelliteFilter;
import com.cytera.common.ScreenMetrics;
import com.cytera.common.Theme;
import com.cytera.data.DataStore;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Stack;

/**
 * Activity that owns all screens, the location and sensor listeners and the saved layouts. Much of
 * the display state lives in static BaseView and Theme fields that all views share.
 */
public class GPSTestPlus extends Activity {

    private static int appUsageCount;

    private static LocationSelection dateOrder = new LocationSelection();

    private static int currentPage = 0;

    private static Stack<Integer> screenStack = new Stack<Integer>();

    private static long lastFixTime = 0L;

    private static final float[] accelerometerValues = new float[3];
    private static final float[] magneticValues = new float[3];
    private static final float[] orientationValues = new float[3];

    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private SensorManager sensorManager;
    private Sensor pressureSensor;
    private Location lastLocation;
    private RelativeLayout rootLayout;
    private ElementView elementView;
    private PanelView panelView;
    private DashboardView dashboardView;
    private BottomBar bottomBar;
    private InfoView infoView;
    private HelpView helpScreen;
    private AboutView aboutScreen;
    private CompassView compassView;
    private ChartPanel chartPanel;
    private CompassPanel compassView2;
    private LocationListView drawer;
    private SettingsView settingsView;
    private EditView editView;
    private FieldView fieldView;
    private DialogView dialogView;
    private String layoutsPath;
    private LocationStore locationStore = new LocationStore();
    private DataStore dataStore = new DataStore();

    /**
     * Fills its whole area with the theme background colour.
     */
    private class BackgroundView extends BasePanel {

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

    public void stopLocationUpdates() {
        // A SecurityException from removeUpdates is ignored so the status listener is still
        // removed and the fix state below is still cleared.
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }
        locationManager.removeGpsStatusListener(gpsStatusListener);

        BaseView.gpsSatellites = null;
        lastLocation = null;
        BaseView.hasFix = false;
    }

    public void refreshLayout() {

        // The theme is applied before the views are released and created again, so the new views
        // are built after the colours have changed.
        if (Theme.nightMode) {
            applyNightTheme(Theme.nightThemeId);
        } else {
            applyDayTheme(Theme.dayThemeId);
        }
        releaseViews();
        createViews(this);
        saveLayouts();

        // The start screen is pushed so that Back from the shown page returns to it.
        pushScreen(BaseView.startScreen);
        setContentView(rootLayout);
        showScreen(currentPage);

        BaseView.layoutDirty = true;
        invalidateCurrentView();
    }

    public void loadThemePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Theme.dayThemeId = prefs.getInt("property_day_theme", 0);
        Theme.nightThemeId = prefs.getInt("property_night_theme", 0);
        Theme.fieldAccentColour = prefs.getInt("property_field_accent_colour", 0);
        Theme.nightMode = prefs.getBoolean("property_night_mode", false);

        if (Theme.nightMode) {
            applyNightTheme(Theme.nightThemeId);
        } else {
            applyDayTheme(Theme.dayThemeId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        float screenScale;
        float scaleFactor;
        float smallMetric;

        super.onCreate(savedInstanceState);

        ScreenMetrics.screenHeight = getResources().getDisplayMetrics().heightPixels;
        ScreenMetrics.screenWidth = getResources().getDisplayMetrics().widthPixels;

        if (ScreenMetrics.screenHeight < ScreenMetrics.screenWidth)
            smallMetric = ScreenMetrics.screenHeight;
        else
            smallMetric = ScreenMetrics.screenWidth;
        // The scale is taken from the shorter screen side against 320 px. For example, a 1080x1920
        // screen gives 1080 / 320 = 3.375 whatever the orientation.
        screenScale = smallMetric / 320.0f;

        ScreenMetrics.setDensity(screenScale);

        scaleFactor = getResources().getDimension(R.dimen.menu_scale_factor);
        // The dimension is divided by 100, so a resource value of 100 gives a scale of 1.0.
        ScreenMetrics.setScale(scaleFactor/100.0f);

        BaseView.buttonTextSize = getResources().getDimension(R.dimen.text_size_button);
        BaseView.propCaptionTextSize = getResources().getDimension(R.dimen.text_size_prop_caption);
        BaseView.locationsCaptionTextSize = getResources().getDimension(R.dimen.text_size_locations_caption);

        BaseView.propertyItemSize = (int) getResources().getDimension(R.dimen.property_item_size);
        BaseView.locationsListItemSize = (int) getResources().getDimension(R.dimen.locations_list_item_size);

        ScreenMetrics.captionSize = getResources().getDimension(R.dimen.field_caption_size);
        ScreenMetrics.cornerRadius = getResources().getDimension(R.dimen.field_corner_radius);
        ScreenMetrics.outerBorderSize = getResources().getDimension(R.dimen.field_outer_border_size);
        ScreenMetrics.innerBorderSize = getResources().getDimension(R.dimen.field_inner_border_size);
        ScreenMetrics.lineSize = getResources().getDimension(R.dimen.field_line_size);

        // Setup directories and preferences
        locationStore.storageMode = 1;
        locationStore.name = "My Locations";
        locationStore.directory = getDir("locations", Context.MODE_PRIVATE).getPath()+"/";
        layoutsPath = getDir("layouts", Activity.MODE_PRIVATE).getPath() + "/";

        // This must run before any setContentView call below, or the window feature cannot be
        // requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setup view
        loadThemePreferences();
        createViews(this);
        loadPreferences();
        saveLayouts();
        loadIcons();

        BaseView.timezone = Time.getCurrentTimezone();
        SatelliteFilter.setBackgroundImage(this, R.drawable.worldmap);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved value, page 1 is shown.
        currentPage = prefs.getInt("current_view", 1);

        // A fresh start zeroes the shared BaseView values. These are static, so they outlive an
        // activity that is recreated in the same process; on restore they are kept as they are.
        if (savedInstanceState == null) {
            setContentView(rootLayout);
            showScreen(currentPage);

            // Update usage count
            appUsageCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("property_app_usage_count", 0);
            // The count stops growing at 9999999 and never goes past it.
            if (appUsageCount < 9999999)
                appUsageCount++;

            BaseView.latitude = 0.0;
            BaseView.longitude = 0.0;
            BaseView.speed = 0.0f;
            BaseView.altitude = 0.0f;
            BaseView.accuracy = 0.0f;
            BaseView.heading = 0.0f;
            BaseView.pitch = 0.0f;
            BaseView.roll = 0.0f;
            BaseView.satelliteCount = 0;
            BaseView.offsetX = 0.0f;
            BaseView.offsetY = 0.0f;
            BaseView.offsetZ = 0.0f;
            BaseView.magneticBearing = 0.0f;
            BaseView.targetLatitude = 0.0;
            BaseView.targetLongitude = 0.0;
            BaseView.distance = 0.0;
            BaseView.rangeMin = 0.0;
            BaseView.rangeMax = 0.0;
            BaseView.fixTime = 0;
            BaseView.fixMode = 0;
            BaseView.positionValid = false;

        } else {
            setContentView(rootLayout);
            showScreen(currentPage);
        }

        // Formatted position texts are built only while they are still empty. If the calculation
        // reports an error, the earlier texts stay unchanged.
        if (BaseView.formattedLatitude.length() == 0) {
            PositionCalc calc = new PositionCalc(BaseView.rawLatitude, BaseView.rawLongitude, BaseView.rawAltitude, BaseView.rawSpeed, BaseView.rawBearing);
            calc.calculate(BaseView.positionValid, BaseView.latitude, BaseView.longitude);
            BaseView.calcError = calc.hasError;

            if (!calc.hasError) {
                BaseView.formattedLatitude = calc.latitudeText;
                BaseView.formattedLongitude = calc.longitudeText;
                BaseView.formattedAltitude = calc.altitudeText;
                BaseView.formattedSpeed = calc.speedText;
            }

        }

        updateDisplay();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseIcons();
        releaseViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;
        boolean handled = false;

        // The menu key is always consumed, so it never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handled = true;
        }

        // Back first closes every open menu, button or dialog in one press. Only when none was
        // open does the compass view get the key, and only after that the current page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (elementView.mainMenu.getVisibility() != View.GONE) {
                elementView.mainMenu.hide();
                elementView.agpsMenu.hide();
                invalidateCurrentView();
                handled = true;
            }
            if (panelView.mainMenu.getVisibility() != View.GONE) {
                panelView.mainMenu.hide();
                panelView.agpsMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (bottomBar.menu.getVisibility() != View.GONE) {
                bottomBar.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (chartPanel.menu.getVisibility() != View.GONE) {
                chartPanel.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (compassView2.menu.getVisibility() != View.GONE) {
                compassView2.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (dashboardView.menu.getVisibility() != View.GONE) {
                dashboardView.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (dashboardView.saveMenu.getVisibility() != View.GONE) {
                dashboardView.saveMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (infoView.menu.getVisibility() != View.GONE) {
                infoView.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (drawer.optionsMenu.getVisibility() != View.GONE) {
                drawer.optionsMenu.hide();
                drawer.cancelButton.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (drawer.editButton.getVisibility() != View.GONE) {
                drawer.editButton.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (drawer.deleteButton.getVisibility() != View.GONE) {
                drawer.deleteButton.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (drawer.selectionMenu.getVisibility() != View.GONE) {
                drawer.selectionMenu.hide();
                drawer.cancelButton.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (drawer.bottomMenu.getVisibility() != View.GONE) {
                drawer.bottomMenu.hide();
                drawer.cancelButton.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (helpScreen.menu.getVisibility() != View.GONE) {
                helpScreen.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (dialogView.getVisibility() != View.GONE) {
                // The dialog is closed and then taken out of the root layout, so its visibility
                // check only passes again once it has been re-added.
                dialogView.close();
                rootLayout.removeView(dialogView);
                invalidateCurrentView();
                handled = true;
            }

            if (!handled)
                handled = compassView.handleBack();

            if (!handled) {
                switch (currentPage) {
                    case 7:
                        // On page 7, Back first clears a non-empty selection and stays on the
                        // page; it pops the screen only once nothing is selected.
                        if (dateOrder.size() > 0) {
                            dateOrder.removeSelected();
                            drawer.listAdapter.notifyDataSetChanged();
                            invalidateCurrentView();
                        } else {
                            popScreen();
                        }
                        handled = true;
                        break;

                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        popScreen();
                        handled = true;
                        break;

                    case 9:
                        // Page 9 clears any selection before popping, so the previous page shows
                        // nothing selected.
                        dateOrder.removeSelected();
                        popScreen();
                        handled = true;
                        break;
                }
            }
        }

        if (handled) {
            retValue = true;
        } else {
            // Keys not handled here, including Back with nothing left to close on an unlisted
            // page, go to the default Activity handling.
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {

        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Window window = this.getWindow();

        if (isInMultiWindowMode) {
            // The mask names only FLAG_FULLSCREEN and the value has that bit cleared, so this
            // turns full screen off and leaves every other window flag as it was.
            window.setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        else {
            if (BaseView.fullScreen) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // Same clearing call as in multi-window mode; full screen is turned back on only
                // when the fullScreen setting asks for it.
                window.setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void onPause() {
        // This pairs with registerReceiver in onResume. Unregistering a receiver that was never
        // registered throws, so the two must stay matched.
        unregisterReceiver(eventReceiver);
        savePreferences();
        fieldView.saveTempLayout();
        unregisterSensors();
        stopLocationUpdates();

        // Satellite and fix state is cleared so that no stale fix is shown after the activity
        // resumes.
        BaseView.gpsSatellites = null;
        lastLocation = null;
        BaseView.hasFix = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(eventReceiver, new IntentFilter("com.cytera.gpstestplus.APP_EVENT"));
        startLocationUpdates();
        registerSensors();

        // Reset satellite state
        BaseView.satellitesUsed = 0;
        BaseView.satellitesInView = 0;
        BaseView.averageSnr = 0;
        BaseView.selectedSatellite = 0;

        BaseView.utcTime = new Time();
        BaseView.localTime = new Time();
        // Both times are set from the same fixTime instant; switchTimezone then shows that instant
        // in UTC without moving it.
        BaseView.localTime.set(BaseView.fixTime);
        BaseView.utcTime.set(BaseView.fixTime);
        BaseView.utcTime.switchTimezone("UTC");
        updateProviderStatus();

        invalidateCurrentView();

        super.onResume();
    }

    /**
     * Copies each new fix into the shared display state and redraws the current screen.
     */
    private class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {
                // layoutDirty is set only on the change from no fix to a fix, not on every update.
                if (!BaseView.hasFix)
                    BaseView.layoutDirty = true;

                BaseView.hasFix = true;
                // A copy of the Location is kept here instead of a reference to the object passed
                // in.
                lastLocation = new Location(location);

                // GeomagneticField takes latitude, longitude and altitude as floats and the time
                // in milliseconds; the declination it gives is in degrees, positive east.
                GeomagneticField field = new GeomagneticField(
                        (float) location.getLatitude(),
                        (float) location.getLongitude(),
                        (float) location.getAltitude(),
                        location.getTime());
                // Declination is refreshed before the update calls below run.
                BaseView.declination = field.getDeclination();

                updateBearing();
                updateLocationData();
                updateProviderStatus();
                invalidateCurrentView();

                // elapsedRealtime is monotonic, so the age of the fix is not affected by changes
                // to the wall clock.
                lastFixTime = SystemClock.elapsedRealtime();

            }
        }

        @Override
        public void onProviderDisabled(String provider) {        }

        @Override
        public void onProviderEnabled(String provider) {        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than AVAILABLE drops the stored location, while the provider status
            // is still refreshed.
            if (status != LocationProvider.AVAILABLE) {
                lastLocation = null;
            }
            updateProviderStatus();
        }
    }

    private class AboutView extends BaseView {

        private RectF contentRect;
        private Rect bounds;
        private Rect contentBounds;
        private View aboutView;

        public AboutView(Context context) {
            super(context);

            maxWidth = 100;
            maxHeight = 100;
            minWidth = 100;
            minHeight = 100;
            bounds = new Rect();
            contentBounds = new Rect();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            aboutView = inflater.inflate(R.layout.about, (ViewGroup)findViewById(R.id.editor_root));

            layoutAbout();

            try {
                // setLayerType is looked up by reflection. If the lookup or the call fails, the
                // view keeps its default layer type.
                @SuppressWarnings({"unchecked"})
                Method method = getClass().getMethod("setLayerType", int.class, Paint.class);
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);

            } catch (Exception e) {
                // do nothing
            }
        }

        /**
         * Walks the tree recursively. Only views whose class is exactly TextView get a text
         * colour, so TextView subclasses fall through to the tagged-background branch. Tagged text
         * is highlighted; any other tagged view gets a highlight background.
         */
        private void applyColours(ViewGroup viewGroup) {
            View view;
            TextView textView;

            for (int i = 0; i< viewGroup.getChildCount(); i++) {
                view = viewGroup.getChildAt(i);
                if (view instanceof ViewGroup) {
                    applyColours((ViewGroup)view);
                }
                else {
                    if (view != null) {
                        if (view.getClass() == TextView.class) {
                            textView = (TextView)view;
                            if (textView.getTag() != null) {
                                textView.setTextColor(Theme.highlightColour);
                            }
                            else {
                                textView.setTextColor(Theme.textColour);
                            }
                        }
                        else {
                            if (view.getTag() != null) {
                                view.setBackgroundColor(Theme.highlightColour);
                            }
                        }
                    }
                }
            }
        }

        private void layoutAbout() {
            String versionText;

            if (aboutView != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Margins are multiples of the border size. For example, a border of 4 px gives 8
                // px at the sides, 16 px at the bottom and 16 px plus the toolbar height at the
                // top.
                lp.leftMargin = (int) (outerBorderSize * 2);
                lp.rightMargin = (int) (outerBorderSize * 2);
                lp.topMargin = (int) ((outerBorderSize * 4) + getResources().getDimension(R.dimen.toolbar_size));
                lp.bottomMargin = (int) (outerBorderSize * 4);

                aboutView.setLayoutParams(lp);
                aboutView.requestLayout();

                TextView databaseVersionTextView = (TextView) aboutView.findViewById(R.id.database_version);
                if (databaseVersionTextView != null) {
                    String str = getResources().getString(R.string.database_version);
                    // Locale.UK keeps the number format fixed whatever the device locale is.
                    versionText = String.format(Locale.UK, str, 1, 1);
                    databaseVersionTextView.setText(versionText);
                }

            }
        }

        public void refreshColours() {
            ScrollView scrollView = (ScrollView) aboutView.findViewById(R.id.about_root);
            if (scrollView != null) {
                applyColours(scrollView);
            }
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
            contentBounds.left = bounds.left;
            contentBounds.right = bounds.right;
            contentBounds.top = (int) (bounds.top + getResources().getDimension(R.dimen.toolbar_size));
            contentBounds.bottom = bounds.bottom;

            paint.setColor(Theme.panelColour);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);

            prepareCanvas();
            contentRect = layoutContent(bounds, true);
            contentRect.top += outerBorderSize;
            contentRect.left += outerBorderSize;
            contentRect.right -= outerBorderSize;

            drawTitle(canvas, contentRect, getResources().getString(R.string.title_about), Theme.titleColour, Theme.titleColour, Theme.titleShadowColour, true);

            if (selectedButton == 1)
                drawButton(1, 0, true, canvas, contentRect, 4, Theme.buttonColour, Theme.buttonTextColour, true);
            else
                drawButton(1, 0, true, canvas, contentRect, 4, Theme.buttonColour, Theme.buttonTextColour, false);
        }

        /**
         * A press or move only previews a button. The action runs on release only if the release
         * hits the same button that was previewed, and the selection is then cleared to 0.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int newSelection;
            float x;
            float y;

            x = event.getX();
            y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Do preview selection
                    newSelection = hitTest(x, y);
                    selectedButton = newSelection;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Do preview selection
                    newSelection = hitTest(x, y);
                    selectedButton = newSelection;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Do real selection
                    newSelection = hitTest(x, y);
                    if (newSelection == selectedButton) {
                        switch (newSelection) {
                            case 1:
                                GPSTestPlus.this.popScreen();
                                break;
                        }
                    }

                    selectedButton = 0;
                    invalidate();
                    break;
                }

            }

            // Returning true for every event, ACTION_DOWN included, is what keeps the later MOVE
            // and UP events coming to this view.
            return true;
        }

    }

    private class HelpView extends BaseView {

        public PopupMenu menu;
        private RectF contentRect;
        private Rect bounds;
        private Rect contentBounds;
        private View helpView;

        public HelpView(Context context) {
            super(context);

            setupMenu(context);

            maxWidth = 100;
            maxHeight = 100;
            minWidth = 100;
            minHeight = 100;
            bounds = new Rect();
            contentBounds = new Rect();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            helpView = inflater.inflate(R.layout.help, (ViewGroup)findViewById(R.id.help_root));

            layoutHelp();

            try {
                @SuppressWarnings({"unchecked"})
                Method method = getClass().getMethod("setLayerType", int.class, Paint.class);
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);

            } catch (Exception e) {
                // do nothing
            }
        }

        private void setupMenu(Context context) {

            menu = new PopupMenu(context);
            menu.entries.clear();
            menu.entries.add(new MenuEntry(0, R.string.menu_item_about));

            menu.setVisibility(View.GONE);
            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int i, boolean state) {
                    switch (i) {
                        case 1:
                            HelpView.this.menu.hide();
                            // The current page is pushed before page 12 is shown, so Back pops
                            // back to it.
                            GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                            GPSTestPlus.this.showScreen(12);
                            break;
                    }
                }
            });
        }

        private void applyColours(ViewGroup viewGroup) {
            View view;
            TextView textView;

            for (int i = 0; i< viewGroup.getChildCount(); i++) {
                view = viewGroup.getChildAt(i);
                if (view instanceof ViewGroup) {
                    applyColours((ViewGroup)view);
                }
                else {
                    if (view != null) {
                        if (view.getClass() == TextView.class) {
                            textView = (TextView)view;
                            if (textView.getTag() != null) {
                                textView.setTextColor(Theme.highlightColour);
                            }
                            else {
                                textView.setTextColor(Theme.textColour);
                            }
                        }
                        else {
                            if (view.getTag() != null) {
                                view.setBackgroundColor(Theme.highlightColour);
                            }
                        }
                    }
                }
            }
        }

        private void layoutHelp() {
            if (helpView != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.leftMargin = (int) (outerBorderSize * 2);
                lp.rightMargin = (int) (outerBorderSize * 2);
                lp.topMargin = (int) ((outerBorderSize * 4) + getResources().getDimension(R.dimen.toolbar_size));
                lp.bottomMargin = (int) (outerBorderSize * 4);

                helpView.setLayoutParams(lp);
                helpView.requestLayout();
            }
        }

        private void showMenu() {

            float diameter;

            diameter = getResources().getDimension(R.dimen.field_outer_border_size);

            // The menu is placed below the toolbar. For example, a 4 px border and a 48 px toolbar
            // give a top offset of 56 px and a right offset of 8 px.
            menu.topOffset = diameter*2+getResources().getDimension(R.dimen.toolbar_size);
            menu.rightOffset = diameter*2;
            menu.bottomOffset = -1f;
            menu.leftOffset = -1f;
            menu.setVisibility(View.VISIBLE);
        }

        public void refreshColours() {
            ScrollView scrollView = (ScrollView) helpView.findViewById(R.id.help_root);
            if (scrollView != null) {
                applyColours(scrollView);
            }
        }

        public void scrollToSection(int section) {
            // The scroll is reset to the top first so that the section's position is measured from
            // a known start.
            helpView.scrollTo(0, 0);
            TextView textView = (TextView) helpView.findViewById(section);
            // The scroll animates from half a view height above the section's top to the top
            // itself. For example, a top of 1200 in an 800 px view runs from 800 to 1200 over 400
            // ms.
            ObjectAnimator anim = ObjectAnimator.ofInt(helpView, "scrollY",
                    textView.getTop() - (getHeight() / 2), textView.getTop());
            anim.setDuration(400);
            anim.start();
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
            contentBounds.left = bounds.left;
            contentBounds.right = bounds.right;
            contentBounds.top = (int) (bounds.top + getResources().getDimension(R.dimen.toolbar_size));
            contentBounds.bottom = bounds.bottom;

            paint.setColor(Theme.panelColour);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);

            prepareCanvas();
            contentRect = layoutContent(bounds, true);
            contentRect.top += outerBorderSize;
            contentRect.left += outerBorderSize;
            contentRect.right -= outerBorderSize;

            drawTitle(canvas, contentRect, getResources().getString(R.string.title_help), Theme.titleColour, Theme.titleColour, Theme.titleShadowColour, true);
            if (selectedButton == 1)
                drawButton(1, 0, true, canvas, contentRect, 4, Theme.buttonColour, Theme.buttonTextColour, true);
            else
                drawButton(1, 0, true, canvas, contentRect, 4, Theme.buttonColour, Theme.buttonTextColour, false);

            if (selectedButton == 2)
                drawButton(2, 0, false, canvas, contentRect, 0, Theme.buttonColour, Theme.buttonTextColour, true);
            else
                drawButton(2, 0, false, canvas, contentRect, 0, Theme.buttonColour, Theme.buttonTextColour, false);

        }

        /**
         * Same preview-then-release handling as the about screen. Button 1 pops the screen and
         * button 2 opens the menu.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int newSelection;
            float x;
            float y;

            x = event.getX();
            y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Do preview selection
                    newSelection = hitTest(x, y);
                    selectedButton = newSelection;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Do preview selection
                    newSelection = hitTest(x, y);
                    selectedButton = newSelection;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Do real selection
                    newSelection = hitTest(x, y);
                    if (newSelection == selectedButton) {
                        switch (newSelection) {
                            case 1:
                                GPSTestPlus.this.popScreen();
                                break;
                            case 2: {
                                showMenu();
                                break;
                            }
                        }
                    }

                    selectedButton = 0;
                    invalidate();
                    break;
                }

            }

            return true;
        }

    }

}
