/*
 * Builds overlays on a RelativeLayout and takes them down again: each show or open call first
 * closes whatever is up, then adds rows that become either popup-menu entries or panel buttons,
 * depending on which container was just opened. The rows list stays index-aligned with the menu's
 * items or the panel's buttons, so a click's id minus one is taken as the row index, and id 0
 * always closes. Values go through the default SharedPreferences, while screen-editor rows write
 * straight to a Layout's style or align instead. init must run before any show call, since open
 * and openMenu need the context and root.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import com.cytera.location.MxCoordConverter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The panels that the pages' fields and menus open over the page, one at a time. A settings panel
 * is a menu of its settings: a switch is ticked when on and a tap turns it over; a choice opens a
 * submenu of its values with the current one ticked. A new value is saved under its property_ key
 * and APP_EVENT 1 is sent, on which the activity reloads its preferences. The other panels show
 * values. Close, a tap beside the menu, or Back removes the panel.
 */
public class ElementList {
    private Context context;
    private RelativeLayout root;
    private PanelView panel;
    /**
     * The panel and the menu are never open together, since open and openMenu each call close
     * first; the submenu hangs off the menu.
     */
    private PopupMenu menu, submenu;
    /**
     * Remembered so that overlays opened later take the current keep-screen-on state.
     */
    private boolean keepScreenOn;
    /**
     * Index i matches menu item i or panel button i; the list is cleared on every close.
     */
    private final List<Row> rows = new ArrayList<Row>();

    // A setting: its caption, its key and its values' captions (none for a switch)
    private static class Row {
        int caption;
        String key;
        String[] captions;
        /**
         * Stored values, parallel to the captions; null means the position itself is saved.
         */
        String[] values;
        /**
         * Set only for screen-editor rows, which change this Layout instead of a preference.
         */
        Layout item;
    }

    public void init(Context context, RelativeLayout root) {
        this.context = context;
        this.root = root;
    }

    public void invalidateViews() {
        if (panel != null) panel.invalidate();
        if (menu != null) menu.invalidate();
    }

    public void release() {
        close();
        // With root gone, later close calls skip removing views.
        root = null;
    }

    public void setKeepScreenOn(boolean keepOn) {
        keepScreenOn = keepOn;
        if (panel != null) panel.setKeepScreenOn(keepOn);
        if (menu != null) menu.setKeepScreenOn(keepOn);
    }

    // Closes an open submenu, else an open panel; false when there was none
    public boolean handleBack() {
        // Back closes the submenu first and leaves the menu open.
        if (submenu != null) {
            closeSubmenu();
            return true;
        }
        if (panel == null && menu == null) return false;
        close();
        return true;
    }

    private void close() {
        closeSubmenu();
        if (root != null) {
            if (panel != null) root.removeView(panel);
            if (menu != null) root.removeView(menu);
        }
        panel = null;
        menu = null;
        rows.clear();
    }

    private void closeSubmenu() {
        if (submenu != null && root != null) root.removeView(submenu);
        submenu = null;
    }

