package com.cytera.gpstestplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.cytera.display.Theme;
import java.util.Locale;

public class GPSTestPlus extends Activity
{
    /**
     * These fields are static, so they are shared by every instance of this activity in the
     * process and keep their values when the activity is recreated.
     */
    private static final float[] accelerometerValues = new float[3];
    private static LocationStore dateOrder = new LocationStore();
    /**
     * currentPage is the value passed to pushScreen before any screen change.
     */
    private static int currentPage = 0;
    private LocationManager locationManager;
    private Sensor orientationSensor;
    private Location lastLocation;

    private String currentFileName;

    private ConfigStore locationListener2 = new ConfigStore();
    private ElementList compassView;
    // Views
    private BackgroundView backgroundView;
    private DetailPanel infoView2;
    private InfoScreen infoScreen;
    private StatusScreen statusScreen;
    private ListScreen listScreen;

    /**
     * A field view that maps touches to grid cells. Cells 1 to 10 are fixed actions and page
     * changes, and other cells open a dialog chosen by the element type under the finger.
     */
    private class MainFieldView extends CustomView {
        public PopupMenu menu;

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
                public void onMenuItemClick(int menuItemId, boolean wasCancelled) {
                    // The case numbers follow the order the entries are added above: 1 screen
                    // editor, 2 share, 3 settings, 4 help. Reordering the add calls means changing
                    // this switch to match.
                    switch (menuItemId) {
                        case 1:
                            menu.dismiss();
                            // The editor gets a cleared modified flag, the layout name and both
                            // element lists before its screen is shown and edit mode is switched
                            // on.
                            infoView2.modified = false;
                            infoView2.layoutName = "navigation_layout";
                            infoView2.setElements(landscapeElements, portraitElements);
                            // pushScreen receives the page shown before the switch, so it has to
                            // run before showScreen.
                            pushScreen(currentPage);
                            showScreen(13);
                            Settings.editMode = true;
                            invalidateCurrentView();
                            break;
                        case 2:
                            menu.dismiss();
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
                            menu.dismiss();
                            compassView.showSettingsDialog(getWidth(), getHeight(), portrait);
                            break;
                        case 4:
                            menu.dismiss();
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
                menu.menuTop = getResources().getDimension(R.dimen.toolbar_size) + menuMargin;
                menu.menuRight = menuMargin;
                menu.menuBottom = -1f;
                menu.menuLeft = -1f;
            } else {
                menu.menuTop = menuMargin;
                menu.menuLeft = menuMargin + getResources().getDimension(R.dimen.toolbar_size);
                menu.menuBottom = -1f;
                menu.menuRight = -1f;
            }
            // The menu is created GONE and becomes visible only here.
            menu.setVisibility(View.VISIBLE);
        }

