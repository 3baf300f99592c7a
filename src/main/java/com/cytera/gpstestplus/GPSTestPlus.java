package com.cytera.gpstestplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.cytera.database.DataStore;
import com.cytera.display.SatelliteFilter;
import com.cytera.display.Theme;
import com.cytera.time.SolarTime;
import java.util.Locale;
import java.util.Stack;

// Main activity: shared state, sensor, GPS status and broadcast handling,
// loading and saving of preferences, icons and location history.
public class GPSTestPlus extends Activity {
	// Data members
	private static int appUsageCount; // App usage count, saved with the preferences
	// Modules
	private SensorManager sensorManager;
	private Sensor orientationSensor;
	private Sensor magneticSensor;
	private Sensor accelerometerSensor;
	private static final float[] accelerometerValues = new float[3];
	private static final float[] magneticValues = new float[3];
	private static final float[] orientationValues = new float[3];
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
	private static LocationStore dateOrder = new LocationStore(); // Location list
	private ConfigStore locationListener2 = new ConfigStore(); // Stored locations
	private DataStore dataStore = new DataStore();
	// UI elements
	private RelativeLayout rootLayout;
	private BackgroundView backgroundView;
	private ControlView2 elementView;
	private ControlView panelView;
	private ScreenEditorView dashboardView;
	private MainToolbarView bottomBar;
	private SideFieldView infoView;
	private HelpView listView;
	private AboutView arrowView;
	private ElementList compassView;
	private MainFieldView chartPanel;
	private MainOverlay compassView2;
	private InfoPanel drawer;
	private ScreenEditorView2 fieldView;
	private LocationDetailsView chartView;
	private LocationEditorView infoView2;
	private ArrowView dialogView;
	// View management
	private static int currentPage = 0; // Current screen displayed to user
	private static Stack<Integer> screenStack = new Stack<Integer>(); // Screen history
	// Intermediate variables
	private static long lastFixTime = 0; // Used to track if location has become stale
	private String currentFileName;
	private Location lastLocation;

	// Inner class : background view
	private class BackgroundView extends CustomView
	{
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
					if (GPSTestPlus.currentPage==7) drawer.listAdapter.notifyDataSetChanged();
					Settings.refreshRequired=true;
					invalidateCurrentView();
					break;
				case 2: refreshLayout();
					break;
				// A bundle exists here, since event is -1 whenever the bundle is null.
				case 3: listView.scrollToSection(bundle.getInt("position",0));
					break;
				case 4:
					elementView.fieldList.elementAt(2).results[0]=0;
					elementView.fieldList.elementAt(2).results[1]=0;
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
				// copied element by element because orientationValues is final and keeps the
				// running filter state.
				tempValues=CompassPanel.lowPassFilter(event.values.clone(),orientationValues);
				orientationValues[0]=tempValues[0];
				orientationValues[1]=tempValues[1];
				orientationValues[2]=tempValues[2];
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD &&
					event.values!=null && event.values.length>=3)
			{
				tempValues=CompassPanel.lowPassFilter(event.values.clone(),magneticValues);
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
			if ((orientationValues[0]+orientationValues[1]+
					orientationValues[2]) != 0 && (magneticValues[0]+magneticValues[1]+
					magneticValues[2]) != 0)
			{
				SensorManager.getRotationMatrix(rotationMatrix, null, orientationValues,
						magneticValues);
				// getOrientation writes azimuth, pitch and roll in radians into
				// accelerometerValues. The lines below convert them to degrees in place.
				SensorManager.getOrientation(rotationMatrix, accelerometerValues);
				// Smooth the azimuth through its cosine and sine so it wraps around correctly
				double azimuthCos = java.lang.Math.cos(accelerometerValues[0]);
				double azimuthSin = java.lang.Math.sin(accelerometerValues[0]);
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
				accelerometerValues[0] = (float) Math.toDegrees(azimuthRadians);
				accelerometerValues[1] = (float) Math.toDegrees(accelerometerValues[1]);
				accelerometerValues[2] = (float) Math.toDegrees(accelerometerValues[2]);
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
					chartView.showRecord(Settings.targetRecordNo);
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
		dateOrder.sortOrder = settings.getInt("property_locations_sort_order",0);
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
			editor.putInt("property_locations_sort_order",dateOrder.sortOrder);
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
		Window window = this.getWindow();
		// setFlags changes only the bits in the mask. ~FLAG_FULLSCREEN & FLAG_FULLSCREEN is 0, so
		// this clears fullscreen. In multi-window mode fullscreen is always cleared, whatever the
		// setting.
		if (isInMultiWindowMode2())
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
		if (Settings.targetRecordNo != -1) selectSatellite(Settings.targetRecordNo);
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
		editor.putInt("property_locations_sort_order",dateOrder.sortOrder);
		editor.putInt("current_view",currentPage);
		// Declination is written only while there is a current fix. Otherwise the previously saved
		// value is kept.
		if (lastLocation != null && Settings.hasFix) editor.putFloat("property_declination",Settings.declination);
		editor.commit();
	}

	// Set up list
	private void pushSettingsToModules(){
		dateOrder.locationState = Settings.locationState;
		dateOrder.hasFix = Settings.hasFix;
		dateOrder.latitude = Settings.latitude;
		dateOrder.longitude = Settings.longitude;
		// The location list counts history entries and waypoints together.
		dateOrder.recordCount=(locationListener2.historyCount+locationListener2.waypointCount);
		dateOrder.refresh();
	}

	private void shareLocation(double latitude, double longitude, String nameOrNotes)
	{
		Intent intent;
		String template = getResources().getString(R.string.msg_share_template_001);
		// Locale.UK makes the coordinates use '.' as the decimal separator whatever the device
		// locale.
		String message = String.format(Locale.UK,template,latitude,longitude);
		String subject = nameOrNotes;
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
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
				locationListener2.addLocation(latitude, longitude, elevation, accuracy, solarTime.toDatabaseTime(), name, notes);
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
}
