package com.cytera.gpstestplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The panels that the pages' fields and menus open over the page, one at a time. A settings panel
 * lists its settings; a tap on one steps it to its next value, saves it under its property_ key
 * and sends APP_EVENT 1, on which the activity reloads its preferences. The other panels show
 * values. Close (or Back) removes the panel.
 */
public class ElementList {
    private Context context;
    private RelativeLayout root;
    private PanelView panel;
    private boolean keepScreenOn;
    private final List<Row> rows = new ArrayList<Row>();

    // A setting: its caption, its key and its values' captions (none for a switch)
    private static class Row {
        int caption;
        String key;
        String[] captions;
        String[] values;
        Layout item;
    }

    public void init(Context context, RelativeLayout root) {
        this.context = context;
        this.root = root;
    }

    public void invalidateViews() {
        if (panel != null) panel.invalidate();
    }

    public void release() {
        close();
        root = null;
    }

    public void setKeepScreenOn(boolean keepOn) {
        keepScreenOn = keepOn;
        if (panel != null) panel.setKeepScreenOn(keepOn);
    }

    // Closes an open panel; false when there was none
    public boolean handleBack() {
        if (panel == null) return false;
        close();
        return true;
    }

    private void close() {
        if (panel != null && root != null) root.removeView(panel);
        panel = null;
        rows.clear();
    }