    /**
     * The close button is added last, and add inserts each setting's button before it, so close
     * stays at the end.
     */
    private PanelView open(int title, int width) {
        close();
        panel = new PanelView(context);
        panel.titleId = title;
        panel.maxWidth = width;
        panel.setKeepScreenOn(keepScreenOn);
        panel.setButtonClickListener(new PanelView.ButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId) {
                // Button id 0 closes the panel; any other id is one more than the row index.
                if (buttonId == 0) close(); else step(buttonId - 1);
            }
        });
        root.addView(panel);
        // Its id of 0 is what the listener treats as close.
        PanelView.Button close = new PanelView.Button(4, 0);
        close.textRes = R.string.button_close;
        panel.buttons.add(close);
        return panel;
    }

    // A settings menu under the toolbar at the right, as the pages place theirs
    private void openMenu() {
        close();
        float border = 2 * context.getResources().getDimension(R.dimen.field_outer_border_size);
        menu = new PopupMenu(context);
        // The top margin clears the toolbar plus two border widths.
        menu.marginTop = context.getResources().getDimension(R.dimen.toolbar_size) + border;
        menu.marginRight = border;
        menu.setKeepScreenOn(keepScreenOn);
        menu.setMenuClickListener(new PopupMenu.MenuClickListener() {
            @Override
            public void onItemClick(int id, boolean state) {
                if (id == 0) close(); else pick(id - 1);
            }
        });
        root.addView(menu);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void choice(int caption, String key, int captions, int values) {
        // A values resource of 0 means there is no values array, so the chosen position itself is
        // stored.
        choice(caption, key, context.getResources().getStringArray(captions),
                values == 0 ? null : context.getResources().getStringArray(values));
    }

    private void choice(int caption, String key, String[] captions, String[] values) {
        Row row = new Row();
        row.caption = caption;
        row.key = key;
        row.captions = captions;
        row.values = values;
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
        if (menu != null) {
            menu.items.add(new MenuEntry(0, ""));
            refresh(rows.size() - 1);
            return;
        }
        PanelView.Button b = new PanelView.Button(5, rows.size());
        b.text = text(row);
        panel.buttons.add(panel.buttons.size() - 1, b);
    }

    // The menu entry of row i: a switch ticked when on, a choice with its value and a submenu mark
    private void refresh(int i) {
        Row row = rows.get(i);
        MenuEntry entry = menu.items.elementAt(i);
        // State 1 or 0 ticks a switch according to its preference, and state 2 marks a choice
        // entry; a switch with no saved preference reads as on.
        entry.state = row.captions == null ? (prefs().getBoolean(row.key, true) ? 1 : 0) : 2;
        entry.text = row.captions == null ? context.getString(row.caption) : text(row);
        menu.invalidate();
    }

    /**
     * A switch flips at once; a choice opens a submenu of its captions beside the menu, with the
     * current value ticked.
     */
    private void pick(int i) {
        final Row row = rows.get(i);
        if (row.captions == null) {
            save(row, 0);
            refresh(i);
            return;
        }
        closeSubmenu();
        submenu = new PopupMenu(context);
        for (int j = 0; j < row.captions.length; j++) {
            submenu.items.add(new MenuEntry(j == index(row) ? 1 : 0, row.captions[j]));
        }
        // Placed down from the menu's top by the row index times the item height, and to the left
        // of the menu by the menu's width.
        submenu.marginTop = menu.menuRect.top + i * context.getResources().getDimension(R.dimen.menu_item_size);
        submenu.marginRight = menu.marginRight + menu.menuWidth;
        submenu.setKeepScreenOn(keepScreenOn);
        final int index = i;
        submenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
            @Override
            public void onItemClick(int id, boolean state) {
                closeSubmenu();
                // Id 0, or a menu that has closed meanwhile, saves nothing; otherwise id - 1 is
                // the chosen position.
                if (id == 0 || menu == null) return;
                save(row, id - 1);
                refresh(index);
            }
        });
        root.addView(submenu);
    }

    /**
     * Editor rows read the item's style or align directly. A preference without a values array
     * stores the position; with one, the stored value is looked up, and an unknown value falls
     * back to position 0. Example: values {"0","5","10"} with 10 stored gives 2.
     */
    private int index(Row row) {
        if (row.item != null) return row.caption == R.string.caption_style ? row.item.style : row.item.align;
        int value = prefs().getInt(row.key, 0);
        if (row.values == null) return value;
        for (int i = 0; i < row.values.length; i++) {
            // Every entry of values must parse as an integer, or parseInt throws.
            if (Integer.parseInt(row.values[i]) == value) return i;
        }
        return 0;
    }

    /**
     * Switches show on or off, editor rows show the bare number, and choices show the caption at
     * the position.
     */
    private String text(Row row) {
        String value;
        if (row.captions == null) {
            value = context.getString(prefs().getBoolean(row.key, true) ? R.string.caption_on : R.string.caption_off);
        } else if (row.item != null) {
            value = String.valueOf(index(row));
        } else {
            // A stored position past the end is clamped to the last caption.
            value = row.captions[Math.min(index(row), row.captions.length - 1)];
        }
        return context.getString(row.caption) + ": " + value;
    }

    // Saves a setting's value (by its position in the list; a switch turns over) and asks the activity to reload
    private void save(Row row, int choice) {
        SharedPreferences.Editor editor = prefs().edit();
        if (row.captions == null) {
            // A switch saves the opposite of its current value (default on), so the choice
            // argument is ignored.
            editor.putBoolean(row.key, !prefs().getBoolean(row.key, true));
        } else {
            editor.putInt(row.key, row.values == null ? choice : Integer.parseInt(row.values[choice]));
        }
        // commit writes synchronously, so the activity sees the new value when it reloads on the
        // broadcast.
        editor.commit();
        Intent intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
        intent.putExtra("event", 1);
        context.sendBroadcast(intent);
    }

    /**
     * A panel button moves its row on to the next value, wrapping round: with 8 styles, style 7
     * steps to 0. Ids past the last row do nothing.
     */
    private void step(int i) {
        if (i >= rows.size()) return;
        Row row = rows.get(i);
        if (row.item != null) {
            int next = (index(row) + 1) % row.captions.length;
            if (row.caption == R.string.caption_style) row.item.style = next; else row.item.align = next;
            // Editor changes go only to the Layout in memory and flag the pages for a redraw; no
            // preference is written.
            Settings.refreshRequired = true;
        } else {
            save(row, row.captions == null ? 0 : (index(row) + 1) % row.captions.length);
        }
        // Button i belongs to row i, because the setting buttons are inserted in row order ahead
        // of the close button.
        panel.buttons.get(i).text = text(row);
        panel.invalidate();
    }

    public void showSettings(int width, int height, boolean portrait) {
        // The order of the rows below is the order of the menu.
        openMenu();
        toggle(R.string.caption_keep_screen_on, "property_backlight");
        toggle(R.string.caption_fullscreen, "property_fullscreen");
        // Rows given a values id of 0 (orientation, speed, distance, time and date) save the
        // caption's position.
        choice(R.string.caption_orientation, "property_screen_orientation", R.array.orientation_captions, 0);
        choice(R.string.caption_day_theme, "property_day_theme", R.array.day_theme_captions, R.array.day_theme_values);
        choice(R.string.caption_night_theme, "property_night_theme", R.array.night_theme_captions, R.array.night_theme_values);
        choice(R.string.caption_accent_colour, "property_field_accent_colour", R.array.field_text_colour_captions, R.array.field_text_colour_values);
        toggle(R.string.caption_snr_accent, "property_snr_use_accent");
        choice(R.string.caption_speed_units, "property_speed_units", R.array.speed_units_names, 0);
        choice(R.string.caption_altitude_units, "property_altitude_units", R.array.altitude_unit_captions, R.array.altitude_unit_values);
        choice(R.string.caption_distance_units, "property_distance_units", R.array.distance_units_names, 0);
        choice(R.string.caption_time_format, "property_time_format", R.array.time_format_captions, 0);
        choice(R.string.caption_date_format, "property_date_format", R.array.date_format_captions, 0);
    }

    public void showPositionDialog(int width, int height, boolean portrait) {
        openMenu();
        choice(R.string.caption_position_format, "property_position_format", R.array.grid_captions, 0);
        // Datum choices use the converter's short names and save each datum's number, so the
        // stored value is not the list position.
        int[] datums = PositionCalc.datums();
        String[] names = new String[datums.length], values = new String[datums.length];
        for (int i = 0; i < datums.length; i++) {
            names[i] = MxCoordConverter.DatumShortName[datums[i]].toString();
            values[i] = String.valueOf(datums[i]);
        }
        choice(R.string.caption_datum, "property_datum", names, values);
        choice(R.string.caption_precision, "property_position_precision", R.array.precision_captions, 0);
        toggle(R.string.caption_spacing, "property_position_spacing");
        toggle(R.string.caption_single_line, "property_position_single_line");
    }

    public void showSpeedDialog(int width, int height, boolean portrait) {
        openMenu();
        choice(R.string.caption_speed_units, "property_speed_units", R.array.speed_units_names, 0);
        toggle(R.string.caption_tenths, "property_tenths");
    }

    public void showAltitudeDialog(int width, int height, boolean portrait) {
        openMenu();
        choice(R.string.caption_altitude_units, "property_altitude_units", R.array.altitude_unit_captions, R.array.altitude_unit_values);
        toggle(R.string.caption_use_geoid, "property_usegeoid");
    }

    public void showAccuracyDialog(int width, int height, boolean portrait) {
        openMenu();
        choice(R.string.caption_distance_units, "property_distance_units", R.array.distance_units_names, 0);
    }

    public void showTimeDialog(int width, int height, boolean portrait) {
        openMenu();
        choice(R.string.caption_time_format, "property_time_format", R.array.time_format_captions, 0);
        choice(R.string.caption_date_format, "property_date_format", R.array.date_format_captions, 0);
    }

    public void showCompassDialog(int width, int height, boolean portrait) {
        openMenu();
        choice(R.string.caption_north_reference, "property_north_reference", R.array.north_ref_captions, R.array.north_ref_values);
        choice(R.string.caption_heading_device, "property_heading_device", R.array.heading_device_captions, R.array.heading_device_values);
        choice(R.string.caption_heading_units, "property_angular_units", R.array.heading_units_captions, R.array.heading_units_values);
    }

    public void showSatelliteFilter(int width, int height, boolean portrait) {
        openMenu();
        String[] systems = {"gps", "glonass", "galileo", "sbas", "qzss", "beidou", "unknown"};
        int[] captions = {R.string.caption_gps, R.string.caption_glonass, R.string.caption_galileo, R.string.caption_sbas,
                R.string.caption_qzss, R.string.caption_beidou, R.string.caption_unknown};
        // Keys are built as property_show_<system>_satellites, one switch per system, in the same
        // order as the filter strip's labels.
        for (int i = 0; i < systems.length; i++) {
            toggle(captions[i], "property_show_" + systems[i] + "_satellites");
        }
    }

    public void openSkyPanel(int width, int height, boolean portrait) {
        open(R.string.title_sky, width).lines.add(context.getString(R.string.msg_sky_values,
                Settings.satellitesInView, Settings.satellitesUsed, Settings.averageSnr));
    }

    // The values of the fix in the chosen formats and units
    public void showDetails(int width, int height, boolean portrait) {
        open(R.string.title_details, width);
        PositionCalc pc = new PositionCalc(Settings.positionFormat, Settings.datum, Settings.positionPrecision,
                Settings.positionSpacing, Settings.positionSingleLine);
        // Uses the same formatting as the position fields, so the panel and the page agree.
        pc.calculate(Settings.hasFix, Settings.latitude, Settings.longitude);
        panel.lines.add(Settings.positionFormatName + ", " + Settings.datumName + ": "
                + (!Settings.hasFix ? "-" : pc.outOfRange ? context.getString(R.string.msg_invalid_datum) : pc.text()));
        panel.lines.add(context.getString(R.string.msg_detail_values, Settings.altitudeText(Settings.altitude),
                Settings.distanceText(Settings.accuracy), Settings.speedText(Settings.speed), Settings.bearingText(Settings.heading),
                Settings.satellitesUsed, Settings.satellitesInView, Settings.averageSnr));
    }

    public void openChartPanel(int width, int height, boolean portrait) {
        open(R.string.title_chart, width).lines.add(context.getString(R.string.msg_chart_values,
                Settings.speedText(Settings.speed), Settings.altitudeText(Settings.altitude), Settings.bearingText(Settings.heading)));
    }

    // The screen editor's list of the layout's items
    public void editLayout(Vector<Layout> items, int width, int height, boolean portrait) {
        open(R.string.title_screen_editor, width);
        for (Layout l : items) {
            // Each line gives the grid values in the order cellOf reads them: row, col, then
            // rowSpan x colSpan.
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
            // The caption arrays are sized for 8 styles and 9 alignments but their entries are
            // left null; only their lengths are used, as the wrap-around count in step.
            row.captions = new String[caption == R.string.caption_style ? 8 : 9];
            // open created a panel rather than a menu, so add makes a button for each row.
            add(row);
        }
    }
}
