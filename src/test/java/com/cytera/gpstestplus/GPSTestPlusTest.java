/*
 * Drives the GPSTestPlus activity with real touch and key events aimed at computed positions, then
 * checks which view class is the first child of the layout root. Each test starts from cleared
 * default preferences and the day theme, builds the activity through setup and makes it visible.
 * The main looper is idled after every event, so work the activity posts has run before the
 * assertions. Tap positions come from the toolbar_size dimension and fractions of the page size.
 * Beyond paging, the tests cover first-run defaults and a one-time move of legacy history
 * preferences into the location store.
 */
package com.cytera.gpstestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cytera.display.Theme;

import host.ShadowLegacyGpsStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The fixed qualifiers give every run the same portrait screen, so the fractional tap positions
 * below always land on the same controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLegacyGpsStatus.class)
public class GPSTestPlusTest {
    /**
     * Set only by start(), so every helper that reads it needs start() to have run first in the
     * test.
     */
    private GPSTestPlus activity;
    private SharedPreferences prefs;

    @Before
    public void clearState() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the empty preferences are in place before the activity
        // reads them at creation.
        prefs.edit().clear().commit();
        // A static flag outlives a single test, so a night-mode toggle from an earlier test would
        // otherwise leak into the next one.
        Theme.nightMode = false;
    }

    private GPSTestPlus start() {
        ActivityController<GPSTestPlus> controller = Robolectric.buildActivity(GPSTestPlus.class).setup().visible();
        // Runs the messages posted during creation and first layout, so the first page is attached
        // before page() is read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        return activity;
    }

    private ViewGroup root() {
        // Child 0 of the content frame is the activity's own layout; the page is its child 0, and
        // menus are added after it at higher indices.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The page: the first view attached to the root layout
    private String page() {
        return root().getChildAt(0).getClass().getSimpleName();
    }

    private void tap(View view, float x, float y) {
        int[] at = new int[2];
        // Event coordinates are window-based, so the view-local offset is shifted by the view's
        // window position; dispatching through the activity keeps normal hit testing.
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // Down and up share the same down time and are 50 ms apart, which the framework reads as a
        // click rather than a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Draws a frame, as the screen would, so the title bar buttons are placed
    private void frame() {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private float bar() {
        return activity.getResources().getDimension(R.dimen.toolbar_size);
    }

    // Toolbar cell 1..5 along the top (portrait)
    private void toolbar(int cell) {
        View page = root().getChildAt(0);
        // Splits the width into five equal cells and taps the centre of one, halfway down the bar;
        // for example, on a 720 px page cell 1 is at x = 72 and cell 5 at x = 648.
        tap(page, page.getWidth() * (cell - 0.5f) / 5f, bar() / 2);
    }

    // Page button 1..5 in the right-hand column (portrait)
    private void pageButton(int n) {
        View page = root().getChildAt(0);
        float h = page.getHeight() - bar();
        // Taps at 92% of the width, with the height below the bar split into five equal bands;
        // button n is at the centre of band n, so button 1 is at bar + h * 0.1.
        tap(page, page.getWidth() * 0.92f, bar() + h * (n - 0.5f) / 5f);
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnPageOneWalksPagesOpensMenuHelpAboutTogglesNightAndGoesBack() {
        start();
        assertEquals("ControlView2", page());
        pageButton(1);
        assertEquals("ControlView", page());
        pageButton(2);
        assertEquals("MainToolbarView", page());
        pageButton(3);
        assertEquals("MainOverlay", page());
        pageButton(4);
        assertEquals("ScreenEditorView", page());
        pageButton(5);
        assertEquals("SideFieldView", page());
        View grid = root().getChildAt(0);
        // A tap near the bottom-left corner of the last page is expected to go back to page one.
        tap(grid, grid.getWidth() * 0.1f, grid.getHeight() * 0.98f);
        assertEquals("ControlView2", page());

        toolbar(1);
        // Toolbar cell 1 flips night mode while the page stays the same.
        assertTrue(Theme.nightMode);
        assertEquals("ControlView2", page());

        toolbar(5);
        PopupMenu menu = (PopupMenu) root().getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        back();
        // Back closes the open menu and leaves the page in place, rather than navigating.
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("ControlView2", page());

        toolbar(5);
        // Tapping 5 px above the menu's bottom edge hits its last item, which opens help.
        tap(menu, menu.menuRect.centerX(), menu.menuRect.bottom - 5);
        assertEquals("HelpView", page());
        frame();
        View help = root().getChildAt(0);
        tap(help, help.getWidth() - bar() / 2, bar() / 2);
        // The help page's own menu is added as child 2, after the first menu, which is hidden but
        // still attached.
        PopupMenu helpMenu = (PopupMenu) root().getChildAt(2);
        tap(helpMenu, helpMenu.menuRect.centerX(), helpMenu.menuRect.centerY());
        assertEquals("AboutView", page());

        back();
        assertEquals("HelpView", page());
        back();
        assertEquals("ControlView2", page());
        back();
        // With no page left to return to, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsOnTheSavedPage() {
        // A saved page index of 5 selects the same page that pageButton(5) reaches.
        prefs.edit().putInt("current_view", 5).commit();
        start();
        assertEquals("SideFieldView", page());
    }

    @Test
    public void screenStackReturnsInReverseOrderThenToPageOne() {
        start();
        activity.pushScreen(5);
        activity.pushScreen(3);
        activity.popScreen();
        assertEquals("ScreenEditorView", page());
        activity.popScreen();
        assertEquals("SideFieldView", page());
        activity.popScreen();
        // Once the pushed screens are popped, one more pop falls back to page one.
        assertEquals("ControlView2", page());
    }

    @Test
    public void firstRunWritesTheDefaults() {
        start();
        // Preferences were cleared in clearState(), so start() counts as a first run and each key
        // must hold the value written then.
        assertEquals(0, prefs.getInt("property_datum", -1));
        assertEquals(1, prefs.getInt("property_speed_units", -1));
        assertEquals(1, prefs.getInt("property_north_reference", -1));
        assertEquals(8, prefs.getInt("property_day_theme", -1));
        assertEquals(4, prefs.getInt("property_field_accent_colour", -1));
        assertTrue(prefs.getBoolean("property_usegeoid", false));
        assertTrue(prefs.getBoolean("property_small_decimals", false));
        assertTrue(prefs.getBoolean("property_show_glonass_satellites", false));
    }

    @Test
    public void legacyHistoryMovesIntoTheLocationStoreOnce() {
        // Slot 0 has the full set of legacy keys, while slot 3 has only a latitude; after start
        // only slot 0 has been removed.
        prefs.edit().putFloat("history_latitude_0", 51.5f).putFloat("history_longitude_0", -0.125f)
                .putString("history_name_0", "Home").putString("history_notes_0", "front door")
                .putFloat("history_elevation_0", 12f).putLong("history_save_time_0", 1700000000000L)
                .putFloat("history_latitude_3", 48.85f).commit();
        start();
        assertFalse(prefs.contains("history_latitude_0"));
        assertFalse(prefs.contains("history_name_0"));
        assertTrue(prefs.contains("history_latitude_3"));

        // A separate store pointed at the same directory and base name reads back the file that
        // the activity wrote.
        ConfigStore store = new ConfigStore();
        store.dir = activity.getDir("locations", 0).getPath() + "/";
        store.baseName = "My Locations";
        // loadRecord returns 0 when the record is read, and 1 when asked for record 2, which does
        // not exist.
        assertEquals(0, store.loadRecord(1));
        assertEquals("Home", store.name);
        assertEquals("front door", store.notes);
        assertEquals(51.5, store.latitude, 1e-6);
        assertEquals(12.0, store.elevation, 0.01);
        assertEquals(1700000000000L, store.timestamp);
        assertEquals(1, store.loadRecord(2));

        toolbar(4);
        assertEquals("InfoPanel", page());
        ListView list = (ListView) root().getChildAt(1);
        // The count leaves out header and footer rows, so it equals the number of stored records.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        start();
        // A second start still finds one record, because the legacy keys it would copy again were
        // removed on the first run.
        assertEquals(1, store.lastRecord());
    }
}
