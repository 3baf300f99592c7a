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
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cytera.common.Theme;

public class GPSTestPlus extends Activity {

    private class BackgroundView extends CustomView {

        private Rect bounds = new Rect();

        public BackgroundView(Context c) {
            super(c);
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

            // The rectangle is recomputed on every draw, so it tracks size changes. The colour is
            // read each time, so a night-mode toggle shows on the next redraw.
            bounds.left = 0;
            bounds.right = getWidth();
            bounds.top = 0;
            bounds.bottom = bounds.top + getHeight();

            paint.setColor(Theme.backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);
        }
    }

    private class ControlView2 extends CustomView {

        public PopupMenu mainMenu;
        public PopupMenu agpsMenu;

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
            portraitLayout.addElement(new Layout.Builder(0, 20, 0.0f, 0.0f, 17.0f, 50.0f).setGroup(1).build());
            portraitLayout.addElement(new Layout.Builder(1, 21, 0.0f, 50.0f, 17.0f, 50.0f).setGroup(7).build());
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
            landscapeLayout.addElement(new Layout.Builder(0, 20, 0.0f, 0.0f, 25.0f, 36.0f).setGroup(1).build());
            landscapeLayout.addElement(new Layout.Builder(1, 21, 0.0f, 36.0f, 25.0f, 36.0f).setGroup(7).build());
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
                public void onItemClick(int index, boolean sub) {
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
                            compassView.showSatelliteFilter(getWidth(), getHeight(), portrait);
                            mainMenu.hide();
                            break;
                        case 3:
                            // The main menu stays visible here: the submenu is placed relative to
                            // its top and height.
                            positionAgpsMenu();
                            break;
                        case 4:
                            mainMenu.hide();
                            // Sharing uses the stored share coordinates. When sharing is off, only
                            // an error toast is shown.
                            if (Settings.shareEnabled) {
                                GPSTestPlus.this.shareLocation(Settings.shareLatitude, Settings.shareLongitude, getResources().getString(R.string.title_gpstest_location));
                            } else {
                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_share_error), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            break;
                        case 5:
                            mainMenu.hide();
                            compassView.showSettings(getWidth(), getHeight(), portrait);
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
                            MyApp app = MyApp.getInstance();
                            app.sendBroadcast(intent);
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
                public void onItemClick(int index, boolean sub) {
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

                                android.widget.Toast toast = android.widget.Toast.makeText(GPSTestPlus.this, getResources().getString(msg), android.widget.Toast.LENGTH_SHORT);
                                toast.show();
                            } catch (Exception ignore) {
                                int msg = R.string.msg_update_agps_failed;
                                if (index == 2) msg = R.string.msg_clear_agps_failed;
                                if (index == 1) msg = R.string.msg_clear_update_agps_failed;

                                android.widget.Toast toast = android.widget.Toast.makeText(GPSTestPlus.this, getResources().getString(msg), android.widget.Toast.LENGTH_SHORT);
                                toast.show();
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
                mainMenu.marginBottom = gap;
                mainMenu.marginRight = -1;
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
                agpsMenu.marginTop = mainMenu.rect.top + getResources().getDimension(R.dimen.menu_item_size);
                agpsMenu.marginBottom = gap + mainMenu.height;
                agpsMenu.marginRight = -1;
                agpsMenu.marginLeft = -1;
            } else {
                agpsMenu.marginTop = mainMenu.rect.top + getResources().getDimension(R.dimen.menu_item_size);
                agpsMenu.marginLeft = gap + (mainMenu.height + getResources().getDimension(R.dimen.toolbar_size));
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
                if (flipped && y > getResources().getDimension(R.dimen.toolbar_size))
                    y = getHeight() - y + getResources().getDimension(R.dimen.toolbar_size);
            } else {
                // In landscape, the test is on x past the toolbar, but it is y that gets mirrored:
                // with a height of 600, y = 100 becomes 500.
                if (flipped && x > getResources().getDimension(R.dimen.toolbar_size))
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

                    dragged = false;

                    pressedItem = hitTest(x, y);

                    // The press timer only runs when the touch lands on a real item.
                    if (getItem(pressedItem) != null) {
                        pressTimer.start();
                    }

                    invalidate();

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (!dragged) {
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
                    if (!dragged) {
                        // Send button event
                        //
                        int hit = hitTest(x, y);

                        // Releasing over a different item than the one pressed sends no button
                        // event, so sliding off cancels the press.
                        if (hit == pressedItem) {
                            switch (hit) {
                                case 1:
                                    // Theme.refresh runs before refreshLayout so that redrawn
                                    // views pick up the toggled colours.
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.refresh();
                                    GPSTestPlus.this.refreshLayout();
                                    break;
                                case 2:
                                    // The detail view is reset to mode 0 with no record selected
                                    // before it is shown.
                                    infoView2.setMode(0);
                                    infoView2.recordNo = -1;
                                    infoView2.refresh();
                                    GPSTestPlus.this.pushScreen(currentPage);
                                    GPSTestPlus.this.showScreen(9);
                                    break;
                                case 3:
                                    // A route value of -1 opens the screen. Any other value asks
                                    // first whether to stop navigating.
                                    if (gpsRoute == -1) {
                                        GPSTestPlus.this.pushSettingsToModules();
                                        GPSTestPlus.this.pushScreen(currentPage);
                                        GPSTestPlus.this.showScreen(10);
                                    } else {
                                        GPSTestPlus.this.showStopNavigationDialog(getWidth());
                                    }
                                    break;
                                case 4:
                                    GPSTestPlus.this.pushSettingsToModules();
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
                                    if (Settings.gpsRoute == -1) {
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
                                    Layout e = getElement(hitTest(lastX, lastY));
                                    if (e != null) {
                                        if (e.kind == 0) {
                                            GPSTestPlus.this.showGpsStatusDialog(getWidth(), getHeight(), portrait, Settings.displayMode);
                                        }
                                        if (e.kind == 1) {
                                            compassView.showDetails(getWidth(), getHeight(), portrait);
                                        }
                                        if (e.kind == 3) {
                                            compassView.showSatelliteFilter(getWidth(), getHeight(), portrait);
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


    /**
     * Being static, the current page outlives this activity instance for as long as the process
     * lives.
     */
    private static int currentPage = 0;

    private LocationManager locationManager;
    private Sensor orientationSensor;
    private Sensor magneticSensor;

    /**
     * This one array is shared by every instance of the activity.
     */
    private static final float[] magneticValues = new float[3];

    private ConfigStore locationListener2 = new ConfigStore();

    private Location lastLocation;
    private ArrowView arrowView;
    private ElementList compassView;
    private DetailPanel infoView2;

    private BackgroundView backgroundView;
    private Renderer drawer;
}
