package com.cytera.gpstestplus;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.cytera.time.SolarTime;
import com.cytera.ui.Theme;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GPSTestPlus extends Activity {
    private static int currentPage;

    // A list of saved Locations
    private static LocationStore locationStore = new LocationStore();

    private static int appUsageCount = 0;

    private static long lastFixTime = 0l;

    private static final float[] accelerometerValues = new float[3];
    private static final float[] magneticValues = new float[3];
    private static final float[] orientationValues = new float[3];

    private DetailPanel infoView2;
    private ChartPanel chartPanel;
    private ArrowView dialogView;
    private MainToolbarView bottomBar;
    private String tempString;
    private ConfigStore locationListener2 = new ConfigStore();

    /**
     * A Settings view that shows one saved record's fields in an inflated layout, under a title
     * and a single tappable row drawn on the canvas.
     */
    private class LocationDetailsView extends Settings {
        private RectF contentRect;

        private Rect bounds = new Rect();
        private Rect contentBounds = new Rect();

        private View detailsLayout;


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
                Method myMethod = getClass().getMethod("setLayerType",int.class,Paint.class);
                myMethod.invoke(this,View.LAYER_TYPE_SOFTWARE,null);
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

            error = GPSTestPlus.this.locationListener2.loadRecord(index);
            if (error != 0) {

                Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();

            } else {
                // Name
                TextView t = (TextView) detailsLayout.findViewById(R.id.text_name);
                if (t != null)
                    t.setText(GPSTestPlus.this.locationListener2.name);

                // Latitude
                t = (TextView) detailsLayout.findViewById(R.id.text_latitude);
                if (t != null)
                    t.setText(String.format(Locale.UK, "%.6f", GPSTestPlus.this.locationListener2.latitude));

                // Longitude
                t = (TextView) detailsLayout.findViewById(R.id.text_longitude);
                if (t != null)
                    t.setText(String.format(Locale.UK, "%.6f", GPSTestPlus.this.locationListener2.longitude));

                // Grid Ref Type
                t = (TextView) detailsLayout.findViewById(R.id.text_grid);
                if (t != null)
                    t.setText(Settings.gridTypeName);

                // Datum Name
                t = (TextView) detailsLayout.findViewById(R.id.text_datum);
                if (t != null)
                    t.setText(Settings.datumName);

                // Location - encoded based on grid type
                t = (TextView) detailsLayout.findViewById(R.id.text_location);
                if (t != null) {

                    PositionCalc c = new PositionCalc(
                            Settings.gridType,
                            Settings.datum,
                            Settings.coordFormat,
                            Settings.gridSpaced,
                            Settings.gridDigits);
                    c.update(true,
                            GPSTestPlus.this.locationListener2.latitude,
                            GPSTestPlus.this.locationListener2.longitude);

                    String formatted = "";
                    if (!c.invalid) {
                        // Whether to put a space before the third part
                        boolean doSpace = true;
                        // Types 3, 4, 5, 7 and 11 get the space only when gridSpaced is set, type
                        // 8 never gets it, and every other type always does.
                        switch (Settings.gridType) {
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 11:
                                doSpace = false;
                                if (Settings.gridSpaced)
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
                    if (Settings.elevationUnits == 1) // 1 = Meters
                        t.setText(String.format(Locale.UK, "%02.1f %s", GPSTestPlus.this.locationListener2.elevation, getResources().getString(R.string.caption_units_meters_short)));
                    else // otherwise Feet
                        t.setText(String.format(Locale.UK, "%02.1f %s", (GPSTestPlus.this.locationListener2.elevation * 3.2808399), getResources().getString(R.string.caption_units_feet_short)));
                }

                // Accuracy - with Feet/Meters option
                t = (TextView) detailsLayout.findViewById(R.id.text_accuracy);
                if (t != null) {
                    if (Settings.accuracyUnits == 1) // 1 = Meters
                        t.setText(String.format(Locale.UK, "%02.1f %s", GPSTestPlus.this.locationListener2.accuracy, getResources().getString(R.string.caption_units_meters_short)));
                    else // otherwise Feet
                        t.setText(String.format(Locale.UK, "%02.1f %s", (GPSTestPlus.this.locationListener2.accuracy * 3.2808399), getResources().getString(R.string.caption_units_feet_short)));
                }

                // Timestamp
                t = (TextView) detailsLayout.findViewById(R.id.text_savetime);
                if (t != null) {
                    SolarTime s = new SolarTime(GPSTestPlus.this.locationListener2.timestamp);

                    // Date part
                    String doneIt = "";
                    // 1 gives year-month-day, 2 month-day-year, 3 day-name-year, and any other
                    // value day-month-year. Numeric fields are zero-padded, e.g. month 3 becomes
                    // "03".
                    switch (dateOrder) {
                        case 1: // ISO 8601
                            doneIt = String.format(Locale.UK, "%04d-%02d-%02d",
                                    s.year(),
                                    s.month(),
                                    s.day());
                            break;
                        case 3: // Readable
                            SimpleDateFormat f = new SimpleDateFormat("MMM", Locale.UK);
                            Date d = new Date();
                            d.setTime(System.currentTimeMillis());

                            doneIt = String.format(Locale.UK, "%02d-%s-%02d",
                                    s.day(),
                                    f.format(d),
                                    s.year());
                            break;
                        case 2: // USA
                            doneIt = String.format(Locale.UK, "%02d-%02d-%04d",
                                    s.month(),
                                    s.day(),
                                    s.year());
                            break;
                        default: // European
                            doneIt = String.format(Locale.UK, "%02d-%02d-%04d",
                                    s.day(),
                                    s.month(),
                                    s.year());
                    }

                    // Time part, 12 or 24 hour clock
                    int hourPart = s.hour();
                    String timePart;
                    // 12-hour clock: hour 0 becomes 12am, hour 12 stays 12pm, and hour 13 minute 5
                    // becomes "01:05pm".
                    if (LocationDetailsView.clockFormat == 1) {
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
                    t.setText(String.format(Locale.UK, "%s at %s", doneIt, timePart));
                }

                // Notes
                t = (TextView) detailsLayout.findViewById(R.id.text_notes);
                if (t != null)
                    t.setText(GPSTestPlus.this.locationListener2.notes);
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

            layoutContent();

            // Inset by one density unit at the top, left and right; the bottom edge is kept.
            contentRect = insetRect(bounds, true);
            contentRect.top += density;
            contentRect.left += density;
            contentRect.right -= density;

            drawTitle(canvas, contentRect,
                    getResources().getString(R.string.title_location_details),
                    Theme.titleColor, Theme.titleColor, Theme.titleAccentColor, true);

            // Row 1 is drawn pressed only while the finger is over it; hit 1 pops this screen in
            // onTouchEvent.
            if (pressedItem == 1) {
                drawRow(1, 0, true, canvas, contentRect, 4,
                        Theme.buttonColor,
                        Theme.buttonPressedColor,
                        true);
            } else {
                drawRow(1, 0, true, canvas, contentRect, 4,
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
}
