package com.cytera.gpstestplus;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.cytera.common.ScreenMetrics;
import com.cytera.database.DataStore;
import com.cytera.database.GeodesyFunctions;
import com.cytera.display.SatelliteFilter;
import com.cytera.display.Theme;
import com.cytera.files.DbfFile;
import com.cytera.files.PointFile;
import com.cytera.time.SolarTime;
import com.cytera.time.SunCalc;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

// Main activity: shared state, sensor, GPS status and broadcast handling,
// loading and saving of preferences, icons and location history.
/**
 * Activity that owns all screens, the location and sensor listeners and the saved layouts. Much of
 * the display state lives in static Settings and Theme fields that all views share.
 */
public class GPSTestPlus extends Activity {
	// Data members
	private static int appUsageCount; // App usage count, saved with the preferences
	// Modules
	private SensorManager sensorManager;
	private Sensor orientationSensor;
	private Sensor magneticSensor;
	private Sensor accelerometerSensor;
	/**
	 * These fields are static, so they are shared by every instance of this activity in the
	 * process and keep their values when the activity is recreated.
	 */
	private static final float[] gravityValues = new float[3];
	private static final float[] orientationValues = new float[3];
	/**
	 * This one array is shared by every instance of the activity.
	 */
	private static final float[] magneticValues = new float[3];
	/**
	 * These nine floats hold a 3 × 3 matrix. The two arrays above hold one value per axis.
	 */
	private static final float[] rotationMatrix = new float[9];
	/**
	 * Not final because each filter call replaces it with the returned array.
	 */
	private static float[] tempValues = new float[3];
	/**
	 * Both start at 0. The first smoothed vector then has length 0.12, but atan2 depends only on
	 * the sin/cos ratio, so the first azimuth already points the right way.
	 */
	private static double smoothedCos = 0.0;
	private static double smoothedSin = 0.0;
	private LocationManager locationManager; // Manages location providers
	private LocationListener locationListener; // Receives location updates
	private static LocationStore locationList = new LocationStore(); // Location list
	private ConfigStore savedLocations = new ConfigStore(); // Stored locations
	private DataStore dataStore = new DataStore();
	// UI elements
	private RelativeLayout rootLayout;
	private BackgroundView backgroundView;
	private ControlView2 statusView;
	private ControlView skyView;
	private ScreenEditorView dashboardView;
	private MainToolbarView twoFieldsView;
	private SideFieldView gridView;
	private HelpView helpView;
	private AboutView aboutView;
	private ElementList panels;
	private MainFieldView navigationView;
	private MainOverlay compassView;
	private InfoPanel locationsView;
	private ScreenEditorView2 screenEditorView;
	private LocationDetailsView locationDetailsView;
	private LocationEditorView locationEditorView;
	private ArrowView dialogView;
	// View management
	/**
	 * Static, so the screen history and current page are shared by every instance of the activity
	 * and outlive its recreation within the process.
	 * currentPage is the value passed to pushScreen before any screen change.
	 */
	private static int currentPage = 0; // Current screen displayed to user
	private static Stack<Integer> screenStack = new Stack<Integer>(); // Screen history
	// Intermediate variables
	private static long lastFixTime = 0; // Used to track if location has become stale
	private String layoutsDir;
	private String layoutsPath;
	private Location lastLocation;
	private Sensor pressureSensor;
	/**
	 * Static, so one edit session is shared by every instance of the activity.
	 */
	private static EditSession editSession = new EditSession();

	// Inner class : background view
	/**
	 * Fills its whole area with the theme background colour on every draw. It is the only view
	 * shown on page 0.
	 */
	private class BackgroundView extends CustomView
	{
		/**
		 * The Rect is allocated once and refilled on every draw to avoid creating objects in
		 * onDraw.
		 */
		private Rect bounds = new Rect();
		public BackgroundView(Context ctx)
		{
			super(ctx);
		}   // Constructor

