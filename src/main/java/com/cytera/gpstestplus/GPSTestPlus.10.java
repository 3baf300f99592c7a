package com.cytera.gpstestplus;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Toast;
import com.cytera.ui.Theme;
import java.util.Locale;

public class GPSTestPlus extends Activity {

    /**
     * These fields are static, so they belong to the class rather than to one activity instance
     * and keep their values while the process lives.
     */
    private static int currentPage = 0;
    private static final float[] orientationValues = new float[3];
    private LocationManager locationManager;
    private Sensor sensor;
    private Location lastLocation;
    private BackgroundView backgroundView;
    private MainToolbarView mainToolbarView;
    private StatusView statusView;
    private ControlPanelView compassView;
    private InfoView infoView;
    private LocationEditorView infoView2;
    private FieldView fieldView;
    private String currentFileName;
    private GpsData gpsData = new GpsData();

    private class BackgroundView extends CustomView {
        /**
         * The Rect is allocated once and refilled on every draw to avoid creating objects in
         * onDraw.
         */
        private Rect bounds;

        public BackgroundView(Context context) {
            super(context);

            bounds = new Rect();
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
            // The bounds cover the whole view, so the fill paints over everything before the
            // children draw.
            bounds.bottom = bounds.top + getHeight();

            // draw the background
            paint.setColor(Theme.background);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);
        }

    }

    private class MainToolbarView extends CustomView {
        public PopupMenu menu;

        public MainToolbarView(Context context) {
            super(context);

            setupLayouts();

            // setup the menu
            initMenu(context);
        }

        private void initMenu(Context context) {
            // add the menu
            menu = new PopupMenu(context);

            menu.entries.clear();
            menu.entries.add(new MenuEntry(0, R.string.menu_item_share));
            menu.entries.add(new MenuEntry(0, R.string.menu_item_settings));
            menu.entries.add(new MenuEntry(0, R.string.menu_item_help));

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
                            compassView.openSettings(MainToolbarView.this.getWidth(), MainToolbarView.this.getHeight(), MainToolbarView.this.portrait);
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
                menu.left = getResources().getDimension(R.dimen.toolbar_size) + borderSize;
                menu.bottom = borderSize;
                menu.top = -1;
                menu.right = -1;
            } else {
                menu.left = borderSize;
                menu.right = borderSize + getResources().getDimension(R.dimen.toolbar_size);
                menu.top = -1;
                menu.bottom = -1;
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
                    // Each new gesture clears ignoreTouch, so a flag set during an earlier gesture
                    // does not block this one.
                    ignoreTouch = false;

                    pressedId = hitTest(x, y);
                    if (pressableAt(pressedId) != null) {
                        // The hold timer only starts when the element under the finger is
                        // pressable, so plain areas never trigger it.
                        pressTimer.start();
                    }
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    if (!ignoreTouch) {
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
                                    infoView2.setEditMode(0);
                                    infoView2.recordNo = -1;
                                    infoView2.fillNewRecord();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                }
                                case 3: {
                                    // In this view, -1 means there is no navigation target.
                                    // Tapping then opens target selection; otherwise it offers to
                                    // stop the current navigation.
                                    if (navigationTarget == -1) {
                                        // add a navigation target
                                        pushSettingsToModules();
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
                                    pushSettingsToModules();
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
                                    if (Settings.navigationTarget == -1) {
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
                                    if (layout != null && layout.elementType == 19) {
                                        compassView.openChartPanel(getWidth(), getHeight(), portrait);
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
                    if (!ignoreTouch) {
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

        public ScreenEditorView(Context context) {
            super(context);

            // setup the menu views
            initMenu(context);
            initSaveMenu(context);
        }

        private void initMenu(Context context) {
            // add the menu
            menu = new PopupMenu(context);

            menu.entries.clear();
            menu.entries.add(new MenuEntry(0, R.string.menu_item_screen_editor));
            // The first MenuEntry value is its checked state. The HUD item starts out matching
            // hudMode, and layoutMenu resyncs it on every open.
            if (hudMode) {
                menu.entries.add(new MenuEntry(1, R.string.menu_item_hud));
            } else {
                menu.entries.add(new MenuEntry(0, R.string.menu_item_hud));
            }
            menu.entries.add(new MenuEntry(0, R.string.menu_item_share));
            menu.entries.add(new MenuEntry(0, R.string.menu_item_settings));
            menu.entries.add(new MenuEntry(0, R.string.menu_item_help));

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
                            fieldView.allowLayoutChange = true;
                            fieldView.fileName = "dashboard_layout";
                            fieldView.setLayouts(portraitElements, landscapeElements);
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
                            compassView.openSettings(ScreenEditorView.this.getWidth(), ScreenEditorView.this.getHeight(), ScreenEditorView.this.portrait);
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

            saveMenu.entries.clear();
            saveMenu.entries.add(new MenuEntry(0, R.string.menu_item_save_changes));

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
            portraitElements.addElement(new Layout.Builder(32, 20, 0, 0, 50.4f, 100f).setStyle(4).setAlign(2).setPadding(3).build());
            portraitElements.addElement(new Layout.Builder(11, 21, 50.4f, 0f, 33.6f, 50f).setStyle(1).setAlign(2).setPadding(3).build());
            portraitElements.addElement(new Layout.Builder(17, 22, 50.4f, 50f, 33.6f, 50f).setStyle(7).setAlign(2).setPadding(3).build());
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
            landscapeElements.addElement(new Layout.Builder(32, 20, 0, 0, 60f, 84f).setStyle(4).setAlign(2).setPadding(3).build());
            landscapeElements.addElement(new Layout.Builder(11, 21, 60f, 0f, 40f, 42f).setStyle(1).setAlign(2).setPadding(3).build());
            landscapeElements.addElement(new Layout.Builder(17, 22, 60f, 42f, 40f, 42f).setStyle(7).setAlign(2).setPadding(3).build());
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
            MenuEntry entry = menu.entries.elementAt(1);
            // flip the 'checked' view state on or off depending on the 'hudMode'
            if (hudMode) {
                entry.checked = 1;
            } else {
                entry.checked = 0;
            }
            // work out where to place the menu
            float borderSize = getResources().getDimension(R.dimen.field_outer_border_size) * 2;
            if (portrait) {
                menu.left = getResources().getDimension(R.dimen.toolbar_size) + borderSize;
                menu.bottom = borderSize;
                menu.top = -1;
                menu.right = -1;
            } else {
                menu.left = borderSize;
                menu.right = borderSize + getResources().getDimension(R.dimen.toolbar_size);
                menu.top = -1;
                menu.bottom = -1;
            }
            menu.setVisibility(VISIBLE);
        }

        /**
         * Each orientation is checked on its own, so one can keep its layout while the other falls
         * back to the defaults below.
         */
        public void updateLayouts(String fileName) {
            if (!isPortraitUnchanged(currentFileName, fileName)) {
                setupPortraitLayout();
            }
            if (!isLandscapeUnchanged(currentFileName, fileName)) {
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
                    ignoreTouch = false;

                    pressedId = hitTest(x, y);
                    if (pressableAt(pressedId) != null) {
                        pressTimer.start();
                    }
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    if (!ignoreTouch) {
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
                                    infoView2.setEditMode(0);
                                    infoView2.recordNo = -1;
                                    infoView2.fillNewRecord();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                }
                                case 3: {
                                    if (navigationTarget == -1) {
                                        // add a navigation target
                                        pushSettingsToModules();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    } else {
                                        // remove the current navigation target
                                        showStopNavigationDialog(getWidth());
                                    }

                                    break;
                                }
                                case 4: {
                                    pushSettingsToModules();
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
                                    if (Settings.navigationTarget == -1) {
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
                                        switch (layout.elementType) {
                                            case 11:
                                            case 12:
                                            case 34:
                                            case 35:
                                            case 81:
                                            case 83: {
                                                compassView.openPositionPanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 17:
                                            case 18:
                                            case 80: {
                                                compassView.openSpeedPanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 19: {
                                                compassView.openBearingPanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 20: {
                                                compassView.openAltitudePanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 25:
                                            case 26: {
                                                compassView.openSkyPanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 27:
                                            case 28:
                                            case 29:
                                            case 30: {
                                                compassView.openAccuracyPanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 32:
                                            case 84: {
                                                compassView.openTimePanel(getWidth(), getHeight(), portrait);
                                                break;
                                            }
                                            case 33: {
                                                compassView.openSummaryPanel(getWidth(), getHeight(), portrait);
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
                    if (!ignoreTouch) {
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

}
