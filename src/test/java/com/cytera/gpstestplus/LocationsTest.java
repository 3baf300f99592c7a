/*
 * Tests the saved-locations features: adding and editing, sorting, deleting, sharing and
 * exporting, navigating to a target, and keeping an edited dashboard layout. Before each test the
 * preferences, the static navigation target and the activity's static location cache are reset,
 * the cache through reflection. A test-side ConfigStore is pointed at the same directory and base
 * name as the app, so records can be seeded before start() and checked afterwards. Touches advance
 * the main looper's clock, which lets long presses and delayed handlers run. Drawing into a shadow
 * canvas both places the title-bar buttons and records the drawn text the assertions read.
 */
package com.cytera.gpstestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.cytera.location.MxCoordConverter;
import host.ShadowLegacyGpsStatus;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLegacyGpsStatus.class)
public class LocationsTest {
    private ActivityController<GPSTestPlus> controller;
    private GPSTestPlus activity;
    private SharedPreferences prefs;
    /**
     * Shares the app's files through the dir and baseName set in clearState(), so add() seeds
     * records the activity loads on start.
     */
    private ConfigStore store = new ConfigStore();

    @Before
    public void clearState() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().clear().commit();
        // Settings and the activity's location list are static and outlive a single test, so the
        // target and the cached records are reset here.
        Settings.targetRecordNo = -1;
        ((LocationStore) field(null, "locationList")).records = null;
        store.dir = RuntimeEnvironment.getApplication().getDir("locations", 0).getPath() + "/";
        store.baseName = "My Locations";
    }

    private static Object field(Object o, String name) throws Exception {
        // A null object reads a static field of GPSTestPlus; otherwise the field must be declared
        // on the object's own class, because getDeclaredField does not search superclasses.
        Field f = (o == null ? GPSTestPlus.class : o.getClass()).getDeclaredField(name);
        // Needed because the fields read here are not public.
        f.setAccessible(true);
        return f.get(o);
    }

    private void start() {
        controller = Robolectric.buildActivity(GPSTestPlus.class).setup().visible();
        idle(0);
        activity = controller.get();
    }

    private void idle(long ms) {
        // idleFor moves the looper clock forward and runs every message due by then; with 0 only
        // the messages already due are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void add(String name, float lat, float lon, long time) {
        // The fixed arguments are elevation 12 and accuracy 5, and the notes are the name plus "
        // notes", which the export tests search for.
        store.addLocation(lat, lon, 12f, 5f, time, name, name + " notes");
    }

    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View page() {
        return root().getChildAt(0);
    }

    private String shown() {
        return page().getClass().getSimpleName();
    }

    // The topmost shown view of a kind
    private <T extends View> T top(Class<T> kind) {
        // Scans from the last child down because later children are drawn on top; hidden ones are
        // skipped, so a closed menu still attached is not returned.
        for (int i = root().getChildCount() - 1; i >= 0; i--) {
            View v = root().getChildAt(i);
            if (kind.isInstance(v) && v.getVisibility() == View.VISIBLE) return kind.cast(v);
        }
        return null;
    }

    private void touch(View view, float x, float y, long hold) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // Advancing the clock while the finger is down lets the long-press timeout fire; the tests
        // use a 1000 ms hold to select a row.
        idle(hold);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        // The extra 300 ms lets click handling that is posted with a delay finish before the
        // caller asserts.
        idle(300);
    }

    private void tap(View view, float x, float y) {
        touch(view, x, y, 0);
    }

    // Draws a view as a frame would; the canvas's shadow records what was drawn
    private ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow of the canvas records every drawText call, which drawn() and valueAt() read
        // back.
        return Shadow.extract(canvas);
    }

    // The texts a view draws
    private List<String> drawn(View view) {
        ShadowCanvas shadow = draw(view);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    // Where a view draws the first line after a caption: the value of the item with that caption
    private String valueAt(View view, String caption) {
        ShadowCanvas shadow = draw(view);
        // The loop stops one short of the end, so there is always a next event; if the caption is
        // drawn at index 4, the position of event 5 is returned as "x,y", and null if the caption
        // is missing or drawn last.
        for (int i = 0; i + 1 < shadow.getTextHistoryCount(); i++) {
            if (shadow.getDrawnTextEvent(i).text.equals(caption)) {
                return shadow.getDrawnTextEvent(i + 1).x + "," + shadow.getDrawnTextEvent(i + 1).y;
            }
        }
        return null;
    }

    private float bar() {
        return activity.getResources().getDimension(R.dimen.toolbar_size);
    }
    private void toolbar(int cell) {
        tap(page(), page().getWidth() * (cell - 0.5f) / 5f, bar() / 2);
    }

    // Title bar button in slot n counted from the right, after a frame has placed it
    private void titleButton(int slot) {
        // The page is drawn first so the title buttons have their places; slot 0 is the rightmost
        // button at width - 0.5 * bar, and slot 2 is at width - 2.5 * bar.
        drawn(page());
        tap(page(), page().getWidth() - (slot + 0.5f) * bar(), bar() / 2);
    }

    private void menuItem(int n) {
        PopupMenu menu = top(PopupMenu.class);
        // Items are stacked down from menuRect.top, each menu_item_size high, so item n is tapped
        // at the middle of its band: item 1 at top + 0.5 * size.
        tap(menu, menu.menuRect.centerX(), menu.menuRect.top + (n - 0.5f) * activity.getResources().getDimension(R.dimen.menu_item_size));
    }

    private void panelButton(int i) {
        PanelView panel = top(PanelView.class);
        // The panel is drawn first so that its button rects are set before they are read.
        drawn(panel);
        tap(panel, panel.buttons.get(i).rect.centerX(), panel.buttons.get(i).rect.centerY());
    }

    private ListView list() {
        return (ListView) root().getChildAt(1);
    }

    private View row(int i) {
        // Skips the header rows; getChildAt only reaches rows that are laid out on screen.
        return list().getChildAt(list().getHeaderViewsCount() + i);
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        // Subtracting 2 and starting at adapter position 1 assumes exactly one header and one
        // footer; each row's private line1 field holds the name shown.
        for (int i = 0; i < list().getCount() - 2; i++) {
            names.add((String) field(list().getAdapter().getView(i + 1, null, list()), "line1"));
        }
        return names;
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The current time is set on the fix and it is delivered through the shadow
        // LocationManager; idling lets the listeners handle it before the caller reads Settings.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).simulateLocation(l);
        idle(0);
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void toolbarAddSavesTheCurrentLocationAfterCheckingTheInput() {
        start();
        fix(51.5, -0.125);
        toolbar(2);
        assertEquals("LocationEditorView", shown());
        // Toolbar cell 2 opens the editor filled in from the last fix, with the latitude shown to
        // six decimals.
        assertEquals("51.500000", text(R.id.edit_latitude));
        type(R.id.edit_name, " ");
        titleButton(0);
        assertEquals(activity.getString(R.string.msg_format_name_error), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_name, "Pub");
        type(R.id.edit_latitude, "91");
        titleButton(0);
        // A latitude of 91 is out of range, so the location error is shown and nothing is saved.
        assertEquals(activity.getString(R.string.msg_format_location_error), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_latitude, "51.5");
        type(R.id.edit_longitude, "east");
        titleButton(0);
        // A longitude that is not a number also saves nothing; the store still has no records.
        assertEquals(0, store.lastRecord());
        type(R.id.edit_longitude, "-0.125");
        type(R.id.edit_notes, "corner");
        titleButton(0);
        assertEquals("ControlView2", shown());
        assertEquals(0, store.loadRecord(1));
        assertEquals("Pub", store.name);
        assertEquals("corner", store.notes);
        // The saved elevation comes from the current altitude, not from the editor field, which
        // this test never sets.
        assertEquals(Settings.altitude, store.elevation, 0.01);
    }

    @Test
    public void listAddsByHandSelectsByLongPressAndEdits() throws Exception {
        add("Home", 51.5f, -0.125f, 1000);
        start();
        toolbar(4);
        // Slot 2 with no row selected opens an empty editor for a new record, which is appended
        // after the existing one.
        titleButton(2);
        assertEquals("LocationEditorView", shown());
        type(R.id.edit_name, "Barn");
        type(R.id.edit_latitude, "52");
        type(R.id.edit_longitude, "1");
        type(R.id.edit_elevation, "3");
        titleButton(0);
        assertEquals("InfoPanel", shown());
        assertEquals(List.of("Home", "Barn"), names());
        // A 1000 ms press selects the row; the same slot 2 button then opens the editor for that
        // record.
        touch(row(0), 10, 10, 1000);
        titleButton(2);
        assertEquals("Home", text(R.id.edit_name));
        type(R.id.edit_name, "Cottage");
        titleButton(0);
        // Saving an edited record replaces record 1 in place, and the list order stays the same.
        assertEquals(0, store.loadRecord(1));
        assertEquals("Cottage", store.name);
        assertEquals(List.of("Cottage", "Barn"), names());
    }

    @Test
    public void listSortsByNameDistanceAndLastChange() throws Exception {
        add("Paris", 48.8566f, 2.3522f, 3000);
        add("Amsterdam", 52.37f, 4.9f, 1000);
        add("Oxford", 51.75f, -1.25f, 2000);
        start();
        fix(51.5074, -0.1278);
        toolbar(4);
        titleButton(1);
        // Item 1 sorts by name A to Z.
        menuItem(1);
        assertEquals(List.of("Amsterdam", "Oxford", "Paris"), names());
        titleButton(1);
        menuItem(2);
        // Item 2 sorts by distance from the London fix: Oxford is about 80 km away, Paris about
        // 343 km and Amsterdam about 357 km.
        assertEquals(List.of("Oxford", "Paris", "Amsterdam"), names());
        titleButton(1);
        menuItem(3);
        // Item 3 sorts by last change, newest first: Paris was saved at 3000, Oxford at 2000 and
        // Amsterdam at 1000.
        assertEquals(List.of("Paris", "Oxford", "Amsterdam"), names());
        assertEquals(1, prefs.getInt("property_locations_sort_order", -1));
    }

    @Test
    public void tapOpensDetailsInTheChosenUnitsAndFormats() {
        // The save time is 200 days back at 14:05, and the expected date string is built from the
        // same Calendar, so the test passes on any run day.
        Calendar saved = Calendar.getInstance();
        saved.add(Calendar.DAY_OF_YEAR, -200);
        saved.set(Calendar.HOUR_OF_DAY, 14);
        saved.set(Calendar.MINUTE, 5);
        store.addLocation(51.5f, -0.125f, 100f, 10f, saved.getTimeInMillis(), "Home", "front door");
        prefs.edit().putInt("property_altitude_units", 0).putInt("property_distance_units", 1)
                .putInt("property_date_format", 3).putInt("property_time_format", 1).commit();
        start();
        toolbar(4);
        tap(row(0), 10, 10);
        assertEquals("LocationDetailsView", shown());
        assertEquals("Home", text(R.id.text_name));
        assertEquals(activity.getResources().getStringArray(R.array.grid_captions)[0], text(R.id.text_grid));
        assertEquals(MxCoordConverter.DatumLongName[0], text(R.id.text_datum));
        // Altitude units 0 show the 100 m elevation in feet: 100 / 0.3048 = 328.08, shown as
        // 328.1; the accuracy stays in metres.
        assertEquals("328.1 ft", text(R.id.text_elevation));
        assertEquals("10.0 m", text(R.id.text_accuracy));
        // Date format 3 and time format 1 are expected to give day-month name-year and a 12-hour
        // time with am or pm.
        assertEquals(String.format(Locale.UK, "%02d-%s-%d at 02:05pm", saved.get(Calendar.DAY_OF_MONTH),
                new SimpleDateFormat("MMM", Locale.UK).format(saved.getTime()), saved.get(Calendar.YEAR)), text(R.id.text_savetime));
        assertEquals("front door", text(R.id.text_notes));
    }

    @Test
    public void deletesTheSelectionThenAllAfterConfirming() throws Exception {
        add("Home", 51.5f, -0.125f, 1000);
        add("Barn", 52f, 1f, 2000);
        add("Cave", 53f, 2f, 3000);
        start();
        toolbar(4);
        // A long press selects Barn, and slot 1 then deletes only the selected record.
        touch(row(1), 10, 10, 1000);
        titleButton(1);
        assertEquals(List.of("Home", "Cave"), names());
        assertEquals(3, store.loadRecord(2));
        titleButton(0);
        menuItem(1);
        // Button 0 of the confirm panel leaves both remaining records in place.
        panelButton(0);
        assertEquals(2, names().size());
        titleButton(0);
        menuItem(1);
        // Button 1 confirms, and the list and the store are both emptied.
        panelButton(1);
        assertEquals(0, names().size());
        assertEquals(0, store.lastRecord());
    }

    private String exported(String extension) throws Exception {
        // Exactly one file with the extension must exist; its name starts with the store's base
        // name and an underscore.
        File[] files = activity.getExternalFilesDir(null).listFiles((d, n) -> n.endsWith(extension));
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("My Locations_"));
        String content = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The file is deleted after reading, so the next export of the same type is again the only
        // match.
        files[0].delete();
        return content;
    }

    private int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts; for
        // example "x<wpt y<wpt " splits into 3 pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void sharesARecordAndExportsTheListAndTheSelectionAsGpxAndKml() throws Exception {
        add("Home", 51.5f, -0.125f, 1000);
        add("Fish & Chips", 52f, 1f, 2000);
        start();
        toolbar(4);
        titleButton(0);
        menuItem(2);
        // Menu item 2 opens the export choices; item 1 there writes GPX and item 2 writes KML.
        menuItem(1);
        String gpx = exported(".gpx");
        assertTrue(gpx.contains("<wpt lat=\"51.500000\" lon=\"-0.125000\">\n\t<ele>12.0</ele>\n\t<name><![CDATA[Home]]></name>"));
        // CDATA keeps the ampersand in the name literal instead of escaping it.
        assertTrue(gpx.contains("<name><![CDATA[Fish & Chips]]></name>"));
        assertTrue(gpx.contains("<desc><![CDATA[Home notes]]></desc>"));
        assertEquals(2, count(gpx, "<wpt "));
        titleButton(0);
        menuItem(2);
        menuItem(2);
        String kml = exported(".kml");
        // KML coordinates run longitude, latitude, elevation, with six decimals for the position
        // and one for the elevation.
        assertTrue(kml.contains("<Placemark><name><![CDATA[Home]]></name><description><![CDATA[Home notes]]></description>"
                + "<Point><coordinates>-0.125000,51.500000,12.0</coordinates></Point></Placemark>"));
        assertEquals(2, count(kml, "<Placemark>"));
        assertTrue(kml.endsWith("</Folder></Document></kml>"));

        touch(row(1), 10, 10, 1000);
        titleButton(0);
        // With a row selected, menu item 3 exports only the selection, so the file has one
        // placemark.
        menuItem(3);
        menuItem(2);
        kml = exported(".kml");
        assertEquals(1, count(kml, "<Placemark>"));
        assertTrue(kml.contains("Fish & Chips"));
        touch(row(0), 10, 10, 1000);
        titleButton(0);
        menuItem(2);
        // With Home selected, menu item 2 starts a chooser; the share intent it wraps is taken
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Home", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My location: 51.500000, -0.125000", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void navigatePicksATargetShowsItsDistanceAndBearingKeepsItAcrossRestartsAndStops() {
        add("Paris", 48.8566f, 2.3522f, 1000);
        prefs.edit().putInt("property_north_reference", 0).commit();
        start();
        fix(51.5074, -0.1278);
        toolbar(3);
        // Toolbar cell 3 opens a list of targets, and tapping a row starts navigation to it.
        tap(row(0), 10, 10);
        assertEquals("MainFieldView", shown());
        // A fix delivered after the target is chosen supplies the distance and bearing that the
        // field view draws.
        fix(51.5074, -0.1278);
        List<String> texts = drawn(page());
        assertTrue(texts.contains("Paris"));
        assertTrue(texts.contains(String.format(Locale.UK, "%.1f km", Settings.targetDistance / 1000)));
        // With north reference 0 the bearing from London to Paris is about 148 degrees, shown with
        // the compass point SSE.
        assertTrue(texts.contains("148\u00b0 SSE"));

        controller.pause().stop().destroy();
        Settings.targetRecordNo = -1;
        // Settings is cleared to bogus values so the next checks can only pass if the target is
        // read back from preferences on start.
        Settings.targetLatitude = 999;
        start();
        assertEquals("MainFieldView", shown());
        assertEquals(1, Settings.targetRecordNo);
        assertEquals(48.8566, Settings.targetLatitude, 1e-5);

        toolbar(3);
        // With a target set, toolbar cell 3 opens a panel whose button 1 stops navigation and goes
        // back to the overlay page.
        panelButton(1);
        assertEquals(-1, Settings.targetRecordNo);
        assertEquals("MainOverlay", shown());
    }

    @Test
    public void goToAnotherRecordAsksToNavigateAgain() {
        add("Paris", 48.8566f, 2.3522f, 1000);
        add("Oxford", 51.75f, -1.25f, 2000);
        start();
        toolbar(4);
        touch(row(0), 10, 10, 1000);
        titleButton(0);
        menuItem(1);
        // With no target set, menu item 1 starts navigating to the selected record at once.
        assertEquals("Paris", Settings.targetName);
        toolbar(4);
        touch(row(1), 10, 10, 1000);
        titleButton(0);
        menuItem(1);
        assertEquals("Paris", Settings.targetName);
        // A target already exists, so a panel asks first; button 1 replaces Paris with Oxford.
        panelButton(1);
        assertEquals("Oxford", Settings.targetName);
        assertEquals("MainFieldView", shown());
    }

    @Test
    public void distanceAndBearingToTheTargetAreTrueOrMagnetic() {
        add("Paris", 48.8566f, 2.3522f, 1000);
        prefs.edit().putInt("property_target_record_no", 1).putInt("property_north_reference", 0).commit();
        start();
        fix(51.5074, -0.1278);
        // London to Paris is about 343.5 km, at a true bearing of about 148.1 degrees.
        assertEquals(343.5, Settings.targetDistance / 1000, 0.5);
        assertEquals(148.1, Settings.targetBearing, 0.2);
        prefs.edit().putInt("property_north_reference", 1).commit();
        // The broadcast with event 1 makes the activity take the new north reference from the
        // preferences.
        activity.sendBroadcast(new Intent("com.cytera.gpstestplus.APP_EVENT").putExtra("event", 1));
        fix(51.5074, -0.1278);
        assertTrue(Settings.declination != 0);
        // A magnetic bearing is the true bearing minus the declination, wrapped into 0 to 360; a
        // declination of 1.5 gives 146.6, and the + 360 keeps the result positive if the
        // declination is larger than the bearing.
        assertEquals((148.1 - Settings.declination + 360) % 360, Settings.targetBearing, 0.2);
        fix(48.8566, 2.3522);
        // A fix at the target's own position gives a distance of 0, within 1 m.
        assertEquals(0, Settings.targetDistance, 1);
    }

    private static String describe(Vector<Layout> items) {
        StringBuilder b = new StringBuilder();
        for (Layout l : items) {
            // Flattens each layout's fields into one string so two vectors can be compared by
            // content; the %.2f format hides rounding differences in the float positions.
            b.append(String.format(Locale.UK, "%d %d %d %d %.2f %.2f %.2f %.2f;", l.type, l.touchIndex, l.style, l.align, l.row, l.col, l.rowSpan, l.colSpan));
        }
        return b.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screenEditorKeepsItsLayoutAcrossPauseSavesItAsDbfAndTheDashboardDrawsItAlsoAfterAStart() throws Exception {
        // Saved page 3 is the dashboard, a CustomView whose element 20 starts with style 4.
        prefs.edit().putInt("current_view", 3).commit();
        start();
        assertEquals(4, ((CustomView) page()).elementAt(20).style);
        String time = activity.getString(R.string.title_time);
        // The drawn position of the time value, used to tell whether the edited layout has changed
        // the dashboard.
        String before = valueAt(page(), time);
        toolbar(5);
        menuItem(1);
        assertEquals("ScreenEditorView2", shown());
        drawn(page());
        // Tapping the left middle of the editor picks an item whose panel shows the time caption
        // in its first line.
        tap(page(), page().getWidth() * 0.25f, page().getHeight() * 0.5f);
        PanelView panel = top(PanelView.class);
        assertEquals(activity.getString(R.string.title_time), panel.lines.get(0));
        panelButton(0);
        panelButton(1);
        panelButton(panel.buttons.size() - 1);

        // Recreating the activity checks that the unsaved edits survive a restart of the activity.
        controller.recreate();
        activity = controller.get();
        idle(0);
        Vector<Layout> edited = (Vector<Layout>) field(page(), "portraitItems");
        assertEquals(5, edited.get(0).style);
        assertEquals(3, edited.get(0).align);
        titleButton(0);
        assertEquals("ScreenEditorView", shown());
        String after = valueAt(page(), time);
        assertNotEquals(before, after);
        // Saving from title slot 0 writes the portrait layout to a .dbf file in the layouts
        // directory.
        assertTrue(new File(activity.getDir("layouts", 0), "dashboard_layout_p.dbf").exists());
        assertEquals(describe(edited), describe(((CustomView) page()).portraitElements));
        // The landscape layout is saved too and must have the same number of elements as the
        // editor's copy.
        assertEquals(((CustomView) page()).landscapeElements.size(), ((Vector<?>) field(field(activity, "screenEditorView"), "landscapeItems")).size());

        controller.pause().stop().destroy();
        start();
        // A full stop and a fresh start load the same layout again and draw the time value at the
        // same place.
        assertEquals(describe(edited), describe(((CustomView) page()).portraitElements));
        assertEquals(after, valueAt(page(), time));
    }
}
