package com.cytera.gpstestplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.format.Time;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cytera.files.DbfFile;
import com.cytera.files.PointFile;
import com.cytera.ui.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

public class GPSTestPlus extends Activity  {

    /**
     * These static fields live as long as the process, so they are shared by every instance of
     * this activity and survive its recreation.
     */
    private static LocationStore dateOrder = new LocationStore();
    private static int currentPage = 0;
    private static long lastTime = 0L;
    private SensorManager sensorManager;
    private RelativeLayout rootLayout;
    private BackgroundView backgroundView;
    private OverlayView overlayView;
    private MainPanel mainPanel;
    private SettingsView compassView;
    private InfoPanel drawer;
    private DialogView dialogView;
    private LocationDatabase locationListener2 = new LocationDatabase();

    private class InfoPanel extends Settings {

        public LocationAdapter listAdapter;                 // ListAdapter for location records
        public ListView listView;                           // ListView for location records

        public PopupMenu mainMenu;                      // Context menu hamburger item
        public PopupMenu editButton;                      // UI Context menu for top bar sort button
        public PopupMenu deleteButton;                      // UI Context menu for settings button
        public PopupMenu cancelButton;                      // UI Context menu for the export format
        public PopupMenu recordMenu;                      // UI Context menu for selected items in the list
        public PopupMenu bottomMenu;                      // UI Context menu for exporting the selection

        private Rect bottomRect;
        private Rect anchorBounds;