    private PanelView open(int title, int width) {
        close();
        panel = new PanelView(context);
        panel.titleId = title;
        panel.maxWidth = width;
        panel.setKeepScreenOn(keepScreenOn);
        panel.setButtonClickListener(new PanelView.ButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId) {
                if (buttonId == 0) close(); else step(buttonId - 1);
            }
        });
        root.addView(panel);
        PanelView.Button close = new PanelView.Button(4, 0);
        close.textRes = R.string.button_close;
        panel.buttons.add(close);
        return panel;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void choice(int caption, String key, int captions, int values) {
        Row row = new Row();
        row.caption = caption;
        row.key = key;
        row.captions = context.getResources().getStringArray(captions);
        row.values = values == 0 ? null : context.getResources().getStringArray(values);
        add(row);
    }

    private void toggle(int caption, String key) {
        Row row = new Row();
        row.caption = caption;
        row.key = key;
        add(row);
    }

    private void add(Row row) {
        rows.add(row);
        PanelView.Button b = new PanelView.Button(5, rows.size());
        b.text = text(row);
        panel.buttons.add(panel.buttons.size() - 1, b);
    }

    private int index(Row row) {
        if (row.item != null) return row.caption == R.string.caption_style ? row.item.style : row.item.align;
        int value = prefs().getInt(row.key, 0);
        if (row.values == null) return value;
        for (int i = 0; i < row.values.length; i++) {
            if (Integer.parseInt(row.values[i]) == value) return i;
        }
        return 0;
    }

    private String text(Row row) {
        String value;
        if (row.captions == null) {
            value = context.getString(prefs().getBoolean(row.key, true) ? R.string.caption_on : R.string.caption_off);
        } else if (row.item != null) {
            value = String.valueOf(index(row));
        } else {
            value = row.captions[Math.min(index(row), row.captions.length - 1)];
        }
        return context.getString(row.caption) + ": " + value;
    }

    private void step(int i) {
        if (i >= rows.size()) return;
        Row row = rows.get(i);
        if (row.item != null) {
            int next = (index(row) + 1) % row.captions.length;
            if (row.caption == R.string.caption_style) row.item.style = next; else row.item.align = next;
            Settings.refreshRequired = true;
        } else {
            SharedPreferences.Editor editor = prefs().edit();
            if (row.captions == null) {
                editor.putBoolean(row.key, !prefs().getBoolean(row.key, true));
            } else {
                int next = (index(row) + 1) % row.captions.length;
                editor.putInt(row.key, row.values == null ? next : Integer.parseInt(row.values[next]));
            }
            editor.commit();
            Intent intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
            intent.putExtra("event", 1);
            context.sendBroadcast(intent);
        }
        panel.buttons.get(i).text = text(row);
        panel.invalidate();
    }

    public void showSettings(int width, int height, boolean portrait) {
        open(R.string.menu_item_settings, width);
        toggle(R.string.caption_keep_screen_on, "property_backlight");
        toggle(R.string.caption_fullscreen, "property_fullscreen");
        choice(R.string.caption_orientation, "property_screen_orientation", R.array.orientation_captions, 0);
        choice(R.string.caption_speed_units, "property_speed_units", R.array.speed_units_names, 0);
        choice(R.string.caption_altitude_units, "property_altitude_units", R.array.altitude_unit_captions, R.array.altitude_unit_values);
        choice(R.string.caption_distance_units, "property_distance_units", R.array.distance_units_names, 0);
        choice(R.string.caption_time_format, "property_time_format", R.array.time_format_captions, 0);
        choice(R.string.caption_date_format, "property_date_format", R.array.date_format_captions, 0);
    }

    public void showPositionDialog(int width, int height, boolean portrait) {
        open(R.string.title_position, width);
        choice(R.string.caption_position_format, "property_position_format", R.array.grid_captions, 0);
        choice(R.string.caption_precision, "property_position_precision", R.array.precision_captions, 0);
        toggle(R.string.caption_spacing, "property_position_spacing");
    }

    public void showSpeedDialog(int width, int height, boolean portrait) {
        open(R.string.title_speed, width);
        choice(R.string.caption_speed_units, "property_speed_units", R.array.speed_units_names, 0);
    }

    public void showAltitudeDialog(int width, int height, boolean portrait) {
        open(R.string.title_altitude, width);
        choice(R.string.caption_altitude_units, "property_altitude_units", R.array.altitude_unit_captions, R.array.altitude_unit_values);
        toggle(R.string.caption_use_geoid, "property_usegeoid");
    }

    public void showAccuracyDialog(int width, int height, boolean portrait) {
        open(R.string.title_accuracy, width);
        choice(R.string.caption_distance_units, "property_distance_units", R.array.distance_units_names, 0);
    }

    public void showTimeDialog(int width, int height, boolean portrait) {
        open(R.string.title_time, width);
        choice(R.string.caption_time_format, "property_time_format", R.array.time_format_captions, 0);
        choice(R.string.caption_date_format, "property_date_format", R.array.date_format_captions, 0);
    }

    public void showCompassDialog(int width, int height, boolean portrait) {
        open(R.string.title_heading, width);
        choice(R.string.caption_north_reference, "property_north_reference", R.array.north_ref_captions, R.array.north_ref_values);
        choice(R.string.caption_heading_device, "property_heading_device", R.array.heading_device_captions, R.array.heading_device_values);
    }

    public void showSatelliteFilter(int width, int height, boolean portrait) {
        open(R.string.menu_item_satellite_filter, width);
        String[] systems = {"gps", "glonass", "galileo", "sbas", "qzss", "beidou", "unknown"};
        int[] captions = {R.string.caption_gps, R.string.caption_glonass, R.string.caption_galileo, R.string.caption_sbas,
                R.string.caption_qzss, R.string.caption_beidou, R.string.caption_unknown};
        for (int i = 0; i < systems.length; i++) {
            toggle(captions[i], "property_show_" + systems[i] + "_satellites");
        }
    }

    public void openSkyPanel(int width, int height, boolean portrait) {
        open(R.string.title_sky, width).lines.add(context.getString(R.string.msg_sky_values,
                Settings.satellitesInView, Settings.satellitesUsed, Settings.averageSnr));
    }

    public void showDetails(int width, int height, boolean portrait) {
        open(R.string.title_details, width).lines.add(String.format(Locale.UK, "%.6f, %.6f", Settings.latitude, Settings.longitude));
        panel.lines.add(context.getString(R.string.msg_detail_values, Settings.altitude, Settings.accuracy,
                Settings.satellitesUsed, Settings.satellitesInView));
    }

    public void openChartPanel(int width, int height, boolean portrait) {
        open(R.string.title_chart, width).lines.add(context.getString(R.string.msg_chart_values,
                Settings.speed, Settings.altitude, Settings.heading));
    }

    // The screen editor's list of the layout's items
    public void editLayout(Vector<Layout> items, int width, int height, boolean portrait) {
        open(R.string.title_screen_editor, width);
        for (Layout l : items) {
            panel.lines.add(String.format(Locale.UK, "%s: %.0f,%.0f %.0fx%.0f", Settings.itemName(context, l.type), l.row, l.col, l.rowSpan, l.colSpan));
        }
    }

    // The screen editor's properties of one item: a tap steps its style or its alignment
    public void editItem(Layout item, int width, int height, int editFlag, boolean portrait) {
        open(R.string.title_screen_editor, width).lines.add(Settings.itemName(context, item.type));
        for (int caption : new int[] {R.string.caption_style, R.string.caption_align}) {
            Row row = new Row();
            row.caption = caption;
            row.item = item;
            row.captions = new String[caption == R.string.caption_style ? 8 : 9];
            add(row);
        }
    }
}
