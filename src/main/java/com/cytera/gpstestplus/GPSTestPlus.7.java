package com.cytera.gpstestplus;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cytera.data.DataStore;
import com.cytera.files.DbfFile;
import com.cytera.files.PointFile;
import com.cytera.theme.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

public class GPSTestPlus extends Activity {

    private RelativeLayout rootLayout;
    private BackgroundView backgroundView;

    private com.cytera.gpstestplus.ArrowView dialogView;
    private MainToolbarView bottomBar;

    private LocationEditor editorView;
    private SummaryView chartView;

    private String currentFileName;

    private ConfigStore configStore = new ConfigStore();
    private DataStore dataStore = new DataStore();

    /**
     * Static, so the store and the page and fix values below outlive a single activity instance
     * and are shared by every instance.
     */
    private static LocationStore locationStore = new LocationStore();

    // Current screen shown.

    private static int currentPage = 0;
    private static long lastFixTime = 0;

    // Panel listing the saved locations.

    private class InfoPanel extends PanelView {
        public ListView listView;				// Scrollable list of locations.
        public LocationAdapter listAdapter;
        private Boolean listReady;

        private Rect anchorBounds;

        private RectF contentRect;
        private Rect bottomRect;
        public PopupMenu extraMenu;
        public PopupMenu itemMenu;
        public PopupMenu bottomMenu;

        public PopupMenu editButton;
        public PopupMenu deleteButton;
        public PopupMenu cancelButton;

        public void deleteSelected(){
            // When items is null there is nothing to delete and the file is not opened.
            if( locationStore.items != null ) {
                DbfFile dbfFile = new DbfFile();
                dbfFile.open(configStore.folder + configStore.fileName + ".dbf", "rws");
                for(int i = 0; i < locationStore.items.length; i++){
                    if(locationStore.items[i].selected == true){
                        locationStore.items[i].deleted = true;
                        // Each selected record is read, marked deleted and written back under the
                        // same id. The in-memory item is flagged as deleted too.
                        dbfFile.readRecord(locationStore.items[i].id);
                        dbfFile.markDeleted();
                        dbfFile.writeRecord(locationStore.items[i].id);
                    }
                }
                dbfFile.close();
                // The store is refreshed once, after the file is closed, and only then is the
                // adapter told. The list therefore redraws from the refreshed data.
                locationStore.refresh();
                listAdapter.notifyDataSetChanged();
            }
        }

        public void setNavigateMode(boolean activate)
        {
            // True selects the navigate layout in onDraw and the navigate wording of the
            // empty-list message. In this mode long-click selection and its handler are removed,
            // so a click always navigates.
            listReady = activate;
            if( activate ) {
                // Long clicks toggle selection only outside navigate mode.
                listView.setLongClickable(false);
            } else {
                listView.setLongClickable(true);
            }

            // Assign long click event handlers.
            if( activate ) {
                listView.setOnItemLongClickListener( null );
            } else {
                listView.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                                // Toggle selection of the given item.
                                locationStore.items[position - 1].selected = !locationStore.items[position - 1].selected;
                                listAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                );
            }