		@Override
		protected void onAttachedToWindow()
		{
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Fills the whole view with the theme background. Bounds are recomputed on each draw
			// so size changes are picked up.
			bounds.left=0;
			bounds.right=this.getWidth();
			bounds.top=0;
			bounds.bottom=bounds.top+this.getHeight();
			paint.setColor(Theme.backgroundColour);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds, paint);
		}
	}

	// Events
	private final BroadcastReceiver eventReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			int event = -1;
			if ((bundle!=null)) event = bundle.getInt("event",-1);
			switch (event)
			{
				case 1:
					// Save comes before load so the values that live only in memory (target, night
					// mode, sort order, usage count) are written first. Otherwise loadPreferences
					// would overwrite them with older stored values.
					savePreferences();
					loadPreferences();
					if (GPSTestPlus.currentPage==7) locationsView.listAdapter.notifyDataSetChanged();
					Settings.refreshRequired=true;
					invalidateCurrentView();
					break;
				case 2: refreshLayout();
					break;
				// A bundle exists here, since event is -1 whenever the bundle is null.
				case 3: helpView.scrollToSection(bundle.getInt("position",0));
					break;
				case 4:
					statusView.portraitLayout.elementAt(2).values[0]=0;
					statusView.landscapeLayout.elementAt(2).values[0]=0;
					break;
				default:
			}
		}
	};
	// Events
	private final SensorEventListener sensorListener = new SensorEventListener()
	{
		// Called when sensor accuracy changes
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// Ignore
		}

		// Called when a sensor reports new values
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Handle pressure sensor
			if (event.sensor.getType() == Sensor.TYPE_PRESSURE &&
					event.values!=null)
			{
				Settings.pressure=event.values[0];
				// Altitude is computed against standard sea-level pressure (1013.25 hPa), not
				// local pressure, so it can differ from GPS altitude.
				Settings.pressureAltitude=SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
						Settings.pressure);
			}
			if ((event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) &&
					event.values!=null && event.values.length>=3)
			{
				// The filter is given a copy rather than the event's own array. The result is
				// copied element by element because gravityValues is final and keeps the
				// running filter state.
				tempValues=MainOverlay.lowPassFilter(event.values.clone(),gravityValues);
				gravityValues[0]=tempValues[0];
				gravityValues[1]=tempValues[1];
				gravityValues[2]=tempValues[2];
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD &&
					event.values!=null && event.values.length>=3)
			{
				tempValues=MainOverlay.lowPassFilter(event.values.clone(),magneticValues);
				magneticValues[0]=tempValues[0];
				magneticValues[1]=tempValues[1];
				magneticValues[2]=tempValues[2];
				Settings.magneticX=magneticValues[0];
				Settings.magneticY=magneticValues[1];
				Settings.magneticZ=magneticValues[2];
				Settings.magneticAccuracy = event.accuracy;
			}
			// The filtered arrays start at zero, so this waits until both the accelerometer and
			// the magnetometer have reported at least once before building a rotation matrix.
			if ((gravityValues[0]+gravityValues[1]+
					gravityValues[2]) != 0 && (magneticValues[0]+magneticValues[1]+
					magneticValues[2]) != 0)
			{
				SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues,
						magneticValues);
				// getOrientation writes azimuth, pitch and roll in radians into
				// orientationValues. The lines below convert them to degrees in place.
				SensorManager.getOrientation(rotationMatrix, orientationValues);
				// Smooth the azimuth through its cosine and sine so it wraps around correctly
				double azimuthCos = java.lang.Math.cos(orientationValues[0]);
				double azimuthSin = java.lang.Math.sin(orientationValues[0]);
				// Smoothing cos and sin separately avoids the wrap at north. Averaging 359° and 1°
				// as raw angles gives 180°, while their cosines and sines average to a vector
				// pointing at 0°. Each reading gets 12% weight, so after a sudden turn about 12%
				// of the gap closes per event.
				smoothedCos = (0.12f * azimuthCos) +
						(0.88f*smoothedCos);
				smoothedSin = (0.12f * azimuthSin) +
						(0.88f*smoothedSin);
				double azimuthRadians = java.lang.Math.atan2(smoothedSin, smoothedCos);
				// atan2 returns -π..π, so the stored azimuth is in -180..180 degrees, not 0..360.
				orientationValues[0] = (float) Math.toDegrees(azimuthRadians);
				orientationValues[1] = (float) Math.toDegrees(orientationValues[1]);
				orientationValues[2] = (float) Math.toDegrees(orientationValues[2]);
			}
			// Update the current screen
			switch (GPSTestPlus.currentPage)
			{
				// Only these screens are redrawn on sensor changes. Other screens ignore compass
				// and pressure updates.
				case 13:
				case 14:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					updateBearing();
					updateProviderStatus();
					invalidateCurrentView();
					break;
			}
		}
	};

	// Handle message
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Process incoming messages
			switch (msg.what) {
				case 1: popScreen();
					break;
				case 2:
					locationDetailsView.showRecord(Settings.targetRecordNo);
					// The current page is pushed before switching to screen 8, so a later
					// popScreen returns to where the user was.
					pushScreen(currentPage);
					showScreen(8);
					break;
			}
			super.handleMessage(msg);
		}
	};

	// GPS status changes
	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener()
	{
		public void onGpsStatusChanged(int event)
		{
			switch (event)
			{
				case GpsStatus.GPS_EVENT_STARTED:
				case GpsStatus.GPS_EVENT_STOPPED:
				case GpsStatus.GPS_EVENT_FIRST_FIX:
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					// Treat a fix older than six seconds as lost
					if (lastLocation != null && SystemClock.elapsedRealtime() - lastFixTime > 6000) {
						if (Settings.hasFix) Settings.refreshRequired = true;
						Settings.hasFix = false;
						Settings.fixReceived = false;
					}
					// If the location permission is not granted, Settings.gpsStatus keeps its
					// previous value and the updates below still run.
					try {
						Settings.gpsStatus = locationManager.getGpsStatus(null);
					} catch (SecurityException e) {}
					updateSatelliteStatus();
					updateProviderStatus();
					invalidateCurrentView();
					break;
				default:
					break;
			}
		}
	};

	// Load preferences
	private void loadPreferences()
	{
		// Runs on every load. Only history slots still present in the preferences are moved, so
		// repeat calls do nothing once migration is done.
		migrateHistory();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Settings.datum = settings.getInt("property_datum",0);
		Settings.positionFormat = settings.getInt("property_position_format",0);
		Settings.positionPrecision = settings.getInt("property_position_precision",0);
		Settings.positionSpacing = settings.getBoolean("property_position_spacing",true);
		Settings.positionSingleLine = settings.getBoolean("property_position_single_line",false);
		Settings.speedUnits = settings.getInt("property_speed_units",1);
		Settings.altitudeUnits = settings.getInt("property_altitude_units", 1);
		Settings.distanceUnits = settings.getInt("property_distance_units",1);
		Settings.angularUnits = settings.getInt("property_angular_units",0);
		Settings.headingDevice = settings.getInt("property_heading_device",0);
		Settings.northReference = settings.getInt("property_north_reference",1);
		Settings.timerFormat = settings.getInt("property_timer_format", 0);
		Settings.timeFormat = settings.getInt("property_time_format", 0);
		Settings.dateFormat = settings.getInt("property_date_format", 0);
		Settings.useGeoid = settings.getBoolean("property_usegeoid", true);
		Settings.tenths = settings.getBoolean("property_tenths",false);
		Settings.smallDecimals = settings.getBoolean("property_small_decimals",true);
		Settings.speedMultiplier = settings.getInt("property_speed_multiplier",1);
		Settings.backlight = settings.getBoolean("property_backlight",false);
		Settings.fullscreen = settings.getBoolean("property_fullscreen",false);
		Settings.screenOrientation = settings.getInt("property_screen_orientation", 0);
		Settings.fieldTextFont = settings.getInt("property_field_text_font",0);
		Settings.declination = settings.getFloat("property_declination",0);
		Settings.targetRecordNo = settings.getInt("property_target_record_no",-1);
		Settings.targetTable = settings.getString("property_target_table","");
		Settings.targetStartNavTime = settings.getLong("property_target_start_nav_time",0);
		locationList.sortOrder = settings.getInt("property_locations_sort_order",0);
		CustomView.hudMode = settings.getBoolean("property_hud_mode",false);
		Theme.dayTheme = settings.getInt("property_day_theme",8);
		Theme.nightTheme = settings.getInt("property_night_theme",0);
		Theme.fieldAccentColour = settings.getInt("property_field_accent_colour",4);
		Theme.nightMode = settings.getBoolean("property_night_mode",false);
		Theme.snrUseAccent = settings.getBoolean("property_snr_use_accent",false);
		SatelliteFilter.showGpsSatellites = settings.getBoolean("property_show_gps_satellites",true);
		SatelliteFilter.showGlonassSatellites = settings.getBoolean("property_show_glonass_satellites",true);
		SatelliteFilter.showGalileoSatellites = settings.getBoolean("property_show_galileo_satellites",true);
		SatelliteFilter.showSbasSatellites = settings.getBoolean("property_show_sbas_satellites",true);
		SatelliteFilter.showQzssSatellites = settings.getBoolean("property_show_qzss_satellites",true);
		SatelliteFilter.showBeidouSatellites = settings.getBoolean("property_show_beidou_satellites",true);
		SatelliteFilter.showUnknownSatellites = settings.getBoolean("property_show_unknown_satellites",true);
		// A stored multiplier of 0 is treated as 1.
		if ((Settings.speedMultiplier)==0) Settings.speedMultiplier=1;
		// A missing property_datum marks a store that was never written. The values just loaded,
		// which are the defaults, are saved so later loads find them.
		if (!settings.contains("property_datum"))
		{
			// Store the current values if they were never saved
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt("property_datum",Settings.datum);
			editor.putInt("property_position_format",Settings.positionFormat);
			editor.putInt("property_position_precision",Settings.positionPrecision);
			editor.putBoolean("property_position_spacing",Settings.positionSpacing);
			editor.putBoolean("property_position_single_line",Settings.positionSingleLine);
			editor.putInt("property_speed_units",Settings.speedUnits);
			editor.putInt("property_altitude_units", Settings.altitudeUnits);
			editor.putInt("property_distance_units",Settings.distanceUnits);
			editor.putInt("property_angular_units",Settings.angularUnits);
			editor.putInt("property_heading_device",Settings.headingDevice);
			editor.putInt("property_north_reference",Settings.northReference);
			editor.putInt("property_timer_format", Settings.timerFormat);
			editor.putInt("property_time_format", Settings.timeFormat);
			editor.putInt("property_date_format", Settings.dateFormat);
			editor.putBoolean("property_usegeoid",Settings.useGeoid);
			editor.putBoolean("property_tenths",Settings.tenths);
			editor.putInt("property_speed_multiplier",Settings.speedMultiplier);
			editor.putBoolean("property_backlight",Settings.backlight);
			editor.putBoolean("property_fullscreen",Settings.fullscreen);
			editor.putInt("property_screen_orientation",Settings.screenOrientation);
			editor.putInt("property_field_text_font",Settings.fieldTextFont);
			editor.putInt("property_locations_sort_order",locationList.sortOrder);
			editor.putBoolean("property_hud_mode",CustomView.hudMode);
			editor.putInt("property_day_theme",Theme.dayTheme);
			editor.putInt("property_night_theme",Theme.nightTheme);
			editor.putInt("property_field_accent_colour",Theme.fieldAccentColour);
			editor.putBoolean("property_night_mode",Theme.nightMode);
			editor.putBoolean("property_snr_use_accent",Theme.snrUseAccent);
			editor.commit();
		}
		// These keys are checked on their own, so a store that already has property_datum still
		// gets them written.
		if (!settings.contains("property_small_decimals"))
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("property_small_decimals",Settings.smallDecimals);
			editor.commit();
		}
		if (!settings.contains("property_show_gps_satellites"))
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("property_show_gps_satellites",SatelliteFilter.showGpsSatellites);
			editor.putBoolean("property_show_glonass_satellites",SatelliteFilter.showGlonassSatellites);
			editor.putBoolean("property_show_galileo_satellites",SatelliteFilter.showGalileoSatellites);
			editor.putBoolean("property_show_sbas_satellites",SatelliteFilter.showSbasSatellites);
			editor.putBoolean("property_show_qzss_satellites",SatelliteFilter.showQzssSatellites);
			editor.putBoolean("property_show_beidou_satellites",SatelliteFilter.showBeidouSatellites);
			editor.putBoolean("property_show_unknown_satellites",SatelliteFilter.showUnknownSatellites);
			editor.commit();
		}
		Theme.apply();
		setKeepScreenOn(Settings.backlight);
		PositionCalc pc = new PositionCalc(Settings.positionFormat, Settings.datum, Settings.positionPrecision,
				Settings.positionSpacing, Settings.positionSingleLine);
		pc.update(MyApp.getContext());
		Settings.latitudeLabel = pc.latitudeLabel;
		Settings.longitudeLabel = pc.longitudeLabel;
		Settings.positionFormatName = pc.formatName;
		Settings.datumName = pc.datumName;
		Window window = this.getWindow();
		// setFlags changes only the bits in the mask. ~FLAG_FULLSCREEN & FLAG_FULLSCREEN is 0, so
		// this clears fullscreen. In multi-window mode fullscreen is always cleared, whatever the
		// setting.
		if (isMultiWindow())
		    window.setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			if (Settings.fullscreen)
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else window.setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 0 and any unknown value let the system choose the orientation.
		switch (Settings.screenOrientation) {
			case 1:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
			case 2:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
			case 3:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
			case 4:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
			default:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
		}
		// -1, the default, means no target record is set.
		if (Settings.targetRecordNo != -1) selectTarget(Settings.targetRecordNo);
	}
	// Save preferences
	private void savePreferences()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("property_target_record_no",Settings.targetRecordNo);
		editor.putString("property_target_table",Settings.targetTable);
		editor.putLong("property_target_start_nav_time",Settings.targetStartNavTime);
		editor.putInt("property_app_usage_count", appUsageCount);
		editor.putBoolean("property_night_mode",Theme.nightMode);
		editor.putInt("property_locations_sort_order",locationList.sortOrder);
		editor.putInt("current_view",currentPage);
		// Declination is written only while there is a current fix. Otherwise the previously saved
		// value is kept.
		if (lastLocation != null && Settings.hasFix) editor.putFloat("property_declination",Settings.declination);
		editor.commit();
	}

	// Set up list
	private void refreshLocationList(){
		locationList.locationState = Settings.locationState;
		locationList.hasFix = Settings.hasFix;
		locationList.latitude = Settings.latitude;
		locationList.longitude = Settings.longitude;
		// The location list counts history entries and waypoints together.
		locationList.recordCount=(savedLocations.historyCount+savedLocations.waypointCount);
		locationList.refresh();
	}

	private void shareLocation(double latitude, double longitude, String nameOrNotes)
	{
		Intent intent;
		String template = getResources().getString(R.string.msg_share_template_001);
		// Locale.UK makes the coordinates use '.' as the decimal separator whatever the device
		// locale.
		String message = String.format(Locale.UK,template,latitude,longitude);
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, nameOrNotes);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(intent, 
				getResources().getString(R.string.title_share_location)));	
	}

	private void loadIcons()
	{
		Settings.icons = new Bitmap[19];
		Settings.icons[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_menu_small);
		Settings.icons[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_night_small);
		Settings.icons[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_day_small);
		Settings.icons[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_close_small);
		Settings.icons[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_back_small);
		Settings.icons[5] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_tick_small);
		Settings.icons[6] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_delete_small);
		Settings.icons[7] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_mark_small);
		Settings.icons[8] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_locations_small);
		Settings.icons[9] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_edit_small);
		Settings.icons[10] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_sort_small);
		Settings.icons[11] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_add_small);
		Settings.icons[12] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_wpt);
		Settings.icons[13] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_wpt_big);
		Settings.icons[14] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_submenu_small);
		Settings.icons[15] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_goto_small);
		Settings.icons[16] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_stop_small);
		Settings.icons[17] = BitmapFactory.decodeResource(getResources(),
				R.drawable.moon);
		Settings.icons[18] = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_layout_small);
		// Must run after icons[5] is decoded. Line height is taken from that icon.
		Settings.iconHeight = Settings.icons[5].getHeight();
	}

	private void releaseIcons()
	{
		// The null check makes release safe before loading or when called twice. The array is
		// dropped after the slots are cleared.
		if (Settings.icons != null)
		{
			Settings.icons[0] = null;
			Settings.icons[1] = null;
			Settings.icons[2] = null;
			Settings.icons[3] = null;
			Settings.icons[4] = null;
			Settings.icons[5] = null;
			Settings.icons[6] = null;
			Settings.icons[7] = null;
			Settings.icons[8] = null;
			Settings.icons[9] = null;
			Settings.icons[10] = null;
			Settings.icons[11] = null;
			Settings.icons[12] = null;
			Settings.icons[13] = null;
			Settings.icons[14] = null;
			Settings.icons[15] = null;
			Settings.icons[16] = null;
			Settings.icons[17] = null;
			Settings.icons[18] = null;
			Settings.icons = null;
		}
	}

	// Move locations kept in the preferences into the location store
	@SuppressLint("CommitPrefEdits")
	private void migrateHistory()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		float latitude, longitude, elevation, accuracy;
		long time;
		SolarTime solarTime;
		String name, notes;
		// Twelve numbered slots are checked. 999 is outside any valid latitude or longitude, so it
		// marks an empty slot. A slot missing either coordinate is skipped and left in place.
		for (int i = 0; i < 12; i++)
		{
			latitude = pref.getFloat(String.format(Locale.UK,"history_latitude_%d", i), 999f);
			longitude = pref.getFloat(String.format(Locale.UK,"history_longitude_%d", i), 999f);
			if (!(latitude == 999f || longitude == 999f)) {
				name = pref.getString(String.format(Locale.UK,"history_name_%d", i), "");
				elevation = pref.getFloat(String.format(Locale.UK,"history_elevation_%d", i), 0f);
				accuracy = pref.getFloat(String.format(Locale.UK,"history_accuracy_%d", i), 0f);
				notes = pref.getString(String.format(Locale.UK,"history_notes_%d", i), "");
				time = pref.getLong(String.format(Locale.UK,"history_save_time_%d", i), 0);
				// A missing save time reads as 0.
				solarTime = new SolarTime(time);
				savedLocations.addLocation(latitude, longitude, elevation, accuracy, solarTime.toDatabaseTime(), name, notes);
				editor.remove(String.format(Locale.UK,"history_latitude_%d", i));
				editor.remove(String.format(Locale.UK,"history_longitude_%d", i));
				editor.remove(String.format(Locale.UK,"history_name_%d", i));
				editor.remove(String.format(Locale.UK,"history_elevation_%d", i));
				editor.remove(String.format(Locale.UK,"history_accuracy_%d", i));
				editor.remove(String.format(Locale.UK,"history_notes_%d", i));
				editor.remove(String.format(Locale.UK,"history_save_time_%d", i));
				editor.remove(String.format(Locale.UK,"history_elapsed_time_%d", i));
				// Each slot is committed as soon as it is copied, so a slot already in the store
				// is never migrated again on a later load. The elapsed-time key is removed even
				// though it is not read.
				editor.commit();
			}
		}
	}

    /**
     * Asks the user to confirm navigating to the stored location recordNo. The id is kept in
     * dialogView.locationId so the click listener reads it after this method has returned.
     */
    private void showReNavigateDialog(int width, int recordNo) {
        dialogView.titleId = R.string.title_re_navigate;
        dialogView.titleColour = Theme.dialogColour;
        dialogView.dialogType = 2;
        dialogView.locationId = recordNo;
        dialogView.setMessage(R.string.msg_re_navigate, width);

        dialogView.buttons.clear();
        dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 1)
                .text(R.string.button_cancel)
                .colour(0)
                .build());
        dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 2)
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
                    Settings.refreshRequired = true;
                    // The target is loaded before switching to screen 6, so the navigation screen
                    // has the new target on its first draw.
                    selectTarget(dialogView.locationId);
                    Settings.targetStartNavTime = System.currentTimeMillis();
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
        statusView = new ControlView2(surfaceContext);
        skyView = new ControlView(surfaceContext);
        twoFieldsView = new MainToolbarView(surfaceContext);
        navigationView = new MainFieldView(surfaceContext);
        compassView = new MainOverlay(surfaceContext);
        dashboardView = new ScreenEditorView(surfaceContext);
        gridView = new SideFieldView(surfaceContext);
        helpView = new HelpView(surfaceContext);
        aboutView = new AboutView(surfaceContext);
        locationsView = new InfoPanel(surfaceContext);
        locationDetailsView = new LocationDetailsView(surfaceContext);
        locationEditorView = new LocationEditorView(surfaceContext);
        screenEditorView = new ScreenEditorView2(surfaceContext);
        panels = new ElementList();
        panels.init(surfaceContext, rootLayout);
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
        statusView.setKeepScreenOn(keepOn);
        skyView.setKeepScreenOn(keepOn);
        navigationView.setKeepScreenOn(keepOn);
        compassView.setKeepScreenOn(keepOn);
        dashboardView.setKeepScreenOn(keepOn);
        twoFieldsView.setKeepScreenOn(keepOn);
        gridView.setKeepScreenOn(keepOn);
        locationsView.setKeepScreenOn(keepOn);
        locationDetailsView.setKeepScreenOn(keepOn);
        locationEditorView.setKeepScreenOn(keepOn);
        screenEditorView.setKeepScreenOn(keepOn);
        panels.setKeepScreenOn(keepOn);
        dialogView.setKeepScreenOn(keepOn);
        helpView.setKeepScreenOn(keepOn);
        aboutView.setKeepScreenOn(keepOn);
    }

    private void showStopNavigationDialog(int width) {
        dialogView.titleId = R.string.title_stop_navigation;
        dialogView.titleColour = Theme.dialogColour;
        dialogView.dialogType = 2;
        dialogView.setMessage(R.string.msg_stop_navigation, width);

        dialogView.buttons.clear();
        dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 1)
                .text(R.string.button_cancel)
                .colour(0)
                .build());
        dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 2)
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
                    Settings.targetRecordNo = -1;
                    Settings.targetName = "";
                    Settings.refreshRequired = true;
                    Settings.targetStartNavTime = 0;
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
        switch (Settings.northReference) {
            case 1: // Magnetic
                compassBearing = Settings.magneticCompassHeading;
                break;
            default:
                compassBearing = Settings.trueCompassHeading;
                break;
        }

        switch (Settings.headingDevice) {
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
                        Settings.heading = Settings.gpsBearing;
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
            if (Settings.satellitesInView > 0) Settings.averageSnr = snrCn0Total / Settings.satellitesInView;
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
            PositionCalc pc = new PositionCalc(Settings.positionFormat, Settings.datum, Settings.positionPrecision,
                    Settings.positionSpacing, Settings.positionSingleLine);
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
                if (Settings.northReference == 1) {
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

            Settings.altitude = lastLocation.getAltitude();
            // The geoid height is only subtracted when mean sea level is selected. Otherwise the
            // altitude is left as the provider's value.
            float geoidHeight = dataStore.geoidHeight(lastLocation.getLatitude(), lastLocation.getLongitude());
            if (Settings.useGeoid) {
                Settings.altitude -= geoidHeight;
            }

            Settings.speed = lastLocation.getSpeed();
            Settings.accuracy = lastLocation.getAccuracy();
            Settings.fixTime = lastLocation.getTime();

            Settings.localTime.set(Settings.fixTime);
            Settings.utcTime.set(Settings.fixTime);
            Settings.utcTime.switchTimezone("UTC");

            // Calculate solar times if we have a new day (UTC)
            if (Settings.solarDay != Settings.utcTime.monthDay) {
                final SolarTime today = new SolarTime(Settings.utcTime);
                SunCalc sunCalc = new SunCalc();
                final SolarTime sunrise = sunCalc.sunrise(Settings.latitude,
                        Settings.longitude, today);
                final SolarTime sunset = sunCalc.sunset(Settings.latitude,
                        Settings.longitude, today);
                final SolarTime dawn = sunCalc.dawn(Settings.latitude,
                        Settings.longitude, today);
                final SolarTime dusk = sunCalc.dusk(Settings.latitude,
                        Settings.longitude, today);

                // The hour, minute and second from SunCalc are set with the zone at UTC. The zone
                // is then switched to Settings.timeZone so the time is shown locally.
                Settings.sunriseTime.switchTimezone("UTC");
                Settings.sunriseTime.set(sunrise.getSecond(), sunrise.getMinute(),
                        sunrise.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.sunriseTime.switchTimezone(Settings.timeZone);

                Settings.sunsetTime.switchTimezone("UTC");
                Settings.sunsetTime.set(sunset.getSecond(), sunset.getMinute(),
                        sunset.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.sunsetTime.switchTimezone(Settings.timeZone);

                Settings.dawnTime.switchTimezone("UTC");
                Settings.dawnTime.set(dawn.getSecond(), dawn.getMinute(),
                        dawn.getHour(), Settings.localTime.monthDay,
                        Settings.localTime.month, Settings.localTime.year);
                Settings.dawnTime.switchTimezone(Settings.timeZone);

                Settings.duskTime.switchTimezone("UTC");
                Settings.duskTime.set(dusk.getSecond(), dusk.getMinute(),
                        dusk.getHour(), Settings.localTime.monthDay,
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
            if (Settings.northReference == 0) {
                Settings.gpsBearing = Settings.gpsTrueBearing;
            } else {
                Settings.gpsBearing = Settings.gpsMagneticBearing;
            }
        }
    }

    private void releaseViews() {
        panels.release();
        statusView.release();
        skyView.release();
        navigationView.release();
        compassView.release();
        dashboardView.release();
        twoFieldsView.release();
        gridView.release();
        screenEditorView.recycleBitmaps();

        rootLayout = null;
        backgroundView = null;
        statusView = null;
        skyView = null;
        navigationView = null;
        dashboardView = null;
        twoFieldsView = null;
        gridView = null;
        helpView = null;
        aboutView = null;
        locationsView = null;
        locationDetailsView = null;
        locationEditorView = null;
        screenEditorView = null;
        dialogView = null;
    }

    /**
     * Each layout is saved under its own key, so the dashboard, navigation and compass layouts are
     * stored separately.
     */
    private void loadLayouts() {
        dashboardView.updateLayouts("dashboard_layout");
        navigationView.updateLayouts("navigation_layout");
        compassView.updateLayouts("compass_layout");
        screenEditorView.loadTempLayout();
    }

    /**
     * Each view is null-checked because this can run after releaseViews() has cleared the fields.
     */
    private void invalidateCurrentView() {

        if (panels != null) {
            panels.invalidateViews();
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
                if (statusView != null) { statusView.invalidate(); }
                break;
            case 2:
                if (skyView != null) { skyView.invalidate(); }
                break;
            case 3:
                if (dashboardView != null) { dashboardView.invalidate(); }
                break;
            case 4:
                if (twoFieldsView != null) { twoFieldsView.invalidate(); }
                break;
            case 5:
                if (gridView != null) { gridView.invalidate(); }
                break;
            case 6:
                if (navigationView != null) { navigationView.invalidate(); }
                break;
            case 7:
            case 10:
                if (locationsView != null) { locationsView.invalidate(); }
                break;
            case 8:
                if (locationDetailsView != null) { locationDetailsView.invalidate(); }
                break;
            case 9:
                if (locationEditorView != null) { locationEditorView.invalidate(); }
                break;
            case 11:
                if (helpView != null) { helpView.invalidate(); }
                break;
            case 12:
                if (aboutView != null) { aboutView.invalidate(); }
                break;
            case 13:
                if (screenEditorView != null) { screenEditorView.invalidate(); }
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
            showScreen(screenStack.pop());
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
    public void showGpsStatusDialog(int width, int height, boolean portrait, int displayMode) {
        switch (Settings.gpsState) {
            case 0:
                dialogView.titleId = R.string.title_gps_status_error;
                dialogView.setMessage(R.string.msg_gps_status_error, width);
                break;
            case 1:
                dialogView.titleId = R.string.title_gps_status_none;
                dialogView.setMessage(R.string.msg_gps_status_none, width);
                break;
            case 2:
                dialogView.titleId = R.string.title_gps_status_off;
                dialogView.setMessage(R.string.msg_gps_status_off, width);
                break;
            case 3:
                dialogView.titleId = R.string.title_gps_status_no_fix;
                dialogView.setMessage(R.string.msg_gps_status_no_fix, width);
                break;
            case 4:
                dialogView.titleId = R.string.title_gps_status_2d_fix;
                dialogView.setMessage(R.string.msg_gps_status_2d_fix, width);
                break;
            case 5:
                dialogView.titleId = R.string.title_gps_status_3d_fix;
                dialogView.setMessage(R.string.msg_gps_status_3d_fix, width);
                break;
        }
        dialogView.titleColour = Theme.dialogColour;
        dialogView.dialogType = 3;

        dialogView.buttons.clear();
        dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 1)
                .text(R.string.button_close)
                .colour(0)
                .build());
        dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 2)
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
        orientationValues[0] = 0.0F;
        orientationValues[1] = 0.0F;
        orientationValues[2] = 0.0F;
        gravityValues[0] = 0.0F;
        gravityValues[1] = 0.0F;
        gravityValues[2] = 0.0F;
        Settings.magneticAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        if (accelerometerSensor != null)
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        if (magneticSensor != null)
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        // The orientation sensor is registered at the normal rate, and the accelerometer and
        // magnetic sensors at the faster UI rate.
        if (orientationSensor != null)
            sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (pressureSensor != null)
            sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Each case first removes every view, so only one page and its menus are attached at a time.
     * Menus are added after their page so they are drawn above it. Always returns true.
     */
    public boolean showScreen(int viewNumber) {
        currentPage = viewNumber;
        Settings.refreshRequired = true;
        switch (viewNumber) {
            case 0:
                rootLayout.removeAllViews();
                rootLayout.addView(backgroundView);
                backgroundView.requestFocus();
                break;
            case 1:
                rootLayout.removeAllViews();
                rootLayout.addView(statusView);
                rootLayout.addView(statusView.mainMenu);
                rootLayout.addView(statusView.agpsMenu);
                statusView.requestFocus();
                break;
            case 2:
                rootLayout.removeAllViews();
                rootLayout.addView(skyView);
                rootLayout.addView(skyView.mainMenu);
                rootLayout.addView(skyView.agpsMenu);
                skyView.requestFocus();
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
                rootLayout.addView(twoFieldsView);
                rootLayout.addView(twoFieldsView.menu);
                twoFieldsView.requestFocus();
                break;
            case 5:
                rootLayout.removeAllViews();
                rootLayout.addView(gridView);
                rootLayout.addView(gridView.menu);
                gridView.requestFocus();
                break;
            case 6: // Navigation
                rootLayout.removeAllViews();
                rootLayout.addView(navigationView);
                rootLayout.addView(navigationView.menu);
                navigationView.requestFocus();
                break;
            case 7:
                rootLayout.removeAllViews();
                rootLayout.addView(locationsView);
                rootLayout.addView(locationsView.listView);
                rootLayout.addView(locationsView.mainMenu);
                rootLayout.addView(locationsView.sortMenu);
                rootLayout.addView(locationsView.recordMenu);
                rootLayout.addView(locationsView.exportMenu);
                rootLayout.addView(locationsView.formatMenu);
                locationsView.setNavigateMode(false);
                locationsView.layoutListView();
                locationsView.requestFocus();
                break;
            case 8:
                rootLayout.removeAllViews();
                rootLayout.addView(locationDetailsView);
                rootLayout.addView(locationDetailsView.detailsLayout);
                locationDetailsView.applyStyles();
                locationDetailsView.requestFocus();
                break;
            case 9:
                rootLayout.removeAllViews();
                rootLayout.addView(locationEditorView);
                rootLayout.addView(locationEditorView.editorView);
                locationEditorView.resetEditor();
                locationEditorView.requestFocus();
                break;
            // Screen 10 reuses the locationsView from screen 7 in navigate mode, with the settings menu
            // instead of the main, record, export and format menus.
            case 10:
                rootLayout.removeAllViews();
                rootLayout.addView(locationsView);
                rootLayout.addView(locationsView.listView);
                rootLayout.addView(locationsView.sortMenu);
                rootLayout.addView(locationsView.settingsMenu);
                locationsView.setNavigateMode(true);
                locationsView.layoutListView();
                locationsView.requestFocus();
                break;
            case 11:
                rootLayout.removeAllViews();
                rootLayout.addView(helpView);
                rootLayout.addView(helpView.contentView);
                rootLayout.addView(helpView.menu);
                helpView.refreshColours();
                helpView.requestFocus();
                break;
            case 12:
                rootLayout.removeAllViews();
                rootLayout.addView(aboutView);
                rootLayout.addView(aboutView.contentView);
                aboutView.refreshColours();
                aboutView.requestFocus();
                break;
            case 13:
                rootLayout.removeAllViews();
                rootLayout.addView(screenEditorView);
                screenEditorView.requestFocus();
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
     * savedLocations.loadRecord returns 0 on success. Any other result clears the target id and name.
     */
    public void selectTarget(int recordNo) {
        final int result = savedLocations.loadRecord(recordNo);
        if (result != 0) {
            Settings.targetRecordNo = -1;
            Settings.targetName = "";
        } else {
            Settings.targetRecordNo = recordNo;
            Settings.targetName = savedLocations.name;
            Settings.targetDescription = savedLocations.notes;
            Settings.targetLatitude = savedLocations.latitude;
            Settings.targetLongitude = savedLocations.longitude;
            Settings.targetAltitude = savedLocations.elevation;
            Settings.targetAccuracy = savedLocations.accuracy;
            Settings.targetCategory = savedLocations.category;
            Settings.targetTimestamp = savedLocations.timestamp;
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    /**
     * setTheme only applies to views created afterwards, so it must be called before the views are
     * built. Any value other than 2 gives the light day theme.
     */
    public void applyDayTheme(int theme) {
        switch (theme) {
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

    public void applyNightTheme(int theme) {
        // Night themes
        switch (theme) {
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
        orientationValues[0] = 0.0F;
        orientationValues[1] = 0.0F;
        orientationValues[2] = 0.0F;
        gravityValues[0] = 0.0F;
        gravityValues[1] = 0.0F;
        gravityValues[2] = 0.0F;
        Settings.magneticAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    }

    public void stopLocationUpdates() {
        // A SecurityException from removeUpdates is ignored so the status listener is still
        // removed and the fix state below is still cleared.
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }
        locationManager.removeGpsStatusListener(gpsStatusListener);

        Settings.gpsStatus = null;
        lastLocation = null;
        Settings.hasFix = false;
    }

    public void refreshLayout() {

        // The theme is applied before the views are released and created again, so the new views
        // are built after the colours have changed.
        if (Theme.nightMode) {
            applyNightTheme(Theme.nightTheme);
        } else {
            applyDayTheme(Theme.dayTheme);
        }
        releaseViews();
        createViews(this);
        loadLayouts();

        // The start screen is pushed so that Back from the shown page returns to it.
        pushScreen(Settings.startScreen);
        setContentView(rootLayout);
        showScreen(currentPage);

        Settings.refreshRequired = true;
        invalidateCurrentView();
    }

    public void loadThemePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Theme.dayTheme = prefs.getInt("property_day_theme", 8);
        Theme.nightTheme = prefs.getInt("property_night_theme", 0);
        Theme.fieldAccentColour = prefs.getInt("property_field_accent_colour", 4);
        Theme.nightMode = prefs.getBoolean("property_night_mode", false);

        if (Theme.nightMode) {
            applyNightTheme(Theme.nightTheme);
        } else {
            applyDayTheme(Theme.dayTheme);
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

        Settings.buttonTextSize = getResources().getDimension(R.dimen.text_size_button);
        Settings.propCaptionTextSize = getResources().getDimension(R.dimen.text_size_prop_caption);
        Settings.locationsCaptionTextSize = getResources().getDimension(R.dimen.text_size_locations_caption);

        Settings.propertyItemSize = (int) getResources().getDimension(R.dimen.property_item_size);
        Settings.locationsListItemSize = (int) getResources().getDimension(R.dimen.locations_list_item_size);

        ScreenMetrics.captionSize = getResources().getDimension(R.dimen.field_caption_size);
        ScreenMetrics.cornerRadius = getResources().getDimension(R.dimen.field_corner_radius);
        ScreenMetrics.outerBorderSize = getResources().getDimension(R.dimen.field_outer_border_size);
        ScreenMetrics.innerBorderSize = getResources().getDimension(R.dimen.field_inner_border_size);
        ScreenMetrics.lineSize = getResources().getDimension(R.dimen.field_line_size);

        // Setup directories and preferences
        savedLocations.storageMode = 1;
        savedLocations.baseName = "My Locations";
        locationList.store = savedLocations;
        savedLocations.dir = getDir("locations", Context.MODE_PRIVATE).getPath()+"/";
        layoutsPath = getDir("layouts", Activity.MODE_PRIVATE).getPath() + "/";
        layoutsDir = layoutsPath;
        editSession.list = locationList;

        // This must run before any setContentView call below, or the window feature cannot be
        // requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setup view
        loadThemePreferences();
        createViews(this);
        loadPreferences();
        loadLayouts();
        loadIcons();

        Settings.timeZone = Time.getCurrentTimezone();
        SatelliteFilter.setBackgroundImage(this, R.drawable.worldmap);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved value, page 1 is shown.
        currentPage = prefs.getInt("current_view", 1);

        // A fresh start zeroes the shared Settings values. These are static, so they outlive an
        // activity that is recreated in the same process; on restore they are kept as they are.
        if (savedInstanceState == null) {
            setContentView(rootLayout);
            showScreen(currentPage);

            // Update usage count
            appUsageCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("property_app_usage_count", 0);
            // The count stops growing at 9999999 and never goes past it.
            if (appUsageCount < 9999999)
                appUsageCount++;

            Settings.latitude = 0.0;
            Settings.longitude = 0.0;
            Settings.speed = 0.0f;
            Settings.altitude = 0.0f;
            Settings.accuracy = 0.0f;
            Settings.heading = 0.0f;
            Settings.pitch = 0.0f;
            Settings.roll = 0.0f;
            Settings.satellitesInView = 0;
            Settings.magneticX = 0.0f;
            Settings.magneticY = 0.0f;
            Settings.magneticZ = 0.0f;
            Settings.magneticCompassHeading = 0.0f;
            Settings.targetLatitude = 0.0;
            Settings.targetLongitude = 0.0;
            Settings.targetDistance = 0.0;
            Settings.rangeMin = 0.0;
            Settings.rangeMax = 0.0;
            Settings.fixTime = 0;
            Settings.fixMode = 0;
            Settings.positionKnown = false;
            if (Settings.targetRecordNo != -1) selectTarget(Settings.targetRecordNo);

        } else {
            setContentView(rootLayout);
            showScreen(currentPage);
        }

        // Formatted position texts are built only while they are still empty. If the calculation
        // reports an error, the earlier texts stay unchanged.
        if (Settings.formattedLatitude.length() == 0) {
            PositionCalc calc = new PositionCalc(Settings.rawLatitude, Settings.rawLongitude, Settings.rawAltitude, Settings.rawSpeed, Settings.rawBearing);
            calc.calculate(Settings.positionKnown, Settings.latitude, Settings.longitude);
            Settings.calcError = calc.outOfRange;

            if (!calc.outOfRange) {
                Settings.formattedLatitude = calc.latitudeText;
                Settings.formattedLongitude = calc.longitudeText;
                Settings.formattedAltitude = calc.altitudeText;
                Settings.formattedSpeed = calc.speedText;
            }

        }

        invalidateCurrentView();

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

            if (statusView.mainMenu.getVisibility() != View.GONE) {
                statusView.mainMenu.hide();
                statusView.agpsMenu.hide();
                invalidateCurrentView();
                handled = true;
            }
            if (skyView.mainMenu.getVisibility() != View.GONE) {
                skyView.mainMenu.hide();
                skyView.agpsMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (twoFieldsView.menu.getVisibility() != View.GONE) {
                twoFieldsView.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (navigationView.menu.getVisibility() != View.GONE) {
                navigationView.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (compassView.menu.getVisibility() != View.GONE) {
                compassView.menu.hide();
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

            if (gridView.menu.getVisibility() != View.GONE) {
                gridView.menu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (locationsView.mainMenu.getVisibility() != View.GONE) {
                locationsView.mainMenu.hide();
                locationsView.formatMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (locationsView.sortMenu.getVisibility() != View.GONE) {
                locationsView.sortMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (locationsView.settingsMenu.getVisibility() != View.GONE) {
                locationsView.settingsMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (locationsView.recordMenu.getVisibility() != View.GONE) {
                locationsView.recordMenu.hide();
                locationsView.formatMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (locationsView.exportMenu.getVisibility() != View.GONE) {
                locationsView.exportMenu.hide();
                locationsView.formatMenu.hide();
                invalidateCurrentView();
                handled = true;
            }

            if (helpView.menu.getVisibility() != View.GONE) {
                helpView.menu.hide();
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
                handled = panels.handleBack();

            if (!handled) {
                switch (currentPage) {
                    case 7:
                        // On page 7, Back first clears a non-empty selection and stays on the
                        // page; it pops the screen only once nothing is selected.
                        if (locationList.selectedCount() > 0) {
                            locationList.clearSelection();
                            locationsView.listAdapter.notifyDataSetChanged();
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
                        locationList.clearSelection();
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
            if (Settings.fullscreen) {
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
        screenEditorView.saveTempLayout();
        unregisterSensors();
        stopLocationUpdates();

        // Satellite and fix state is cleared so that no stale fix is shown after the activity
        // resumes.
        Settings.gpsStatus = null;
        lastLocation = null;
        Settings.hasFix = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(eventReceiver, new IntentFilter("com.cytera.gpstestplus.APP_EVENT"));
        startLocationUpdates();
        registerSensors();

        // Reset satellite state
        Settings.satellitesUsed = 0;
        Settings.satellitesInView = 0;
        Settings.averageSnr = 0;
        Settings.selectedSatellite = 0;

        Settings.utcTime = new Time();
        Settings.localTime = new Time();
        // Both times are set from the same fixTime instant; switchTimezone then shows that instant
        // in UTC without moving it.
        Settings.localTime.set(Settings.fixTime);
        Settings.utcTime.set(Settings.fixTime);
        Settings.utcTime.switchTimezone("UTC");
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
                // refreshRequired is set only on the change from no fix to a fix, not on every update.
                if (!Settings.hasFix)
                    Settings.refreshRequired = true;

                Settings.hasFix = true;
                Settings.fixReceived = true;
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
                Settings.declination = field.getDeclination();

                updateLocationData();
                updateBearing();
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

    private class AboutView extends Settings {

        private RectF titleRect;
        private Rect bounds;
        private Rect contentBounds;
        private View contentView;
        private int selectedButton;

        public AboutView(Context context) {
            super(context);

            maxWidth = 100;
            maxHeight = 100;
            minWidth = 100;
            minHeight = 100;
            bounds = new Rect();
            contentBounds = new Rect();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.about, (ViewGroup)findViewById(R.id.editor_root));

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

            if (contentView != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Margins are multiples of the border size. For example, a border of 4 px gives 8
                // px at the sides, 16 px at the bottom and 16 px plus the toolbar height at the
                // top.
                lp.leftMargin = (int) (outerBorderSize * 2);
                lp.rightMargin = (int) (outerBorderSize * 2);
                lp.topMargin = (int) ((outerBorderSize * 4) + getResources().getDimension(R.dimen.toolbar_size));
                lp.bottomMargin = (int) (outerBorderSize * 4);

                contentView.setLayoutParams(lp);
                contentView.requestLayout();

                TextView databaseVersionTextView = (TextView) contentView.findViewById(R.id.database_version);
                if (databaseVersionTextView != null) {
                    String template = getResources().getString(R.string.database_version);
                    // Locale.UK keeps the number format fixed whatever the device locale is.
                    versionText = String.format(Locale.UK, template, 1, 1);
                    databaseVersionTextView.setText(versionText);
                }

            }
        }

        public void refreshColours() {
            ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.about_root);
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

            refreshLayout();
            titleRect = getTitleRect(bounds, true);
            titleRect.top += outerBorderSize;
            titleRect.left += outerBorderSize;
            titleRect.right -= outerBorderSize;

            drawTitle(canvas, titleRect, getResources().getString(R.string.title_about), Theme.titleColour, Theme.titleColour, Theme.titleShadowColour, true);

            if (selectedButton == 1)
                drawButton(1, 0, true, canvas, titleRect, 4, Theme.buttonColour, Theme.buttonTextColour, true);
            else
                drawButton(1, 0, true, canvas, titleRect, 4, Theme.buttonColour, Theme.buttonTextColour, false);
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

    private class HelpView extends Settings {

        public PopupMenu menu;
        private int selectedButton;
        private RectF titleRect;
        private Rect bounds;
        private Rect contentBounds;
        private View contentView;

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
            contentView = inflater.inflate(R.layout.help, (ViewGroup)findViewById(R.id.help_root));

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
            menu.items.clear();
            menu.items.add(new MenuEntry(0, R.string.menu_item_about));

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
            if (contentView != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.leftMargin = (int) (outerBorderSize * 2);
                lp.rightMargin = (int) (outerBorderSize * 2);
                lp.topMargin = (int) ((outerBorderSize * 4) + getResources().getDimension(R.dimen.toolbar_size));
                lp.bottomMargin = (int) (outerBorderSize * 4);

                contentView.setLayoutParams(lp);
                contentView.requestLayout();
            }
        }

        private void showMenu() {

            float borderSize;

            borderSize = getResources().getDimension(R.dimen.field_outer_border_size);

            // The menu is placed below the toolbar. For example, a 4 px border and a 48 px toolbar
            // give a top offset of 56 px and a right offset of 8 px.
            menu.marginTop = borderSize*2+getResources().getDimension(R.dimen.toolbar_size);
            menu.marginRight = borderSize*2;
            menu.marginBottom = -1f;
            menu.marginLeft = -1f;
            menu.setVisibility(View.VISIBLE);
        }

        public void refreshColours() {
            ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.help_root);
            if (scrollView != null) {
                applyColours(scrollView);
            }
        }

        public void scrollToSection(int section) {
            // The scroll is reset to the top first so that the section's position is measured from
            // a known start.
            contentView.scrollTo(0, 0);
            TextView textView = (TextView) contentView.findViewById(section);
            // The scroll animates from half a view height above the section's top to the top
            // itself. For example, a top of 1200 in an 800 px view runs from 800 to 1200 over 400
            // ms.
            ObjectAnimator anim = ObjectAnimator.ofInt(contentView, "scrollY",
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

            refreshLayout();
            titleRect = getTitleRect(bounds, true);
            titleRect.top += outerBorderSize;
            titleRect.left += outerBorderSize;
            titleRect.right -= outerBorderSize;

            drawTitle(canvas, titleRect, getResources().getString(R.string.title_help), Theme.titleColour, Theme.titleColour, Theme.titleShadowColour, true);
            if (selectedButton == 1)
                drawButton(1, 0, true, canvas, titleRect, 4, Theme.buttonColour, Theme.buttonTextColour, true);
            else
                drawButton(1, 0, true, canvas, titleRect, 4, Theme.buttonColour, Theme.buttonTextColour, false);

            if (selectedButton == 2)
                drawButton(2, 0, false, canvas, titleRect, 0, Theme.buttonColour, Theme.buttonTextColour, true);
            else
                drawButton(2, 0, false, canvas, titleRect, 0, Theme.buttonColour, Theme.buttonTextColour, false);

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

    /**
     * A Settings view that shows one saved record's fields in an inflated layout, under a title
     * and a single tappable row drawn on the canvas.
     */
    private class LocationDetailsView extends Settings {
        private RectF contentRect;

        private Rect bounds = new Rect();
        private Rect contentBounds = new Rect();

        private View detailsLayout;
        private int pressedItem;


        public LocationDetailsView(Context context) {
            super(context);

            // Default layout style
            borderTop = borderLeft = borderRight = borderBottom = 100.0f;

            // Save state across rotation
            setSaveEnabled(true);

            // Set a view ID
            setId(R.id.locationDetailsView);

            // Get the Layouts
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null root, inflate attaches the layout to that root and returns the root,
            // not the layout; with a null root it returns the layout unattached.
            detailsLayout = inflater.inflate(R.layout.loc_details, (ViewGroup) findViewById(R.id.editor_root));

            // Must run after inflation, because updateLayoutParams does nothing while
            // detailsLayout is null.
            updateLayoutParams();

            // Use software rendering
            try {
                // Looked up by reflection, so a platform without setLayerType throws here instead
                // of failing the class. Any exception is swallowed and the view keeps its default
                // layer type.
                Method setLayerTypeMethod = getClass().getMethod("setLayerType",int.class,Paint.class);
                setLayerTypeMethod.invoke(this,View.LAYER_TYPE_SOFTWARE,null);
            } catch (Exception ignored) { }
        }

        /**
         * Recursive walk that colours and sizes every leaf under parent; nested groups are
         * descended, not styled themselves.
         */
        private void applyColors(ViewGroup parent) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                if (v instanceof ViewGroup) {
                    applyColors((ViewGroup) v);
                } else if (v != null) {
                    // Exact class match, so TextView subclasses such as EditText or Button take
                    // the divider branch and only get a caption background if tagged.
                    if (v.getClass() == TextView.class) {
                        TextView t = (TextView) v;
                        Object tag = t.getTag();
                        // Only the presence of a tag marks a caption; the tag's value is never
                        // read.
                        if (tag != null) {
                            // Caption
                            t.setTextColor(Theme.captionColor);
                            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_form_caption));
                        } else {
                            //Text
                            t.setTextColor(Theme.textColor);
                            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_form_text));
                        }
                    } else {
                        // Dividers
                        Object tag = v.getTag();
                        if (tag != null) {
                            v.setBackgroundColor(Theme.captionColor);
                        }
                    }
                }

            }
        }

        private void updateLayoutParams() {
            if (detailsLayout != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // With density 2.0: left and right margins are 4px, bottom is 8px, and top is 8px
                // plus toolbar_size, which keeps the layout below the toolbar area.
                params.leftMargin = (int) (2f * density);
                params.rightMargin = (int) (2f * density);
                params.topMargin = (int) ((2f * 2f) * density + getResources().getDimension(R.dimen.toolbar_size));
                params.bottomMargin = (int) (2f * 2f * density);
                detailsLayout.setLayoutParams(params);
                detailsLayout.requestLayout();
            }
        }

        /**
         * Does nothing if the layout has no details_root.
         */
        public void applyStyles() {
            ScrollView v = (ScrollView) detailsLayout.findViewById(R.id.details_root);
            if (v != null)
                applyColors(v);
        }

        /**
         * Fills every field from record index. If loadRecord returns non-zero, only a toast is
         * shown and the fields keep whatever they showed before.
         */
        public void showRecord(int index) {
            int error;

            error = GPSTestPlus.this.savedLocations.loadRecord(index);
            if (error != 0) {

                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();

            } else {
                // Name
                TextView t = (TextView) detailsLayout.findViewById(R.id.text_name);
                if (t != null)
                    t.setText(GPSTestPlus.this.savedLocations.name);

                // Latitude
                t = (TextView) detailsLayout.findViewById(R.id.text_latitude);
                if (t != null)
                    t.setText(String.format(Locale.UK, "%.6f", GPSTestPlus.this.savedLocations.latitude));

                // Longitude
                t = (TextView) detailsLayout.findViewById(R.id.text_longitude);
                if (t != null)
                    t.setText(String.format(Locale.UK, "%.6f", GPSTestPlus.this.savedLocations.longitude));

                // Grid Ref Type
                t = (TextView) detailsLayout.findViewById(R.id.text_grid);
                if (t != null)
                    t.setText(Settings.positionFormatName);

                // Datum Name
                t = (TextView) detailsLayout.findViewById(R.id.text_datum);
                if (t != null)
                    t.setText(Settings.datumName);

                // Location - encoded based on grid type
                t = (TextView) detailsLayout.findViewById(R.id.text_location);
                if (t != null) {

                    PositionCalc c = new PositionCalc(
                            Settings.positionFormat,
                            Settings.datum,
                            Settings.positionPrecision,
                            Settings.positionSpacing,
                            Settings.positionSingleLine);
                    c.calculate(true,
                            GPSTestPlus.this.savedLocations.latitude,
                            GPSTestPlus.this.savedLocations.longitude);

                    String formatted = "";
                    if (!c.outOfRange) {
                        // Whether to put a space before the third part
                        boolean doSpace = true;
                        // Types 3, 4, 5, 7 and 11 get the space only when gridSpaced is set, type
                        // 8 never gets it, and every other type always does.
                        switch (Settings.positionFormat) {
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 11:
                                doSpace = false;
                                if (Settings.positionSpacing)
                                    doSpace = true;
                                break;
                            case 8:
                                doSpace = false;
                                break;
                        }

                        // Trimmed parts are joined with no separator, apart from the optional
                        // single space before the third part. E.g. "AB", " 123", "456", "" with
                        // doSpace gives "AB123 456".
                        if (c.firstPart.length() > 0)
                            formatted += c.firstPart.trim();
                        if (c.secondPart.length() > 0)
                            formatted += c.secondPart.trim();
                        if (doSpace)
                            formatted += " ";
                        if (c.thirdPart.length() > 0)
                            formatted += c.thirdPart.trim();
                        if (c.fourthPart.length() > 0)
                            formatted += c.fourthPart.trim();
                    } else {
                        // An invalid conversion shows a message instead of any partial
                        // coordinates.
                        formatted = getResources().getString(R.string.msg_invalid_datum);
                    }
                    t.setText(formatted);
                }

                // Elevation - with Feet/Meters option
                t = (TextView) detailsLayout.findViewById(R.id.text_elevation);
                if (t != null) {
                    // Feet use 3.2808399 ft per metre, so 100 m shows as "328.1 ft". The width of
                    // 2 in "%02.1f" never pads, since one decimal already gives at least three
                    // characters: 5 shows as "5.0".
                    if (Settings.altitudeUnits == 1) // 1 = Meters
                        t.setText(String.format(Locale.UK, "%02.1f %s", GPSTestPlus.this.savedLocations.elevation, getResources().getString(R.string.caption_units_meters_short)));
                    else // otherwise Feet
                        t.setText(String.format(Locale.UK, "%02.1f %s", (GPSTestPlus.this.savedLocations.elevation * 3.2808399), getResources().getString(R.string.caption_units_feet_short)));
                }

                // Accuracy - with Feet/Meters option
                t = (TextView) detailsLayout.findViewById(R.id.text_accuracy);
                if (t != null) {
                    if (Settings.distanceUnits == 1) // 1 = Meters
                        t.setText(String.format(Locale.UK, "%02.1f %s", GPSTestPlus.this.savedLocations.accuracy, getResources().getString(R.string.caption_units_meters_short)));
                    else // otherwise Feet
                        t.setText(String.format(Locale.UK, "%02.1f %s", (GPSTestPlus.this.savedLocations.accuracy * 3.2808399), getResources().getString(R.string.caption_units_feet_short)));
                }

                // Timestamp
                t = (TextView) detailsLayout.findViewById(R.id.text_savetime);
                if (t != null) {
                    SolarTime s = new SolarTime(GPSTestPlus.this.savedLocations.timestamp);

                    // Date part
                    String datePart = "";
                    // 1 gives year-month-day, 2 month-day-year, 3 day-name-year, and any other
                    // value day-month-year. Numeric fields are zero-padded, e.g. month 3 becomes
                    // "03".
                    switch (dateFormat) {
                        case 1: // ISO 8601
                            datePart = String.format(Locale.UK, "%04d-%02d-%02d",
                                    s.year(),
                                    s.month(),
                                    s.day());
                            break;
                        case 3: // Readable
                            SimpleDateFormat f = new SimpleDateFormat("MMM", Locale.UK);
                            Date d = new Date();
                            d.setTime(s.toDatabaseTime());

                            datePart = String.format(Locale.UK, "%02d-%s-%02d",
                                    s.day(),
                                    f.format(d),
                                    s.year());
                            break;
                        case 2: // USA
                            datePart = String.format(Locale.UK, "%02d-%02d-%04d",
                                    s.month(),
                                    s.day(),
                                    s.year());
                            break;
                        default: // European
                            datePart = String.format(Locale.UK, "%02d-%02d-%04d",
                                    s.day(),
                                    s.month(),
                                    s.year());
                    }

                    // Time part, 12 or 24 hour clock
                    int hourPart = s.hour();
                    String timePart;
                    // 12-hour clock: hour 0 becomes 12am, hour 12 stays 12pm, and hour 13 minute 5
                    // becomes "01:05pm".
                    if (timeFormat == 1) {
                        if (hourPart >= 12) {
                            if (hourPart > 12)
                                hourPart -= 12;
                            timePart = String.format(Locale.UK, "%02d:%02d",
                                    hourPart,
                                    s.minute()) + "pm";
                        } else {
                            if (hourPart == 0)
                                hourPart = 12;
                            timePart = String.format(Locale.UK, "%02d:%02d",
                                    hourPart,
                                    s.minute()) + "am";
                        }
                    } else {
                        timePart = String.format(Locale.UK, "%02d:%02d",
                                s.hour(),
                                s.minute());
                    }
                    // Shown as "<date> at <time>".
                    t.setText(String.format(Locale.UK, "%s at %s", datePart, timePart));
                }

                // Notes
                t = (TextView) detailsLayout.findViewById(R.id.text_notes);
                if (t != null)
                    t.setText(GPSTestPlus.this.savedLocations.notes);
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

            fillPaint.setColor(Theme.backgroundColor);
            fillPaint.setStyle(Paint.Style.FILL);
            // The background is filled over the full bounds first, so the title and row drawn
            // after it stay visible.
            canvas.drawRect(bounds, fillPaint);

            refreshLayout();

            // Inset by one density unit at the top, left and right; the bottom edge is kept.
            contentRect = getTitleRect(bounds, true);
            contentRect.top += density;
            contentRect.left += density;
            contentRect.right -= density;

            drawTitle(canvas, contentRect,
                    getResources().getString(R.string.title_location_details),
                    Theme.titleColor, Theme.titleColor, Theme.titleAccentColor, true);

            // Row 1 is drawn pressed only while the finger is over it; hit 1 pops this screen in
            // onTouchEvent.
            if (pressedItem == 1) {
                drawButton(1, 0, true, canvas, contentRect, 4,
                        Theme.buttonColor,
                        Theme.buttonPressedColor,
                        true);
            } else {
                drawButton(1, 0, true, canvas, contentRect, 4,
                        Theme.buttonColor,
                        Theme.buttonPressedColor,
                        false);
            }
        }

        @Override
        public void onRestoreInstanceState(Parcelable state) {
            // instanceof is false for null or any non-Bundle state, which then goes to super
            // unchanged.
            if (state instanceof Bundle) // implicit null check
            {
                // The restored values are the text shown when saved, so they are not reformatted
                // with the current unit or date settings and no record is reloaded.
                Bundle b = (Bundle) state;

                // Name
                TextView t = (TextView) detailsLayout.findViewById(R.id.text_name);
                if (t != null)
                    t.setText(b.getString("name"));

                // Latitude
                t = (TextView) detailsLayout.findViewById(R.id.text_latitude);
                if (t != null)
                    t.setText(b.getString("latitude"));

                // Longitude
                t = (TextView) detailsLayout.findViewById(R.id.text_longitude);
                if (t != null)
                    t.setText(b.getString("longitude"));

                // Grid Ref Type
                t = (TextView) detailsLayout.findViewById(R.id.text_grid);
                if (t != null)
                    t.setText(b.getString("grid_type"));

                // Datum Name
                t = (TextView) detailsLayout.findViewById(R.id.text_datum);
                if (t != null)
                    t.setText(b.getString("datum"));

                // Location
                t = (TextView) detailsLayout.findViewById(R.id.text_location);
                if (t != null)
                    t.setText(b.getString("location"));

                // Elevation
                t = (TextView) detailsLayout.findViewById(R.id.text_elevation);
                if (t != null)
                    t.setText(b.getString("elevation"));

                // Accuracy
                t = (TextView) detailsLayout.findViewById(R.id.text_accuracy);
                if (t != null)
                    t.setText(b.getString("accuracy"));

                // Timestamp
                t = (TextView) detailsLayout.findViewById(R.id.text_savetime);
                if (t != null)
                    t.setText(b.getString("timestamp"));

                // Notes
                t = (TextView) detailsLayout.findViewById(R.id.text_notes);
                if (t != null)
                    t.setText(b.getString("notes"));

                // Unwraps the parent's own state before calling super. The key must match the one
                // used in onSaveInstanceState, or super receives null.
                state = b.getParcelable("instanceState");
            }
            super.onRestoreInstanceState(state);
        }

        @Override
        public Parcelable onSaveInstanceState() {
            //begin boilerplate code that allows parent classes to save state
            Parcelable superState = super.onSaveInstanceState();

            // Keys here must match onRestoreInstanceState exactly. Saving only takes place because
            // the constructor enables it and gives the view an ID.
            Bundle b = new Bundle();
            b.putParcelable("instanceState", superState);
            // end

            // Name
            TextView t = (TextView) detailsLayout.findViewById(R.id.text_name);
            if (t != null)
                b.putString("name", t.getText().toString());

            // Latitude
            t = (TextView) detailsLayout.findViewById(R.id.text_latitude);
            if (t != null)
                b.putString("latitude", t.getText().toString());

            // Longitude
            t = (TextView) detailsLayout.findViewById(R.id.text_longitude);
            if (t != null)
                b.putString("longitude", t.getText().toString());

            // Grid Ref Type
            t = (TextView) detailsLayout.findViewById(R.id.text_grid);
            if (t != null)
                b.putString("grid_type", t.getText().toString());

            // Datum Name
            t = (TextView) detailsLayout.findViewById(R.id.text_datum);
            if (t != null)
                b.putString("datum", t.getText().toString());

            // Location
            t = (TextView) detailsLayout.findViewById(R.id.text_location);
            if (t != null)
                b.putString("location", t.getText().toString());

            // Elevation
            t = (TextView) detailsLayout.findViewById(R.id.text_elevation);
            if (t != null)
                b.putString("elevation", t.getText().toString());

            // Accuracy
            t = (TextView) detailsLayout.findViewById(R.id.text_accuracy);
            if (t != null)
                b.putString("accuracy", t.getText().toString());

            // Timestamp
            t = (TextView) detailsLayout.findViewById(R.id.text_savetime);
            if (t != null)
                b.putString("timestamp", t.getText().toString());

            // Notes
            t = (TextView) detailsLayout.findViewById(R.id.text_notes);
            if (t != null)
                b.putString("notes", t.getText().toString());

            return b;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            int result;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Down and move track the item under the finger so the pressed row follows it.
                    pressedItem = hitTest(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    result = hitTest(x, y);
                    // Fires only when released over the item that was last pressed, so sliding off
                    // the row cancels the tap.
                    if (result == pressedItem) {
                        switch (result) {
                            case 1:
                                GPSTestPlus.this.popScreen();
                                break;
                        }
                    }
                    // Cleared on every release so no row stays drawn as pressed.
                    pressedItem = 0;
                    invalidate();
                    break;
            }
            // Every event is consumed so the view keeps receiving the move and up events that
            // follow a down.
            return true;
        }
    }

	// Panel listing the saved locations.
	private class InfoPanel extends Settings {
        public LocationAdapter listAdapter;                 // ListAdapter for location records
        public ListView listView;                           // ListView for location records

        public PopupMenu mainMenu;                      // Context menu hamburger item
        public PopupMenu sortMenu;                      // UI Context menu for top bar sort button
        public PopupMenu settingsMenu;                      // UI Context menu for settings button
        public PopupMenu formatMenu;                      // UI Context menu for the export format
        public PopupMenu recordMenu;                      // UI Context menu for selected items in the list
        public PopupMenu exportMenu;                      // UI Context menu for exporting the selection

        private RectF contentRect;
        private Rect listBounds;
        private Rect panelBounds;
        private Boolean navigateMode;
        private int pressedButton;

		public InfoPanel(Context context) {
			super(context);
			
			minHeight = 100f;
			minWidth = 100f;
			maxHeight = 100f;
			maxWidth = 100f;
			
			panelBounds = new Rect();
	    	listBounds = new Rect();
			navigateMode = false;
			
			// Setup the menu adapters
			
			buildMainMenu(context);
			buildSortMenu(context);
			buildSettingsMenu(context);
			buildRecordMenu(context);
			buildExportMenu(context);
			buildFormatMenu(context);
			
			// Setup the list adapter
			
			listAdapter = new LocationAdapter();
			
	    	listView = new ListView(context);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setHorizontalFadingEdgeEnabled(false);
			listView.setDrawSelectorOnTop(true);
			listView.setDivider(null);
			listView.setDividerHeight((int)(2f * density));
			listView.setClickable(true);
			
			StateListDrawable states = new StateListDrawable();
			// A transparent pressed state hides the row highlight.
			states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0x00000000));
			listView.setSelector(states);
			
			AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
			AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
			
			RelativeLayout headerView = new RelativeLayout(context);
			RelativeLayout footerView = new RelativeLayout(context);
			headerView.setLayoutParams(headerParams);
			headerView.setPadding(0, 0, 0, 0);
			headerView.setTop(0);
			footerView.setLayoutParams(footerParams);
			footerView.setPadding(0, 0, 0, 0);
			footerView.setTop(0);
			// The header and footer have zero height and are not selectable, so they take no
			// visible space or taps.
			listView.addHeaderView(headerView, null, false);
			listView.addFooterView(footerView, null, false);
			listView.setAdapter(listAdapter);
			 
			// Request software rendering where setLayerType is available
	    	try {
	    	    Class[] paramTypes= new Class[2];
	    	    paramTypes[0]= Integer.TYPE;
	    	    paramTypes[1]= Paint.class;
	    	    // getMethod finds only public methods. Where setLayerType is absent, the exception
	    	    // is swallowed and the view keeps its default rendering.
	    	    Method setLayerType = getClass().getMethod("setLayerType", paramTypes);
	    	    setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
	    	} catch (Exception ex) {
	    	}

		}

        private void buildMainMenu(Context c) {
            // Build the UI context menu for the top-left hamburger item

            mainMenu = new PopupMenu(c);

            mainMenu.items.clear();

            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_delete_locations));
            mainMenu.items.add(new MenuEntry(2, R.string.menu_item_export));

            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_help));

            // Context menu clicks

            mainMenu.setVisibility(GONE);

            mainMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int _id, boolean _state) {

                    switch (_id) {

                        case 1:
                            mainMenu.hide();

                            dialogView.titleId = R.string.title_delete_locations;
                            dialogView.titleColour = Theme.dialogColour;
                            dialogView.dialogType = 2;
                            dialogView.setMessage(R.string.msg_delete_locations, getWidth());

                            dialogView.buttons.clear();
                            dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 1).text(R.string.button_cancel).colour(0).build());
                            dialogView.buttons.add(new ControlView2.ButtonBuilder(4, 2).text(R.string.button_delete).colour(1).build());

                            rootLayout.addView(dialogView);
                            dialogView.open(false);

                            // Not cancelable, so the dialog closes only through Cancel or Delete,
                            // and each removes it from the root layout.
                            dialogView.setCancelable(false);
                            dialogView.setButtonClickListener(new PanelView.ButtonClickListener() {
                                @Override
                                public void onButtonClick(int _button) {

                                    if (_button == 1) {
                                        dialogView.close();
                                        rootLayout.removeView(dialogView);
                                    }

                                    if (_button == 2) {

                                        // Delete the location list

                                        if (savedLocations.lastRecord() > 0) {
                                            // Clearing and saving are skipped when the store is
                                            // already empty. The dialog closes either way.
                                            savedLocations.clear();
                                            locationList.save();
                                            listAdapter.notifyDataSetChanged();
                                        }

                                        dialogView.close();
                                        rootLayout.removeView(dialogView);
                                    }

                                }
                            });
                            break;

                        case 2:
                            // Export is the second item, so the format menu is placed one item
                            // height below the top of this menu, at the Export row.
                            showFormatMenu(mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size), mainMenu.menuWidth);
                            break;

                        case 3:
                            // Open the settings screen

                            mainMenu.hide();
                            panels.showSettings(getWidth(), getHeight(), portrait);
                            break;

                        case 4:
                            // Open the help screen

                            mainMenu.hide();
                            // The current page is pushed before switching to screen 11, so the
                            // help screen can return to it.
                            pushScreen(currentPage);
                            showScreen(11);

                            // The help position is sent as an extra on the app event broadcast,
                            // with event code 3.
                            Intent broadcastIntent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            broadcastIntent.putExtra("event", 3);
                            broadcastIntent.putExtra("position", R.id.help_title_009);
                            MyApp.getInstance().sendBroadcast(broadcastIntent);
                            break;

                        default:

                    }

                }
            });
        }

        private void showFormatMenu(float _top, float _menuWidth) {

            // Display the format menu

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            // The first argument goes into marginTop. The right margin is the menu width plus
            // twice the border.
            formatMenu.marginTop = _top;
            formatMenu.marginRight = m + _menuWidth;
            formatMenu.marginBottom = -1;
            formatMenu.marginLeft = -1;
            formatMenu.setVisibility(VISIBLE);

        }

        private void buildFormatMenu(Context c) {
            // Build the UI context menu for the export format

            formatMenu = new PopupMenu(c);

            formatMenu.items.clear();

            formatMenu.items.add(new MenuEntry(0, R.string.menu_item_gpx_file));
            formatMenu.items.add(new MenuEntry(0, R.string.menu_item_kml_file));

            // Context menu clicks

            formatMenu.setVisibility(GONE);

            formatMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int _id, boolean _state) {

                    switch (_id) {

                        // Export location records to GPX

                        case 1:
                            mainMenu.hide();
                            formatMenu.hide();

                            // Export must run before clearSelection, because exportKml and
                            // exportGpx read the selection to choose which records to write.
                            // Clearing the selection afterwards and notifying the adapter removes
                            // the selection marks from the list.
                            if (locationList.selectedCount() > 0) {
                                recordMenu.hide();
                                exportMenu.hide();
                                locationsView.exportGpx();
                                locationList.clearSelection();
                                listAdapter.notifyDataSetChanged();
                            } else {
                                locationsView.exportGpx();
                            }
                            break;

                        // Export location records to KML

                        case 2:
                            mainMenu.hide();
                            formatMenu.hide();

                            if (locationList.selectedCount() > 0) {
                                recordMenu.hide();
                                exportMenu.hide();
                                locationsView.exportKml();
                                locationList.clearSelection();
                                listAdapter.notifyDataSetChanged();
                            } else {
                                locationsView.exportKml();
                            }
                            break;

                        // Cancel export

                        case 0:
                            mainMenu.hide();
                            break;

                        default:
                    }
                }
            });
        }

        private void showMainMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            // The menu is offset by the toolbar size plus twice the outer border, with anchor
            // values of -1.
            mainMenu.marginTop = m + getResources().getDimension(R.dimen.toolbar_size);
            mainMenu.marginRight = m;
            mainMenu.marginBottom = -1;
            mainMenu.marginLeft = -1;
            mainMenu.setVisibility(VISIBLE);

        }

        private void buildSortMenu(Context c) {
            // Build the UI context menu for the top bar sort button

            sortMenu = new PopupMenu(c);

            sortMenu.items.clear();

            // Sort codes are 3 for name, 0 for distance and 1 for modified. Item order here fixes
            // the click ids (1 name, 2 distance, 3 modified) and the indices used in showSortMenu.
            if (locationList.sortOrder == 3) {
                sortMenu.items.add(new MenuEntry(1, R.string.menu_item_sort_name));
            } else {
                sortMenu.items.add(new MenuEntry(0, R.string.menu_item_sort_name));
            }

            if (locationList.sortOrder == 0) {
                sortMenu.items.add(new MenuEntry(1, R.string.menu_item_sort_distance));
            } else {
                sortMenu.items.add(new MenuEntry(0, R.string.menu_item_sort_distance));
            }

            if (locationList.sortOrder == 1) {
                sortMenu.items.add(new MenuEntry(1, R.string.menu_item_sort_modified));
            } else {
                sortMenu.items.add(new MenuEntry(0, R.string.menu_item_sort_modified));
            }

            // Context menu clicks

            sortMenu.setVisibility(GONE);

            sortMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int _id, boolean _state) {

                    switch (_id) {

                        // Each choice saves the new order before refreshing the list, so the order
                        // persists.
                        case 1:
                            sortMenu.hide();
                            locationList.sortOrder = 3;
                            locationList.save();
                            listAdapter.notifyDataSetChanged();
                            break;

                        case 2:
                            sortMenu.hide();
                            locationList.sortOrder = 0;
                            locationList.save();
                            listAdapter.notifyDataSetChanged();
                            break;

                        case 3:
                            sortMenu.hide();
                            locationList.sortOrder = 1;
                            locationList.save();
                            listAdapter.notifyDataSetChanged();
                            break;

                        default:

                    }

                }
            });
        }

        private void showSortMenu() {

            // Configure the menu check boxes

            MenuEntry entry;

            // The menu is built once, so the marks are reset on every show from the current
            // sortOrder. elementAt indices 0 to 2 depend on the item order in buildSortMenu.
            entry = sortMenu.items.elementAt(0);
            if (locationList.sortOrder == 3) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }

            entry = sortMenu.items.elementAt(1);
            if (locationList.sortOrder == 0) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }

            entry = sortMenu.items.elementAt(2);
            if (locationList.sortOrder == 1) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            sortMenu.marginTop = m + getResources().getDimension(R.dimen.toolbar_size);
            sortMenu.marginRight = m + getResources().getDimension(R.dimen.toolbar_size);
            sortMenu.marginBottom = -1;
            sortMenu.marginLeft = -1;
            sortMenu.setVisibility(VISIBLE);

        }

        private void buildSettingsMenu(Context c) {
            // Build the UI context menu for the settings button

            settingsMenu = new PopupMenu(c);

            settingsMenu.items.clear();

            settingsMenu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            settingsMenu.items.add(new MenuEntry(0, R.string.menu_item_help));

            // Context menu clicks

            settingsMenu.setVisibility(GONE);

            settingsMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int _id, boolean _state) {

                    switch (_id) {

                        case 1:
                            settingsMenu.hide();
                            panels.showSettings(getWidth(), getHeight(), portrait);
                            break;

                        case 2:
                            settingsMenu.hide();
                            pushScreen(currentPage);
                            showScreen(11);
                            Intent helpIntent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            helpIntent.putExtra("event", 3);
                            helpIntent.putExtra("position", R.id.help_title_009);
                            MyApp.getInstance().sendBroadcast(helpIntent);
                            break;

                        default:

                    }

                }
            });
        }

        private void showSettingsMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            settingsMenu.marginTop = m + getResources().getDimension(R.dimen.toolbar_size);
            settingsMenu.marginRight = m;
            settingsMenu.marginBottom = -1;
            settingsMenu.marginLeft = -1;
            settingsMenu.setVisibility(VISIBLE);

        }

        private void buildRecordMenu(Context c) {
            // Build the UI context menu for selected items in the list view

            recordMenu = new PopupMenu(c);

            recordMenu.items.clear();

            recordMenu.items.add(new MenuEntry(0, R.string.menu_item_goto));
            recordMenu.items.add(new MenuEntry(0, R.string.menu_item_share));
            recordMenu.items.add(new MenuEntry(2, R.string.menu_item_export));

            // Context menu clicks

            recordMenu.setVisibility(GONE);

            recordMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int _id, boolean _state) {

                    switch (_id) {

                        case 1:
                            // Go to selected record

                            int id = getSelectedId();

                            // The id was read before clearSelection, which would otherwise lose
                            // which record was chosen. A result of -1 means no record could be
                            // identified.
                            recordMenu.hide();
                            locationList.clearSelection();
                            listAdapter.notifyDataSetChanged();

                            if (id != -1) {
                                // With targetRecordNo at -1 the record is selected and screen 6 is
                                // shown directly. Otherwise the re-navigate dialog is shown first.
                                if (targetRecordNo == -1) {
                                    selectTarget(id);
                                    showScreen(6);
                                } else {
                                    showReNavigateDialog(getWidth(), id);
                                }
                            } else {
                                Toast.makeText(GPSTestPlus.this,
                                        getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 2:
                            // Share selected record

                            id = getSelectedId();

                            recordMenu.hide();
                            locationList.clearSelection();
                            listAdapter.notifyDataSetChanged();

                            if (id != -1) {
                                // loadRecord returns 0 on success, and only then are latitude,
                                // longitude and name filled for sharing.
                                if (savedLocations.loadRecord(id) == 0) {
                                    shareLocation(savedLocations.latitude, savedLocations.longitude, savedLocations.name);
                                } else {
                                    Toast.makeText(GPSTestPlus.this,
                                            getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(GPSTestPlus.this,
                                        getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 3:
                            // Export is the third item here, hence two item heights below the top.
                            showFormatMenu(recordMenu.menuRect.top + 2f * getResources().getDimension(R.dimen.menu_item_size), recordMenu.menuWidth);
                            break;

                        default:
                    }

                }
            });
        }

        private void showRecordMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            recordMenu.marginTop = m + getResources().getDimension(R.dimen.toolbar_size);
            recordMenu.marginRight = m;
            recordMenu.marginBottom = -1;
            recordMenu.marginLeft = -1;
            recordMenu.setVisibility(VISIBLE);

        }

        private void buildExportMenu(Context c) {
            // Build the UI context menu for records in the list view

            exportMenu = new PopupMenu(c);

            exportMenu.items.clear();

            exportMenu.items.add(new MenuEntry(2, R.string.menu_item_export));

            // Context menu clicks

            exportMenu.setVisibility(GONE);

            exportMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int _id, boolean _state) {

                    switch (_id) {

                        // Choose the export format

                        case 1:
                            // Export is the only item, so the format menu lines up with the top of
                            // this menu.
                            showFormatMenu(exportMenu.menuRect.top, exportMenu.menuWidth);
                            break;

                        default:
                    }

                }
            });
        }

        private void showExportMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            exportMenu.marginTop = m + getResources().getDimension(R.dimen.toolbar_size);
            exportMenu.marginRight = m;
            exportMenu.marginBottom = -1;
            exportMenu.marginLeft = -1;
            exportMenu.setVisibility(VISIBLE);

        }

        // Layout the ListView

        private void layoutListView() {

            // Guards against a call before the list view exists.
            if (listView != null) {
                RelativeLayout.LayoutParams rl;

                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.leftMargin = (int) (2f * margin);
                rl.rightMargin = (int) (2f * margin);
                // The top margin clears the toolbar, the sides get twice the margin, and the list
                // runs to the bottom edge.
                rl.topMargin = (int) (margin + getResources().getDimension(R.dimen.toolbar_size));
                rl.bottomMargin = 0;

                listView.setLayoutParams(rl);
                listView.requestLayout();
            }

        }

        private void exportKml() {

            OutputStream fstr = null;
            try {
                // Open the output file and write the header xml

                int error = 0;

                Time now = new Time();
                now.set(System.currentTimeMillis());

                // Time.month counts from 0, so 1 is added. The year goes through %02d, which only
                // sets a minimum width, so a four-digit year keeps all four digits. The name
                // becomes baseName_YYYYMMDD_HHMMSS.kml, and a second export in the same second
                // reuses the same name.
                File kmlFile = new File(getExternalFilesDir(null), savedLocations.baseName +
                        String.format(Locale.UK, "_%02d%02d%02d_%02d%02d%02d",
                                now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second) + ".kml");

                fstr = new FileOutputStream(kmlFile);

                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                fstr.write(xml.getBytes(), 0, xml.length());

                xml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\">";
                fstr.write(xml.getBytes(), 0, xml.length());

                xml = "<Document>";
                fstr.write(xml.getBytes(), 0, xml.length());

                xml = "<Folder>";
                fstr.write(xml.getBytes(), 0, xml.length());

                // The folder name uses the same timestamp as the file name, with spaces in place
                // of underscores.
                xml = "<name>" + savedLocations.baseName +
                        String.format(Locale.UK, " %02d%02d%02d %02d%02d%02d",
                                now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second) + "</name>";
                fstr.write(xml.getBytes());

                // Write the KML records for every location record in the selection list

                boolean selected = locationList.selectedCount() > 0;

                // With no record array, the file holds only the header and footer, and success is
                // still reported.
                if (locationList.records != null) {

                    DbfFile dbfFile = new DbfFile();
                    PointFile vgfFile = new PointFile();

                    if (dbfFile.open(savedLocations.dir + savedLocations.baseName + ".dbf", "r") != 0) {
                        error = 1;
                    }

                    if (error == 0) {
                        if (vgfFile.open(savedLocations.dir + savedLocations.baseName + ".vgf", "r") != 0) {
                            error = 1;
                            dbfFile.close();
                        }
                    }

                    if (error == 0) {

                        for (int i = 0; i < locationList.records.length; i++) {

                            // When at least one record is selected, only selected records are
                            // exported. When none is selected, every record in the store is
                            // exported.
                            if (!selected || locationList.records[i].selected) {

                                // Once error is set, no later placemark is written, but the loop
                                // still runs to the end.
                                if (dbfFile.readRecord(locationList.records[i].id) != 0) error = 1;

                                if (error == 0) {

                                    if (vgfFile.readRecord(locationList.records[i].id) != 0) error = 1;

                                    if (error == 0) {

                                        double latitude, longitude, altitude;

                                        // Stored coordinates are fixed-point. latitude 51500000
                                        // becomes 51.5 degrees, and altitude 12340 becomes 123.4
                                        // metres.
                                        latitude = (vgfFile.latitude) / 1e6;
                                        longitude = (vgfFile.longitude) / 1e6;
                                        altitude = (vgfFile.altitude) / 100.0;

                                        xml = "<Placemark>";
                                        fstr.write(xml.getBytes(), 0, xml.length());

                                        // CDATA lets the name hold characters such as '&' and '<'
                                        // without escaping.
                                        byte[] placemarkName = ("<name><![CDATA[" + dbfFile.getField(0, true) + "]]></name>").getBytes();
                                        fstr.write(placemarkName, 0, placemarkName.length);

                                        // A null memo writes no description element. A non-null
                                        // memo is written only if it encodes to at least one byte.
                                        String memo = dbfFile.getMemo(3);
                                        if (memo != null) {
                                            byte[] placemarkDescription = ("<description><![CDATA[" + memo + "]]></description>").getBytes();
                                            if (placemarkDescription.length > 0) {
                                                fstr.write(placemarkDescription, 0, placemarkDescription.length);
                                            }
                                        }

                                        xml = "<Point>";
                                        fstr.write(xml.getBytes(), 0, xml.length());

                                        // KML puts longitude first, then latitude, then altitude.
                                        // Locale.UK keeps '.' as the decimal point, so a comma
                                        // locale cannot clash with the comma separators. For
                                        // example, lon -0.1275, lat 51.5, alt 123.4 is written as
                                        // "-0.127500,51.500000,123.4".
                                        xml = "<coordinates>" +
                                                String.format(Locale.UK, "%.6f,%.6f,%.1f", longitude, latitude, altitude) +
                                                "</coordinates>";
                                        fstr.write(xml.getBytes(), 0, xml.length());

                                        xml = "</Point>";
                                        fstr.write(xml.getBytes(), 0, xml.length());

                                        xml = "</Placemark>";
                                        fstr.write(xml.getBytes(), 0, xml.length());
                                    }

                                }
                            }
                        }

                        dbfFile.close();
                        vgfFile.close();
                    }
                }

                // Write the KML footer and close the file

                xml = "</Folder>";
                // The footer is written and the stream closed even after a record error, so the
                // file always ends with closing Folder, Document and kml tags.
                fstr.write(xml.getBytes(), 0, xml.length());

                xml = "</Document>";
                fstr.write(xml.getBytes(), 0, xml.length());

                xml = "</kml>";
                fstr.write(xml.getBytes(), 0, xml.length());

                fstr.close();

                // On error the new file is left in place but not scanned, and the user sees the
                // export error message.
                if (error != 0) {

                    Toast.makeText(GPSTestPlus.this,
                            getResources().getString(R.string.msg_export_error) + " " + savedLocations.baseName, Toast.LENGTH_SHORT).show();

                } else {

                    // Get the new file to show up in other apps by scanning it

                    MediaScannerConnection.scanFile(GPSTestPlus.this,
                            new String[]{kmlFile.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                // Nothing waits for the scan, so the success toast can appear
                                // before the scan finishes.
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            }
                    );

                    Toast.makeText(GPSTestPlus.this,
                            savedLocations.baseName + " " + getResources().getString(R.string.msg_export_success), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {

                if (fstr != null) try { fstr.close(); } catch (IOException ignored) { }
                // Any exception during export shows the same message as the error path above.
                Toast.makeText(GPSTestPlus.this,
                        getResources().getString(R.string.msg_export_error) + " " + savedLocations.baseName, Toast.LENGTH_SHORT).show();

            }
        }

        public void deleteSelected(){
            // When items is null there is nothing to delete and the file is not opened.
            if( locationList.records != null ) {
                DbfFile dbfFile = new DbfFile();
                dbfFile.open(savedLocations.dir + savedLocations.baseName + ".dbf", "rws");
                for(int i = 0; i < locationList.records.length; i++){
                    if(locationList.records[i].selected == true){
                        locationList.records[i].deleted = true;
                        // Each selected record is read, marked deleted and written back under the
                        // same id. The in-memory item is flagged as deleted too.
                        dbfFile.readRecord(locationList.records[i].id);
                        dbfFile.markDeleted();
                        dbfFile.writeRecord(locationList.records[i].id);
                    }
                }
                dbfFile.close();
                // The store is refreshed once, after the file is closed, and only then is the
                // adapter told. The list therefore redraws from the refreshed data.
                locationList.refresh();
                listAdapter.notifyDataSetChanged();
            }
        }

        public void setNavigateMode(boolean activate)
        {
            // True selects the navigate layout in onDraw and the navigate wording of the
            // empty-list message. In this mode long-click selection and its handler are removed,
            // so a click always navigates.
            navigateMode = activate;
            if( activate ) {
                // Long clicks toggle selection only outside navigate mode.
                listView.setLongClickable(false);
            } else {
                listView.setLongClickable(true);
            }

            // Assign long click event handlers.
            if( activate ) {
                listView.setOnItemLongClickListener( null );
            } else {
                listView.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                                // Toggle selection of the given item.
                                locationList.records[position - 1].selected = !locationList.records[position - 1].selected;
                                listAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                );
            }

            // Assign click event handlers.
            if( activate ) {
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                // The list position runs one ahead of the store index, so position
                                // 1 opens items[0]. The store id, not the index, is passed on.
                                selectTarget(locationList.records[position - 1].id);
                                targetStartNavTime = System.currentTimeMillis();
                                showScreen(6);
                            }
                        }
                );
            } else {
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // If we have a selection, click will select also.
                                if( locationList.selectedCount()  > 0 ){
                                    // With at least one item selected, a plain click toggles
                                    // selection just as a long click does. Only with nothing
                                    // selected does it open the item. The position is one ahead of
                                    // the index here as well.
                                    locationList.records[position - 1].selected =  ! locationList.records[position - 1].selected;
                                    listAdapter.notifyDataSetChanged();
                                } else {
                                    // Show the item.
                                    locationDetailsView.showRecord( locationList.records[position - 1].id );

                                    // The current page is pushed before switching so that
                                    // popScreen (button 1) returns to this list.
                                    pushScreen(currentPage);
                                    showScreen(8);
                                }
                            }
                        }
                );
            }
        }

        /**
         * Returns the id of the first selected item, or -1 when nothing is selected or items is
         * null.
         */
        public int getSelectedId(){

            if( locationList.records != null ) {
                for (int n = 0; n < locationList.records.length; n++) {
                    if (locationList.records[n].selected == true) {
                        return locationList.records[n].id;
                    }
                }
            }
            return -1;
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

            // Set panel and list rectangles.

            panelBounds.left = 0;
            // Every edge of both rectangles is reassigned on each draw, so the padding inset
            // applied to listBounds further down does not build up from frame to frame.
            panelBounds.right = getWidth();
            panelBounds.top = 0;
            panelBounds.bottom = panelBounds.top + getHeight();

            listBounds.left = panelBounds.left;
            listBounds.right = panelBounds.right;
            // The list and message area starts one toolbar height below the top, leaving room for
            // the title row.
            listBounds.top = (int)(panelBounds.top + getResources().getDimension(R.dimen.toolbar_size));
            listBounds.bottom = panelBounds.bottom;

            // Draw background rectangle for info panel.

            if( locationList.size() > 0 ){
                paint.setColor(Theme.panelColor);
            }else{
                paint.setColor(Theme.panelEmptyColor);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect( panelBounds, paint);

            refreshLayout();

            // Render content area.

            if(navigateMode){

                // G L Y P H S

                contentRect = getTitleRect(panelBounds, true);
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  M E N U
                drawTitle(canvas, contentRect,
                        getResources().getString( R.string.title_navigate ),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );


                // M E N U  B U T T O N S

                if( pressedButton == 1 ) {
                    // Each button is drawn pressed only while pressedButton holds its id. These
                    // ids must match the cases in onTouchEvent. Navigate mode shows only buttons 1
                    // to 3.
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 2 ) {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 3 ) {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

            }else if( locationList.selectedCount()  == 0 )
            {
                // G L Y P H S

                contentRect = getTitleRect( panelBounds, true );
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  B U T T O N S

                drawTitle( canvas, contentRect,
                        getResources().getString( R.string.title_locations),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );

                // M E N U  B U T T O N S

                if( pressedButton == 1 ) {
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 2 ) {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 3 ) {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                // The add button (4) appears only when nothing is selected.
                if( pressedButton == 4 ) {
                    drawButton(4, 2, false, canvas, contentRect, 11,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(4, 2, false, canvas, contentRect, 11,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

            }else if( locationList.selectedCount() == 1 ){

                // G L Y P H S

                contentRect = getTitleRect( panelBounds, true );
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  B U T T O N S

                drawTitle( canvas, contentRect,
                        String.format( Locale.UK , "%d", locationList.selectedCount() ),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );

                // M E N U  B U T T O N S

                if( pressedButton == 5 ) {
                    // With a selection the title shows the selected count. Locale.UK keeps its
                    // digits independent of the device locale.
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 6 ) {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 7 ) {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                // Edit (9) is offered only for a single selection because it acts on one id.
                if( pressedButton == 9 ) {
                    drawButton(9, 2, false, canvas, contentRect, 9,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(9, 2, false, canvas, contentRect, 9,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

            }else {

                // G L Y P H S

                contentRect = getTitleRect( panelBounds, true );
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  B U T T O N S

                drawTitle( canvas, contentRect,
                        String.format( Locale.UK , "%d", locationList.selectedCount() ),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );

                // M E N U  B U T T O N S

                if( pressedButton == 5 ) {
                    // With several items selected the layout matches the single-selection one, but
                    // without edit.
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 6 ) {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 7 ) {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
            }

            // Pads the list and message area on every side. For example, padding 8 turns a
            // 480-wide rect into 464.
            listBounds.inset( (int)padding, (int)padding );

            // Render list view.

            if( locationList.size() > 0) {
                // Show list view.
                listView.setVisibility(VISIBLE);

            }else{
                // With no items the list is hidden and a message is drawn with its own add button,
                // id 20. onTouchEvent handles that id together with button 4.
                listView.setVisibility(GONE);

                if( navigateMode ){
                    drawMessage(20, canvas, listBounds, 13, Theme.messageColor,
                            R.string.msg_no_locations_nav, R.string.button_add_location );
                }else {
                    drawMessage(20, canvas, listBounds, 13, Theme.messageColor,
                            R.string.msg_no_locations, R.string.button_add_location );

                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // User touches the panel.

            float eventX = event.getX();
            float eventY = event.getY();

            int itemTouched = 0;

            switch( event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The pressed state follows the finger, so the button currently under it is
                    // drawn highlighted.
                    pressedButton = hitTest(eventX, eventY);
                    // Tell the framework to redraw our view.
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:

                    itemTouched = hitTest( eventX, eventY );
                    // An action fires only when the finger lifts on the same button it was last
                    // pressed or moved onto. Sliding off a button before lifting cancels it.
                    if( itemTouched == pressedButton ){
                        switch( itemTouched ) {

                            case 1:
                                popScreen();
                                break;
                            case 2:
                                // Button 2 opens settings in navigate mode and the main menu
                                // otherwise.
                                if( navigateMode ) {

                                    showSettingsMenu();

                                }else{

                                    showMainMenu();
                                }
                                break;
                            case 3:
                                showSortMenu();
                                break;

                            // The toolbar add button (4) and the add button inside the empty-list
                            // message (20) share one path. It opens the editor in mode 1 with id
                            // -1 and cleared fields.
                            case 4:

                            case 20:
                                locationEditorView.setEditMode(1);
                                locationEditorView.recordNo = -1;
                                locationEditorView.clearFields();
                                pushScreen(currentPage);
                                showScreen(9);
                                break;
                            case 5:
                                locationList.clearSelection();
                                listAdapter.notifyDataSetChanged();
                                break;
                            case 6:
                                // Button 6 opens the record menu for exactly one selection and the
                                // export menu for several. With nothing selected it does nothing.
                                if( locationList.selectedCount() == 1 ){
                                    showRecordMenu();
                                }else if( locationList.selectedCount()  > 1 ){
                                    showExportMenu();
                                }
                                break;
                            case 7:
                                deleteSelected();
                                break;
                            case 9:
                                // Edit mode 2 takes the first selected id. Button 9 is drawn only
                                // when exactly one item is selected, so that id is the one the
                                // user picked.
                                locationEditorView.setEditMode(2);
                                locationEditorView.recordNo = getSelectedId();
                                locationEditorView.loadRecord();
                                pushScreen(currentPage);
                                showScreen(9);
                                break;
                        }
                    }
                    // Cleared on every lift so that no button stays drawn pressed.
                    pressedButton = 0;

                    invalidate();
                    break;
            }

            return true;
        }

        // Adapter for the locations list.

        private class LocationAdapter extends BaseAdapter {

            public int getCount() {
                // A null items array counts as empty, so the list asks for no rows.
                return locationList.records == null ? 0 : locationList.size();
            }

            public Object getItem(int i) {
                // Item and id are just the row index. The click handlers look up the store by
                // position rather than through these.
                return i;
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View convert, ViewGroup parent) {

                ActionButton rowView;

                // A recycled row still carries the previous item's values, so every field is set
                // again in both branches.
                if (convert == null) {
                    rowView = new ActionButton(parent.getContext());
                    rowView.fixAvailable = locationList.hasFix;
                    rowView.line1 = locationList.records[i].name;
                    rowView.highlighted = locationList.records[i].selected;
                    rowView.setBearing(locationList.records[i].bearing);
                    rowView.setDistance(locationList.records[i].distance);
                }else{
                    rowView = (ActionButton) convert;
                    rowView.fixAvailable = locationList.hasFix;
                    rowView.line1 = locationList.records[i].name;
                    rowView.highlighted = locationList.records[i].selected;
                    rowView.setBearing(locationList.records[i].bearing);
                    rowView.setDistance(locationList.records[i].distance);
                }
                return rowView;
            }
        }

        // Export the selected locations, or all when none is selected, to a GPX file.

        private void exportGpx() {
            // Generate file name and create file.

            OutputStream gpxStream = null;
            try {

                Time tNow = new Time();
                tNow.set(System.currentTimeMillis());

                // The file name is fileName followed by _YYYYMMDDHHMMSS split as date and time.
                // Time.month counts from 0, hence the +1, so month 0 is written as 01. %02d still
                // prints all four digits of the year.
                File gpxFile = new File(getExternalFilesDir(null), savedLocations.baseName + String.format(Locale.UK, "_%02d%02d%02d_%02d%02d%02d", tNow.year, ( 1 + tNow.month), tNow.monthDay, tNow.hour, tNow.minute, tNow.second) + ".gpx");
                gpxStream = new FileOutputStream( gpxFile );

                String headerBegin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
                gpxStream.write(headerBegin.getBytes(), 0, headerBegin.length());

                String headerGPX = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"GPS Test Plus " + getResources().getString(R.string.app_version) + "\">\n";

                gpxStream.write(headerGPX.getBytes(), 0, headerGPX.length());
                String headerMeta = "<metadata>\n";
                gpxStream.write(headerMeta.getBytes(), 0, headerMeta.length());
                String headerMetaContent = "\t<name>my_locations</name>\n";
                gpxStream.write(headerMetaContent.getBytes(), 0, headerMetaContent.length());
                String headerMetaEnd = "</metadata>\n";
                gpxStream.write(headerMetaEnd.getBytes(), 0, headerMetaEnd.length());

                boolean bError = false;
                boolean bSelect = false;
                // If any item is selected, only the selected items are exported. With no
                // selection, every item is exported.
                if( locationList.selectedCount() > 0 ){
                    bSelect = true;
                }

                if( locationList.records != null ) {

                    DbfFile dbfFile = new DbfFile();
                    PointFile pointFile = new PointFile();
                    // Both the .dbf (name field and memo) and the .vgf (position) must open. If
                    // either fails, no waypoints are written, but the file still gets its closing
                    // tag and the user sees the error toast.
                    if( dbfFile.open( savedLocations.dir + savedLocations.baseName + ".dbf", "r" ) != 0) {
                        bError = true;
                    }
                    if( bError == false ) {
                        if( pointFile.open( savedLocations.dir + savedLocations.baseName + ".vgf", "r") != 0) {
                            bError = true;
                            dbfFile.close();
                        }
                    }
                    if( bError == false ) {
                        // Loop through items to be exported.

                        for (int i = 0; i < locationList.records.length; i++) {

                            if( bSelect ) {
                                if (locationList.records[i].selected == false) {
                                    continue;
                                }
                            }

                            // Once a read fails the flag stays set, so every remaining item is
                            // skipped while the loop runs to the end.
                            if( dbfFile.readRecord(locationList.records[i].id) != 0) {
                                bError = true;
                            }
                            if( bError == false ) {

                                if( pointFile.readRecord( locationList.records[i].id ) != 0) {
                                    bError = true;
                                }
                                if( bError == false ) {

                                    // Positions are stored as scaled integers: latitude and
                                    // longitude in millionths of a degree, altitude in hundredths.
                                    // For example, 51500000 gives 51.500000 and 12340 gives 123.4.
                                    // Locale.UK in the formats below keeps the decimal separator a
                                    // '.', whatever the device locale.
                                    double dLat = (pointFile.latitude / 1000000.0);
                                    double dLon = (pointFile.longitude / 1000000.0);
                                    double dAlt = (pointFile.altitude / 100.0);

                                    // Write waypoint to the file.
                                    String wptGPX = String.format(Locale.UK, "<wpt lat=\"%.6f\" lon=\"%.6f\">\n", dLat, dLon );
                                    gpxStream.write(wptGPX.getBytes(), 0, wptGPX.length() );
                                    String wptEle = String.format(Locale.UK, "\t<ele>%.1f</ele>\n",dAlt);
                                    gpxStream.write(wptEle.getBytes(), 0, wptEle.length() );
                                    // Name and description sit inside CDATA, so markup characters
                                    // in them need no escaping. The name length is taken from the
                                    // byte array because names can hold multi-byte characters.
                                    byte[] wptName = ("\t<name><![CDATA[" + escapeCdata(dbfFile.getField(0, true)) + "]]></name>\n").getBytes();
                                    gpxStream.write(wptName, 0, wptName.length );
                                    String wptSymbol = "\t<sym>Default Marker</sym>\n";
                                    gpxStream.write(wptSymbol.getBytes(), 0, wptSymbol.length() );
                                    // The description element is written only when memo 3 is not
                                    // null.
                                    String wptDesc = dbfFile.getMemo(3);
                                    if (wptDesc != null) {
                                        wptDesc = "<desc><![CDATA[" + escapeCdata(wptDesc) + "]]></desc>";
                                        if (wptDesc.getBytes().length > 0) {
                                            gpxStream.write(wptDesc.getBytes(), 0, wptDesc.getBytes().length);
                                        }
                                    }
                                    String wptEnd = "</wpt>\n";
                                    gpxStream.write(wptEnd.getBytes(), 0, wptEnd.length() );
                                }
                            }
                        }
                        dbfFile.close();
                        pointFile.close();
                    }
                }

                // The closing tag is also written after a read error, so the file ends as a
                // complete document.
                String headerGPXEnd = "</gpx>\n";
                gpxStream.write(headerGPXEnd.getBytes(), 0, headerGPXEnd.length() );

                // Close file.

                gpxStream.close();

                // Tell the media scanner about the new file so that it is immediately available to the user.
                if( bError ) {
                    // On error the partial file stays on disk but is not passed to the media
                    // scanner.
                    Toast.makeText(
                            GPSTestPlus.this,
                            getResources().getString(R.string.msg_export_error) + " " +
                                    savedLocations.baseName,
                            Toast.LENGTH_SHORT).show();
                }else {
                    MediaScannerConnection.scanFile(GPSTestPlus.this, new String[]{gpxFile.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            }
                    );
                    Toast.makeText(
                            GPSTestPlus.this,
                            savedLocations.baseName + " " +
                                    getResources().getString(R.string.msg_export_success),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ee) {
                if (gpxStream != null) try { gpxStream.close(); } catch (IOException ignored) { }
                // Any exception while creating or writing the file ends the export with the same
                // error toast.
                Log.d("gpx export", String.valueOf(ee.getMessage()));
                Toast.makeText(
                        GPSTestPlus.this,
                        getResources().getString(R.string.msg_export_error) + " " +
                                savedLocations.baseName,
                        Toast.LENGTH_SHORT).show();
            }

        }

        // Splits any "]]>" so that the text cannot end its CDATA section.
        private String escapeCdata(String text) {
            // Null passes through as null. For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which
            // an XML parser reads back as "a]]>b" spread over two CDATA sections.
            return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
        }

        private class ActionButton extends Settings{


            public ActionButton(Context context){
                super(context);
                float radius=cornerRadius;
                // Eight values give an x and y radius for each of the four corners, so all corners
                // are rounded equally.
                float[] curveRadii={radius,radius,radius,radius,radius,radius,radius,radius};

                // Colour states for the buttons.
                ShapeDrawable pressedShape=new ShapeDrawable(new RoundRectShape(curveRadii,null,null));
                ShapeDrawable normalShape=new ShapeDrawable(new RoundRectShape(curveRadii,null,null));
                ShapeDrawable selectedShape=new ShapeDrawable(new RoundRectShape(curveRadii,null,null));
                pressedShape.getPaint().setColor(Theme.colorPressed);
                normalShape.getPaint().setColor(Theme.colorNormal);
                selectedShape.getPaint().setColor(Theme.colorSelected);
                StateListDrawable res=new StateListDrawable();
                // StateListDrawable uses the first state set that matches, so pressed is listed
                // before selected and wins when both apply.
                res.addState(new int[] {android.R.attr.state_pressed},pressedShape);
                res.addState(new int[] {android.R.attr.state_selected},selectedShape);
                res.addState(new int[] { },normalShape); // Normal state must be last.
                this.setBackgroundDrawable(res);
            }

            private RectF buttonFrame=new RectF();
            private RectF topPanel=new RectF();
            private RectF iconPanel=new RectF();
            private RectF bottomPanel=new RectF();

            public String line1 ="";
            public String line2;
            public String bearingText;

            public Boolean highlighted=false;

            public Boolean fixAvailable=false;

            private int getExactHeight(){  return fixedHeight;  }

            /**
             * The content width is 1, so the result is 1 unless the parent fixes the width exactly
             * or allows less than 1.
             */
            private int measureWidth(int measureSpec){
                return measureDimension(measureSpec,1);
            }

            /**
             * EXACTLY takes the parent's size and AT_MOST caps contentSize at it. Any other mode
             * returns contentSize unchanged.
             */
            private int measureDimension(int measureSpec,int contentSize){
                int specSize = MeasureSpec.getSize(measureSpec);
                switch(MeasureSpec.getMode(measureSpec)){
                    case MeasureSpec.EXACTLY: contentSize=specSize; break;
                    case MeasureSpec.AT_MOST: contentSize=Math.min(contentSize,specSize);break;
                }
                return contentSize;
            }

            public void setBearing(double bearing){
                // Locale.UK keeps the decimal point fixed whatever the device locale, and "%.0f"
                // rounds, so 47.6 is shown as 48°.
                bearingText=String.format(Locale.UK,"%.0f\u00b0",bearing)+" "+compassPoint(bearing);
            }

            /**
             * The units come from distanceUnits. Case 1 is metric, case 2 is yards and nautical
             * miles, case 3 is metres and nautical miles, and anything else is yards and statute
             * miles.
             */
            public void setDistance(double meters){
                double yards;
                switch (distanceUnits){
                    case 1:
                        // 999.0 is tested on the raw value, so 999.6 m is shown as "1.0" km rather
                        // than "1000" m.
                        if (meters>999.0){
                            line2=String.format(Locale.UK,"%.1f",meters/1000.0)+" "+getResources().getString(R.string.caption_units_kilometers_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",meters)+" "+getResources().getString(R.string.caption_units_meters_short);
                        }
                        break;
                    case 2:
                        yards=meters/0.9144;
                        // 2025.37183 yards make one nautical mile (1852 / 0.9144), and the switch
                        // at 1012 yards is about half a nautical mile. For example, 3704 m is
                        // 4050.7 yd, shown as "2.0".
                        if (yards>1012.0){
                            line2=String.format(Locale.UK,"%.1f",yards/2025.37183)+" "+getResources().getString(R.string.caption_units_nautical_miles_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",yards)+" "+getResources().getString(R.string.caption_units_yards_short);
                        }
                        break;
                    case 3:
                        yards=meters/0.9144;
                        // The threshold is still in yards (1012 yd is about 925 m), but the short
                        // form prints metres.
                        if (yards>1012.0){
                            line2=String.format(Locale.UK,"%.1f",yards/2025.37183)+" "+getResources().getString(R.string.caption_units_nautical_miles_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",meters)+" "+getResources().getString(R.string.caption_units_meters_short);
                        }
                        break;
                    default:
                        yards=meters/0.9144;
                        if (yards>999.0){
                            // There are 1760 yards to a statute mile, so 1609.344 m gives 1760 yd,
                            // shown as "1.0".
                            line2=String.format(Locale.UK,"%.1f",yards/1760.0)+" "+getResources().getString(R.string.caption_units_miles_short);
                        } else {
                            line2=String.format(Locale.UK,"%.0f",yards)+" "+getResources().getString(R.string.caption_units_yards_short);
                        }
                        break;
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
                // The height ignores heightMeasureSpec and is always fixedHeight.
                setMeasuredDimension(measureWidth(widthMeasureSpec),getExactHeight());
            }

            @Override
            protected void onAttachedToWindow(){
                super.onAttachedToWindow();
            }
            @Override
            protected void onDetachedFromWindow(){
                super.onDetachedFromWindow();
            }

            @Override
            protected void onDraw(Canvas canvas){
                super.onDraw(canvas);
                float midIconX, midIconY, squareSize;
                // Bounds are recomputed on every draw, so a size change needs no extra handling.
                buttonFrame.top = 0;
                buttonFrame.left = 0;
                buttonFrame.right = getWidth();
                buttonFrame.bottom = getHeight();
                paint.setAntiAlias(true);
                // The highlight is filled on the full frame before the border is drawn, so the
                // border stays on top of it.
                if (highlighted) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Theme.colorHighlight);
                    canvas.drawRoundRect(buttonFrame, cornerRadius, cornerRadius, paint);
                }
                // Insetting by half the stroke keeps the border wholly inside the view, because
                // the stroke is centred on the rectangle edge.
                buttonFrame.inset(strokeWidth / 2F, strokeWidth / 2F);
                paint.setColor(Theme.colorBorder);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(buttonFrame, cornerRadius, cornerRadius, paint);
                // A width of 0 restores hairline strokes for the debug rectangles and later text.
                paint.setStrokeWidth(0);
                buttonFrame.inset(inset, inset);
                // The layout is scaled from the inner frame's height. A square of 0.9 × height on
                // the left holds the icon, and the remainder is split into a top half for line1
                // and a bottom half for line2 and the bearing.
                squareSize = (buttonFrame.bottom - buttonFrame.top);
                iconPanel.top = buttonFrame.top;
                iconPanel.bottom = buttonFrame.bottom;
                iconPanel.left = buttonFrame.left;
                iconPanel.right = iconPanel.left + 0.9F * squareSize;
                topPanel.top = buttonFrame.top;
                // The two halves each give up half an inset, leaving a gap of one inset between
                // them. With a height of 100 and an inset of 4, each half is 48 high.
                topPanel.bottom = topPanel.top + 0.5F * squareSize - 0.5F * inset;
                topPanel.left = iconPanel.right + inset;
                topPanel.right = buttonFrame.right - inset;
                bottomPanel.bottom = buttonFrame.bottom;
                bottomPanel.top = bottomPanel.bottom - 0.5F * squareSize + 0.5F * inset;
                bottomPanel.left = iconPanel.right + inset;
                bottomPanel.right = buttonFrame.right - inset;
                // Debug buttonFrame bounds.
                if (debugBounds) {
                    paint.setColor(Color.GREEN);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(iconPanel, paint);
                    canvas.drawRect(topPanel, paint);
                    canvas.drawRect(bottomPanel, paint);
                }
                midIconX = iconPanel.left + (iconPanel.right - iconPanel.left) / 2F;
                midIconY = iconPanel.top + (iconPanel.bottom - iconPanel.top) / 2F;
                if (highlighted) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Theme.colorCircle);
                    canvas.drawCircle(midIconX, midIconY, iconSize/2, paint);
                    drawIcon(canvas, paint, 5, midIconX, midIconY, Theme.colorSelectedIcon);
                } else {
                    drawIcon(canvas, paint, 12, midIconX, midIconY, Theme.colorPrimary);
                }
                drawText(line1,canvas,topPanel,textSize,Theme.colorLabel,Paint.Align.LEFT,true,true);
                // fixAvailable changes only the colour of the distance and bearing text, not
                // whether it is drawn.
                if (fixAvailable) {
                    drawText(line2, canvas, bottomPanel, textSize*0.85F, Theme.colorPrimary, Paint.Align.LEFT, true, true);
                    drawText(bearingText, canvas, bottomPanel, textSize*0.85F, Theme.colorPrimary, Paint.Align.RIGHT, true, true);
                } else {
                    drawText(line2, canvas, bottomPanel, textSize*0.85F, Theme.colorInactive, Paint.Align.LEFT, true, true);
                    drawText(bearingText, canvas, bottomPanel, textSize*0.85F, Theme.colorInactive, Paint.Align.RIGHT, true, true);
                }
            }
        }
    }

	// Location list editor view class		

	private class LocationEditorView extends Settings {
		public int					recordNo;
		private View				editorView;
		private Rect				bounds;
		private Rect				contentRect;
		private RectF				titleRect;
		private RectF				buttonRect;
		private int					editMode;
		private int					pressedButton;
		
		public LocationEditorView(Context context) {
			super(context);
			
			minHeight = 100f;
			minWidth = 100f;
			maxHeight = 100f;
			maxWidth = 100f;
			
			bounds = new Rect();
			contentRect = new Rect();
			
			// A view saves and restores its state only when it has an id.
			setId(R.id.locationEditorView);
			
			editMode = 0;
			recordNo = -1;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			editorView = inflater.inflate(R.layout.loc_edit_ddssss, (ViewGroup) findViewById(R.id.editor_root));
			
			layoutEditor();
			 
			// Request software rendering where setLayerType is available
	    	try {
	    	    Class[] paramTypes= new Class[2];
	    	    paramTypes[0]= Integer.TYPE;
	    	    paramTypes[1]= Paint.class;
	    	    Method setLayerType = getClass().getMethod("setLayerType", paramTypes);
	    	    setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
	    	} catch (Exception ex) {
	    	}
	    	
		}
		
		/**
		 * Walks the whole view tree recursively, styling plain captions and plain text fields.
		 */
		private void applyTextStyles(ViewGroup container) {
			for (int i = 0; i < container.getChildCount(); i++) {
				View v = container.getChildAt(i);
				if (v instanceof ViewGroup) {
					applyTextStyles((ViewGroup)v);
				} else {
					if (v != null) {
						// The exact class is compared rather than instanceof, so an EditText never
						// gets the caption style, and other TextView subclasses are left alone.
						if (v.getClass() == TextView.class) {
							TextView tv = (TextView)v;
							tv.setTextColor(Theme.captionTextColor);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_form_caption));
						}
						if (v.getClass() == EditText.class) {
							EditText tv = (EditText)v;
							tv.setTextColor(Theme.fieldTextColor);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_form_text));						}
					}
				}
			}
		}
		
		/**
		 * Margins are in dp scaled by density. For example, at density 2 the side margins are 4
		 * px.
		 */
		private void layoutEditor() {
			if (editorView != null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = (int) (2 * density);
				params.rightMargin = (int) (2 * density);
				// The top margin leaves room for the toolbar-height title bar drawn in onDraw,
				// plus 4 dp.
				params.topMargin = (int) ((4 * density) + getResources().getDimension(R.dimen.toolbar_size));
				params.bottomMargin = (int) (4 * density);
				editorView.setLayoutParams(params);
				editorView.requestLayout();
				editorView.setTop(params.topMargin);
			}
		}

		
		private String buildDefaultName() {
			Time time = new Time ();
			SimpleDateFormat sdf;
			Date d;
			String dateString = "";
			
			time.set(System.currentTimeMillis());

			// Order 1 is yy-mm-dd, 2 is mm-dd-yy, 3 is dd-MMM-yy, and any other value is dd-mm-yy.
			switch(dateFormat) {
				default:
					// Time.month is zero-based, hence the +1. The year shows as two digits, so
					// 2024 gives "24".
					dateString = String.format(Locale.UK, "%02d-%02d-%02d", time.monthDay, time.month+1, time.year-2000);
					break;
				case 1:
					dateString = String.format(Locale.UK, "%02d-%02d-%02d", time.year-2000, time.month+1, time.monthDay);
					break;
				case 2:
					dateString = String.format(Locale.UK, "%02d-%02d-%02d", time.month+1, time.monthDay, time.year-2000);
					break;
				case 3:
					sdf = new SimpleDateFormat("MMM", Locale.UK);
					d = new Date();
					d.setTime(System.currentTimeMillis());
					dateString = String.format(Locale.UK, "%02d-%s-%02d", time.monthDay, sdf.format(d), time.year-2000);
					break;
			}			
			
			String timeString = "";
			int hours = time.hour;
			
			// Midnight shows as 12am and noon as 12pm. For example, hour 14 with minute 5 gives
			// "02:05pm".
			if (timeFormat == 1) {
				if (hours >= 12) {
					if (hours > 12) {
						hours -= 12;
					}
					timeString = String.format(Locale.UK, "%02d:%02d", hours, time.minute) + "pm";
				} else {
					if (hours == 0) {
						hours = 12;
					}
					timeString = String.format(Locale.UK, "%02d:%02d", hours, time.minute) + "am";
				}
			} else {
				timeString = String.format(Locale.UK, "%02d:%02d", time.hour, time.minute);
			}
			
			// Example result: "My Location @ 02:05pm 03-03-24" with the default date order.
			return "My Location @ " + timeString + " " + dateString;
		}

		public void resetEditor() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
			editorView.setBackgroundColor(Theme.backgroundColor);
			restyleFields();
		}
		
		/**
		 * When blank is true, latitude, longitude and elevation are cleared, but name and notes
		 * are still set from the arguments.
		 */
		public void fillFields(double lat, double lon, double alt, String name, String notes, boolean blank) {
			EditText et;
				
			et = (EditText) editorView.findViewById(R.id.edit_name);
			if (et != null) {
				et.setText(name);
			}

			// Fill lat lon external views
			
			et = (EditText) editorView.findViewById(R.id.edit_latitude);
			if (et != null) {
				if (blank) {
					et.setText("");
				} else {

					// Locale.UK keeps the decimal point a dot, so saveRecord can read the text
					// back with Double.parseDouble, which ignores locale.
					et.setText(String.format(Locale.UK, "%.6f", lat));
				}
			}
				
			et = (EditText) editorView.findViewById(R.id.edit_longitude);
			if (et != null) {
				if (blank) {
					et.setText("");
				} else {
					et.setText(String.format(Locale.UK, "%.6f", lon));
				}
			}
			
			TextView tv = (TextView) editorView.findViewById(R.id.caption_elevation);
			if (tv != null) {
				if (altitudeUnits == 1) {
					tv.setText(getResources().getString(R.string.caption_elevation_meters));
				} else {
					tv.setText(getResources().getString(R.string.caption_elevation_feet));						
				}
			}
			
			et = (EditText) editorView.findViewById(R.id.edit_elevation);
			if (et != null) {
				if (blank) {
					et.setText("");
				} else {
					// Unit 1 shows metres; any other unit shows feet. For example, 100 m shows as
					// "328.1".
					if (altitudeUnits == 1) {
						// Width 2 is only a minimum, so 5.0 shows as "5.0" without padding.
						et.setText(String.format(Locale.UK, "%02.1f", alt));
					} else {
						et.setText(String.format(Locale.UK, "%02.1f", alt*3.2808399d));
					}
				}
			}
			
			et = (EditText) editorView.findViewById(R.id.edit_notes);
			if (et != null) {
				et.setText(notes);
			}
		}
		
		public void setEditMode(int mode) {
			editMode = mode;
		}

		/**
		 * Returns 0 on success, 4 when a field is missing from the layout, 5 for an empty name and
		 * 6 for a latitude, longitude or elevation that is out of range or not a number. The store
		 * is changed only when every check passes.
		 */
		public int saveRecord() {
			double parsedValue;
			String triedName;
			
			EditText et = (EditText) editorView.findViewById(R.id.edit_name);
			if (et != null) {
				triedName = et.getText().toString().trim();
				
				if (triedName.length() == 0) {
					return 5;	// Invalid name
				} else {
					et = (EditText) editorView.findViewById(R.id.edit_latitude);
					if (et != null) {
						try {
							parsedValue = Double.parseDouble(et.getText().toString());
						} catch (Exception e) {
							return 6; // Invalid lat lon
						}
						
						// Bounds are inclusive, so exactly 90 or -90 is accepted.
						if (parsedValue > 90 || parsedValue < -90 || Double.isNaN(parsedValue)) {
							return 6; // Invalid lat lon
						}
							
						double triedLat = parsedValue;
						et = (EditText) editorView.findViewById(R.id.edit_longitude);
						if (et != null) {
							try {
								parsedValue = Double.parseDouble(et.getText().toString());
							} catch (Exception e) {
								return 6; // Invalid lat lon
							}
							
							if (parsedValue > 180 || parsedValue < -180 || Double.isNaN(parsedValue)) {
								return 6; // Invalid lat lon
							}
								
							double triedLon = parsedValue;
							
							et = (EditText) editorView.findViewById(R.id.edit_elevation);
							if (et != null) {
								try {
									parsedValue = Double.parseDouble(et.getText().toString());
									if (Double.isNaN(parsedValue)) return 6; // Invalid elevation
									
									// Units 0 and 2 are both read as feet and turned into metres,
									// so the store always holds metres. For example, 328.1 ft /
									// 3.2808399 gives about 100.0 m.
									switch(altitudeUnits) {
									case 0:
										parsedValue = parsedValue/3.2808399f;
										break;
									case 2:
										parsedValue = parsedValue/3.2808399f;
										break;
									default:
										break;
									}
								} catch (Exception e) {
									return 6; // Invalid elevation
								}
								
							} else {
								return 4;	// Layout error
							}
							
							double triedElevation = parsedValue;
									
							et = (EditText) editorView.findViewById(R.id.edit_notes);
							if (et != null) {
								String triedNotes = et.getText().toString().trim();
								
								// Mode 2 overwrites record recordNo; any other mode adds a new
								// record.
								if (editMode == 2) {
									savedLocations.updateRecord(
											recordNo, triedLat, triedLon, triedElevation, triedName,
											triedNotes);
									// When the edited record is the selected one, it is selected
									// again so the selection takes the new values.
									if (targetRecordNo == recordNo) {
										selectTarget(targetRecordNo);
									}
								} else {
									savedLocations.addRecord(triedLat, triedLon, triedElevation,
											SRC_DEFAULT, triedName, triedNotes);
								}
							} else {
								return 4; // Layout error
							}
								
						} else {
							return 4;	// Layout error
						}
								
					} else {
						return 4;	// Layout error
					}
				}	
			} else {
				return 4;	// Layout error
			}
			
			return 0;
		}
		
		/**
		 * Codes outside 1 to 6, including 0, show nothing.
		 */
		public void showErrorToast(int errorCode) {
			switch(errorCode) {
				case 1: Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_recno_error), Toast.LENGTH_SHORT).show(); break;
				case 2: Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_open_table_error), Toast.LENGTH_SHORT).show(); break;
				case 3: Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show(); break;
				case 4: Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_layout_error), Toast.LENGTH_SHORT).show(); break;
				case 5: Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_format_name_error), Toast.LENGTH_SHORT).show(); break;
				case 6: Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_format_location_error), Toast.LENGTH_SHORT).show(); break;
			}
		}

		public void fillNewRecord() {
			fillFields(latitude, longitude, altitude, buildDefaultName(), "", false);
		}
		
		public void loadRecord() {
			// A nonzero result from loadRecord means failure, and the fields are then left as they
			// were.
			if (savedLocations.loadRecord(recordNo) != 0) {
				Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_load_target_error), Toast.LENGTH_SHORT).show();
			} else {
				fillFields(savedLocations.latitude, savedLocations.longitude, savedLocations.elevation,
						savedLocations.name, savedLocations.notes, false);
			}
		}

		public void clearFields() {
			fillFields(0d, 0d, 0d, "", "", true);
		}
		
		public void restyleFields() {
			ScrollView v = (ScrollView) editorView.findViewById(R.id.editor_root);
			if (v != null) {
				applyTextStyles(v);
			}
		}
		
		@Override protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			bounds.left = 0;
			bounds.right = getWidth();
			bounds.top = 0;
			bounds.bottom = bounds.top + getHeight();
			
			contentRect.left = bounds.left;
			contentRect.right = bounds.right;
			// The content area starts below the toolbar height, the same offset the editor's top
			// margin uses.
			contentRect.top = (int) (bounds.top + getResources().getDimension(R.dimen.toolbar_size));
			contentRect.bottom = bounds.bottom;
			
			paint.setColor(Theme.backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds, paint);
			
			refreshLayout();
			
			titleRect = getTitleRect(bounds, true);
            titleRect.top += (1f * density);
            titleRect.left += (1f * density);
            titleRect.right -= (1f * density);
            
            buttonRect = computeRect(bounds, bottomBounds);
            buttonRect.bottom -= (1f * density);
            buttonRect.left += (1f * density);
            buttonRect.right -= (1f * density);
            
			// Mode 0 shows the save title, mode 2 the edit title, and any other mode the add
			// title.
			switch (editMode) {
				case 0:
					drawTitle(canvas, titleRect, getResources().getString(R.string.title_save_location), Theme.titleTextColor, Theme.titleTextColor, Theme.titleShadowColor, true);
					break;
				case 2:
					drawTitle(canvas, titleRect, getResources().getString(R.string.title_edit_location), Theme.titleTextColor, Theme.titleTextColor, Theme.titleShadowColor, true);
					break;
				default:
					drawTitle(canvas, titleRect, getResources().getString(R.string.title_add_location), Theme.titleTextColor, Theme.titleTextColor, Theme.titleShadowColor, true);
					break;
			}
	        
	        if (pressedButton == 1) {
	            drawButton(1, 0, true, canvas, titleRect, 3, Theme.buttonColor, Theme.buttonTextColor, true);
	        } else {
	            drawButton(1, 0, true, canvas, titleRect, 3, Theme.buttonColor, Theme.buttonTextColor, false);
	        }
	        if (pressedButton == 2) {
	            drawButton(2, 0, false, canvas, titleRect, 5, Theme.buttonColor, Theme.buttonTextColor, true);
	        } else {
	            drawButton(2, 0, false, canvas, titleRect, 5, Theme.buttonColor, Theme.buttonTextColor, false);
	        }
	        
			return;
			
		}
		
		@Override public void onRestoreInstanceState(Parcelable state) {
			Bundle bundle;
			
			// Any state that is not a Bundle is passed to super unchanged.
			if (state instanceof Bundle) {
				bundle = (Bundle) state;
				editMode = bundle.getInt("edit_mode");
				recordNo = bundle.getInt("record_no");
				state = bundle.getParcelable("instanceState");
			}
			
			super.onRestoreInstanceState(state);
		    return;
		}
		
		/**
		 * The parent state is wrapped under "instanceState" next to the mode and record number.
		 * onRestoreInstanceState must unwrap it with the same keys before calling super.
		 */
		@Override public Parcelable onSaveInstanceState() {
			
		    Bundle bundle = new Bundle();
		    bundle.putParcelable("instanceState", super.onSaveInstanceState());
			bundle.putInt("edit_mode", editMode);
			bundle.putInt("record_no", recordNo);
		    return bundle;
		}
		
		@Override public boolean onTouchEvent(MotionEvent ev) {
			Message newMessage;
			float ex = ev.getX();
			float ey = ev.getY();
			int result;
			
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressedButton = hitTest(ex, ey);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				pressedButton = hitTest(ex, ey);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				result = hitTest(ex, ey);
				// A button acts only when the finger is lifted over the same button it was pressed
				// on. Lifting anywhere else clears the press with no action.
				if (result == pressedButton) {
					switch(result) {
					// Button 1 discards the edit and button 2 saves it. Both hide the keyboard and
					// post message 1 with a 150 ms delay.
					case 1:
						GPSTestPlus.editSession.discard();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		                newMessage = new Message();
		                newMessage.what = 1;
		                messageHandler.sendMessageDelayed(newMessage, 150L);
		                break;
					case 2:
						int saveProblem = saveRecord();
						// On a failed save the editor stays open with the fields as typed.
						if (saveProblem != 0) {
							showErrorToast(saveProblem);
						} else {
							GPSTestPlus.editSession.save();
							imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
			                newMessage = new Message();
			                newMessage.what = 1;
			                messageHandler.sendMessageDelayed(newMessage, 150L);
						}
						break;
					}
				}
				pressedButton = 0;
				invalidate();
				break;
			}
			
			// Every event is consumed, so this view keeps receiving MOVE and UP after DOWN.
			return true;
		}
	}

    private class MainOverlay extends CustomView{

        public PopupMenu menu;
        private int pressedId;

        // Smooths sensor readings: each value moves a quarter of the way from prev towards input
        public static float[] lowPassFilter(float[] input, float[] prev) {
            for (int i = 0; i < input.length && i < prev.length; i++) {
                input[i] = prev[i] + 0.25f * (input[i] - prev[i]);
            }
            return input;
        }

        public MainOverlay(Context context){
            super(context);
            createMenu(context);
        }

        private void createMenu(Context context){
            // Initialise popup menu.
            menu=new PopupMenu(context);
            menu.items.clear();
            menu.items.add(new MenuEntry(0,R.string.menu_item_screen_editor));
            menu.items.add(new MenuEntry(0,R.string.menu_item_share));
            menu.items.add(new MenuEntry(0,R.string.menu_item_settings));
            menu.items.add(new MenuEntry(0,R.string.menu_item_help));
            menu.setVisibility(View.GONE);

            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean checked) {
                    switch (id){
                        case 1:
                            menu.hide();
                            screenEditorView.allowLayoutChange=false;
                            screenEditorView.fileName="compass_layout";
                            // The layouts are handed to the editor before the screen is shown.
                            screenEditorView.setLayouts(portraitElements,landscapeElements);
                            // The current page is recorded before showScreen(13) runs.
                            GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                            GPSTestPlus.this.showScreen(13);
                            Settings.refreshRequired=true;
                            GPSTestPlus.this.invalidateCurrentView();
                            break;
                        case 2:
                            // Share.
                            menu.hide();
                            if (Settings.hasFix){
                                String template = getResources().getString(R.string.msg_share_template_001);
                                // Locale.UK gives the coordinates a "." separator whatever the
                                // device locale. Without a valid location, only a toast is shown.
                                String msg=String.format(Locale.UK,template,Double.valueOf(Settings.latitude),Double.valueOf(Settings.longitude));
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "GPSTest Location");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                sendIntent.setType("text/plain");
                                GPSTestPlus.this.startActivity(Intent.createChooser(sendIntent, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case 3:
                            // Compass Settings.
                            menu.hide();
                            panels.showSettings(getWidth(),getHeight(),portrait);
                            break;
                        case 4:
                            // Help
                            menu.hide();
                            GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                            GPSTestPlus.this.showScreen(11);
                            Intent intent=new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event",3);
                            // The help screen receives the section to show through this broadcast,
                            // with event 3.
                            intent.putExtra("position",R.id.help_title_005);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                    }
                }
            });

        }

        private void buildPortraitLayout(){
            // The list is cleared first, so rebuilding never duplicates entries.
            portraitElements.clear();
            // In the last four numbers, the first element spans 84 by 100 and five 16-by-20
            // entries stack beside it, giving 84 + 16 = 100 across and 5 × 20 = 100 down.
            portraitElements.addElement(new Layout.Builder(40,20,0,0,84,100).setStyle(5).build());
            portraitElements.addElement(new Layout.Builder(4,6,84,0,16,20).build());
            portraitElements.addElement(new Layout.Builder(5,7,84,20,16,20).build());
            portraitElements.addElement(new Layout.Builder(6,8,84,40,16,20).build());
            portraitElements.addElement(new Layout.Builder(8,9,84,60,16,20).build());
            portraitElements.addElement(new Layout.Builder(9,10,84,80,16,20).build());
        }

        private void buildLandscapeLayout(){
            landscapeElements.clear();
            // This mirrors the portrait set, with the five 20-by-16 entries along the bottom
            // instead of the side.
            landscapeElements.addElement(new Layout.Builder(40,20,0,0,100,84).setStyle(5).build());
            landscapeElements.addElement(new Layout.Builder(4,6,0,84,20,16).build());
            landscapeElements.addElement(new Layout.Builder(5,7,20,84,20,16).build());
            landscapeElements.addElement(new Layout.Builder(6,8,40,84,20,16).build());
            landscapeElements.addElement(new Layout.Builder(8,9,60,84,20,16).build());
            landscapeElements.addElement(new Layout.Builder(9,10,80,84,20,16).build());
        }

        private void layoutMenu(){
            // The offset is twice the outer border size.
            float leftOffset=2*getResources().getDimension(R.dimen.field_outer_border_size);
            // In portrait the menu is pushed right of the toolbar, and in landscape below it. The
            // other sides get -1.
            if (portrait) {
                menu.marginLeft=getResources().getDimension(R.dimen.toolbar_size)+leftOffset;
                menu.marginRight=-1;
                menu.marginBottom=leftOffset;
                menu.marginTop=-1;
            } else {
                menu.marginLeft=leftOffset;
                menu.marginTop=getResources().getDimension(R.dimen.toolbar_size)+leftOffset;
                menu.marginRight=-1;
                menu.marginBottom=-1;
            }
            // Making the menu visible is what shows it. Its margins must already be set.
            menu.setVisibility(View.VISIBLE);
        }

        public void updateLayouts(String name) {
            // Each layout is rebuilt only when its check reports that it differs for this name.
            if (!loadSavedPortraitLayout(GPSTestPlus.this.layoutsDir,name)){
                buildPortraitLayout();
            }
            if (!loadSavedLandscapeLayout(GPSTestPlus.this.layoutsDir,name)){
                buildLandscapeLayout();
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
        public boolean onTouchEvent(MotionEvent event) {
            float x,y;
            // Attempt to give special handling to coordinate position when toolbar takes up space.
            x=event.getX();
            y=event.getY();
            if (portrait) {
                // With hudMode set, the vertical coordinate is mirrored only past the toolbar
                // band, so the toolbar keeps its own hits. For example, with height 1000 and
                // toolbar 100, y 300 becomes 800, while y 60 stays 60.
                if (hudMode && y > getResources().getDimension(R.dimen.toolbar_size)) {
                    y = getHeight() - y + getResources().getDimension(R.dimen.toolbar_size);
                }
            } else {
                // In landscape the test is on x, because the toolbar runs down the left edge, but
                // the mirroring still applies to y, without a toolbar offset.
                if (hudMode && x > getResources().getDimension(R.dimen.toolbar_size)){
                    y=getHeight()-y;
                }
            }
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    // Starting lastX/lastY at the down point gives the default release branch a
                    // valid position even when no move arrives.
                    lastX = downX;
                    lastY = downY;
                    longPressed = false;
                    pressedId=hitTest(x, y);
                    if (elementAt(pressedId)!=null) pressTimer.start();
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!longPressed) {
                        int upId=hitTest(x,y);
                        // Check to see if the user ended the touch on the element last pressed or moved onto - if so execute action command.
                        if (upId==pressedId){
                            switch (upId){
                                case 1:
                                    // The theme is rebuilt before the layout refresh, so refreshed
                                    // views pick up the new colours.
                                    Theme.nightMode=Theme.nightMode?false:true;
                                    Theme.apply();
                                    GPSTestPlus.this.refreshLayout();
                                    break;
                                case 2:
                                    // Create new location.
                                    locationEditorView.setEditMode(0);
                                    // recordNo is set to -1 before fillNewRecord runs.
                                    locationEditorView.recordNo=-1;
                                    locationEditorView.fillNewRecord();
                                    GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                                    GPSTestPlus.this.showScreen(9);
                                    break;
                                case 3:
                                    // While targetRecordNo is -1, this opens screen 10.
                                    // Otherwise it offers to stop navigating instead.
                                    if (Settings.targetRecordNo==-1){
                                        GPSTestPlus.this.refreshLocationList();
                                        GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                                        GPSTestPlus.this.showScreen(10);
                                    } else {
                                        GPSTestPlus.this.showStopNavigationDialog(getWidth());
                                    }
                                    break;
                                case 4:
                                    // Settings are pushed to the modules before the screen they
                                    // feed is shown.
                                    GPSTestPlus.this.refreshLocationList();
                                    GPSTestPlus.this.pushScreen(GPSTestPlus.currentPage);
                                    GPSTestPlus.this.showScreen(7);
                                    break;
                                case 5:
                                    // Show toolbar menu.
                                    layoutMenu();
                                    break;
                                case 6:
                                    GPSTestPlus.this.showScreen(1);
                                    break;
                                case 7:
                                    GPSTestPlus.this.showScreen(2);
                                    break;
                                case 8:
                                    GPSTestPlus.this.showScreen(4);
                                    break;
                                case 9:
                                    GPSTestPlus.this.showScreen(3);
                                    break;
                                case 10:
                                    GPSTestPlus.this.showScreen(5);
                                    break;
                                default:
                                    // This tests lastX/lastY, the point of the last move or, with
                                    // no move, the down point, rather than the release point.
                                    Layout element=elementAt(hitTest(lastX,lastY));
                                    // Touching the compass ring opens its dialog.
                                    if (element!=null && (element.type==39 || element.type==40)) {
                                        GPSTestPlus.this.panels.showCompassDialog(getWidth(),getHeight(),portrait);
                                    }
                                    break;
                            }
                        }
                    }
                    // This is reset on every release, including cancelled touches and releases
                    // that ran no action.
                    pressedId=0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!longPressed) {
                        lastX=x;
                        lastY=y;
                        pressedId=hitTest(x,y);
                        invalidate();
                    }
                    break;
            }
            // Returning true keeps this view receiving the MOVE and UP events that follow a DOWN,
            // whatever the base class returns.
            super.onTouchEvent(event);
            return true;
        }
    }

    /**
     * A field view that maps touches to grid cells. Cells 1 to 10 are fixed actions and page
     * changes, and other cells open a dialog chosen by the element type under the finger.
     */
    private class MainFieldView extends CustomView {
        public PopupMenu menu;
        private int pressedCell;

        public MainFieldView(Context context) {
            super(context);
            createMenu(context);
        }

        private void createMenu(Context context){
            menu = new PopupMenu(context);
            menu.items.clear();
            menu.items.add(new MenuEntry(0, R.string.menu_item_screen_editor));
            menu.items.add(new MenuEntry(0, R.string.menu_item_share));
            menu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            menu.items.add(new MenuEntry(0, R.string.menu_item_help));
            menu.setVisibility(View.GONE);
            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int menuItemId, boolean checked) {
                    // The case numbers follow the order the entries are added above: 1 screen
                    // editor, 2 share, 3 settings, 4 help. Reordering the add calls means changing
                    // this switch to match.
                    switch (menuItemId) {
                        case 1:
                            menu.hide();
                            // The editor gets a cleared layout-change flag, the layout name and both
                            // element lists before its screen is shown and edit mode is switched
                            // on.
                            screenEditorView.allowLayoutChange = false;
                            screenEditorView.fileName = "navigation_layout";
                            screenEditorView.setLayouts(portraitElements, landscapeElements);
                            // pushScreen receives the page shown before the switch, so it has to
                            // run before showScreen.
                            pushScreen(currentPage);
                            showScreen(13);
                            Settings.refreshRequired = true;
                            invalidateCurrentView();
                            break;
                        case 2:
                            menu.hide();
                            // Sharing needs a fix. Without one only a short toast is shown and no
                            // intent is sent.
                            if (Settings.hasFix){
                                String shareMessage = getResources().getString(R.string.msg_share_template_001);
                                // Locale.UK keeps a dot as the decimal separator in the
                                // coordinates, whatever the device locale is.
                                shareMessage = String.format(Locale.UK, shareMessage, Settings.latitude, Settings.longitude);
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "GPSTest Location");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                startActivity(Intent.createChooser(sharingIntent, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 3:
                            menu.hide();
                            panels.showSettings(getWidth(), getHeight(), portrait);
                            break;
                        case 4:
                            menu.hide();
                            pushScreen(currentPage);
                            showScreen(11);
                            Intent intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event", 3);
                            // The help screen is shown first, and then the broadcast carries the
                            // help title id as the position to open at.
                            intent.putExtra("position", R.id.help_title_006);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void loadLandscapeItems(){
            landscapeElements.clear();
            // The last four numbers are left, top, width and height on a 0-100 grid. Across the
            // columns, 17 + 7 + 60 + 16 = 100. The right column is five cells of 20. The second
            // values 6 to 10 are the cell numbers onTouchEvent switches on for page changes. The
            // first values (36, 41, 24, 37) are the type values its default branch checks.
            landscapeElements.addElement(new Layout.Builder(36, 20, 0, 0, 17, 50).setAlignment(1).setStyle(3).build());
            landscapeElements.addElement(new Layout.Builder(41, 21, 0, 50, 17, 50).setAlignment(7).setStyle(3).build());
            landscapeElements.addElement(new Layout.Builder(24, 22, 17, 0, 7, 100).build());
            landscapeElements.addElement(new Layout.Builder(37, 23, 24, 0, 60, 100).setStyle(4).build());
            landscapeElements.addElement(new Layout.Builder(4, 6, 84, 0, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(5, 7, 84, 20, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(6, 8, 84, 40, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(8, 9, 84, 60, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(9, 10, 84, 80, 16, 20).build());
        }

        private void loadPortraitItems(){
            portraitElements.clear();
            // On the portrait grid the rows are 24 + 60 + 16 = 100, and the bottom row holds five
            // cells 20 wide starting at y = 84.
            portraitElements.addElement(new Layout.Builder(36, 20, 0, 0, 50, 24).setAlignment(1).setStyle(3).build());
            portraitElements.addElement(new Layout.Builder(41, 21, 50, 0, 50, 24).setAlignment(1).setStyle(3).build());
            portraitElements.addElement(new Layout.Builder(24, 22, 0, 24, 10, 60).build());
            portraitElements.addElement(new Layout.Builder(37, 23, 10, 24, 90, 60).setStyle(4).build());
            portraitElements.addElement(new Layout.Builder(4, 6, 0, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(5, 7, 20, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(6, 8, 40, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(8, 9, 60, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(9, 10, 80, 84, 20, 16).build());
        }

        private void layoutMenu(){
            // The menu margin is twice the outer border size. Portrait anchors the menu by top and
            // right, just below the toolbar. Landscape anchors it by top and left, just right of
            // the toolbar. The other two sides get -1. For example, a border of 4 and a toolbar of
            // 48 give a portrait top of 56 and a right of 8.
            float menuMargin = (getResources().getDimension(R.dimen.field_outer_border_size) * 2f);
            if (portrait) {
                menu.marginTop = getResources().getDimension(R.dimen.toolbar_size) + menuMargin;
                menu.marginRight = menuMargin;
                menu.marginBottom = -1f;
                menu.marginLeft = -1f;
            } else {
                menu.marginTop = menuMargin;
                menu.marginLeft = menuMargin + getResources().getDimension(R.dimen.toolbar_size);
                menu.marginBottom = -1f;
                menu.marginRight = -1f;
            }
            // The menu is created GONE and becomes visible only here.
            menu.setVisibility(View.VISIBLE);
        }

        /**
         * Each orientation falls back on its own, so one orientation can come from the stored
         * layout while the other uses the built-in default.
         */
        public void updateLayouts(String fileName){
            if(!loadSavedLandscapeLayout(layoutsDir, fileName)){
                // Fall back to the default landscape layout
                loadLandscapeItems();
            }
            if(!loadSavedPortraitLayout(layoutsDir, fileName)){
                // Fall back to the default portrait layout
                loadPortraitItems();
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
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Mirror the touch position when the display is flipped
            if (portrait) {
                if (hudMode){
                    if (y > getResources().getDimension(R.dimen.toolbar_size)){
                        // In portrait only the area below the toolbar band is mirrored top to
                        // bottom, and the toolbar band keeps its own coordinates. With a height of
                        // 1000 and a toolbar of 100, a touch at y = 900 becomes (1000 - 900) + 100
                        // = 200.
                        y = (getHeight() - y) + getResources().getDimension(R.dimen.toolbar_size);
                    }
                }
            } else {
                if (hudMode){
                    if (x > getResources().getDimension(R.dimen.toolbar_size)){
                        // In landscape only y is mirrored, and only to the right of the toolbar
                        // band. With a height of 600, y = 100 becomes 500. x is never changed.
                        y = getHeight() - y;
                    }
                }
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    touchX = x;
                    touchY = y;
                    longPressed = false;
                    pressedCell = hitTest(x, y);
                    // The long-press timer starts only when an element is found for the pressed
                    // cell. Cells without one can only be tapped.
                    if (elementAt(pressedCell) != null) {
                        pressTimer.start();
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    // Once a long press has fired, moves no longer update the touch point or the
                    // pressed cell, which leaves the gesture to the long-press handling.
                    if (!longPressed) {
                        touchX = x;
                        touchY = y;
                        pressedCell = hitTest(x, y);
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!longPressed) {
                        int cellId = hitTest(x, y);
                        // An action runs only when the release cell equals pressedCell.
                        // ACTION_MOVE keeps pressedCell in step with the finger until a long press
                        // fires, so after a long press the release does nothing.
                        if (cellId == pressedCell) {
                            switch (cellId) {
                                case 1:
                                    Theme.nightMode = !Theme.nightMode;
                                    // Theme.apply runs before refreshLayout so the relayout uses
                                    // the colours for the new mode.
                                    Theme.apply();
                                    refreshLayout();
                                    break;
                                case 2:
                                    locationEditorView.setEditMode(0);
                                    locationEditorView.recordNo = -1;
                                    locationEditorView.fillNewRecord();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                case 3:
                                    // Any targetRecordNo other than -1 shows the stop-navigation
                                    // dialog in place of screen 10.
                                    if (Settings.targetRecordNo != -1){
                                        showStopNavigationDialog(getWidth());
                                    } else {
                                        refreshLocationList();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    }
                                    break;

                                case 4:
                                    // refreshLocationList runs before the screen change, so the
                                    // screen that opens works with the current settings.
                                    refreshLocationList();
                                    pushScreen(currentPage);
                                    showScreen(7);
                                    break;

                                case 5:
                                    // Show menu event
                                    layoutMenu();
                                    break;

                                case 6:
                                    showScreen(1);
                                    break;

                                case 7:
                                    showScreen(2);
                                    break;

                                case 8:
                                    showScreen(4);
                                    break;

                                case 9:
                                    showScreen(3);
                                    break;

                                case 10:
                                    showScreen(5);
                                    break;

                                default:
                                    // Looks up the element at the last tracked touch point rather
                                    // than the release point. Because cellId equals pressedCell
                                    // here, both points fall in the same cell.
                                    Layout clickedItem = elementAt(hitTest(touchX, touchY));
                                    if (clickedItem != null) {
                                        switch (clickedItem.type) {
                                            case 17:
                                                panels.showAccuracyDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 24:
                                                Message m = new Message();
                                                m.what = 2;
                                                // Sending with a 1 ms delay means the handler acts
                                                // after this touch event has returned, not inside
                                                // it.
                                                messageHandler.sendMessageDelayed(m, 1);
                                                break;

                                            case 27:
                                            case 28:
                                                panels.showPositionDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 32:
                                                panels.showAltitudeDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 36:
                                                panels.showTimeDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 37:
                                            case 38:
                                                panels.showCompassDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 41:
                                            case 42:
                                                panels.showSpeedDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    pressedCell = 0;
                    break;
                }

                default:
                    break;
            }
            // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
            // (moves and the release) coming to this view.
            super.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Same touch scheme as MainFieldView, with its own element grid, a three-entry menu and a
     * different set of element dialogs.
     */
    private class SideFieldView extends CustomView {
        public PopupMenu menu;
        private int pressedCell;

        public SideFieldView(Context context) {
            super(context);
            // The element lists are filled once, in the constructor, before the menu is built.
            // This view has no layout loading through updateItems.
            loadItems();
            createMenu(context);
        }

        private void createMenu(Context context){
            menu = new PopupMenu(context);
            menu.items.clear();
            menu.items.add(new MenuEntry(0, R.string.menu_item_share));
            menu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            menu.items.add(new MenuEntry(0, R.string.menu_item_help));
            menu.setVisibility(View.GONE);
            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int menuItemId, boolean checked) {
                    // The case numbers follow the add order above: 1 share, 2 settings, 3 help.
                    // The numbering differs from the main view's menu because this one has no
                    // screen editor entry.
                    switch (menuItemId) {
                        case 1:
                            menu.hide();
                            if (Settings.hasFix){
                                String shareMessage = getResources().getString(R.string.msg_share_template_001);
                                shareMessage = String.format(Locale.UK, shareMessage, Settings.latitude, Settings.longitude);
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "GPSTest Location");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                startActivity(Intent.createChooser(sharingIntent, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            menu.hide();
                            panels.showSettings(getWidth(), getHeight(), portrait);
                            break;
                        case 3:
                            menu.hide();
                            pushScreen(currentPage);
                            showScreen(11);
                            Intent intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event", 3);
                            intent.putExtra("position", R.id.help_title_008);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void loadItems(){
            landscapeElements.clear();
            // Three pairs of columns 16.8 wide end at 50.4. The 33.6-wide column then ends at 84,
            // and the 16-wide toolbar column brings the total to 100.
            landscapeElements.addElement(new Layout.Builder(25, 20, 0, 0, 16.8f, 50).setAlignment(1).build());
            landscapeElements.addElement(new Layout.Builder(27, 21, 0, 50, 16.8f, 50).setAlignment(7).build());
            landscapeElements.addElement(new Layout.Builder(26, 22, 16.8f, 0, 16.8f, 50).setAlignment(1).build());
            landscapeElements.addElement(new Layout.Builder(28, 23, 16.8f, 50, 16.8f, 50).setAlignment(7).build());
            landscapeElements.addElement(new Layout.Builder(29, 24, 33.6f, 0, 16.8f, 50).setAlignment(1).build());
            landscapeElements.addElement(new Layout.Builder(30, 25, 33.6f, 50, 16.8f, 50).setAlignment(7).build());
            landscapeElements.addElement(new Layout.Builder(31, -1, 50.4f, 0, 33.6f, 50).build());
            landscapeElements.addElement(new Layout.Builder(21, -1, 50.4f, 50, 33.6f, 50).build());
            // This toolbar column uses the same cell numbers 6 to 10 as the main view, but in a
            // different type order (4, 5, 7, 8, 6).
            landscapeElements.addElement(new Layout.Builder(4, 6, 84, 0, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(5, 7, 84, 20, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(7, 8, 84, 40, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(8, 9, 84, 60, 16, 20).build());
            landscapeElements.addElement(new Layout.Builder(6, 10, 84, 80, 16, 20).build());

            portraitElements.clear();
            // The portrait rows are three of 28 (84) on the left and two of 42 (84) on the right,
            // above a 16-high bottom row. The columns are 25 + 25 + 50 = 100.
            portraitElements.addElement(new Layout.Builder(25, 20, 0, 0, 25, 28).setAlignment(1).build());
            portraitElements.addElement(new Layout.Builder(27, 21, 0, 28, 25, 28).setAlignment(4).build());
            portraitElements.addElement(new Layout.Builder(29, 22, 0, 56, 25, 28).setAlignment(7).build());
            portraitElements.addElement(new Layout.Builder(26, 23, 25, 0, 25, 28).setAlignment(1).build());
            portraitElements.addElement(new Layout.Builder(28, 24, 25, 28, 25, 28).setAlignment(4).build());
            portraitElements.addElement(new Layout.Builder(30, 25, 25, 56, 25, 28).setAlignment(7).build());
            portraitElements.addElement(new Layout.Builder(31, -1, 50, 0, 50, 42).build());
            portraitElements.addElement(new Layout.Builder(21, -1, 50, 42, 50, 42).build());
            portraitElements.addElement(new Layout.Builder(4, 6, 0, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(5, 7, 20, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(7, 8, 40, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(8, 9, 60, 84, 20, 16).build());
            portraitElements.addElement(new Layout.Builder(6, 10, 80, 84, 20, 16).build());
        }

        private void layoutMenu(){
            float menuMargin = (getResources().getDimension(R.dimen.field_outer_border_size) * 2f);
            if (portrait) {
                menu.marginTop = getResources().getDimension(R.dimen.toolbar_size) + menuMargin;
                menu.marginRight = menuMargin;
                menu.marginBottom = -1f;
                menu.marginLeft = -1f;
            } else {
                menu.marginTop = menuMargin;
                menu.marginLeft = menuMargin + getResources().getDimension(R.dimen.toolbar_size);
                menu.marginBottom = -1f;
                menu.marginRight = -1f;
            }
            menu.setVisibility(View.VISIBLE);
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
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Mirror the touch position when the display is flipped
            if (portrait) {
                if (hudMode){
                    if (y > getResources().getDimension(R.dimen.toolbar_size)){
                        // Same mirroring as the main view: with a height of 1000 and a toolbar of
                        // 100, y = 900 maps to 200, and touches on the toolbar band keep their
                        // coordinates.
                        y = (getHeight() - y) + getResources().getDimension(R.dimen.toolbar_size);
                    }
                }
            } else {
                if (hudMode){
                    if (x > getResources().getDimension(R.dimen.toolbar_size)){
                        y = getHeight() - y;
                    }
                }
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    touchX = x;
                    touchY = y;
                    longPressed = false;
                    pressedCell = hitTest(x, y);
                    if (elementAt(pressedCell) != null) {
                        pressTimer.start();
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    if (!longPressed) {
                        touchX = x;
                        touchY = y;
                        pressedCell = hitTest(x, y);
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!longPressed) {
                        int cellId = hitTest(x, y);
                        if (cellId == pressedCell) {
                            switch (cellId) {
                                case 1:
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.apply();
                                    refreshLayout();
                                    break;
                                case 2:
                                    locationEditorView.setEditMode(0);
                                    locationEditorView.recordNo = -1;
                                    locationEditorView.fillNewRecord();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                case 3:
                                    if (Settings.targetRecordNo != -1){
                                        showStopNavigationDialog(getWidth());
                                    } else {
                                        refreshLocationList();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    }
                                    break;

                                case 4:
                                    refreshLocationList();
                                    pushScreen(currentPage);
                                    showScreen(7);
                                    break;

                                case 5:
                                    // Show menu event
                                    layoutMenu();
                                    break;

                                case 6:
                                    showScreen(1);
                                    break;

                                case 7:
                                    showScreen(2);
                                    break;

                                case 8:
                                    // With Settings.targetRecordNo at -1 this cell opens screen
                                    // 14. Any other value opens screen 6.
                                    if (Settings.targetRecordNo == -1) {
                                        showScreen(14);
                                        break;
                                    }
                                    showScreen(6);
                                    break;

                                case 9:
                                    showScreen(3);
                                    break;

                                case 10:
                                    showScreen(4);
                                    break;

                                default:
                                    Layout clickedItem = elementAt(hitTest(touchX, touchY));
                                    if (clickedItem != null){
                                        switch (clickedItem.type){

                                            case 25:
                                            case 26:
                                                panels.showCompassDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 27:
                                            case 28:
                                            case 29:
                                            case 30:
                                                panels.showPositionDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            default:
                                                break;

                                        }
                                    }
                                    break;
                            }
                        }
                        pressedCell = 0;
                        invalidate();
                    }
                    break;
                }

                default:
                    break;
            }
            super.onTouchEvent(event);
            return true;
        }
    }

    private class MainToolbarView extends CustomView {
        public PopupMenu menu;
        private int pressedId;

        public MainToolbarView(Context context) {
            super(context);

            setupLayouts();

            // setup the menu
            initMenu(context);
        }

        private void initMenu(Context context) {
            // add the menu
            menu = new PopupMenu(context);

            menu.items.clear();
            menu.items.add(new MenuEntry(0, R.string.menu_item_share));
            menu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            menu.items.add(new MenuEntry(0, R.string.menu_item_help));

            // The menu starts hidden; layoutMenu positions it and makes it visible.
            menu.setVisibility(GONE);

            // Click ids follow the order the entries are added, starting at 1: share is 1,
            // settings is 2 and help is 3. Reordering the entries means renumbering these cases.
            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean checked) {

                    switch (id) {
                        case 1: {
                            menu.hide();
                            // Sharing needs a fix. Without one, the user only gets a toast and no
                            // intent is sent.
                            if (Settings.hasFix) {
                                // build the sharing template
                                String template = getResources().getString(R.string.msg_share_template_001);
                                // Locale.UK keeps '.' as the decimal separator whatever the device
                                // locale, so the shared coordinates read the same everywhere.
                                String message = String.format(Locale.UK, template, Settings.latitude, Settings.longitude);

                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "GPSTest Location");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(Intent.createChooser(i, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 2: {
                            menu.hide();
                            panels.showSettings(MainToolbarView.this.getWidth(), MainToolbarView.this.getHeight(), MainToolbarView.this.portrait);
                            break;
                        }
                        case 3: {
                            menu.hide();
                            pushScreen(currentPage);
                            showScreen(11);
                            // The help screen is shown first, then told through the event
                            // broadcast which section to scroll to.
                            Intent i = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            i.putExtra("event", 3);
                            i.putExtra("position", R.id.help_title_004);
                            MyApp.getInstance().sendBroadcast(i);
                            break;
                        }
                    }

                }
            });
        }

        private void setupLayouts() {
            // portrait layout
            portraitElements.clear();
            // main info view
            portraitElements.addElement(new Layout.Builder(19, 20, 0, 0, 27, 100).build());
            // The second value is the id the touch handler switches on. Ids 6–10 are the panel
            // buttons that cases 6–10 act on.
            portraitElements.addElement(new Layout.Builder(20, -1, 27, 0, 57, 100).build());
            // right panel
            portraitElements.addElement(new Layout.Builder(4, 6, 84, 0, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(5, 7, 84, 20, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(7, 8, 84, 40, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(8, 9, 84, 60, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(9, 10, 84, 80, 16, 20).build());

            // landscape layout
            landscapeElements.clear();
            // main info view
            landscapeElements.addElement(new Layout.Builder(19, 20, 0, 0, 40, 84).build());
            landscapeElements.addElement(new Layout.Builder(20, -1, 40, 0, 60, 84).build());
            // bottom panel
            landscapeElements.addElement(new Layout.Builder(4, 6, 0, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(5, 7, 20, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(7, 8, 40, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(8, 9, 60, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(9, 10, 80, 84, 20, 16).build());
        }

        private void layoutMenu() {
            // place the menu and show it
            float borderSize = getResources().getDimension(R.dimen.field_outer_border_size) * 2;
            // In portrait, the menu's left edge clears the toolbar on the left and its bottom is
            // set from the border. In landscape, its left and right edges are set to either side
            // of the toolbar.
            if (portrait) {
                menu.marginLeft = getResources().getDimension(R.dimen.toolbar_size) + borderSize;
                menu.marginBottom = borderSize;
                menu.marginTop = -1;
                menu.marginRight = -1;
            } else {
                menu.marginTop = borderSize;
                menu.marginLeft = borderSize + getResources().getDimension(R.dimen.toolbar_size);
                menu.marginRight = -1;
                menu.marginBottom = -1;
            }
            menu.setVisibility(VISIBLE);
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
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // The HUD flip is applied before the action switch, so down, move and up all see the
            // same mapped point and the press and release ids stay comparable. In portrait, only
            // touches below the toolbar strip are mirrored, and the strip height is added back.
            // With height 1000 and toolbar 100, a touch at y 300 maps to 800, while a touch at y
            // 80 is left as it is.
            if (portrait) {
                // flip the y-axis where the HUD mode requires
                if (hudMode && y > getResources().getDimension(R.dimen.toolbar_size)) {
                    y = (getHeight() - y) + getResources().getDimension(R.dimen.toolbar_size);
                }
            } else {
                // flip the y-axis where the HUD mode requires
                if (hudMode && x > getResources().getDimension(R.dimen.toolbar_size)) {
                    y = getHeight() - y;
                }
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    downX = x;
                    downY = y;
                    lastX = x;
                    lastY = y;
                    // Each new gesture clears longPressed, so a flag set during an earlier gesture
                    // does not block this one.
                    longPressed = false;

                    pressedId = hitTest(x, y);
                    if (elementAt(pressedId) != null) {
                        // The hold timer only starts when the element under the finger is
                        // pressable, so plain areas never trigger it.
                        pressTimer.start();
                    }
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    if (!longPressed) {
                        int upId = hitTest(x, y);
                        // An action runs only when the finger lifts on the same element it went
                        // down on. Sliding off the element cancels the press. ACTION_MOVE updates
                        // pressedId as the finger moves, so this compares against the element last
                        // moved over.
                        if (upId == pressedId) {

                            switch (upId) {
                                case 1: {
                                    // Night mode is flipped, then the theme is applied, then the
                                    // layout is refreshed, so the redraw uses the new colours.
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.apply();
                                    refreshLayout();
                                    break;
                                }
                                case 2: {
                                    // recordNo is set to -1 before fillNewRecord, so the editor
                                    // starts on a new record rather than the one last edited.
                                    locationEditorView.setEditMode(0);
                                    locationEditorView.recordNo = -1;
                                    locationEditorView.fillNewRecord();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                }
                                case 3: {
                                    // In this view, -1 means there is no navigation target.
                                    // Tapping then opens target selection; otherwise it offers to
                                    // stop the current navigation.
                                    if (Settings.targetRecordNo == -1) {
                                        // add a navigation target
                                        refreshLocationList();
                                        // The current page is pushed before switching, so the
                                        // editor screens can return to where the user was. The
                                        // direct page buttons in cases 6–10 switch without
                                        // pushing.
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    } else {
                                        // remove the current navigation target
                                        showStopNavigationDialog(getWidth());
                                    }
                                    break;
                                }
                                case 4: {
                                    refreshLocationList();
                                    pushScreen(currentPage);
                                    showScreen(7);
                                    break;
                                }
                                case 5: {
                                    layoutMenu();
                                    break;
                                }
                                case 6: {
                                    showScreen(1);
                                    break;
                                }
                                case 7: {
                                    showScreen(2);
                                    break;
                                }
                                case 8: {
                                    // The speed button opens a different screen depending on
                                    // whether Settings holds a navigation target.
                                    if (Settings.targetRecordNo == -1) {
                                        showScreen(14);
                                    } else {
                                        showScreen(6);
                                    }
                                    break;
                                }
                                case 9: {
                                    showScreen(3);
                                    break;
                                }
                                case 10: {
                                    showScreen(5);
                                    break;
                                }
                                default: {
                                    // open the chart panel for the element under the last touch point
                                    Layout layout = elementAt(hitTest(lastX, lastY));
                                    // In the toolbar view, only elements of type 19 open a panel;
                                    // touches on any other element do nothing.
                                    if (layout != null && layout.type == 19) {
                                        panels.openChartPanel(getWidth(), getHeight(), portrait);
                                    }
                                }
                            }
                        }
                    }

                    // The press is cleared on every release, whether or not an action ran, so the
                    // pressed highlight never sticks.
                    pressedId = 0;
                    invalidate();

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (!longPressed) {
                        lastX = x;
                        lastY = y;

                        pressedId = hitTest(x, y);
                        invalidate();
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            // The event is always reported as handled so that this view keeps receiving the rest
            // of the gesture. With getAction(), secondary-pointer events fall into the default
            // branch and are ignored.
            super.onTouchEvent(event);
            return true;
        }

    }

    private class ScreenEditorView extends CustomView {
        public PopupMenu menu;
        public PopupMenu saveMenu;
        private int pressedId;

        public ScreenEditorView(Context context) {
            super(context);

            // setup the menu views
            initMenu(context);
            initSaveMenu(context);
        }

        private void initMenu(Context context) {
            // add the menu
            menu = new PopupMenu(context);

            menu.items.clear();
            menu.items.add(new MenuEntry(0, R.string.menu_item_screen_editor));
            // The first MenuEntry value is its checked state. The HUD item starts out matching
            // hudMode, and layoutMenu resyncs it on every open.
            if (hudMode) {
                menu.items.add(new MenuEntry(1, R.string.menu_item_hud));
            } else {
                menu.items.add(new MenuEntry(0, R.string.menu_item_hud));
            }
            menu.items.add(new MenuEntry(0, R.string.menu_item_share));
            menu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            menu.items.add(new MenuEntry(0, R.string.menu_item_help));

            menu.setVisibility(GONE);

            // The ids here are 1-based in add order: editor is 1, HUD is 2, share is 3, settings
            // is 4 and help is 5. layoutMenu reads the HUD entry by its 0-based index 1, so it
            // must stay second.
            menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean checked) {

                    switch (id) {
                        case 1: {
                            menu.hide();
                            // The field editor gets the current layout lists under the
                            // "dashboard_layout" name, with layout changes allowed. The refresh
                            // flag then forces the view to redraw.
                            screenEditorView.allowLayoutChange = true;
                            screenEditorView.fileName = "dashboard_layout";
                            screenEditorView.setLayouts(portraitElements, landscapeElements);
                            pushScreen(currentPage);
                            showScreen(13);
                            Settings.refreshRequired = true;
                            invalidateCurrentView();
                            break;
                        }
                        case 2: {
                            menu.hide();
                            // The toggle is written to preferences with commit(), which saves
                            // synchronously before the refresh below.
                            hudMode = !hudMode;
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(GPSTestPlus.this);
                            SharedPreferences.Editor ed = sharedPrefs.edit();
                            ed.putBoolean("property_hud_mode", hudMode);
                            ed.commit();
                            Settings.refreshRequired = true;
                            invalidateCurrentView();
                            break;
                        }
                        case 3: {
                            menu.hide();
                            if (Settings.hasFix) {
                                // build the sharing template
                                String template = getResources().getString(R.string.msg_share_template_001);
                                String message = String.format(Locale.UK, template, Settings.latitude, Settings.longitude);

                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "GPSTest Location");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(Intent.createChooser(i, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 4: {
                            menu.hide();
                            panels.showSettings(ScreenEditorView.this.getWidth(), ScreenEditorView.this.getHeight(), ScreenEditorView.this.portrait);
                            break;
                        }
                        case 5: {
                            menu.hide();
                            pushScreen(currentPage);
                            showScreen(11);
                            Intent i = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            i.putExtra("event", 3);
                            i.putExtra("position", R.id.help_title_007);
                            MyApp.getInstance().sendBroadcast(i);
                            break;
                        }
                    }

                }
            });
        }

        private void initSaveMenu(Context context) {
            // add the menu
            saveMenu = new PopupMenu(context);

            saveMenu.items.clear();
            saveMenu.items.add(new MenuEntry(0, R.string.menu_item_save_changes));

            saveMenu.setVisibility(GONE);

            saveMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean checked) {

                    switch (id) {
                        case 1: {
                            saveMenu.hide();
                            // Saving only flags a refresh and invalidates the view, so the layout
                            // lists are redrawn as they now stand.
                            Settings.refreshRequired = true;
                            invalidateCurrentView();
                            break;
                        }
                    }

                }
            });
        }

        private void setupPortraitLayout() {
            portraitElements.clear();
            // Here the main area is 50.4 wide and the middle column is 33.6 wide (50.4 + 33.6 =
            // 84). The middle column is split into two halves, each 50 high, and the panel from 84
            // is unchanged.
            portraitElements.addElement(new Layout.Builder(32, 20, 0, 0, 50.4f, 100f).setStyle(4).setAlignment(2).setPadding(3).build());
            portraitElements.addElement(new Layout.Builder(11, 21, 50.4f, 0f, 33.6f, 50f).setStyle(1).setAlignment(2).setPadding(3).build());
            portraitElements.addElement(new Layout.Builder(17, 22, 50.4f, 50f, 33.6f, 50f).setStyle(7).setAlignment(2).setPadding(3).build());
            // right panel
            portraitElements.addElement(new Layout.Builder(4, 6, 84, 0, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(5, 7, 84, 20, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(7, 8, 84, 40, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(6, 9, 84, 60, 16, 20).build());
            portraitElements.addElement(new Layout.Builder(9, 10, 84, 80, 16, 20).build());
        }

        private void setupLandscapeLayout() {
            landscapeElements.clear();
            // The landscape main area takes 60 of the width, and the side column takes the other
            // 40, split into two rows of 42 (42 + 42 = 84). That leaves 84–100 for the bottom
            // panel.
            landscapeElements.addElement(new Layout.Builder(32, 20, 0, 0, 60f, 84f).setStyle(4).setAlignment(2).setPadding(3).build());
            landscapeElements.addElement(new Layout.Builder(11, 21, 60f, 0f, 40f, 42f).setStyle(1).setAlignment(2).setPadding(3).build());
            landscapeElements.addElement(new Layout.Builder(17, 22, 60f, 42f, 40f, 42f).setStyle(7).setAlignment(2).setPadding(3).build());
            // bottom panel
            landscapeElements.addElement(new Layout.Builder(4, 6, 0, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(5, 7, 20, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(7, 8, 40, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(6, 9, 60, 84, 20, 16).build());
            landscapeElements.addElement(new Layout.Builder(9, 10, 80, 84, 20, 16).build());
        }

        private void layoutMenu() {
            // Index 1 is the HUD entry. It is resynced here because hudMode can change after the
            // menu was built.
            MenuEntry entry = menu.items.elementAt(1);
            // flip the 'checked' view state on or off depending on the 'hudMode'
            if (hudMode) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }
            // work out where to place the menu
            float borderSize = getResources().getDimension(R.dimen.field_outer_border_size) * 2;
            if (portrait) {
                menu.marginLeft = getResources().getDimension(R.dimen.toolbar_size) + borderSize;
                menu.marginBottom = borderSize;
                menu.marginTop = -1;
                menu.marginRight = -1;
            } else {
                menu.marginTop = borderSize;
                menu.marginLeft = borderSize + getResources().getDimension(R.dimen.toolbar_size);
                menu.marginRight = -1;
                menu.marginBottom = -1;
            }
            menu.setVisibility(VISIBLE);
        }

        /**
         * Each orientation is checked on its own, so one can keep its layout while the other falls
         * back to the defaults below.
         */
        public void updateLayouts(String fileName) {
            if (!loadSavedPortraitLayout(layoutsDir, fileName)) {
                setupPortraitLayout();
            }
            if (!loadSavedLandscapeLayout(layoutsDir, fileName)) {
                setupLandscapeLayout();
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
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            if (portrait) {
                // flip the y-axis where the HUD mode requires
                if (hudMode && y > getResources().getDimension(R.dimen.toolbar_size)) {
                    y = (getHeight() - y) + getResources().getDimension(R.dimen.toolbar_size);
                }
            } else {
                // flip the y-axis where the HUD mode requires
                if (hudMode && x > getResources().getDimension(R.dimen.toolbar_size)) {
                    y = getHeight() - y;
                }
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    downX = x;
                    downY = y;
                    lastX = x;
                    lastY = y;
                    longPressed = false;

                    pressedId = hitTest(x, y);
                    if (elementAt(pressedId) != null) {
                        pressTimer.start();
                    }
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    if (!longPressed) {
                        int upId = hitTest(x, y);
                        if (upId == pressedId) {

                            switch (upId) {
                                case 1: {
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.apply();
                                    refreshLayout();
                                    break;
                                }
                                case 2: {
                                    locationEditorView.setEditMode(0);
                                    locationEditorView.recordNo = -1;
                                    locationEditorView.fillNewRecord();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                }
                                case 3: {
                                    if (Settings.targetRecordNo == -1) {
                                        // add a navigation target
                                        refreshLocationList();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    } else {
                                        // remove the current navigation target
                                        showStopNavigationDialog(getWidth());
                                    }

                                    break;
                                }
                                case 4: {
                                    refreshLocationList();
                                    pushScreen(currentPage);
                                    showScreen(7);
                                    break;
                                }
                                case 5: {
                                    layoutMenu();
                                    break;
                                }
                                case 6: {
                                    showScreen(1);
                                    break;
                                }
                                case 7: {
                                    showScreen(2);
                                    break;
                                }
                                case 8: {
                                    if (Settings.targetRecordNo == -1) {
                                        showScreen(14);
                                    } else {
                                        showScreen(6);
                                    }
                                    break;
                                }
                                case 9: {
                                    showScreen(4);
                                    break;
                                }
                                case 10: {
                                    showScreen(5);
                                    break;
                                }
                                default: {
                                    // hit-test to determine the group type to pop-up controls for
                                    Layout layout = elementAt(hitTest(lastX, lastY));
                                    if (null != layout) {
                                        // The touched element's type picks which control panel
                                        // opens. Types not listed here open nothing.
                                        switch (layout.type) {
                                            case 11:
                                            case 12:
                                            case 34:
                                            case 35:
                                            case 81:
                                            case 83: {
                                                panels.showPositionDialog(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 17:
                                            case 18:
                                            case 80: {
                                                panels.showSpeedDialog(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 19: {
                                                panels.showCompassDialog(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 20: {
                                                panels.showAltitudeDialog(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 25:
                                            case 26: {
                                                panels.openSkyPanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 27:
                                            case 28:
                                            case 29:
                                            case 30: {
                                                panels.showAccuracyDialog(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 32:
                                            case 84: {
                                                panels.showTimeDialog(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 33: {
                                                panels.showDetails(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            default: {
                                                // do nothing
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    pressedId = 0;
                    invalidate();

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (!longPressed) {
                        lastX = x;
                        lastY = y;

                        pressedId = hitTest(x, y);
                        invalidate();
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            super.onTouchEvent(event);
            return true;
        }

    }

    private class ControlView extends CustomView {
        public PopupMenu mainMenu;
        public PopupMenu agpsMenu;
        private int pressedId;

        public ControlView(Context context) {
            super(context);

            setupLayouts();
            createMenu(context);
            createAgpsMenu(context);
        }

        private void createMenu(Context context) {
            mainMenu = new PopupMenu(context);

            mainMenu.items.clear();
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_location_services));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_satellite_filter));
            mainMenu.items.add(new MenuEntry(2, R.string.menu_item_agps));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_share));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_help));
            mainMenu.setVisibility(View.GONE);
            mainMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean checked) {
                    // Ids follow the entry order above, from 1 for location services to 6 for
                    // help. Case 3 leaves the main menu open so the AGPS submenu appears beside
                    // it.
                    switch (id) {
                        case 1:
                            mainMenu.hide();
                            try {
                                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(intent);
                            } catch (Exception e) {
                                // The intent to start location source settings isn't available.
                            }
                            break;
                        case 2:
                            panels.showSatelliteFilter(getWidth(), getHeight(), portrait);
                            mainMenu.hide();
                            break;
                        case 3:
                            positionAgpsMenu();
                            break;
                        case 4:
                            mainMenu.hide();

                            if (Settings.hasFix) {
                                String englishTemplate = getResources().getString(R.string.msg_share_template_001);
                                // Locale.UK fixes the decimal separator to a dot, whatever the
                                // device locale, so the shared coordinates keep one format.
                                String text = String.format(Locale.UK, englishTemplate, Settings.latitude, Settings.longitude);

                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "GPSTest Location");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(i, "Share..."));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 5:
                            mainMenu.hide();
                            panels.showSettings(getWidth(), getHeight(), portrait);
                            break;
                        case 6:
                            mainMenu.hide();
                            // The current page is pushed before switching to another screen, as
                            // zones 2, 3 and 4 do. Zones 6 to 10 switch pages without pushing.
                            pushScreen(currentPage);
                            showScreen(11);

                            Intent intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event", 3);
                            intent.putExtra("position", R.id.help_title_003);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void createAgpsMenu(Context context) {
            agpsMenu = new PopupMenu(context);

            agpsMenu.items.clear();
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_clear_update_agps));
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_clear_agps));
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_update_agps));
            agpsMenu.setVisibility(View.GONE);
            agpsMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int id, boolean checked) {
                    switch (id) {
                        case 1:
                            mainMenu.hide();
                            agpsMenu.hide();
                            try {
                                LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                Bundle b = new Bundle();
                                // Aiding data is deleted before the XTRA and time injections are
                                // forced, so the injected data replaces what was removed.
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", b);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", b);

                                // The return values of sendExtraCommand are not checked. This
                                // toast only means the commands were sent without throwing, and
                                // any exception shows the failure message.
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_update_agps_request), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_update_agps_failed), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            mainMenu.hide();
                            agpsMenu.hide();
                            try {
                                LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                // Only deletes aiding data, with no injection afterwards.
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_agps_request), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_agps_failed), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 3: {
                            mainMenu.hide();
                            agpsMenu.hide();
                            try {
                                LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                Bundle b = new Bundle();
                                // Forces injection without deleting existing aiding data first.
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", b);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", b);

                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_update_agps_request), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_update_agps_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                        case 0:
                            mainMenu.hide();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void positionMenu() {
            float inset;
            // The inset is twice the outer border. With a 4px border and a 48px toolbar, the
            // portrait menu is placed 56px from the top and 8px from the right.
            inset = getResources().getDimension(R.dimen.field_outer_border_size) * 2.0f;

            if (portrait) {
                mainMenu.marginTop = getResources().getDimension(R.dimen.toolbar_size) + inset;
                mainMenu.marginRight = inset;
                // Exactly one vertical and one horizontal anchor is set in each orientation. The
                // opposite sides are -1.
                mainMenu.marginBottom = -1;
                mainMenu.marginLeft = -1;
            } else {
                mainMenu.marginTop = inset;
                mainMenu.marginLeft = inset + getResources().getDimension(R.dimen.toolbar_size);
                mainMenu.marginBottom = -1;
                mainMenu.marginRight = -1;
            }

            mainMenu.setVisibility(View.VISIBLE);
        }

        private void positionAgpsMenu() {
            float inset;
            inset = getResources().getDimension(R.dimen.field_outer_border_size) * 2.0f;
            if (portrait) {
                // Reads the main menu's rect and width, so the main menu must already have been
                // positioned and shown. Item 3 of the main menu opens this without hiding the main
                // menu. The submenu starts one item height below the main menu's top.
                agpsMenu.marginTop = mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size);
                // In portrait the submenu sits to the left of the main menu, offset by its width.
                // In landscape it sits to the right of the main menu plus the toolbar.
                agpsMenu.marginRight = inset + mainMenu.menuWidth;
                agpsMenu.marginBottom = -1;
                agpsMenu.marginLeft = -1;
            } else {
                agpsMenu.marginTop = mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size);
                agpsMenu.marginLeft = inset + (mainMenu.menuWidth + getResources().getDimension(R.dimen.toolbar_size));
                agpsMenu.marginBottom = -1;
                agpsMenu.marginRight = -1;
            }

            agpsMenu.setVisibility(View.VISIBLE);
        }

        private void setupLayouts() {
            // Cleared first so that calling this again does not duplicate elements.
            portraitElements.clear();

            // Portrait
            Layout.Builder b = new Layout.Builder(10, 20, 0.0F, 0.0F, 72.0F, 100.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(3, 21, 72.0F, 0.0F, 12.0F, 100.0F);
            portraitElements.addElement(b.build());

            b = new Layout.Builder(4, 6, 84.0F, 0.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(6, 7, 84.0F, 20.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(7, 8, 84.0F, 40.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(8, 9, 84.0F, 60.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(9, 10, 84.0F, 80.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());

            // Landscape
            landscapeElements.clear();
            b = new Layout.Builder(10, 20, 0.0F, 0.0F, 100.0F, 72.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(3, 21, 0.0F, 72.0F, 100.0F, 12.0F);
            landscapeElements.addElement(b.build());

            b = new Layout.Builder(4, 6, 0.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(6, 7, 20.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(7, 8, 40.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(8, 9, 60.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(9, 10, 80.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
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
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Map touch coordinates onto the flipped layout
            if (portrait) {
                // Touches inside the top toolbar strip keep their raw y. Below it, y is mirrored
                // within the area under the toolbar. With height 1000 and toolbar 100, y 900 maps
                // to 200 and y 150 maps to 950.
                if (hudMode && (y > getResources().getDimension(R.dimen.toolbar_size))) {
                    y = getHeight() - y + getResources().getDimension(R.dimen.toolbar_size);
                }
            } else {
                // In landscape the toolbar is the left strip, so only touches to its right are
                // remapped, and only y is mirrored, over the full height. With height 600, y 100
                // maps to 500.
                if (hudMode && (x > getResources().getDimension(R.dimen.toolbar_size))) {
                    y = getHeight() - y;
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    lastX = x;
                    lastY = y;
                    longPressed = false;

                    pressedId = hitTest(x, y);
                    if (elementAt(pressedId) != null) {
                        pressTimer.start();
                    }

                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Once the press has been held past the long-press time, moves stop updating the
                    // pressed zone, and the release does nothing.
                    if (!longPressed) {
                        lastX = x;
                        lastY = y;

                        pressedId = hitTest(x, y);
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!longPressed) {
                        int upId = hitTest(x, y);
                        // An action fires only when the finger lifts in the same zone it last
                        // pressed, so sliding off a button cancels it.
                        if (upId == pressedId) {
                            switch (upId) {
                                case 1:
                                    // The theme is applied before the layout refresh so the redraw
                                    // uses the new colours.
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.apply();
                                    refreshLayout();
                                    break;

                                case 2:
                                    locationEditorView.setEditMode(0);
                                    locationEditorView.recordNo = -1;
                                    locationEditorView.fillNewRecord();

                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;

                                case 3:
                                    // -1 means nothing is selected. Otherwise a stop dialog is
                                    // shown in place of screen 10.
                                    if (Settings.targetRecordNo == -1) {
                                        refreshLocationList();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    } else {
                                        showStopNavigationDialog(getWidth());
                                    }
                                    break;

                                case 4:
                                    refreshLocationList();
                                    pushScreen(currentPage);
                                    showScreen(7);
                                    break;

                                case 5:
                                    // Menu
                                    positionMenu();
                                    break;

                                case 6:
                                    showScreen(1);
                                    break;

                                case 7:
                                    showScreen(4);
                                    break;

                                case 8:
                                    // Screen 14 replaces screen 6 while Settings.targetRecordNo is
                                    // -1.
                                    if (Settings.targetRecordNo == -1) {
                                        showScreen(14);
                                    } else {
                                        showScreen(6);
                                    }
                                    break;

                                case 9:
                                    showScreen(3);
                                    break;

                                case 10:
                                    showScreen(5);
                                    break;

                                default:
                                    // pressedId was last computed from lastX and lastY, so this
                                    // zone equals upId here. Zones with no numbered action fall
                                    // back to the element type under the touch.
                                    Layout element = elementAt(hitTest(lastX, lastY));
                                    if (element != null) {
                                        if (element.type == 10) {
                                            panels.showCompassDialog(getWidth(), getHeight(), portrait);
                                        }
                                        if (element.type == 3) {
                                            panels.showSatelliteFilter(getWidth(), getHeight(), portrait);
                                        }
                                    }

                            }
                        }
                    }

                    // Cleared on every release, whether or not an action ran, so no button stays
                    // highlighted.
                    pressedId = 0;
                    invalidate();
                    break;

                default:
                    break;
            }

            // true is returned regardless of what super does, because without claiming ACTION_DOWN
            // the view would not receive the MOVE and UP events of the gesture.
            super.onTouchEvent(event);
            return true;
        }
    }

    private class ControlView2 extends CustomView {

        public PopupMenu mainMenu;
        public PopupMenu agpsMenu;
        private int pressedItem;
        private float touchStartX, dragOffset;
        private long touchStartTime;
        public Vector<Layout> portraitLayout = new Vector<Layout>();
        public Vector<Layout> landscapeLayout = new Vector<Layout>();

        @Override
        protected Vector<Layout> elements() {
            return portrait ? portraitLayout : landscapeLayout;
        }

        // Builds a dialog button: kind 4 sits in the dialog's bar, id is reported when it is tapped
        public static class ButtonBuilder {
            private final PanelView.Button button;

            public ButtonBuilder(int kind, int id) {
                button = new PanelView.Button(kind, id);
            }

            public ButtonBuilder text(int res) {
                button.textRes = res;
                return this;
            }

            public ButtonBuilder colour(int colour) {
                button.colour = colour;
                return this;
            }

            public ButtonBuilder style(int style) {
                button.style = style;
                return this;
            }

            public PanelView.Button build() {
                return button;
            }
        }

        public ControlView2(Context c) {
            super(c);

            buildLayoutElements();

            buildMainMenu(c);

            buildAgpsMenu(c);
        }

        private void buildLayoutElements() {
            // Portrait layout
            //
            portraitLayout.clear();
            // In portrait, the column widths are 17, 55, 12 and 16, totalling 100. The five
            // buttons stack in rows 20 high, filling 0..100.
            portraitLayout.addElement(new Layout.Builder(0, 20, 0.0f, 0.0f, 17.0f, 50.0f).setAlignment(1).build());
            portraitLayout.addElement(new Layout.Builder(1, 21, 0.0f, 50.0f, 17.0f, 50.0f).setAlignment(7).build());
            portraitLayout.addElement(new Layout.Builder(2, 22, 17.0f, 0.0f, 55.0f, 100.0f).build());
            portraitLayout.addElement(new Layout.Builder(3, 23, 72.0f, 0.0f, 12.0f, 100.0f).build());

            portraitLayout.addElement(new Layout.Builder(5, 6, 84.0f, 0.0f, 16.0f, 20.00f).build());
            portraitLayout.addElement(new Layout.Builder(6, 7, 84.0f, 20.0f, 16.0f, 20.00f).build());
            portraitLayout.addElement(new Layout.Builder(7, 8, 84.0f, 40.0f, 16.0f, 20.00f).build());
            portraitLayout.addElement(new Layout.Builder(8, 9, 84.0f, 60.0f, 16.0f, 20.00f).build());
            portraitLayout.addElement(new Layout.Builder(9, 10, 84.0f, 80.0f, 16.0f, 20.00f).build());

            // Landscape layout
            //
            landscapeLayout.clear();
            // In landscape, the 25 and 75 wide columns share the top 72. The 12-high strip and the
            // 16-high button row below them make up 100.
            landscapeLayout.addElement(new Layout.Builder(0, 20, 0.0f, 0.0f, 25.0f, 36.0f).setAlignment(1).build());
            landscapeLayout.addElement(new Layout.Builder(1, 21, 0.0f, 36.0f, 25.0f, 36.0f).setAlignment(7).build());
            landscapeLayout.addElement(new Layout.Builder(2, 22, 25.0f, 0.0f, 75.0f, 72.0f).build());
            landscapeLayout.addElement(new Layout.Builder(3, 23, 0.0f, 72.0f, 100.0f, 12.0f).build());

            landscapeLayout.addElement(new Layout.Builder(5, 6, 0.0f, 84.0f, 20.0f, 16.00f).build());
            landscapeLayout.addElement(new Layout.Builder(6, 7, 20.0f, 84.0f, 20.0f, 16.00f).build());
            landscapeLayout.addElement(new Layout.Builder(7, 8, 40.0f, 84.0f, 20.0f, 16.00f).build());
            landscapeLayout.addElement(new Layout.Builder(8, 9, 60.0f, 84.0f, 20.0f, 16.00f).build());
            landscapeLayout.addElement(new Layout.Builder(9, 10, 80.0f, 84.0f, 20.0f, 16.00f).build());
        }

        private void buildMainMenu(Context c) {
            mainMenu = new PopupMenu(c);

            mainMenu.items.clear();
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_location_services));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_satellite_filter));
            mainMenu.items.add(new MenuEntry(2, R.string.menu_item_agps));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_share));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_help));

            mainMenu.setVisibility(View.GONE);

            mainMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int index, boolean checked) {
                    Intent intent;
                    switch (index) {
                        case 1:
                            mainMenu.hide();
                            try {
                                // If no screen handles the location settings action, the failure
                                // is ignored and the menu is already closed.
                                intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(intent);
                            } catch (Exception ignore) {
                                // Fail silently
                            }
                            break;
                        case 2:
                            panels.showSatelliteFilter(getWidth(), getHeight(), portrait);
                            mainMenu.hide();
                            break;
                        case 3:
                            // The main menu stays visible here: the submenu is placed relative to
                            // its top and height.
                            positionAgpsMenu();
                            break;
                        case 4:
                            mainMenu.hide();
                            // Sharing sends the current fix. Without a fix, only an error toast
                            // is shown.
                            if (Settings.hasFix) {
                                GPSTestPlus.this.shareLocation(Settings.latitude, Settings.longitude, getResources().getString(R.string.title_gpstest_location));
                            } else {
                                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 5:
                            mainMenu.hide();
                            panels.showSettings(getWidth(), getHeight(), portrait);
                            break;
                        case 6:
                            mainMenu.hide();
                            // The current page is pushed first so that leaving screen 11 can
                            // return to it. The broadcast then tells it which help entry to open.
                            GPSTestPlus.this.pushScreen(currentPage);
                            GPSTestPlus.this.showScreen(11);

                            intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event", 3);
                            intent.putExtra("position", R.id.help_title_002);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                    }
                }
            });
        }

        private void buildAgpsMenu(Context c) {
            agpsMenu = new PopupMenu(c);

            agpsMenu.items.clear();
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_clear_update_agps));
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_clear_agps));
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_update_agps));

            agpsMenu.setVisibility(View.GONE);

            agpsMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemClick(int index, boolean checked) {
                    switch (index) {
                        // Index 0 closes only the main menu and leaves the A-GPS submenu as it is.
                        case 0:
                            mainMenu.hide();
                            break;
                        case 1:
                        case 2:
                        case 3:
                            mainMenu.hide();
                            agpsMenu.hide();

                            try {
                                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                Bundle extras = new Bundle();
                                // Item indices count from 1 in list order, as the messages below
                                // show: 1 clears then re-injects, 2 only clears, and 3 only
                                // re-injects. The two index tests pick which of those steps run.
                                if (index != 3) locationManager.sendExtraCommand("gps", "delete_aiding_data", null);
                                if (index != 2) {
                                    locationManager.sendExtraCommand("gps", "force_xtra_injection", extras);
                                    locationManager.sendExtraCommand("gps", "force_time_injection", extras);
                                }

                                int msg = R.string.msg_update_agps_request;
                                if (index == 2) msg = R.string.msg_clear_agps_request;
                                if (index == 1) msg = R.string.msg_clear_update_agps_request;

                                android.widget.Toast.makeText(GPSTestPlus.this, getResources().getString(msg), android.widget.Toast.LENGTH_SHORT).show();
                            } catch (Exception ignore) {
                                int msg = R.string.msg_update_agps_failed;
                                if (index == 2) msg = R.string.msg_clear_agps_failed;
                                if (index == 1) msg = R.string.msg_clear_update_agps_failed;

                                android.widget.Toast.makeText(GPSTestPlus.this, getResources().getString(msg), android.widget.Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
        }

        private void positionMainMenu() {
            // The gap is twice the outer border size.
            float gap = getResources().getDimension(R.dimen.field_outer_border_size) * 2f;
            if (portrait) {
                // In portrait, the menu is pushed below the toolbar. In landscape, the toolbar
                // size goes into the left margin instead.
                mainMenu.marginTop = getResources().getDimension(R.dimen.toolbar_size) + gap;
                mainMenu.marginRight = gap;
                mainMenu.marginBottom = -1;
                mainMenu.marginLeft = -1;
            } else {
                mainMenu.marginTop = gap;
                mainMenu.marginLeft = gap + getResources().getDimension(R.dimen.toolbar_size);
                mainMenu.marginRight = -1;
                mainMenu.marginBottom = -1;
            }

            mainMenu.setVisibility(View.VISIBLE);
        }

        private void positionAgpsMenu() {
            float gap = getResources().getDimension(R.dimen.field_outer_border_size) * 2f;
            if (portrait) {
                // The submenu starts one menu row below the main menu's top.
                agpsMenu.marginTop = mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size);
                agpsMenu.marginRight = gap + mainMenu.menuWidth;
                agpsMenu.marginBottom = -1;
                agpsMenu.marginLeft = -1;
            } else {
                agpsMenu.marginTop = mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size);
                agpsMenu.marginLeft = gap + (mainMenu.menuWidth + getResources().getDimension(R.dimen.toolbar_size));
                agpsMenu.marginRight = -1;
                agpsMenu.marginBottom = -1;
            }

            agpsMenu.setVisibility(View.VISIBLE);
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
        public boolean onTouchEvent(MotionEvent event) {

            float x = event.getX();
            float y = event.getY();

            // Mirror the touch position when the layout is flipped
            if (portrait) {
                if (hudMode && y > getResources().getDimension(R.dimen.toolbar_size))
                    y = getHeight() - y + getResources().getDimension(R.dimen.toolbar_size);
            } else {
                // In landscape, the test is on x past the toolbar, but it is y that gets mirrored:
                // with a height of 600, y = 100 becomes 500.
                if (hudMode && x > getResources().getDimension(R.dimen.toolbar_size))
                    y = getHeight() - y;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    // Reset dragging
                    touchStartX = -99999.0f;
                    dragOffset = 0f;

                    downX = x;
                    downY = y;
                    lastX = x;
                    lastY = y;

                    longPressed = false;

                    pressedItem = hitTest(x, y);

                    // The press timer only runs when the touch lands on a real item.
                    if (elementAt(pressedItem) != null) {
                        pressTimer.start();
                    }

                    invalidate();

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (!longPressed) {
                        lastX = x;
                        lastY = y;

                        if (pressedItem == 22) {
                            if (touchStartX == -99999.0f) {
                                touchStartX = x;
                                touchStartTime = System.currentTimeMillis();
                            }
                            // The offset is measured from the first move, not the down position.
                            // Moving the finger right makes it negative, which lowers the scroll
                            // value on release.
                            dragOffset = touchStartX - x;
                        } else {
                            int prev = pressedItem;

                            // The press follows the finger to other items but never moves onto the
                            // bar. A bar drag can only start from a down on the bar itself.
                            pressedItem = hitTest(x, y);

                            if (pressedItem == 22) pressedItem = prev;
                        }

                        invalidate();
                    }

                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!longPressed) {
                        // Send button event
                        //
                        int hit = hitTest(x, y);

                        // Releasing over a different item than the one pressed sends no button
                        // event, so sliding off cancels the press.
                        if (hit == pressedItem) {
                            switch (hit) {
                                case 1:
                                    // Theme.apply runs before refreshLayout so that redrawn
                                    // views pick up the toggled colours.
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.apply();
                                    GPSTestPlus.this.refreshLayout();
                                    break;
                                case 2:
                                    // The location editor is reset to mode 0 with no record selected
                                    // before it is shown.
                                    locationEditorView.setEditMode(0);
                                    locationEditorView.recordNo = -1;
                                    locationEditorView.fillNewRecord();
                                    GPSTestPlus.this.pushScreen(currentPage);
                                    GPSTestPlus.this.showScreen(9);
                                    break;
                                case 3:
                                    // A route value of -1 opens the screen. Any other value asks
                                    // first whether to stop navigating.
                                    if (Settings.targetRecordNo == -1) {
                                        GPSTestPlus.this.refreshLocationList();
                                        GPSTestPlus.this.pushScreen(currentPage);
                                        GPSTestPlus.this.showScreen(10);
                                    } else {
                                        GPSTestPlus.this.showStopNavigationDialog(getWidth());
                                    }
                                    break;
                                case 4:
                                    GPSTestPlus.this.refreshLocationList();
                                    GPSTestPlus.this.pushScreen(currentPage);
                                    GPSTestPlus.this.showScreen(7);
                                    break;
                                case 5:
                                    positionMainMenu();
                                    break;
                                case 6:
                                    GPSTestPlus.this.showScreen(2);
                                    break;
                                case 7:
                                    GPSTestPlus.this.showScreen(4);
                                    break;
                                case 8:
                                    // Which screen opens depends on whether a route is set.
                                    if (Settings.targetRecordNo == -1) {
                                        GPSTestPlus.this.showScreen(14);
                                    } else {
                                        GPSTestPlus.this.showScreen(6);
                                    }
                                    break;
                                case 9:
                                    GPSTestPlus.this.showScreen(3);
                                    break;
                                case 10:
                                    GPSTestPlus.this.showScreen(5);
                                    break;

                                default:
                                    // This uses the last move position, not the release point, to
                                    // find the element whose kind picks the dialog.
                                    Layout e = elementAt(hitTest(lastX, lastY));
                                    if (e != null) {
                                        if (e.type == 0) {
                                            GPSTestPlus.this.showGpsStatusDialog(getWidth(), getHeight(), portrait, Settings.displayMode);
                                        }
                                        if (e.type == 1) {
                                            panels.showDetails(getWidth(), getHeight(), portrait);
                                        }
                                        if (e.type == 3) {
                                            panels.showSatelliteFilter(getWidth(), getHeight(), portrait);
                                        }
                                    }
                                    break;
                            }
                        }
                    }

                    // Apply the drag to the bar's scroll position, kept within its range
                    //
                    if (pressedItem == 22) {
                        if (portrait) {
                            // The bar must stay the third element added to each layout, because
                            // its scroll value is read and written back at index 2 here.
                            Layout e = portraitLayout.elementAt(2);
                            // The scroll value is clamped to 0..values[1]. For example, 250 plus a
                            // drag of 80 gives 330, which is cut to a limit of 300; a drag below 0
                            // stops at 0.
                            e.values[0] += dragOffset;
                            if (e.values[0] < 0.0) e.values[0] = 0.0;
                            if (e.values[0] > e.values[1]) e.values[0] = e.values[1];

                            portraitLayout.setElementAt(e, 2);
                        } else {
                            Layout e = landscapeLayout.elementAt(2);
                            e.values[0] += dragOffset;
                            if (e.values[0] < 0.0) e.values[0] = 0.0;
                            if (e.values[0] > e.values[1]) e.values[0] = e.values[1];

                            landscapeLayout.setElementAt(e, 2);
                        }
                    }

                    pressedItem = 0;

                    dragOffset = 0f;

                    invalidate();
                }
            }

            // Returning true claims the whole gesture, so move and up events keep arriving here.
            super.onTouchEvent(event);

            return true;
        }
    }

	// Screen editor view for arranging the data fields
	private class ScreenEditorView2 extends Settings {

		protected Vector<Layout> portraitItems = new Vector<Layout>();
		protected Vector<Layout> landscapeItems = new Vector<Layout>();

		public  String fileName;
		public  boolean allowLayoutChange;

		private RectF titleBounds;
		private Rect viewRect = new Rect();
		private int touchTarget;
		private Rect contentRect = new Rect();
		private RectF contentBounds = new RectF();

		public ScreenEditorView2(Context context) {
			super(context);

			// Set element sizes
			elementSizeTop = 100f;
			elementSizeBottom = 100f;
			elementSizeLeft = 100f;
			elementSizeRight = 100f;

			this.setId(R.id.screenEditorView);

			// Use a software layer where supported
			try {
			    // setLayerType is looked up by reflection so this still runs where the method does
			    // not exist. Any failure is swallowed and the view keeps its default layer.
			    java.lang.reflect.Method method = this.getClass().getMethod ("setLayerType", new Class[] {int.class, Paint.class});
			    method.invoke (this, new Object[] {android.view.View.LAYER_TYPE_SOFTWARE, null});
			} catch (Exception e) {}
		}



		// Draw header buttons
		private void drawPressedButton(Canvas c) {
			// These calls repeat the button draws from onDraw with the last flag true, for the
			// button currently pressed.
			if (touchTarget == 1) drawButton(1, 0, true,  c, titleBounds, 3,  Theme.buttonColor, Theme.buttonTextColor, true);
			if (touchTarget == 2) drawButton(2, 1, false, c, titleBounds, 18, Theme.buttonColor, Theme.buttonTextColor, true);
			if (touchTarget == 3) drawButton(3, 0, false, c, titleBounds, 5,  Theme.buttonColor, Theme.buttonTextColor, true);
		}


		// Save data layout to database file
		private void saveLayout(String suffix) {

			Layout l;

			// Set up database structure
			String dbStructure = "";
			// Each field is given as name, type, width and decimals. The position of a field here
			// is the index used by the set...Field calls below and the get...Field calls in the
			// load methods, so all three must keep the same order.
			dbStructure+="TYPE,N,4,0,";
			dbStructure+="TOUCHNDX,N,5,0,";
			dbStructure+="TOUCHTYP,N,8,0,";
			dbStructure+="EDITFLAG,N,8,0,";
			dbStructure+="STYLE,N,8,0,";
			dbStructure+="ALIGN,N,1,0,";
			// Width 9 with 5 decimals matches the "%.5f" strings written below. For example 0.25
			// is stored as "0.25000".
			dbStructure+="ROW,N,9,5,";
			dbStructure+="COL,N,9,5,";
			dbStructure+="ROWSPAN,N,9,5,";
			dbStructure+="COLSPAN,N,9,5";

			DbfFile fOut = new DbfFile();

			// Put together the data file
			fOut.create(layoutsDir+suffix+"_p.dbf",dbStructure,1);
			fOut.beginAppend();
			for (int i=0;i<portraitItems.size();i++) {
				l = portraitItems.elementAt(i);
				fOut.setIntField(0,l.type);
				fOut.setIntField(1,l.touchIndex);
				fOut.setIntField(2,l.touchType);
				fOut.setIntField(3,l.editFlag);
				fOut.setIntField(4,l.style);
				fOut.setIntField(5,l.align);
				// Locale.UK forces a '.' decimal separator whatever the device locale, so the file
				// is written the same way on every device.
				fOut.setStringField(6,String.format(Locale.UK, "%.5f", l.row));
				fOut.setStringField(7,String.format(Locale.UK, "%.5f", l.col));
				fOut.setStringField(8,String.format(Locale.UK, "%.5f", l.rowSpan));
				fOut.setStringField(9,String.format(Locale.UK, "%.5f", l.colSpan));
				fOut.appendRecord(true,true);
			}
			fOut.close();

			fOut.create(layoutsDir+suffix+"_l.dbf",dbStructure,1);
			fOut.beginAppend();
			for (int i=0;i<landscapeItems.size();i++) {
				l = landscapeItems.elementAt(i);
				fOut.setIntField(0,l.type);
				fOut.setIntField(1,l.touchIndex);
				fOut.setIntField(2,l.touchType);
				fOut.setIntField(3,l.editFlag);
				fOut.setIntField(4,l.style);
				fOut.setIntField(5,l.align);
				fOut.setStringField(6,String.format(Locale.UK, "%.5f", l.row));
				fOut.setStringField(7,String.format(Locale.UK, "%.5f", l.col));
				fOut.setStringField(8,String.format(Locale.UK, "%.5f", l.rowSpan));
				fOut.setStringField(9,String.format(Locale.UK, "%.5f", l.colSpan));
				fOut.appendRecord(true,true);
			}
			fOut.close();
		}


		// Load portrait layout
		private boolean loadPortraitLayout(String filename, String suffix) {

			DbfFile fIn = new DbfFile();
			if (fIn.open(filename+suffix+"_p.dbf","r")== 0) {
				// The list is cleared only after the file opens, so a missing file leaves the
				// current items in place.
				portraitItems.clear();
				// Records are numbered from 1 to recordCount inclusive. A failed read returns
				// false at once, and the items read so far stay in the list.
				for (long i=1; i<=fIn.recordCount(); i++) {
					if (fIn.readRecord(i) == 0) {

						int type = fIn.getIntField(0);
						int touchIndex = fIn.getIntField(1);
						int touchType = fIn.getIntField(2);
						int editFlag = fIn.getIntField(3);
						int style = fIn.getIntField(4);
						int align = fIn.getIntField(5);
						float row = fIn.getFloatField(6);
						float col = fIn.getFloatField(7);
						float rowSpan = fIn.getFloatField(8);
						float colSpan = fIn.getFloatField(9);
						// Builder arguments are type, touch index, row, col, rowSpan and colSpan,
						// which are saved fields 0, 1 and 6 to 9.
						portraitItems.addElement(
								new Layout.Builder(type, touchIndex, row, col, rowSpan, colSpan)
										.touchType(touchType)
										.editFlag(editFlag)
										.setStyle(style)
										.setAlignment(align)
										.build());
					} else { fIn.close(); return false; }
				}
				fIn.close();
				return true;
			} else return false;
		}


		// Draw data fields
		private void drawTouchedItems(Canvas screen) {

			if (portrait) {
				for (Layout l : portraitItems) {
					// A touch index of -1 marks an item that cannot be touched, so it is never
					// highlighted.
					if ((l.touchIndex == touchTarget)&&(l.touchIndex != -1)) {
						drawItemBackground(screen, contentRect, l, getItemFillColor(l), Theme.highlightColor, true);
						if (l.type == -1) {
							// Centre of the bounds recorded at the last offscreen redraw. For
							// example, left 10 and right 50 give x = 30.
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x,y,iconSize*0.6f,paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, true);
						}
					}

				}
			} else {
				for (Layout l : landscapeItems) {
					if ((l.touchIndex == touchTarget)&&(l.touchIndex != -1)) {
						drawItemBackground(screen, contentRect, l, getItemFillColor(l), Theme.highlightColor, true);
						if (l.type == -1) {
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x,y,iconSize*0.6f,paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, true);
						}
					}
				}
			}
		}


		// Load landscape layout
		private boolean loadLandscapeLayout(String filename, String suffix) {

			DbfFile fIn = new DbfFile();
			if (fIn.open(filename+suffix+"_l.dbf","r")== 0) {
				landscapeItems.clear();
				for (long i=1; i<=fIn.recordCount(); i++) {
					if (fIn.readRecord(i) == 0) {

						int type = fIn.getIntField(0);
						int touchIndex = fIn.getIntField(1);
						int touchType = fIn.getIntField(2);
						int editFlag = fIn.getIntField(3);
						int style = fIn.getIntField(4);
						int align = fIn.getIntField(5);
						float row = fIn.getFloatField(6);
						float col = fIn.getFloatField(7);
						float rowSpan = fIn.getFloatField(8);
						float colSpan = fIn.getFloatField(9);

						landscapeItems.addElement(
								new Layout.Builder(type, touchIndex, row, col, rowSpan, colSpan)
										.touchType(touchType)
										.editFlag(editFlag)
										.setStyle(style)
										.setAlignment(align)
										.build());
					} else { fIn.close(); return false; }
				}
				fIn.close();
				return true;
			} else return false;
		}


		// Return the layout item for a touch index
		protected Layout findItemAt(int hit) {
			Layout l;
			if (portrait) {
				for (int i = 0; i < portraitItems.size(); i++) {
					l = portraitItems.elementAt(i);
					// The first item whose touch matches wins.
					if (l.matchesTouch(hit)) return l;
				}
			} else {
				for (int i = 0; i < landscapeItems.size(); i++) {
					l = landscapeItems.elementAt(i);
					if (l.matchesTouch(hit)) return l;
				}
			}
			return null;
		}


		// Destroy all item bitmaps
		public void recycleBitmaps() {
			for (Layout l : portraitItems) {
				if (l.bitmap != null) {
					// The field is set to null after recycling so later null checks skip it.
					l.bitmap.recycle();
					l.bitmap = null;
				}
			}
			for (Layout l : landscapeItems) {
				if (l.bitmap != null) {
					l.bitmap.recycle();;
					l.bitmap = null;
				}
			}
		}


		// Copy the given layouts
		public void setLayouts(Vector<Layout> portraitSource, Vector<Layout> landscapeSource) {
			portraitItems.clear();
			landscapeItems.clear();
			for (int i=0;i<portraitSource.size();i++) {
				// Each element is passed through new Layout(...) rather than being shared with the
				// caller's vector.
				portraitItems.addElement(new Layout(portraitSource.elementAt(i)));
			}
			for (int i=0;i<landscapeSource.size();i++) {
				landscapeItems.addElement(new Layout(landscapeSource.elementAt(i)));
			}
		}


		// Load temporary layout
		public void loadTempLayout() {
			// The return values are ignored. If a file does not open, that list keeps its current
			// items.
			loadPortraitLayout(layoutsDir,"temp_layout");
			loadLandscapeLayout(layoutsDir,"temp_layout");
		}


		// Save temporary layout
		public void saveTempLayout() {
			saveLayout("temp_layout");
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
		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas screen){
			super.onDraw(screen);

			// If bitmaps out of date, redraw them
			viewRect.left = 0;
			viewRect.right = this.getWidth();
			viewRect.top = 0;
			viewRect.bottom = viewRect.top+this.getHeight();

			contentRect.left = viewRect.left;
			contentRect.right = viewRect.right;
			// Item content starts below the toolbar height.
			contentRect.top = (int) (viewRect.top + getResources().getDimension(R.dimen.toolbar_size));
			contentRect.bottom = viewRect.bottom;

			// A redraw is forced when there is no bitmap yet or when the view size has changed.
			if (offscreenBitmap != null) {
				if ((offscreenBitmap.getWidth()!=this.getWidth())||(offscreenBitmap.getHeight()!=this.getHeight())) {
					refreshRequired = true;
				}
			} else {
				refreshRequired = true;
			}

			if (refreshRequired) {
				contentBounds.left = contentRect.left;
				contentBounds.right = contentRect.right;
				contentBounds.top = contentRect.top;
				contentBounds.bottom = contentRect.bottom;

				refreshRequired = false;
				if (offscreenBitmap == null) {
					offscreenBitmap = Bitmap.createBitmap(viewRect.right-viewRect.left, viewRect.bottom-viewRect.top, Bitmap.Config.ARGB_8888);
				} else {
					// The bitmap is recreated only on a size change. Otherwise the existing one is
					// reused.
					if ((offscreenBitmap.getWidth()!=this.getWidth())||(offscreenBitmap.getHeight()!=this.getHeight())) {
						offscreenBitmap = Bitmap.createBitmap(viewRect.right-viewRect.left, viewRect.bottom-viewRect.top, Bitmap.Config.ARGB_8888);
					}
				}
				Canvas offscreen = new Canvas(offscreenBitmap);

				paint.setColor(Theme.backgroundColor);
				paint.setStyle(Paint.Style.FILL);
				offscreen.drawRect(viewRect, paint);

				refreshLayout();

				// Draw title bar
				titleBounds = getTitleRect(viewRect, true);
				titleBounds.top = titleBounds.top + margin;
				titleBounds.left = titleBounds.left + margin;
				titleBounds.right = titleBounds.right - margin;
				drawTitle(offscreen, titleBounds, getResources().getString(R.string.title_screen_editor), Theme.titleColor, Theme.titleColor,Theme.titleTextColor,true);

				// Draw nav buttons
				drawButton(1, 0, true, offscreen, titleBounds, 3, Theme.buttonColor, Theme.buttonTextColor, false);
				if (allowLayoutChange)
					drawButton(2, 1, false, offscreen, titleBounds, 18, Theme.buttonColor, Theme.buttonTextColor, false);

				drawButton(3, 0, false, offscreen, titleBounds, 5, Theme.buttonColor, Theme.buttonTextColor, false);

				// Inset the data item area by the margin
				contentRect.inset((int) margin, (int) margin);

				// Draw static elements on the offscreen bitmap
				if (portrait) {
					for (Layout l : portraitItems) {
						// Items with editFlag 1 are drawn in full onto the cached bitmap. Other
						// items get only their background here, and their content is drawn on
						// every frame below. Type -1 cells record their bounds for the icon
						// drawing.
						if (l.editFlag==1) {
							drawStaticItem(offscreen, contentRect, l);
						} else {
							if (l.type == -1) {
								l.bounds = drawCell(l.touchIndex, offscreen, contentRect, l.row, l.col, l.rowSpan, l.colSpan, "", "", Theme.accentColor, Theme.backgroundColor);
							} else {
								drawItemBackground(offscreen, contentRect, l, getItemFillColor(l), getItemBorderColor(l), false);
							}
						}
					}
				} else {
					for (Layout l : landscapeItems) {
						if (l.editFlag==1) {
							drawStaticItem(offscreen, contentRect, l);
						} else {
							if (l.type == -1) {
								l.bounds = drawCell(l.touchIndex, offscreen, contentRect, l.row, l.col, l.rowSpan, l.colSpan, "", "", Theme.accentColor, Theme.backgroundColor);
							} else {
								drawItemBackground(offscreen, contentRect, l, getItemFillColor(l), getItemBorderColor(l), false);
							}
						}
					}
				}

				if (offscreenBitmap != null) {
					paint.setColor(Color.BLACK);
					screen.drawBitmap(offscreenBitmap,0,0,paint);
				}

			} else {
				// Inset the data item area by the margin
				contentRect.inset((int) margin, (int) margin);
				// On this path the cached bitmap is shown only while showOffscreen is set.
				if ((offscreenBitmap!=null)&&(showOffscreen==true)) {
					paint.setColor(Color.BLACK);
					screen.drawBitmap(offscreenBitmap,0,0,paint);
				}
			}

			// Draw dynamic icons
			if (portrait) {
				for (Layout l : portraitItems) {
					// Content that changes is drawn straight to the screen on every frame, on top
					// of the cached backgrounds.
					if (l.editFlag!=1) {
						if (l.type == -1) {
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x, y, iconSize * 0.6f, paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, false);
						}
					}
				}
			} else {
				for (Layout l : landscapeItems) {
					if (l.editFlag!=1) {
						if (l.type == -1) {
							float x = l.bounds.left + (l.bounds.right - l.bounds.left) / 2;
							float y = l.bounds.top + (l.bounds.bottom - l.bounds.top) / 2;
							paint.setColor(Theme.accentColor);
							paint.setStyle(Paint.Style.FILL);
							screen.drawCircle(x, y, iconSize * 0.6f, paint);
							drawIcon(screen, paint, 11, x, y, Theme.backgroundColor);
						} else {
							drawItemContent(screen, l, false);
						}
					}
				}
			}

			// Highlighted items and pressed buttons are drawn last so they sit over everything
			// else.
			drawTouchedItems(screen);

			// Draw header buttons
			drawPressedButton(screen);
		}


		// Save and restore state
		@Override
		public void onRestoreInstanceState(Parcelable state) {
			Parcelable retState;
			// Any state that is not a Bundle is passed straight to the superclass.
			if (state instanceof Bundle) {
				Bundle bundle = (Bundle) state;
				this.fileName = bundle.getString("file_name");
				this.allowLayoutChange = bundle.getBoolean("allow_layout_change");
				retState = bundle.getParcelable("instanceState");
			} else {
				retState = state;
			}
			super.onRestoreInstanceState(retState);
		}


		@Override
		public Parcelable onSaveInstanceState() {

			Bundle bundle = new Bundle();
			// The superclass state is wrapped under "instanceState", and onRestoreInstanceState
			// unwraps it with the same key.
			bundle.putParcelable("instanceState", super.onSaveInstanceState());
			bundle.putString("file_name", this.fileName);
			bundle.putBoolean("allow_layout_change", this.allowLayoutChange);
			return bundle;
		}


		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Set current touch position
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				touchX = x;
				touchY = y;
				dragging = false;
				// See what has been hit
				touchTarget = getTouchTarget(x,y);
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// See what has been hit
				int hit = getTouchTarget(x,y);
				// An action runs only when the finger lifts on the same target it last pressed or
				// moved over. Target 1 goes back, 2 edits the layout, 3 saves, and any other value
				// is an item touch index.
				if (hit == touchTarget) {

					switch (hit) {

					case 1:
						GPSTestPlus.this.popScreen();
						Settings.refreshRequired = true;
						break;

					case 2:
						if (portrait)
							panels.editLayout(portraitItems,this.getWidth(),this.getHeight(),portrait);
						else
							panels.editLayout(landscapeItems,this.getWidth(),this.getHeight(),portrait);
						break;

					case 3:
						// The editor files are written first with fileName as the suffix, then the
						// activity's layouts are saved, and only then is the screen popped.
						saveLayout(fileName);
						GPSTestPlus.this.loadLayouts();
						GPSTestPlus.this.popScreen();
						Settings.refreshRequired = true;
						GPSTestPlus.this.invalidateCurrentView();
						break;

					default:
						Layout l = findItemAt(hit);
						if (l != null) {
							panels.editItem(l,this.getWidth(),this.getHeight(),l.editFlag,portrait);
						}
						break;
					}
				}

				// The target is always cleared on release so no highlight is left behind.
				touchTarget = 0;
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				touchX = x;
				touchY = y;
				// The target follows the finger, and the highlight tracks it on the next draw.
				touchTarget = getTouchTarget(x,y);
				invalidate();
				break;
			}

			// Returning true keeps the rest of the gesture coming to this view.
			super.onTouchEvent(event);
			return true;
		}
	}
}
