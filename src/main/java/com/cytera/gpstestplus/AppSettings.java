/*
 * Builds and runs the settings screen: a preference tree made in code, grid, datum and precision
 * summaries that track each other, a field text colour kept separately for each colour scheme, and
 * two buttons that send assisted-GPS commands to the GPS provider. onCreate loads the summary
 * string arrays, installs the tree, wires the buttons and applies the stored full-screen and
 * orientation choices. onResume looks up the list preferences, shows summaries from the stored
 * values and then starts listening for changes. onPause stops listening, so
 * onSharedPreferenceChanged runs only while the screen is in front, and always after the lookups
 * have filled the fields it uses.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.cytera.location.MxCoordConverter;

public class AppSettings 
	extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Set to the activity itself in onCreate. The AGPS click listeners use it for the location
	 * service and for toasts, so it must be set before any click can arrive.
	 */
	private Context mContext;
	/**
	 * Cached grid, datum and precision selections, parsed from their stored string values. They
	 * are kept so a change to one key can redraw all three summaries without rereading the other
	 * two.
	 */
	private int mGridIndex, mDatumIndex, mPrecisionIndex;
	/**
	 * Summary texts loaded from resources in onCreate. mGrids and mPrecisions are indexed directly
	 * by the stored grid and precision values, so each needs an entry for every value its list can
	 * store.
	 */
	private String[] mGrids, mDatums, mPrecisions, mDisplayStyles;	
	/**
	 * Filled by lookups on the built screen in onResume, not in onCreate. SetSummaries and the
	 * change listener both depend on these being set first.
	 */
	private ListPreference mGridListPreference, mDatumListPreference, mPrecisionListPreference, mFieldTextColourPreference, mDisplayStylesListPreference;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout supplies the two buttons looked up below by the ids clear_agps and
        // update_agps.
        setContentView(R.layout.prefs);
        
        // Loaded before onResume registers the listener, because SetSummaries reads these arrays.
        mGrids = this.getResources().getStringArray(R.array.grid_summaries);
        mDatums = this.getResources().getStringArray(R.array.datum_summaries);
        mPrecisions = this.getResources().getStringArray(R.array.precision_summaries);
        mDisplayStyles = this.getResources().getStringArray(R.array.speed_view_type_captions);

        
        // The whole preference tree is built in code rather than inflated from a resource.
        setPreferenceScreen(createPreferenceHierarchy());
        
        mContext = this;

        // The click listeners are field initializers, so they already exist when onCreate attaches
        // them here.
        Button clearAgpsButton = (Button)findViewById(R.id.clear_agps);
        clearAgpsButton.setOnClickListener(mClearAgpsClickListener);
        
        Button updateAgpsButton = (Button)findViewById(R.id.update_agps);
        updateAgpsButton.setOnClickListener(mUpdateAgpsClickListener);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so with nothing stored the screen starts with the status bar hidden.
        boolean FullScreen = sharedPref.getBoolean("fullscreen", true);
        Window win = getWindow();
        if (FullScreen) {
        	win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	// The mask limits the change to FLAG_FULLSCREEN, and the inverted value has that bit
        	// cleared, so this turns full screen off and leaves every other window flag alone.
        	win.setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
		// Stored as text because a ListPreference persists its entry value as a string. -1 is used
		// when nothing is stored.
		String sField = sharedPref.getString("orientation", "-1");
		
		// Maps the stored value to a requested orientation; for example, "3" gives reverse
		// portrait. Any value not listed, including 0, falls to the sensor default, the same as
		// -1. parseInt needs integer text here.
		switch (Integer.parseInt(sField)) {
		case -1:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case 1:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 3:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case 4:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
			default:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}        
    }

    @Override
    protected void onResume() {
        super.onResume();
 
        // The listener is registered on this same object and later unregistered from it in
        // onPause.
        SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();

        // Looked up again on every resume. These keys must match the ones set in
        // createPreferenceHierarchy, or the casts yield null fields.
        mGridListPreference = (ListPreference)getPreferenceScreen().findPreference("grid");
        mDatumListPreference = (ListPreference)getPreferenceScreen().findPreference("datum_index");
        mPrecisionListPreference = (ListPreference)getPreferenceScreen().findPreference("precision");
        mFieldTextColourPreference = (ListPreference)getPreferenceScreen().findPreference("field_text_colour");
                
        // Missing keys default to "0", so on first run the summaries show grid entry 0 and datum
        // 0.
        mGridIndex = Integer.parseInt(sharedPref.getString("grid", "0"));
        mDatumIndex = Integer.parseInt(sharedPref.getString("datum_index", "0"));
        mPrecisionIndex = Integer.parseInt(sharedPref.getString("precision", "0"));
        
        SetSummaries(mGridIndex, mDatumIndex, mPrecisionIndex);
        
       // Registered only after the lookups and the first SetSummaries, so a change callback never
       // finds the preference fields unset.
       sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
 
		SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
        // Paired with the registration in onResume, so callbacks stop once the screen leaves the
        // foreground.
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);        
    }
    
	/**
	 * Keeps the three summaries in step with the stored indices, and keeps a separate field text
	 * colour for each colour scheme.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each of the three index keys updates only its own cached value and then redraws all
		// summaries. The grid decides how datum and precision are shown, so every summary can
		// change.
		if (key.equals("grid")) {
			mGridIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
            SetSummaries(mGridIndex, mDatumIndex, mPrecisionIndex);
		} else if (key.equals("datum_index")) {
			mDatumIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
            SetSummaries(mGridIndex, mDatumIndex, mPrecisionIndex);
		} else if (key.equals("precision")) {
			mPrecisionIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
            SetSummaries(mGridIndex, mDatumIndex, mPrecisionIndex);
		} else if (key.equals("colour_scheme")) {
				// Loads the colour saved for the newly chosen scheme; for example, scheme "2"
				// reads key field_text_colour_2 and falls back to "0" if that scheme has none yet.
				// setValue also stores the value under field_text_colour. That can raise this
				// callback for that key, and the branch below then writes the same value back to
				// the scheme's key.
				String colourKey = "field_text_colour_" + sharedPreferences.getString(key, "0");
				mFieldTextColourPreference.setValue(sharedPreferences.getString(colourKey, "0"));
		} else if (key.equals("field_text_colour")) {
				// Saves the chosen text colour under the current scheme's own key, so switching to
				// another scheme and back restores it. For example, scheme "1" with colour "4"
				// stores "4" at field_text_colour_1.
				String colourKey = "field_text_colour_" + sharedPreferences.getString("colour_scheme", "0");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(colourKey, sharedPreferences.getString(key, "0"));
				// commit writes synchronously. The key written matches none of the branches here,
				// so the callback it raises does nothing further.
				editor.commit();
		}
	}

	/**
	 * Sets the grid summary from mGrids. Then, depending on the grid, it shows either the stored
	 * datum and precision or fixed ones, and enables each list only where its stored value is what
	 * is shown. It changes only summaries and enabled state, never the stored datum or precision.
	 * Example: grid 7 with precision 2 shows DatumLongName[3] with the datum list disabled, and
	 * mPrecisions[2] with the precision list enabled.
	 */
	void SetSummaries(int GridIndex, int DatumIndex, int PrecisionIndex) {
		mGridListPreference.setSummary(mGrids[GridIndex]);
    	// Grids 0 to 3 are handled the same way: the user picks the datum, and precision is shown
    	// as entry 5 and locked.
    	switch (GridIndex) {
    	case 0:
    	case 1:
    	case 2:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[DatumIndex]);
    		mDatumListPreference.setEnabled(true);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	case 3:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[DatumIndex]);
    		mDatumListPreference.setEnabled(true);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	// Only these grids, plus 7 and 11 below, let the user pick a precision. Every other case
    	// shows entry 5 and disables the precision list.
    	case 4:
    	case 5:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[DatumIndex]);
    		mDatumListPreference.setEnabled(true);
    		mPrecisionListPreference.setSummary(mPrecisions[PrecisionIndex]);
    		mPrecisionListPreference.setEnabled(true);
    		break;
    	// From here on the grid fixes the datum that is shown and the datum list is disabled. The
    	// stored datum_index keeps its old value and shows again when a grid from 0 to 5 is
    	// chosen.
    	case 6:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[3]);
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	case 7:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[3]);
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[PrecisionIndex]);
    		mPrecisionListPreference.setEnabled(true);
    		break;
    	case 8:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[0]);
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	case 9:
    		// A literal summary here instead of an entry from DatumLongName.
    		mDatumListPreference.setSummary("CH1903");
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	case 10:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[65]);
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	case 11:
    		mDatumListPreference.setSummary(MxCoordConverter.DatumLongName[65]);
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[PrecisionIndex]);
    		mPrecisionListPreference.setEnabled(true);
    		break;
    	// Any grid value not listed above shows an empty datum summary.
    	default:
    		mDatumListPreference.setSummary("");
    		mDatumListPreference.setEnabled(false);
    		mPrecisionListPreference.setSummary(mPrecisions[5]);
    		mPrecisionListPreference.setEnabled(false);
    		break;
    	}
	}
	
    /**
     * Creates every preference in code under six categories. Each item stores its value in shared
     * preferences under its key, and onCreate, onResume and the listener read back the keys they
     * handle by the same names.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        // Each category is added to root before anything is added to it, so it is already attached
        // to the preference manager when its children join.
        PreferenceCategory generalPrefCat = new PreferenceCategory(this);
        generalPrefCat.setTitle(R.string.settings_category_general);
        root.addPreference(generalPrefCat);
        PreferenceCategory gridPrefCat = new PreferenceCategory(this);
        gridPrefCat.setTitle(R.string.settings_category_grid);
        root.addPreference(gridPrefCat);
        PreferenceCategory formatPrefCat = new PreferenceCategory(this);
        formatPrefCat.setTitle(R.string.settings_category_format);
        root.addPreference(formatPrefCat);
        PreferenceCategory speedViewPrefCat = new PreferenceCategory(this);
        speedViewPrefCat.setTitle(R.string.settings_category_speed_view);
        root.addPreference(speedViewPrefCat);
        PreferenceCategory dialsPrefCat = new PreferenceCategory(this);
        dialsPrefCat.setTitle(R.string.settings_category_dials);
        root.addPreference(dialsPrefCat);
        PreferenceCategory navPrefCat = new PreferenceCategory(this);
        navPrefCat.setTitle(R.string.settings_category_navigation);
        root.addPreference(navPrefCat);

        CheckBoxPreference backlightPref = new CheckBoxPreference(this);
        backlightPref.setKey("backlight");
        backlightPref.setTitle("Keep screen on");
        backlightPref.setSummary("Stop the screen turning off when this application is active");
        generalPrefCat.addPreference(backlightPref);

        CheckBoxPreference fullScreenPref = new CheckBoxPreference(this);
        fullScreenPref.setKey("fullscreen");
        fullScreenPref.setTitle("Hide the status bar");
        fullScreenPref.setSummary("Put this application in full screen mode by hiding the status bar");
        generalPrefCat.addPreference(fullScreenPref);

        CheckBoxPreference splashScreenPref = new CheckBoxPreference(this);
        splashScreenPref.setKey("hidesplash");
        splashScreenPref.setTitle("Hide splash screen");
        splashScreenPref.setSummary("Do not show the splash screen when the app first starts");
        generalPrefCat.addPreference(splashScreenPref);

        // Its stored values must be the integer texts handled by the switch in onCreate. A new
        // choice takes effect the next time onCreate runs.
        ListPreference orientationPref = new ListPreference(this);
        orientationPref.setEntries(R.array.orientation_captions);
        orientationPref.setEntryValues(R.array.orientation_values);
        orientationPref.setDialogTitle("Screen orientation");
        orientationPref.setKey("orientation");
        orientationPref.setTitle("Screen orientation");
        orientationPref.setSummary("Choose the screen orientation");        
        generalPrefCat.addPreference(orientationPref);
        
        // A change to this key makes the listener switch the field text colour to the one saved
        // for the new scheme.
        ListPreference colourPref = new ListPreference(this);
        colourPref.setEntries(R.array.colour_scheme_captions);
        colourPref.setEntryValues(R.array.colour_scheme_values);
        colourPref.setDialogTitle("Colour schemes");
        colourPref.setKey("colour_scheme");
        colourPref.setPersistent(true);
        colourPref.setTitle("Colour scheme");
        colourPref.setSummary("Choose your preferred colour scheme");        
        generalPrefCat.addPreference(colourPref);
        
        // The listener copies this value into a key for the current scheme, so each colour scheme
        // keeps its own text colour.
        ListPreference fieldTextColourPref = new ListPreference(this);
        fieldTextColourPref.setEntries(R.array.field_text_colour_captions);
        fieldTextColourPref.setEntryValues(R.array.field_text_colour_values);
        fieldTextColourPref.setDialogTitle("Field text colour");
        fieldTextColourPref.setKey("field_text_colour");
        fieldTextColourPref.setPersistent(true);
        fieldTextColourPref.setTitle("Field text colour");
        fieldTextColourPref.setSummary("Choose the field text colour");        
        generalPrefCat.addPreference(fieldTextColourPref);
        
        ListPreference fieldTextFontPref = new ListPreference(this);
        fieldTextFontPref.setEntries(R.array.field_text_font_captions);
        fieldTextFontPref.setEntryValues(R.array.field_text_font_values);
        fieldTextFontPref.setDialogTitle("Field text font");
        fieldTextFontPref.setKey("field_text_font");
        fieldTextFontPref.setPersistent(true);
        fieldTextFontPref.setTitle("Field text font");
        fieldTextFontPref.setSummary("Choose the field text font");        
        generalPrefCat.addPreference(fieldTextFontPref);

        // No fixed summary is set for grid, datum or precision, because SetSummaries fills them
        // from the stored values on resume and after each change.
        ListPreference gridPref = new ListPreference(this);
        gridPref.setEntries(R.array.grid_captions);
        gridPref.setEntryValues(R.array.grid_values);
        gridPref.setDialogTitle("Grid");
        gridPref.setKey("grid");
        gridPref.setPersistent(true);
        gridPref.setTitle("Grid");
        gridPrefCat.addPreference(gridPref);
      
        ListPreference datumPref = new ListPreference(this);
        // Entries and values come from MxCoordConverter arrays. A stored value is parsed as an int
        // and used to index DatumLongName, so every entry of DatumListIndex must be a valid index
        // there.
        datumPref.setEntries(MxCoordConverter.DatumShortName);
        datumPref.setEntryValues(MxCoordConverter.DatumListIndex);
        datumPref.setDialogTitle("Datum");
        datumPref.setKey("datum_index");
        datumPref.setPersistent(true);
        datumPref.setTitle("Datum");
        gridPrefCat.addPreference(datumPref);
        
        ListPreference precisionPref = new ListPreference(this);
        // The stored value is parsed as an int and used to index mPrecisions when the grid allows
        // a precision choice.
        precisionPref.setEntries(R.array.precision_captions);
        precisionPref.setEntryValues(R.array.precision_values);
        precisionPref.setDialogTitle("Precision");
        precisionPref.setKey("precision");
        precisionPref.setPersistent(true);
        precisionPref.setTitle("Precision");
        gridPrefCat.addPreference(precisionPref);

        CheckBoxPreference fieldSpacePref = new CheckBoxPreference(this);
        fieldSpacePref.setKey("field_spacing");
        fieldSpacePref.setTitle("Field spacing");
        fieldSpacePref.setSummary("Put a space between location fields when displaying grid coordinates");
        gridPrefCat.addPreference(fieldSpacePref);

        ListPreference timePref = new ListPreference(this);
        timePref.setEntries(R.array.time_format_captions);
        timePref.setEntryValues(R.array.time_format_values);
        timePref.setDialogTitle("Time formats");
        timePref.setKey("time_format");
        timePref.setPersistent(true);
        timePref.setTitle("Time format");
        timePref.setSummary("Choose a format to display time fields in");
        formatPrefCat.addPreference(timePref);
                
        ListPreference datePref = new ListPreference(this);
        datePref.setEntries(R.array.date_format_captions);
        datePref.setEntryValues(R.array.date_format_values);
        datePref.setDialogTitle("Date formats");
        datePref.setKey("date_format");
        datePref.setPersistent(true);
        datePref.setTitle("Date format");
        datePref.setSummary("Choose a format to display date fields in");
        formatPrefCat.addPreference(datePref);
                
        ListPreference speedUnitPref = new ListPreference(this);
        speedUnitPref.setEntries(R.array.speed_unit_captions);
        speedUnitPref.setEntryValues(R.array.speed_unit_values);
        speedUnitPref.setDialogTitle("Speed units");
        speedUnitPref.setKey("speed_units");
        speedUnitPref.setPersistent(true);
        speedUnitPref.setTitle("Speed units");
        speedUnitPref.setSummary("Choose the units for speed fields");
        formatPrefCat.addPreference(speedUnitPref);
        
        ListPreference altitudeUnitPref = new ListPreference(this);
        altitudeUnitPref.setEntries(R.array.altitude_unit_captions);
        altitudeUnitPref.setEntryValues(R.array.altitude_unit_values);
        altitudeUnitPref.setDialogTitle("Altitude units");
        altitudeUnitPref.setKey("altitude_units");
        altitudeUnitPref.setPersistent(true);
        altitudeUnitPref.setTitle("Altitude units");
        altitudeUnitPref.setSummary("Choose the units for altitude fields");
        formatPrefCat.addPreference(altitudeUnitPref);
        
        ListPreference distanceUnitPref = new ListPreference(this);
        // Shares the altitude unit captions and values, so distance offers the same choices as
        // altitude.
        distanceUnitPref.setEntries(R.array.altitude_unit_captions);
        distanceUnitPref.setEntryValues(R.array.altitude_unit_values);
        distanceUnitPref.setDialogTitle("Distance units");
        distanceUnitPref.setKey("distance_units");
        distanceUnitPref.setPersistent(true);
        distanceUnitPref.setTitle("Distance units");
        distanceUnitPref.setSummary("Choose the units for distance and accuracy fields");
        formatPrefCat.addPreference(distanceUnitPref);
        
        ListPreference headingPref = new ListPreference(this);
        headingPref.setEntries(R.array.heading_units_captions);
        headingPref.setEntryValues(R.array.heading_units_values);
        headingPref.setDialogTitle("Heading units");
        headingPref.setKey("heading_units");
        headingPref.setPersistent(true);
        headingPref.setTitle("Heading units");
        headingPref.setSummary("Choose the units for compass and heading fields");
        formatPrefCat.addPreference(headingPref);
        
        ListPreference headingDevPref = new ListPreference(this);
        headingDevPref.setEntries(R.array.heading_device_captions);
        headingDevPref.setEntryValues(R.array.heading_device_values);
        headingDevPref.setDialogTitle("Heading device");
        headingDevPref.setKey("heading_device");
        headingDevPref.setPersistent(true);
        headingDevPref.setTitle("Heading device");
        headingDevPref.setSummary("Choose the device to use for compass and heading fields");
        formatPrefCat.addPreference(headingDevPref);
        
        ListPreference northRefPref = new ListPreference(this);
        northRefPref.setEntries(R.array.north_ref_captions);
        northRefPref.setEntryValues(R.array.north_ref_values);
        northRefPref.setDialogTitle("North reference");
        northRefPref.setKey("north_reference");
        northRefPref.setPersistent(true);
        northRefPref.setTitle("North reference");
        northRefPref.setSummary("Choose the north reference to use for compass and heading fields");
        formatPrefCat.addPreference(northRefPref);
        
        CheckBoxPreference geoidPref = new CheckBoxPreference(this);
        geoidPref.setKey("usegeoid");
        geoidPref.setTitle("Adjust altitude");
        geoidPref.setSummary("Apply the geoid value to the altitude");
        formatPrefCat.addPreference(geoidPref);
                
        CheckBoxPreference tenthsPref = new CheckBoxPreference(this);
        tenthsPref.setKey("tenths");
        tenthsPref.setTitle("Show tenths");
        tenthsPref.setSummary("Display speed to one decimal place");
        speedViewPrefCat.addPreference(tenthsPref);
        
        ListPreference speedViewTypePref = new ListPreference(this);
        speedViewTypePref.setEntries(R.array.speed_view_type_captions);
        speedViewTypePref.setEntryValues(R.array.speed_view_type_values);
        speedViewTypePref.setDialogTitle("Display styles");
        speedViewTypePref.setKey("speed_view_type");
        speedViewTypePref.setPersistent(true);
        speedViewTypePref.setTitle("Display style");
        speedViewTypePref.setSummary("Choose a display style");
        speedViewPrefCat.addPreference(speedViewTypePref);
        
        ListPreference altimeterTypePref = new ListPreference(this);
        altimeterTypePref.setEntries(R.array.altimeter_type_captions);
        altimeterTypePref.setEntryValues(R.array.altimeter_type_values);
        altimeterTypePref.setDialogTitle("Altimeter type");
        altimeterTypePref.setKey("altimeter_type");
        altimeterTypePref.setPersistent(true);
        altimeterTypePref.setTitle("Altimeter type");
        altimeterTypePref.setSummary("Choose a altimeter type");
        dialsPrefCat.addPreference(altimeterTypePref);
        
        ListPreference compassTypePref = new ListPreference(this);
        compassTypePref.setEntries(R.array.compass_type_captions);
        compassTypePref.setEntryValues(R.array.compass_type_values);
        compassTypePref.setDialogTitle("Compass type");
        compassTypePref.setKey("compass_type");
        compassTypePref.setPersistent(true);
        compassTypePref.setTitle("Compass type");
        compassTypePref.setSummary("Choose a compass type");
        dialsPrefCat.addPreference(compassTypePref);
        
        ListPreference speedometerTypePref = new ListPreference(this);
        speedometerTypePref.setEntries(R.array.speedometer_type_captions);
        speedometerTypePref.setEntryValues(R.array.speedometer_type_values);
        speedometerTypePref.setDialogTitle("Speedometer type");
        speedometerTypePref.setKey("speedometer_type");
        speedometerTypePref.setPersistent(true);
        speedometerTypePref.setTitle("Speedometer type");
        speedometerTypePref.setSummary("Choose a speedometer type");
        dialsPrefCat.addPreference(speedometerTypePref);
        
        ListPreference travPref = new ListPreference(this);
        travPref.setEntries(R.array.travel_mode_captions);
        travPref.setEntryValues(R.array.travel_mode_values);
        travPref.setDialogTitle("Speedometer limits");
        travPref.setKey("travmode");
        travPref.setPersistent(true);
        travPref.setTitle("Speedometer limit");
        travPref.setSummary("Set the top speed the speedometer dial can display");
        dialsPrefCat.addPreference(travPref);
        
        CheckBoxPreference elapsedTimePref = new CheckBoxPreference(this);
        elapsedTimePref.setKey("elapsedseconds");
        elapsedTimePref.setTitle("Show seconds");
        elapsedTimePref.setSummary("Show seconds on time fields");
        navPrefCat.addPreference(elapsedTimePref);
        
       return root;
    }
    
    /**
     * Sends the delete_aiding_data command to the GPS provider with null extras, then shows a
     * toast. The command's boolean result is not read, so the toast means only that the request
     * was sent. If any call throws, the toast is skipped and nothing is shown.
     */
    private final View.OnClickListener mClearAgpsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The location service is fetched on each click rather than cached.
				LocationManager locationmanager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
				String gps_provider = LocationManager.GPS_PROVIDER;
				locationmanager.sendExtraCommand(gps_provider, "delete_aiding_data", null);
				Toast.makeText(mContext, "Clear AGPS request made", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
    };

    /**
     * Sends force_xtra_injection and then force_time_injection to the GPS provider, both with the
     * same empty Bundle, then shows a toast. If either call throws, the remaining steps are
     * skipped and nothing is shown.
     */
    private final View.OnClickListener mUpdateAgpsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				LocationManager locationmanager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
				String gps_provider = LocationManager.GPS_PROVIDER;
				Bundle bundle = new Bundle();
				locationmanager.sendExtraCommand(gps_provider, "force_xtra_injection", bundle);
				locationmanager.sendExtraCommand(gps_provider, "force_time_injection", bundle);
				Toast.makeText(mContext, "Update AGPS request made", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}			
		}
    };

   
}