            // Assign click event handlers.
            if( activate ) {
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                // The list position runs one ahead of the store index, so position
                                // 1 opens items[0]. The store id, not the index, is passed on.
                                selectLocation(locationStore.items[position - 1].id);
                                navigateTime = System.currentTimeMillis();
                                showScreen(6);
                            }
                        }
                );
            } else {
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // If we have a selection, click will select also.
                                if( locationStore.selectedCount()  > 0 ){
                                    // With at least one item selected, a plain click toggles
                                    // selection just as a long click does. Only with nothing
                                    // selected does it open the item. The position is one ahead of
                                    // the index here as well.
                                    locationStore.items[position - 1].selected =  ! locationStore.items[position - 1].selected;
                                    listAdapter.notifyDataSetChanged();
                                } else {
                                    // Show the item.
                                    chartView.setLocation( locationStore.items[position - 1].id );

                                    // The current page is pushed before switching so that
                                    // popScreen (button 1) returns to this list.
                                    pushScreen(currentPage);
                                    showScreen(8);
                                }
                            }
                        }
                );
            }
        }

        /**
         * Returns the id of the first selected item, or -1 when nothing is selected or items is
         * null.
         */
        public int getSelectedId(){

            if( locationStore.items != null ) {
                for (int n = 0; n < locationStore.items.length; n++) {
                    if (locationStore.items[n].selected == true) {
                        return locationStore.items[n].id;
                    }
                }
            }
            return -1;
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

            // Set panel and list rectangles.

            anchorBounds.left = 0;
            // Every edge of both rectangles is reassigned on each draw, so the padding inset
            // applied to bottomRect further down does not build up from frame to frame.
            anchorBounds.right = getWidth();
            anchorBounds.top = 0;
            anchorBounds.bottom = anchorBounds.top + getHeight();

            bottomRect.left = anchorBounds.left;
            bottomRect.right = anchorBounds.right;
            // The list and message area starts one toolbar height below the top, leaving room for
            // the title row.
            bottomRect.top = (int)(anchorBounds.top + getResources().getDimension(R.dimen.toolbar_size));
            bottomRect.bottom = anchorBounds.bottom;

            // Draw background rectangle for info panel.

            if( locationStore.count() > 0 ){
                paint.setColor(Theme.panelColor);
            }else{
                paint.setColor(Theme.panelEmptyColor);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect( anchorBounds, paint);

            refreshLayout();

            // Render content area.

            if(listReady){

                // G L Y P H S

                contentRect = getTitleRect(anchorBounds, true);
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  M E N U
                drawTitle(canvas, contentRect,
                        getResources().getString( R.string.title_navigate ),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );


                // M E N U  B U T T O N S

                if( pressedButton == 1 ) {
                    // Each button is drawn pressed only while pressedButton holds its id. These
                    // ids must match the cases in onTouchEvent. Navigate mode shows only buttons 1
                    // to 3.
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 2 ) {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 3 ) {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

            }else if( locationStore.selectedCount()  == 0 )
            {
                // G L Y P H S

                contentRect = getTitleRect( anchorBounds, true );
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  B U T T O N S

                drawTitle( canvas, contentRect,
                        getResources().getString( R.string.title_locations),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );

                // M E N U  B U T T O N S

                if( pressedButton == 1 ) {
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(1, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 2 ) {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(2, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 3 ) {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(3, 1, false, canvas, contentRect, 10,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                // The add button (4) appears only when nothing is selected.
                if( pressedButton == 4 ) {
                    drawButton(4, 2, false, canvas, contentRect, 11,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(4, 2, false, canvas, contentRect, 11,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

            }else if( locationStore.selectedCount() == 1 ){

                // G L Y P H S

                contentRect = getTitleRect( anchorBounds, true );
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  B U T T O N S

                drawTitle( canvas, contentRect,
                        String.format( Locale.UK , "%d", locationStore.selectedCount() ),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );

                // M E N U  B U T T O N S

                if( pressedButton == 5 ) {
                    // With a selection the title shows the selected count. Locale.UK keeps its
                    // digits independent of the device locale.
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 6 ) {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 7 ) {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                // Edit (9) is offered only for a single selection because it acts on one id.
                if( pressedButton == 9 ) {
                    drawButton(9, 2, false, canvas, contentRect, 9,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(9, 2, false, canvas, contentRect, 9,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

            }else {

                // G L Y P H S

                contentRect = getTitleRect( anchorBounds, true );
                contentRect.top += padding;
                contentRect.left += padding;
                contentRect.right -= padding;

                // T I T L E  A N D  B U T T O N S

                drawTitle( canvas, contentRect,
                        String.format( Locale.UK , "%d", locationStore.selectedCount() ),
                        Theme.titleColor,Theme.titleColor,Theme.titleShadowColor, true );

                // M E N U  B U T T O N S

                if( pressedButton == 5 ) {
                    // With several items selected the layout matches the single-selection one, but
                    // without edit.
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(5, 0, true, canvas, contentRect, 4,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }

                if( pressedButton == 6 ) {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(6, 0, false, canvas, contentRect, 0,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
                if( pressedButton == 7 ) {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, true);
                } else {
                    drawButton(7, 1, false, canvas, contentRect, 6,
                            Theme.buttonColor, Theme.buttonPressedColor, false);
                }
            }

            // Pads the list and message area on every side. For example, padding 8 turns a
            // 480-wide rect into 464.
            bottomRect.inset( (int)padding, (int)padding );

            // Render list view.

            if( locationStore.count() > 0) {
                // Show list view.
                listView.setVisibility(VISIBLE);

            }else{
                // With no items the list is hidden and a message is drawn with its own add button,
                // id 20. onTouchEvent handles that id together with button 4.
                listView.setVisibility(GONE);

                if( listReady ){
                    drawMessage(20, canvas, bottomRect, 13, Theme.messageColor,
                            R.string.msg_no_locations_nav, R.string.button_add_location );
                }else {
                    drawMessage(20, canvas, bottomRect, 13, Theme.messageColor,
                            R.string.msg_no_locations, R.string.button_add_location );

                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // User touches the panel.

            float eventX = event.getX();
            float eventY = event.getY();

            int itemTouched = 0;

            switch( event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The pressed state follows the finger, so the button currently under it is
                    // drawn highlighted.
                    pressedButton = getButtonAt(eventX, eventY);
                    // Tell the framework to redraw our view.
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:

                    itemTouched = getButtonAt( eventX, eventY );
                    // An action fires only when the finger lifts on the same button it was last
                    // pressed or moved onto. Sliding off a button before lifting cancels it.
                    if( itemTouched == pressedButton ){
                        switch( itemTouched ) {

                            case 1:
                                popScreen();
                                break;
                            case 2:
                                // Button 2 opens settings in navigate mode and the main menu
                                // otherwise.
                                if( listReady ) {

                                    showSettingsMenu();

                                }else{

                                    showMainMenu();
                                }
                                break;
                            case 3:
                                showSortMenu();
                                break;

                            // The toolbar add button (4) and the add button inside the empty-list
                            // message (20) share one path. It opens the editor in mode 1 with id
                            // -1 and cleared fields.
                            case 4:

                            case 20:
                                editorView.setMode(1);
                                editorView.locationId = -1;
                                editorView.clearFields();
                                pushScreen(currentPage);
                                showScreen(9);
                                break;
                            case 5:
                                locationStore.clearSelection();
                                listAdapter.notifyDataSetChanged();
                                break;
                            case 6:
                                // Button 6 opens the record menu for exactly one selection and the
                                // export menu for several. With nothing selected it does nothing.
                                if( locationStore.selectedCount() == 1 ){
                                    showRecordMenu();
                                }else if( locationStore.selectedCount()  > 1 ){
                                    showExportMenu();
                                }
                                break;
                            case 7:
                                deleteSelected();
                                break;
                            case 9:
                                // Edit mode 2 takes the first selected id. Button 9 is drawn only
                                // when exactly one item is selected, so that id is the one the
                                // user picked.
                                editorView.setMode(2);
                                editorView.locationId = getSelectedId();
                                editorView.loadFields();
                                pushScreen(currentPage);
                                showScreen(9);
                                break;
                        }
                    }
                    // Cleared on every lift so that no button stays drawn pressed.
                    pressedButton = 0;

                    invalidate();
                    break;
            }

            return true;
        }

        // Adapter for the locations list.

        private class LocationAdapter extends BaseAdapter {

            public int getCount() {
                // A null items array counts as empty, so the list asks for no rows.
                return locationStore.items == null ? 0 : locationStore.count();
            }

            public Object getItem(int i) {
                // Item and id are just the row index. The click handlers look up the store by
                // position rather than through these.
                return i;
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View convert, ViewGroup parent) {

                BearingReadout bearingReadout;

                // A recycled row still carries the previous item's values, so every field is set
                // again in both branches.
                if (convert == null) {
                    bearingReadout = new BearingReadout(parent.getContext());
                    bearingReadout.active = locationStore.active;
                    bearingReadout.label = locationStore.items[i].name;
                    bearingReadout.selected = locationStore.items[i].selected;
                    bearingReadout.setBearing(locationStore.items[i].bearing);
                    bearingReadout.setDistance(locationStore.items[i].distance);
                }else{
                    bearingReadout = (BearingReadout) convert;
                    bearingReadout.active = locationStore.active;
                    bearingReadout.label = locationStore.items[i].name;
                    bearingReadout.selected = locationStore.items[i].selected;
                    bearingReadout.setBearing(locationStore.items[i].bearing);
                    bearingReadout.setDistance(locationStore.items[i].distance);
                }
                return bearingReadout;
            }
        }

        // Export the selected locations, or all when none is selected, to a GPX file.

        private void exportGpx() {
            // Generate file name and create file.

            try {

                Time tNow = new Time();
                tNow.set(System.currentTimeMillis());

                // The file name is fileName followed by _YYYYMMDDHHMMSS split as date and time.
                // Time.month counts from 0, hence the +1, so month 0 is written as 01. %02d still
                // prints all four digits of the year.
                File logFile = new File(getExternalFilesDir(null), configStore.fileName + String.format(Locale.UK, "_%02d%02d%02d_%02d%02d%02d", tNow.year, ( 1 + tNow.month), tNow.monthDay, tNow.hour, tNow.minute, tNow.second) + ".gpx");
                OutputStream logFileOutputStream = new FileOutputStream( logFile );

                String headerBegin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
                logFileOutputStream.write(headerBegin.getBytes(), 0, headerBegin.length());

                String headerGPX = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"GPS Test Plus " + getResources().getString(R.string.app_version) + "\">\n";

                logFileOutputStream.write(headerGPX.getBytes(), 0, headerGPX.length());
                String headerMeta = "<metadata>\n";
                logFileOutputStream.write(headerMeta.getBytes(), 0, headerMeta.length());
                String headerMetaContent = "\t<name>my_locations</name>\n";
                logFileOutputStream.write(headerMetaContent.getBytes(), 0, headerMetaContent.length());
                String headerMetaEnd = "</metadata>\n";
                logFileOutputStream.write(headerMetaEnd.getBytes(), 0, headerMetaEnd.length());

                boolean bError = false;
                boolean bSelect = false;
                // If any item is selected, only the selected items are exported. With no
                // selection, every item is exported.
                if( locationStore.selectedCount() > 0 ){
                    bSelect = true;
                }

                if( locationStore.items != null ) {

                    DbfFile dbfFile = new DbfFile();
                    PointFile pointFile = new PointFile();
                    // Both the .dbf (name field and memo) and the .vgf (position) must open. If
                    // either fails, no waypoints are written, but the file still gets its closing
                    // tag and the user sees the error toast.
                    if( dbfFile.open( configStore.folder + configStore.fileName + ".dbf", "r" ) != 0) {
                        bError = true;
                    }
                    if( bError == false ) {
                        if( pointFile.open( configStore.folder + configStore.fileName + ".vgf", "r") != 0) {
                            bError = true;
                        }
                    }
                    if( bError == false ) {
                        // Loop through items to be exported.

                        for (int i = 0; i < locationStore.items.length; i++) {

                            if( bSelect ) {
                                if (locationStore.items[i].selected == false) {
                                    continue;
                                }
                            }

                            // Once a read fails the flag stays set, so every remaining item is
                            // skipped while the loop runs to the end.
                            if( dbfFile.readRecord(locationStore.items[i].id) != 0) {
                                bError = true;
                            }
                            if( bError == false ) {

                                if( pointFile.readRecord( locationStore.items[i].id ) != 0) {
                                    bError = true;
                                }
                                if( bError == false ) {

                                    // Positions are stored as scaled integers: latitude and
                                    // longitude in millionths of a degree, altitude in hundredths.
                                    // For example, 51500000 gives 51.500000 and 12340 gives 123.4.
                                    // Locale.UK in the formats below keeps the decimal separator a
                                    // '.', whatever the device locale.
                                    double dLat = ((double) pointFile.latitude / 1000000.0);
                                    double dLon = ((double) pointFile.longitude / 1000000.0);
                                    double dAlt = ((double) pointFile.altitude / 100.0);

                                    // Write waypoint to the file.
                                    String wptGPX = String.format(Locale.UK, "<wpt lat=\"%.6f\" lon=\"%.6f\">\n", dLat, dLon );
                                    logFileOutputStream.write(wptGPX.getBytes(), 0, wptGPX.length() );
                                    String wptEle = String.format(Locale.UK, "\t<ele>%.1f</ele>\n",dAlt);
                                    logFileOutputStream.write(wptEle.getBytes(), 0, wptEle.length() );
                                    // Name and description sit inside CDATA, so markup characters
                                    // in them need no escaping. The name length is taken from the
                                    // byte array because names can hold multi-byte characters.
                                    byte[] wptName = ("\t<name><![CDATA[" + escapeCdata(dbfFile.getField(0, true)) + "]]></name>\n").getBytes();
                                    logFileOutputStream.write(wptName, 0, wptName.length );
                                    String wptSymbol = "\t<sym>Default Marker</sym>\n";
                                    logFileOutputStream.write(wptSymbol.getBytes(), 0, wptSymbol.length() );
                                    // The description element is written only when memo 3 is not
                                    // null.
                                    String wptDesc = dbfFile.getMemo(3);
                                    if (wptDesc != null) {
                                        wptDesc = "<desc><![CDATA[" + escapeCdata(wptDesc) + "]]></desc>";
                                        if (wptDesc.getBytes().length > 0) {
                                            logFileOutputStream.write(wptDesc.getBytes(), 0, wptDesc.getBytes().length);
                                        }
                                    }
                                    String wptEnd = "</wpt>\n";
                                    logFileOutputStream.write(wptEnd.getBytes(), 0, wptEnd.length() );
                                }
                            }
                        }
                        dbfFile.close();
                        pointFile.close();
                    }
                }

                // The closing tag is also written after a read error, so the file ends as a
                // complete document.
                String headerGPXEnd = "</gpx>\n";
                logFileOutputStream.write(headerGPXEnd.getBytes(), 0, headerGPXEnd.length() );

                // Close file.

                logFileOutputStream.close();

                // Tell the media scanner about the new file so that it is immediately available to the user.
                if( bError ) {
                    // On error the partial file stays on disk but is not passed to the media
                    // scanner.
                    Toast.makeText(
                            GPSTestPlus.this,
                            getResources().getString(R.string.msg_export_error) + " " +
                                    configStore.fileName,
                            Toast.LENGTH_SHORT).show();
                }else {
                    MediaScannerConnection.scanFile(GPSTestPlus.this, new String[]{logFile.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            }
                    );
                    Toast.makeText(
                            GPSTestPlus.this,
                            configStore.fileName + " " +
                                    getResources().getString(R.string.msg_export_success),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ee) {
                // Any exception while creating or writing the file ends the export with the same
                // error toast.
                Log.d("gpx export", ee.getMessage());
                Toast.makeText(
                        GPSTestPlus.this,
                        getResources().getString(R.string.msg_export_error) + " " +
                                configStore.fileName,
                        Toast.LENGTH_SHORT).show();
            }

        }

        // Splits any "]]>" so that the text cannot end its CDATA section.
        private String escapeCdata(String text) {
            // Null passes through as null. For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which
            // an XML parser reads back as "a]]>b" spread over two CDATA sections.
            return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
        }
    }
}