        private void buildMainMenu(Context c) {
            // Build the UI context menu for the top-left hamburger item

            mainMenu = new PopupMenu(c);

            mainMenu.items.clear();

            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_delete_locations));
            mainMenu.items.add(new MenuEntry(2, R.string.menu_item_export));

            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_settings));
            mainMenu.items.add(new MenuEntry(0, R.string.menu_item_help));

            // Context menu clicks

            mainMenu.setVisibility(GONE);

            mainMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemSelected(int _id, boolean _state) {

                    switch (_id) {

                        case 1:
                            mainMenu.dismiss();

                            dialogView.titleRes = R.string.title_delete_locations;
                            dialogView.colour = Theme.alertColour;
                            dialogView.type = 2;
                            dialogView.showMessage(R.string.msg_delete_locations, getWidth());

                            dialogView.buttons.clear();
                            dialogView.buttons.add(new ElementView.ButtonBuilder(4, 1).text(R.string.button_cancel).position(0).build());
                            dialogView.buttons.add(new ElementView.ButtonBuilder(4, 2).text(R.string.button_delete).position(1).build());

                            rootLayout.addView(dialogView);

                            // Not cancelable, so the dialog closes only through Cancel or Delete,
                            // and each removes it from the root layout.
                            dialogView.setCancelable(false);
                            dialogView.setButtonClickListener(new PanelView.ButtonClickListener() {
                                @Override
                                public void onButtonClick(int _button) {

                                    if (_button == 1) {
                                        dialogView.close();
                                        rootLayout.removeView(dialogView);
                                    }

                                    if (_button == 2) {

                                        // Delete the location list

                                        if (dateOrder.size() > 0) {
                                            // Clearing and saving are skipped when the store is
                                            // already empty. The dialog closes either way.
                                            locationListener2.clear();
                                            dateOrder.save();
                                        }

                                        dialogView.close();
                                        rootLayout.removeView(dialogView);
                                    }

                                }
                            });
                            break;

                        case 2:
                            // Export is the second item, so the format menu is placed one item
                            // height below the top of this menu, at the Export row.
                            showFormatMenu(mainMenu.anchorRect.top + getResources().getDimension(R.dimen.menu_item_size), mainMenu.anchorHeight);
                            break;

                        case 3:
                            // Open the settings screen

                            mainMenu.dismiss();
                            compassView.show(getWidth(), getHeight(), padding);
                            break;

                        case 4:
                            // Open the help screen

                            mainMenu.dismiss();
                            // The current page is pushed before switching to screen 11, so the
                            // help screen can return to it.
                            pushScreen(currentPage);
                            showScreen(11);

                            // The help position is sent as an extra on the app event broadcast,
                            // with event code 3.
                            Intent broadcastIntent = new Intent("com.cytera.gpstestplus.APP_EVENT");
                            broadcastIntent.putExtra("event", 3);
                            broadcastIntent.putExtra("position", R.id.help_title_009);
                            MyApp.getInstance().sendBroadcast(broadcastIntent);
                            break;

                        default:

                    }

                }
            });
        }

        private void showFormatMenu(float _top, float _height) {

            // Display the format menu

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            // The first argument goes into offsetX. The vertical offset is the anchor height plus
            // twice the border.
            cancelButton.offsetX = _top;
            cancelButton.offsetY = m + _height;
            cancelButton.anchorX = -1;
            cancelButton.anchorY = -1;
            cancelButton.setVisibility(VISIBLE);

        }

        private void buildFormatMenu(Context c) {
            // Build the UI context menu for the export format

            cancelButton = new PopupMenu(c);

            cancelButton.items.clear();

            cancelButton.items.add(new MenuEntry(0, R.string.menu_item_gpx_file));
            cancelButton.items.add(new MenuEntry(0, R.string.menu_item_kml_file));

            // Context menu clicks

            cancelButton.setVisibility(GONE);

            cancelButton.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemSelected(int _id, boolean _state) {

                    switch (_id) {

                        // Export location records to GPX

                        case 1:
                            mainMenu.dismiss();
                            cancelButton.dismiss();

                            // Export must run before clearSelection, because exportKml and
                            // exportGpx read the selection to choose which records to write.
                            // Clearing the selection afterwards and notifying the adapter removes
                            // the selection marks from the list.
                            if (dateOrder.selectedCount() > 0) {
                                recordMenu.dismiss();
                                bottomMenu.dismiss();
                                drawer.exportGpx();
                                dateOrder.clearSelection();
                                listAdapter.notifyDataSetChanged();
                            } else {
                                drawer.exportGpx();
                            }
                            break;

                        // Export location records to KML

                        case 2:
                            mainMenu.dismiss();
                            cancelButton.dismiss();

                            if (dateOrder.selectedCount() > 0) {
                                recordMenu.dismiss();
                                bottomMenu.dismiss();
                                drawer.exportKml();
                                dateOrder.clearSelection();
                                listAdapter.notifyDataSetChanged();
                            } else {
                                drawer.exportKml();
                            }
                            break;

                        // Cancel export

                        case 0:
                            mainMenu.dismiss();
                            break;

                        default:
                    }
                }
            });
        }

        private void showMainMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            // The menu is offset by the toolbar size plus twice the outer border, with anchor
            // values of -1.
            mainMenu.offsetX = m + getResources().getDimension(R.dimen.toolbar_size);
            mainMenu.offsetY = m;
            mainMenu.anchorX = -1;
            mainMenu.anchorY = -1;
            mainMenu.setVisibility(VISIBLE);

        }

        private void buildSortMenu(Context c) {
            // Build the UI context menu for the top bar sort button

            editButton = new PopupMenu(c);

            editButton.items.clear();

            // Sort codes are 3 for name, 0 for distance and 1 for modified. Item order here fixes
            // the click ids (1 name, 2 distance, 3 modified) and the indices used in showSortMenu.
            if (dateOrder.sortOrder == 3) {
                editButton.items.add(new MenuEntry(1, R.string.menu_item_sort_name));
            } else {
                editButton.items.add(new MenuEntry(0, R.string.menu_item_sort_name));
            }

            if (dateOrder.sortOrder == 0) {
                editButton.items.add(new MenuEntry(1, R.string.menu_item_sort_distance));
            } else {
                editButton.items.add(new MenuEntry(0, R.string.menu_item_sort_distance));
            }

            if (dateOrder.sortOrder == 1) {
                editButton.items.add(new MenuEntry(1, R.string.menu_item_sort_modified));
            } else {
                editButton.items.add(new MenuEntry(0, R.string.menu_item_sort_modified));
            }

            // Context menu clicks

            editButton.setVisibility(GONE);

            editButton.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemSelected(int _id, boolean _state) {

                    switch (_id) {

                        // Each choice saves the new order before refreshing the list, so the order
                        // persists.
                        case 1:
                            editButton.dismiss();
                            dateOrder.sortOrder = 3;
                            dateOrder.save();
                            listAdapter.notifyDataSetChanged();
                            break;

                        case 2:
                            editButton.dismiss();
                            dateOrder.sortOrder = 0;
                            dateOrder.save();
                            listAdapter.notifyDataSetChanged();
                            break;

                        case 3:
                            editButton.dismiss();
                            dateOrder.sortOrder = 1;
                            dateOrder.save();
                            listAdapter.notifyDataSetChanged();
                            break;

                        default:

                    }

                }
            });
        }

        private void showSortMenu() {

            // Configure the menu check boxes

            MenuEntry entry;

            // The menu is built once, so the marks are reset on every show from the current
            // sortOrder. elementAt indices 0 to 2 depend on the item order in buildSortMenu.
            entry = editButton.items.elementAt(0);
            if (dateOrder.sortOrder == 3) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }

            entry = editButton.items.elementAt(1);
            if (dateOrder.sortOrder == 0) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }

            entry = editButton.items.elementAt(2);
            if (dateOrder.sortOrder == 1) {
                entry.state = 1;
            } else {
                entry.state = 0;
            }

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            editButton.offsetX = m + getResources().getDimension(R.dimen.toolbar_size);
            editButton.offsetY = m + getResources().getDimension(R.dimen.toolbar_size);
            editButton.anchorX = -1;
            editButton.anchorY = -1;
            editButton.setVisibility(VISIBLE);

        }

        private void buildSettingsMenu(Context c) {
            // Build the UI context menu for the settings button

            deleteButton = new PopupMenu(c);

            deleteButton.items.clear();

            deleteButton.items.add(new MenuEntry(0, R.string.menu_item_settings));
            deleteButton.items.add(new MenuEntry(0, R.string.menu_item_help));

            // Context menu clicks

            deleteButton.setVisibility(GONE);

            deleteButton.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemSelected(int _id, boolean _state) {

                    switch (_id) {

                        case 1:
                            mainMenu.dismiss();
                            compassView.show(getWidth(), getHeight(), padding);
                            break;

                        case 2:
                            deleteButton.dismiss();
                            break;

                        default:

                    }

                }
            });
        }

        private void showSettingsMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            deleteButton.offsetX = m + getResources().getDimension(R.dimen.toolbar_size);
            deleteButton.offsetY = m;
            deleteButton.anchorX = -1;
            deleteButton.anchorY = -1;
            deleteButton.setVisibility(VISIBLE);

        }

        private void buildRecordMenu(Context c) {
            // Build the UI context menu for selected items in the list view

            recordMenu = new PopupMenu(c);

            recordMenu.items.clear();

            recordMenu.items.add(new MenuEntry(0, R.string.menu_item_goto));
            recordMenu.items.add(new MenuEntry(0, R.string.menu_item_share));
            recordMenu.items.add(new MenuEntry(2, R.string.menu_item_export));

            // Context menu clicks

            recordMenu.setVisibility(GONE);

            recordMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemSelected(int _id, boolean _state) {

                    switch (_id) {

                        case 1:
                            // Go to selected record

                            int id = getSelectedId();

                            // The id was read before clearSelection, which would otherwise lose
                            // which record was chosen. A result of -1 means no record could be
                            // identified.
                            recordMenu.dismiss();
                            dateOrder.clearSelection();
                            listAdapter.notifyDataSetChanged();

                            if (id != -1) {
                                // With recordIndex at -1 the record is selected and screen 6 is
                                // shown directly. Otherwise the re-navigate dialog is shown first.
                                if (recordIndex == -1) {
                                    selectSatellite(id);
                                    showScreen(6);
                                } else {
                                    showReNavigateDialog(getWidth(), id);
                                }
                            } else {
                                Toast.makeText(GPSTestPlus.this,
                                        getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 2:
                            // Share selected record

                            id = getSelectedId();

                            recordMenu.dismiss();
                            dateOrder.clearSelection();
                            listAdapter.notifyDataSetChanged();

                            if (id != -1) {
                                // loadRecord returns 0 on success, and only then are latitude,
                                // longitude and label filled for sharing.
                                if (locationListener2.loadRecord(id) == 0) {
                                    shareLocation(locationListener2.latitude, locationListener2.longitude, locationListener2.label);
                                } else {
                                    Toast.makeText(GPSTestPlus.this,
                                            getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(GPSTestPlus.this,
                                        getResources().getString(R.string.msg_get_record_error), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 3:
                            // Export is the third item here, hence two item heights below the top.
                            showFormatMenu(recordMenu.anchorRect.top + 2f * getResources().getDimension(R.dimen.menu_item_size), recordMenu.anchorHeight);
                            break;

                        default:
                    }

                }
            });
        }

        private void showRecordMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            recordMenu.offsetX = m + getResources().getDimension(R.dimen.toolbar_size);
            recordMenu.offsetY = m;
            recordMenu.anchorX = -1;
            recordMenu.anchorY = -1;
            recordMenu.setVisibility(VISIBLE);

        }

        private void buildExportMenu(Context c) {
            // Build the UI context menu for records in the list view

            bottomMenu = new PopupMenu(c);

            bottomMenu.items.clear();

            bottomMenu.items.add(new MenuEntry(2, R.string.menu_item_export));

            // Context menu clicks

            bottomMenu.setVisibility(GONE);

            bottomMenu.setMenuClickListener(new PopupMenu.MenuClickListener() {
                @Override
                public void onItemSelected(int _id, boolean _state) {

                    switch (_id) {

                        // Choose the export format

                        case 1:
                            // Export is the only item, so the format menu lines up with the top of
                            // this menu.
                            showFormatMenu(bottomMenu.anchorRect.top, bottomMenu.anchorHeight);
                            break;

                        default:
                    }

                }
            });
        }

        private void showExportMenu() {

            // Position the menu below the toolbar

            float m = 2f * getResources().getDimension(R.dimen.field_outer_border_size);

            bottomMenu.offsetX = m + getResources().getDimension(R.dimen.toolbar_size);
            bottomMenu.offsetY = m;
            bottomMenu.anchorX = -1;
            bottomMenu.anchorY = -1;
            bottomMenu.setVisibility(VISIBLE);

        }

        // Layout the ListView

        private void layoutListView() {

            // Guards against a call before the list view exists.
            if (listView != null) {
                RelativeLayout.LayoutParams rl;

                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.leftMargin = (int) (2f * margin);
                rl.rightMargin = (int) (2f * margin);
                // The top margin clears the toolbar, the sides get twice the margin, and the list
                // runs to the bottom edge.
                rl.topMargin = (int) (margin + getResources().getDimension(R.dimen.toolbar_size));
                rl.bottomMargin = 0;

                listView.setLayoutParams(rl);
                listView.requestLayout();
            }

        }

        private void exportKml() {

            try {
                // Open the output file and write the header xml

                int error = 0;

                Time UTC = new Time();
                UTC.set(System.currentTimeMillis());

                // Time.month counts from 0, so 1 is added. The year goes through %02d, which only
                // sets a minimum width, so a four-digit year keeps all four digits. The name
                // becomes baseName_YYYYMMDD_HHMMSS.kml, and a second export in the same second
                // reuses the same name.
                File kmlFile = new File(getExternalFilesDir(null), locationListener2.baseName +
                        String.format(Locale.UK, "_%02d%02d%02d_%02d%02d%02d",
                                UTC.year, UTC.month + 1, UTC.monthDay, UTC.hour, UTC.minute, UTC.second) + ".kml");

                OutputStream fstr = new FileOutputStream(kmlFile);

                String s1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                fstr.write(s1.getBytes(), 0, s1.length());

                s1 = "<kml xmlns=\"http://www.opengis.net/kml/2.2\">";
                fstr.write(s1.getBytes(), 0, s1.length());

                s1 = "<Document>";
                fstr.write(s1.getBytes(), 0, s1.length());

                s1 = "<Folder>";
                fstr.write(s1.getBytes(), 0, s1.length());

                // The folder name uses the same timestamp as the file name, with spaces in place
                // of underscores.
                s1 = "<name>" + locationListener2.baseName +
                        String.format(Locale.UK, " %02d%02d%02d %02d%02d%02d",
                                UTC.year, UTC.month + 1, UTC.monthDay, UTC.hour, UTC.minute, UTC.second) + "</name>";
                fstr.write(s1.getBytes(), 0, s1.length());

                // Write the KML records for every location record in the selection list

                boolean selected = dateOrder.selectedCount() > 0;

                // With no record array, the file holds only the header and footer, and success is
                // still reported.
                if (dateOrder.records != null) {

                    DbfFile dbfFile = new DbfFile();
                    PointFile vgfFile = new PointFile();

                    if (dbfFile.open(locationListener2.dir + locationListener2.baseName + ".dbf", "r") != 0) {
                        error = 1;
                    }

                    if (error == 0) {
                        if (vgfFile.open(locationListener2.dir + locationListener2.baseName + ".vgf", "r") != 0) {
                            error = 1;
                        }
                    }

                    if (error == 0) {

                        for (int i = 0; i < dateOrder.records.length; i++) {

                            // When at least one record is selected, only selected records are
                            // exported. When none is selected, every record in the store is
                            // exported.
                            if (!selected || dateOrder.records[i].selected) {

                                // Once error is set, no later placemark is written, but the loop
                                // still runs to the end.
                                if (dbfFile.seek((long) dateOrder.records[i].id) != 0) error = 1;

                                if (error == 0) {

                                    if (vgfFile.seek(dateOrder.records[i].id) != 0) error = 1;

                                    if (error == 0) {

                                        double latitude, longitude, altitude;

                                        // Stored coordinates are fixed-point. latE6 51500000
                                        // becomes 51.5 degrees, and altCm 12340 becomes 123.4
                                        // metres.
                                        latitude = (vgfFile.latE6) / 1e6;
                                        longitude = (vgfFile.lonE6) / 1e6;
                                        altitude = (vgfFile.altCm) / 100.0;

                                        s1 = "<Placemark>";
                                        fstr.write(s1.getBytes(), 0, s1.length());

                                        // CDATA lets the name hold characters such as '&' and '<'
                                        // without escaping.
                                        String s2 = "<name><![CDATA[" + dbfFile.getField(0, true) + "]]></name>";
                                        byte[] b2 = s2.getBytes();
                                        fstr.write(b2, 0, b2.length);

                                        // A null memo writes no description element. A non-null
                                        // memo is written only if it encodes to at least one byte.
                                        String s3 = dbfFile.getMemo(3);
                                        if (s3 != null) {
                                            String s4 = "<description><![CDATA[" + s3 + "]]></description>";
                                            byte[] b4 = s4.getBytes();
                                            if (b4.length > 0) {
                                                fstr.write(b4, 0, b4.length);
                                            }
                                        }

                                        s1 = "<Point>";
                                        fstr.write(s1.getBytes(), 0, s1.length());

                                        // KML puts longitude first, then latitude, then altitude.
                                        // Locale.UK keeps '.' as the decimal point, so a comma
                                        // locale cannot clash with the comma separators. For
                                        // example, lon -0.1275, lat 51.5, alt 123.4 is written as
                                        // "-0.127500,51.500000,123.4".
                                        s1 = "<coordinates>" +
                                                String.format(Locale.UK, "%.6f,%.6f,%.1f", longitude, latitude, altitude) +
                                                "</coordinates>";
                                        fstr.write(s1.getBytes(), 0, s1.length());

                                        s1 = "</Point>";
                                        fstr.write(s1.getBytes(), 0, s1.length());

                                        s1 = "</Placemark>";
                                        fstr.write(s1.getBytes(), 0, s1.length());
                                    }

                                }
                            }
                        }

                        dbfFile.close();
                        vgfFile.close();
                    }
                }

                // Write the KML footer and close the file

                s1 = "</Folder>";
                // The footer is written and the stream closed even after a record error, so the
                // file always ends with closing Folder, Document and kml tags.
                fstr.write(s1.getBytes(), 0, s1.length());

                s1 = "</Document>";
                fstr.write(s1.getBytes(), 0, s1.length());

                s1 = "</kml>";
                fstr.write(s1.getBytes(), 0, s1.length());

                fstr.close();

                // On error the new file is left in place but not scanned, and the user sees the
                // export error message.
                if (error != 0) {

                    Toast.makeText(GPSTestPlus.this,
                            getResources().getString(R.string.msg_export_error) + " " + locationListener2.baseName, Toast.LENGTH_SHORT).show();

                } else {

                    // Get the new file to show up in other apps by scanning it

                    MediaScannerConnection.scanFile(GPSTestPlus.this,
                            new String[]{kmlFile.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                // Nothing waits for the scan, so the success toast can appear
                                // before the scan finishes.
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            }
                    );

                    Toast.makeText(GPSTestPlus.this,
                            locationListener2.baseName + " " + getResources().getString(R.string.msg_export_success), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {

                // Any exception during export shows the same message as the error path above.
                Toast.makeText(GPSTestPlus.this,
                        getResources().getString(R.string.msg_export_error) + " " + locationListener2.baseName, Toast.LENGTH_SHORT).show();

            }
        }
    }

    private class BackgroundView extends CustomView {

        /**
         * Reused on every draw so onDraw allocates nothing.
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

            // Overall background

            bounds.left = 0;
            // Fills the whole view with the theme background before anything else is drawn over
            // it.
            bounds.right = getWidth();
            bounds.top = 0;
            bounds.bottom = bounds.top + getHeight();

            paint.setColor(Theme.backgroundColour);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(bounds, paint);
        }
    }
}
