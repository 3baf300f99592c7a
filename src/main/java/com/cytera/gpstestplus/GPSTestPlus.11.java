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
import com.cytera.display.Theme;
import java.util.Locale;

public class GPSTestPlus extends Activity {

    // Static state
    private static int currentPage = 0;
    private static final float[] magneticValues = new float[3];

    private LocationManager locationManager;
    private Sensor orientationSensor;

    private Location lastLocation;

    // Views
    private BackgroundView backgroundView;
    private PageView pageView;
    private CompassView compassView;
    private DetailPanel infoView2;
    private ConfigStore locationListener2 = new ConfigStore();

    private class BackgroundView extends CustomView {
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

            // The rect is reused across draws, but it is refilled on every draw because the view
            // size can change between them.
            bounds.left = 0;
            bounds.right = getWidth();
            bounds.top = 0;
            bounds.bottom = bounds.top + getHeight();
            paint.setColor(Theme.backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);
        }
    }

    private class ControlView extends CustomView {
        public PopupMenu mainMenu;
        public PopupMenu agpsMenu;

        public ControlView(Context context) {
            super(context);

            setupLayouts();
            createMenu(context);
            createAgpsMenu(context);
        }

        private void createMenu(Context context) {
            mainMenu = new PopupMenu(context);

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
                public void onMenuClick(int id, boolean descr) {
                    // Ids follow the entry order above, from 1 for location services to 6 for
                    // help. Case 3 leaves the main menu open so the AGPS submenu appears beside
                    // it.
                    switch (id) {
                        case 1:
                            mainMenu.hide();
                            try {
                                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(intent);
                            } catch (Exception e) {
                                // The intent to start location source settings isn't available.
                            }
                            break;
                        case 2:
                            compassView.showSatelliteFilter(getWidth(), getHeight(), portrait);
                            mainMenu.hide();
                            break;
                        case 3:
                            positionAgpsMenu();
                            break;
                        case 4:
                            mainMenu.hide();

                            if (Settings.shareEnabled) {
                                String englishTemplate = getResources().getString(R.string.msg_share_template_001);
                                // Locale.UK fixes the decimal separator to a dot, whatever the
                                // device locale, so the shared coordinates keep one format.
                                String text = String.format(Locale.UK, englishTemplate, Settings.latitude, Settings.longitude);

                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "GPSTest Location");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(i, "Share..."));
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
                            // The current page is pushed before switching to another screen, as
                            // zones 2, 3 and 4 do. Zones 6 to 10 switch pages without pushing.
                            pushScreen(currentPage);
                            showScreen(11);

                            Intent intent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            intent.putExtra("event", 3);
                            intent.putExtra("position", R.id.help_title_003);
                            MyApp.getInstance().sendBroadcast(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void createAgpsMenu(Context context) {
            agpsMenu = new PopupMenu(context);

            agpsMenu.items.clear();
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_clear_update_agps));
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_clear_agps));
            agpsMenu.items.add(new MenuEntry(0, R.string.menu_item_update_agps));
            agpsMenu.setVisibility(View.GONE);
            agpsMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onMenuClick(int id, boolean descr) {
                    switch (id) {
                        case 1:
                            mainMenu.hide();
                            agpsMenu.hide();
                            try {
                                LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                Bundle b = new Bundle();
                                // Aiding data is deleted before the XTRA and time injections are
                                // forced, so the injected data replaces what was removed.
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", b);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", b);

                                // The return values of sendExtraCommand are not checked. This
                                // toast only means the commands were sent without throwing, and
                                // any exception shows the failure message.
                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_update_agps_request), Toast.LENGTH_SHORT);
                                toast.show();
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_update_agps_failed), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            break;
                        case 2:
                            mainMenu.hide();
                            agpsMenu.hide();
                            try {
                                LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                // Only deletes aiding data, with no injection afterwards.
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_agps_request), Toast.LENGTH_SHORT);
                                toast.show();
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_clear_agps_failed), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            break;
                        case 3: {
                            mainMenu.hide();
                            agpsMenu.hide();
                            try {
                                LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                Bundle b = new Bundle();
                                // Forces injection without deleting existing aiding data first.
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", b);
                                locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", b);

                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_update_agps_request), Toast.LENGTH_SHORT);
                                toast.show();
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(GPSTestPlus.this, getResources().getString(R.string.msg_update_agps_failed), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        break;
                        case 0:
                            mainMenu.hide();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void positionMenu() {
            float inset;
            // The inset is twice the outer border. With a 4px border and a 48px toolbar, the
            // portrait menu is placed 56px from the top and 8px from the right.
            inset = getResources().getDimension(R.dimen.field_outer_border_size) * 2.0f;

            if (portrait) {
                mainMenu.anchorTop = getResources().getDimension(R.dimen.toolbar_size) + inset;
                mainMenu.anchorRight = inset;
                // Exactly one vertical and one horizontal anchor is set in each orientation. The
                // opposite sides are -1.
                mainMenu.anchorBottom = -1;
                mainMenu.anchorLeft = -1;
            } else {
                mainMenu.anchorTop = inset;
                mainMenu.anchorLeft = inset + getResources().getDimension(R.dimen.toolbar_size);
                mainMenu.anchorBottom = -1;
                mainMenu.anchorRight = -1;
            }

            mainMenu.setVisibility(View.VISIBLE);
        }

        private void positionAgpsMenu() {
            float inset;
            inset = getResources().getDimension(R.dimen.field_outer_border_size) * 2.0f;
            if (portrait) {
                // Reads the main menu's rect and width, so the main menu must already have been
                // positioned and shown. Item 3 of the main menu opens this without hiding the main
                // menu. The submenu starts one item height below the main menu's top.
                agpsMenu.anchorTop = mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size);
                // In portrait the submenu sits to the left of the main menu, offset by its width.
                // In landscape it sits to the right of the main menu plus the toolbar.
                agpsMenu.anchorRight = inset + mainMenu.menuWidth;
                agpsMenu.anchorBottom = -1;
                agpsMenu.anchorLeft = -1;
            } else {
                agpsMenu.anchorTop = mainMenu.menuRect.top + getResources().getDimension(R.dimen.menu_item_size);
                agpsMenu.anchorLeft = inset + (mainMenu.menuWidth + getResources().getDimension(R.dimen.toolbar_size));
                agpsMenu.anchorBottom = -1;
                agpsMenu.anchorRight = -1;
            }

            agpsMenu.setVisibility(View.VISIBLE);
        }

        private void setupLayouts() {
            // Cleared first so that calling this again does not duplicate elements.
            portraitElements.clear();

            // Portrait
            Layout.Builder b = new Layout.Builder(10, 20, 0.0F, 0.0F, 72.0F, 100.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(3, 21, 72.0F, 0.0F, 12.0F, 100.0F);
            portraitElements.addElement(b.build());

            b = new Layout.Builder(4, 6, 84.0F, 0.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(6, 7, 84.0F, 20.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(7, 8, 84.0F, 40.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(8, 9, 84.0F, 60.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());
            b = new Layout.Builder(9, 10, 84.0F, 80.0F, 16.0F, 20.0F);
            portraitElements.addElement(b.build());

            // Landscape
            landscapeElements.clear();
            b = new Layout.Builder(10, 20, 0.0F, 0.0F, 100.0F, 72.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(3, 21, 0.0F, 72.0F, 100.0F, 12.0F);
            landscapeElements.addElement(b.build());

            b = new Layout.Builder(4, 6, 0.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(6, 7, 20.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(7, 8, 40.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(8, 9, 60.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
            b = new Layout.Builder(9, 10, 80.0F, 84.0F, 20.0F, 16.0F);
            landscapeElements.addElement(b.build());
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

            // Map touch coordinates onto the flipped layout
            if (portrait) {
                // Touches inside the top toolbar strip keep their raw y. Below it, y is mirrored
                // within the area under the toolbar. With height 1000 and toolbar 100, y 900 maps
                // to 200 and y 150 maps to 950.
                if (flipped && (y > getResources().getDimension(R.dimen.toolbar_size))) {
                    y = getHeight() - y + getResources().getDimension(R.dimen.toolbar_size);
                }
            } else {
                // In landscape the toolbar is the left strip, so only touches to its right are
                // remapped, and only y is mirrored, over the full height. With height 600, y 100
                // maps to 500.
                if (flipped && (x > getResources().getDimension(R.dimen.toolbar_size))) {
                    y = getHeight() - y;
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    lastX = x;
                    lastY = y;
                    dragged = false;

                    pressed = hitTest(x, y);
                    if (elementAt(pressed) != null) {
                        arrowView.start();
                    }

                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Once a gesture counts as a drag, moves stop updating the pressed zone, so a
                    // drag never ends in a button action.
                    if (!dragged) {
                        lastX = x;
                        lastY = y;

                        pressed = hitTest(x, y);
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!dragged) {
                        int dZone = hitTest(x, y);
                        // An action fires only when the finger lifts in the same zone it last
                        // pressed, so sliding off a button cancels it.
                        if (dZone == pressed) {
                            switch (dZone) {
                                case 1:
                                    // The theme is applied before the layout refresh so the redraw
                                    // uses the new colours.
                                    Theme.nightMode = !Theme.nightMode;
                                    Theme.apply();
                                    refreshLayout();
                                    break;

                                case 2:
                                    infoView2.setMode(0);
                                    infoView2.selectedItem = -1;
                                    infoView2.refresh();

                                    pushScreen(currentPage);
                                    showScreen(9);
                                    break;

                                case 3:
                                    // -1 means nothing is selected. Otherwise a stop dialog is
                                    // shown in place of screen 10.
                                    if (selectedIndex == -1) {
                                        pushSettingsToModules();
                                        pushScreen(currentPage);
                                        showScreen(10);
                                    } else {
                                        showStopNavigationDialog(getWidth());
                                    }
                                    break;

                                case 4:
                                    pushSettingsToModules();
                                    pushScreen(currentPage);
                                    showScreen(7);
                                    break;

                                case 5:
                                    // Menu
                                    positionMenu();
                                    break;

                                case 6:
                                    showScreen(1);
                                    break;

                                case 7:
                                    showScreen(4);
                                    break;

                                case 8:
                                    // Screen 14 replaces screen 6 while Settings.selectedIndex is
                                    // -1.
                                    if (Settings.selectedIndex == -1) {
                                        showScreen(14);
                                    } else {
                                        showScreen(6);
                                    }
                                    break;

                                case 9:
                                    showScreen(3);
                                    break;

                                case 10:
                                    showScreen(5);
                                    break;

                                default:
                                    // pressed was last computed from lastX and lastY, so eZone
                                    // equals dZone here. Zones with no numbered action fall back
                                    // to the element type under the touch.
                                    int eZone = hitTest(lastX, lastY);
                                    Layout element = layoutAt(eZone);
                                    if (element != null) {
                                        if (element.type == 10) {
                                            compassView.showCompassPanel(getWidth(), getHeight(), portrait);
                                        }
                                        if (element.type == 3) {
                                            compassView.showSatelliteFilter(getWidth(), getHeight(), portrait);
                                        }
                                    }

                            }
                        }
                    }

                    // Cleared on every release, whether or not an action ran, so no button stays
                    // highlighted.
                    pressed = 0;
                    invalidate();
                    break;

                default:
                    break;
            }

            // true is returned regardless of what super does, because without claiming ACTION_DOWN
            // the view would not receive the MOVE and UP events of the gesture.
            super.onTouchEvent(event);
            return true;
        }
    }
}