        /**
         * Each orientation falls back on its own, so one orientation can come from the stored
         * layout while the other uses the built-in default.
         */
        public void updateItems(String fileName){
            if(!loadLandscapeLayout(currentFileName, fileName)){
                // Fall back to the default landscape layout
                loadLandscapeItems();
            }
            if(!loadPortraitLayout(currentFileName, fileName)){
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
                if (flipped){
                    if (y > getResources().getDimension(R.dimen.toolbar_size)){
                        // In portrait only the area below the toolbar band is mirrored top to
                        // bottom, and the toolbar band keeps its own coordinates. With a height of
                        // 1000 and a toolbar of 100, a touch at y = 900 becomes (1000 - 900) + 100
                        // = 200.
                        y = (getHeight() - y) + getResources().getDimension(R.dimen.toolbar_size);
                    }
                }
            } else {
                if (flipped){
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
                    pressedCell = cellAt(x, y);
                    // The long-press timer starts only when an element is found for the pressed
                    // cell. Cells without one can only be tapped.
                    if (findElement(pressedCell) != null) {
                        longPressTimer.start();
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    // Once a long press has fired, moves no longer update the touch point or the
                    // pressed cell, which leaves the gesture to the long-press handling.
                    if (!longPressed) {
                        touchX = x;
                        touchY = y;
                        pressedCell = cellAt(x, y);
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!longPressed) {
                        int cellId = cellAt(x, y);
                        // An action runs only when the release cell equals pressedCell.
                        // ACTION_MOVE keeps pressedCell in step with the finger until a long press
                        // fires, so after a long press the release does nothing.
                        if (cellId == pressedCell) {
                            switch (cellId) {
                                case 1:
                                    Theme.nightMode = !Theme.nightMode;
                                    // Theme.update runs before refreshLayout so the relayout uses
                                    // the colours for the new mode.
                                    Theme.update();
                                    refreshLayout();
                                    break;
                                case 2:
                                    // The list is scrolled back to the top and its selection
                                    // cleared before screen 9 is shown, so it always opens in that
                                    // state.
                                    listScreen.scrollTo(0);
                                    listScreen.selectedItem = -1;
                                    listScreen.refresh();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                case 3:
                                    // Any navigationTarget other than -1 shows the stop-navigation
                                    // dialog in place of screen 10.
                                    if (navigationTarget != -1){
                                        showStopNavigationDialog(getWidth());
                                    } else {
                                        pushSettingsToModules();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    }
                                    break;

                                case 4:
                                    // pushSettingsToModules runs before the screen change, so the
                                    // screen that opens works with the current settings.
                                    pushSettingsToModules();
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
                                    Layout clickedItem = getElement(cellAt(touchX, touchY));
                                    if (clickedItem != null) {
                                        switch (clickedItem.type) {
                                            case 17:
                                                compassView.showAccuracyDialog(getWidth(), getHeight(), portrait);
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
                                                compassView.showPositionDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 32:
                                                compassView.showAltitudeDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 36:
                                                compassView.showTimeDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 37:
                                            case 38:
                                                compassView.showCompassDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 41:
                                            case 42:
                                                compassView.showSpeedDialog(getWidth(), getHeight(), portrait);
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
                public void onMenuItemClick(int menuItemId, boolean wasCancelled) {
                    // The case numbers follow the add order above: 1 share, 2 settings, 3 help.
                    // The numbering differs from the main view's menu because this one has no
                    // screen editor entry.
                    switch (menuItemId) {
                        case 1:
                            menu.dismiss();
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
                            menu.dismiss();
                            compassView.showSettingsDialog(getWidth(), getHeight(), portrait);
                            break;
                        case 3:
                            menu.dismiss();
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
                menu.menuTop = getResources().getDimension(R.dimen.toolbar_size) + menuMargin;
                menu.menuRight = menuMargin;
                menu.menuBottom = -1f;
                menu.menuLeft = -1f;
            } else {
                menu.menuTop = menuMargin;
                menu.menuLeft = menuMargin + getResources().getDimension(R.dimen.toolbar_size);
                menu.menuBottom = -1f;
                menu.menuRight = -1f;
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
                if (flipped){
                    if (y > getResources().getDimension(R.dimen.toolbar_size)){
                        // Same mirroring as the main view: with a height of 1000 and a toolbar of
                        // 100, y = 900 maps to 200, and touches on the toolbar band keep their
                        // coordinates.
                        y = (getHeight() - y) + getResources().getDimension(R.dimen.toolbar_size);
                    }
                }
            } else {
                if (flipped){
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
                    pressedCell = cellAt(x, y);
                    if (findElement(pressedCell) != null) {
                        longPressTimer.start();
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    if (!longPressed) {
                        touchX = x;
                        touchY = y;
                        pressedCell = cellAt(x, y);
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!longPressed) {
                        int cellId = cellAt(x, y);
                        if (cellId == pressedCell) {
                            switch (cellId) {
                                case 1:
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.update();
                                    refreshLayout();
                                    break;
                                case 2:
                                    listScreen.scrollTo(0);
                                    listScreen.selectedItem = -1;
                                    listScreen.refresh();
                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;
                                case 3:
                                    if (navigationTarget != -1){
                                        showStopNavigationDialog(getWidth());
                                    } else {
                                        pushSettingsToModules();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    }
                                    break;

                                case 4:
                                    pushSettingsToModules();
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
                                    // With Settings.navigationTarget at -1 this cell opens screen
                                    // 14. Any other value opens screen 6.
                                    if (Settings.navigationTarget == -1) {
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
                                    Layout clickedItem = getElement(cellAt(touchX, touchY));
                                    if (clickedItem != null){
                                        switch (clickedItem.type){

                                            case 25:
                                            case 26:
                                                compassView.showHeadingDialog(getWidth(), getHeight(), portrait);
                                                break;

                                            case 27:
                                            case 28:
                                            case 29:
                                            case 30:
                                                compassView.showPositionDialog(getWidth(), getHeight(), portrait);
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

    /**
     * Fills its whole area with the theme background on every draw.
     */
    private class BackgroundView extends CustomView {

        /**
         * Kept as a field so onDraw allocates nothing per frame.
         */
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
            bounds.right = this.getWidth();
            bounds.top = 0;
            bounds.bottom = bounds.top + this.getHeight();

            // Theme.backgroundColor is read at draw time, so a night-mode toggle shows on the next
            // redraw without rebuilding this view.
            paint.setColor(Theme.backgroundColor);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(bounds, paint);
        }
    }

}
