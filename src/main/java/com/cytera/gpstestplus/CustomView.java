/*
 * Draws a field page: a strip of five toolbar cells, and over the rest of the view a set of
 * elements whose positions are percentages of that area. The text and graphics of each element are
 * built from the shared Settings state each time the page is drawn. Which element list is used
 * follows the view's shape, set in onSizeChanged, so hitTest, elementAt and onDraw all work on the
 * same list. onDraw recomputes each element's bounds through cellOf before drawing it. field
 * supplies the caption and value lines that drawLines fits to a cell, while bar, filter, sky and
 * compass elements have their own painters. Saved layouts are read from DBF files into the lists,
 * and release frees the elements' bitmaps.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.GpsSatellite;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.cytera.display.SatelliteFilter;
import com.cytera.display.Theme;
import com.cytera.files.DbfFile;
import java.util.Locale;
import java.util.Vector;

/**
 * The base of the field pages: the toolbar (cells 1 to 5: night/day, add location, navigate,
 * locations, menu) along the top in portrait and down the left in landscape, and the page's
 * elements on a 0..100 grid over the rest. hitTest gives the toolbar cell or the touch index of
 * the element under a point. In HUD mode the field area is drawn mirrored top to bottom.
 */
public class CustomView extends View {
    /**
     * Static, so it is shared by every instance; when set, onDraw mirrors only the element area
     * and not the toolbar, and hitTest still works in unmirrored coordinates.
     */
    public static boolean hudMode;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean portrait = true;
    protected float downX, downY, lastX, lastY, touchX, touchY;
    // Set when a press has been held past the long-press time; the release then does nothing
    protected boolean longPressed;
    /**
     * One runnable per view, so start reposts it instead of stacking timers; onTouchEvent removes
     * it on release or cancel.
     */
    protected final PressTimer pressTimer = new PressTimer();
    /**
     * Each list holds the elements for one orientation; load replaces a list's contents only when
     * a saved file yields at least one record.
     */
    protected Vector<Layout> portraitElements = new Vector<Layout>();
    protected Vector<Layout> landscapeElements = new Vector<Layout>();

    /**
     * Toolbar thickness in pixels, from the toolbar_size dimension; it also scales the captions,
     * labels, bars and markers throughout the drawing code.
     */
    private final float barSize;

    public CustomView(Context context) {
        super(context);
        barSize = getResources().getDimension(R.dimen.toolbar_size);
    }

    /**
     * start removes any pending post of this runnable before posting it again, so a new press
     * restarts the long-press countdown rather than letting an earlier one fire; run sets
     * longPressed and redraws.
     */
    protected class PressTimer implements Runnable {
        public void start() {
            removeCallbacks(this);
            postDelayed(this, ViewConfiguration.getLongPressTimeout());
        }

        public void run() {
            longPressed = true;
            invalidate();
        }
    }

    /**
     * Chooses by the current orientation flag; every drawing and hit-testing path reads the
     * elements through here.
     */
    protected Vector<Layout> elements() {
        return portrait ? portraitElements : landscapeElements;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A square view counts as portrait because the test is h >= w.
        portrait = h >= w;
    }

    /**
     * Maps a layout's 0..100 grid values to pixels in the area beside the toolbar: row and rowSpan
     * scale the width, col and colSpan the height. Example: a portrait 1080x1920 view with a 150
     * px bar leaves a 1080x1770 area, so row 50, rowSpan 50, col 0, colSpan 25 gives left 540, top
     * 150, right 1080, bottom 592.5.
     */
    private RectF cellOf(Layout l) {
        float left = portrait ? 0 : barSize;
        float top = portrait ? barSize : 0;
        float w = getWidth() - left;
        float h = getHeight() - top;
        return new RectF(left + w * l.row / 100f, top + h * l.col / 100f,
                left + w * (l.row + l.rowSpan) / 100f, top + h * (l.col + l.colSpan) / 100f);
    }

    // Toolbar cell 1..5, else the touch index of the element at x, y, else 0
    public int hitTest(float x, float y) {
        // The toolbar is the first barSize pixels across the top in portrait, or down the left
        // side in landscape.
        if (portrait ? y < barSize : x < barSize) {
            // The fraction along the strip picks one of five equal cells, the same split onDraw
            // uses; the clamp keeps the far edge (along == 1) in cell 5. Example: x 700 of width
            // 1080 gives 0.648, times 5 is 3.24, so cell 4.
            float along = portrait ? x / getWidth() : y / getHeight();
            return Math.max(1, Math.min(5, 1 + (int) (along * 5)));
        }
        // Elements are tried in list order, so where cells overlap the first one listed wins;
        // elements with touchIndex -1 are skipped. The cells come from cellOf and not from the
        // bounds stored by onDraw, and no HUD mirroring is applied.
        for (Layout l : elements()) {
            if (l.touchIndex != -1 && cellOf(l).contains(x, y)) return l.touchIndex;
        }
        return 0;
    }

    /**
     * Returns the first element in the current orientation's list that matchesTouch accepts, or
     * null when none does.
     */
    public Layout elementAt(int touchIndex) {
        for (Layout l : elements()) {
            if (l.matchesTouch(touchIndex)) return l;
        }
        return null;
    }

    // Loads the layout saved as file + name + "_p.dbf"; false when there is none and the defaults are wanted
    public boolean loadSavedPortraitLayout(String file, String name) {
        return load(file + name + "_p.dbf", portraitElements);
    }

    /**
     * Landscape counterpart of the loader above, reading the "_l.dbf" file into the landscape
     * list.
     */
    public boolean loadSavedLandscapeLayout(String file, String name) {
        return load(file + name + "_l.dbf", landscapeElements);
    }

    /**
     * Opens the file read-only, and any nonzero open result counts as failure. Records are
     * numbered from 1: fields 0, 1 and 6 to 9 go to the builder, and fields 2 to 5 set the touch
     * type, edit flag, style and alignment. A failing record read stops the loop but keeps the
     * records already read.
     */
    private boolean load(String path, Vector<Layout> into) {
        DbfFile in = new DbfFile();
        if (in.open(path, "r") != 0) return false;
        Vector<Layout> read = new Vector<Layout>();
        for (long i = 1; i <= in.recordCount(); i++) {
            if (in.readRecord(i) != 0) break;
            read.addElement(new Layout.Builder(in.getIntField(0), in.getIntField(1), in.getFloatField(6),
                    in.getFloatField(7), in.getFloatField(8), in.getFloatField(9)).touchType(in.getIntField(2))
                    .editFlag(in.getIntField(3)).setStyle(in.getIntField(4)).setAlignment(in.getIntField(5)).build());
        }
        in.close();
        // An empty result leaves the target list untouched, so the defaults already in it remain.
        if (read.isEmpty()) return false;
        // The list is cleared only after the whole file has been read, so a file that fails to
        // open never wipes the current layout.
        into.clear();
        into.addAll(read);
        return true;
    }

    /**
     * Frees the bitmaps of the elements in both orientations, not just the one shown.
     */
    public void release() {
        for (Layout l : portraitElements) recycle(l);
        for (Layout l : landscapeElements) recycle(l);
    }

    /**
     * The field is nulled after recycling, so a second release skips the element.
     */
    private void recycle(Layout l) {
        if (l.bitmap != null) {
            l.bitmap.recycle();
            l.bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Theme.backgroundColor);
        // One icon index per toolbar cell, in cell order; the first entry follows night mode and
        // the third follows whether a target is set (targetRecordNo -1 means none).
        int[] icons = {Theme.nightMode ? 2 : 1, 11, Settings.targetRecordNo == -1 ? 15 : 16, 8, 0};
        for (int i = 0; i < 5; i++) {
            // Cell i spans i/5 to (i+1)/5 of the width in portrait or of the height in landscape,
            // which matches hitTest.
            float a = (portrait ? getWidth() : getHeight()) * i / 5f;
            float b = (portrait ? getWidth() : getHeight()) * (i + 1) / 5f;
            RectF cell = portrait ? new RectF(a, 0, b, barSize) : new RectF(0, a, barSize, b);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.buttonColor);
            // Inset by one pixel on each side so that adjacent buttons show a gap.
            canvas.drawRect(cell.left + 1, cell.top + 1, cell.right - 1, cell.bottom - 1, paint);
            // With no icon array, or a null entry, the button is left blank.
            Bitmap icon = Settings.icons == null ? null : Settings.icons[icons[i]];
            if (icon != null) canvas.drawBitmap(icon, cell.centerX() - icon.getWidth() / 2f, cell.centerY() - icon.getHeight() / 2f, null);
        }
        // Saved so that the mirror transform ends at the restore below and does not affect later
        // drawing.
        canvas.save();
        if (hudMode) {
            // Translating and then scaling y by -1 maps y to (getHeight() + offset - y). In
            // portrait the offset is barSize, so the field area from barSize to getHeight() lands
            // back on itself; in landscape the area starts at 0 and the offset is zero.
            canvas.translate(0, getHeight() + (portrait ? barSize : 0));
            canvas.scale(1, -1);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(barSize * 0.25f);
        for (Layout l : elements()) {
            // Bounds are refreshed every frame so they follow changes of orientation and size;
            // drawElement reads them.
            l.bounds = cellOf(l);
            // Types 4 to 9 with touch indexes 6 to 10 are drawn as plain buttons labelled with the
            // item's name, instead of as fields.
            boolean page = l.type >= 4 && l.type <= 9 && l.touchIndex >= 6 && l.touchIndex <= 10;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(page ? Theme.buttonColor : Settings.getItemFillColor(l));
            // Inset by two pixels so the fill and outline stay inside the cell and neighbouring
            // elements do not touch.
            canvas.drawRect(l.bounds.left + 2, l.bounds.top + 2, l.bounds.right - 2, l.bounds.bottom - 2, paint);
            if (page) {
                paint.setColor(Theme.buttonTextColor);
                canvas.drawText(Settings.itemName(getContext(), l.type), l.bounds.centerX(), l.bounds.centerY() + barSize * 0.1f, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Settings.getItemBorderColor(l));
                canvas.drawRect(l.bounds.left + 2, l.bounds.top + 2, l.bounds.right - 2, l.bounds.bottom - 2, paint);
                drawElement(canvas, l);
            }
        }
        // Restores left alignment on the shared paint, which was set to centre above.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.restore();
    }

    /**
     * Indexed by Settings.gpsState, which field clamps to 0..5.
     */
    private static final int[] STATES = {R.string.title_gps_status_error, R.string.title_gps_status_none,
            R.string.title_gps_status_off, R.string.title_gps_status_no_fix, R.string.title_gps_status_2d_fix,
            R.string.title_gps_status_3d_fix};
    /**
     * Labels for the filter strip, in the order of the flags from SatelliteFilter.shown();
     * drawFilter indexes both by the same position.
     */
    private static final String[] SYSTEMS = {"GPS", "GLO", "GAL", "SBS", "QZS", "BDS", "?"};
    /**
     * Kept apart from paint so that drawing fields does not change the style, size and colour used
     * for the toolbar and element boxes.
     */
    private final Paint fieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // What a field of this type shows: its caption, then its value lines
    public String[] field(int type) {
        Context c = getContext();
        String none = "-";
        // Read once so that every line of a position field agrees on whether there is a fix.
        boolean fix = Settings.hasFix;
        switch (type) {
            case 0:
                // The clamp keeps any state in range: 7 shows the 3D-fix title and -1 the error
                // title.
                return new String[] {c.getString(R.string.caption_gps_state),
                        c.getString(STATES[Math.max(0, Math.min(5, Settings.gpsState))])};
            case 1:
                return new String[] {c.getString(R.string.title_sky),
                        c.getString(R.string.msg_satellites_used, Settings.satellitesUsed, Settings.satellitesInView),
                        String.format(Locale.UK, "SNR %.1f", Settings.averageSnr)};
            // All position types share one formatting pass. Types 27 and 28 take only the latitude
            // or the longitude line; the others get the format name, both lines and the accuracy.
            case 11: case 12: case 34: case 35: case 81: case 83: case 27: case 28: {
                PositionCalc pc = new PositionCalc(Settings.positionFormat, Settings.datum, Settings.positionPrecision,
                        Settings.positionSpacing, Settings.positionSingleLine);
                pc.calculate(fix, Settings.latitude, Settings.longitude);
                // With no fix the lines are dashes; a position the datum cannot express gives the
                // invalid-datum message and an empty second line.
                String[] lines = !fix ? new String[] {none, none}
                        : pc.outOfRange ? new String[] {c.getString(R.string.msg_invalid_datum), ""}
                        : new String[] {pc.latitudeText, pc.longitudeText};
                if (type == 27) return new String[] {Settings.latitudeLabel, lines[0]};
                if (type == 28) return new String[] {Settings.longitudeLabel, lines[1]};
                return new String[] {Settings.positionFormatName, lines[0], lines[1],
                        fix ? "± " + Settings.distanceText(Settings.accuracy) : ""};
            }
            case 29:
                return new String[] {c.getString(R.string.caption_grid), Settings.positionFormatName};
            case 30:
                return new String[] {c.getString(R.string.caption_datum), Settings.datumName};
            case 17: case 18: case 31: case 41: case 42: case 80:
                return new String[] {c.getString(R.string.title_speed), fix ? Settings.speedText(Settings.speed) : none};
            // The caption names the heading source: GPS when headingSourceUsed is 2, the compass
            // otherwise.
            case 19: case 25: case 37: case 38: case 39: case 40:
                return new String[] {c.getString(R.string.title_heading) + " ("
                        + c.getString(Settings.headingSourceUsed == 2 ? R.string.caption_gps : R.string.caption_compass) + ")",
                        Settings.bearingText(Settings.heading)};
            case 26:
                return new String[] {c.getString(R.string.caption_course), fix ? Settings.bearingText(Settings.gpsBearing) : none};
            case 20:
                // The barometric line is empty unless a pressure reading is positive, and
                // drawLines skips empty lines.
                return new String[] {c.getString(Settings.useGeoid ? R.string.caption_altitude_msl : R.string.caption_altitude_gps),
                        fix ? Settings.altitudeText(Settings.altitude) : none,
                        Settings.pressure > 0 ? c.getString(R.string.caption_barometric) + " " + Settings.altitudeText(Settings.pressureAltitude) : ""};
            case 21:
                // A solarDay of -1 means there are no sun times, so only a dash is shown.
                return Settings.solarDay == -1 ? new String[] {c.getString(R.string.caption_sun), none} : new String[] {c.getString(R.string.caption_sun),
                        c.getString(R.string.caption_dawn) + " " + Settings.timeText(Settings.dawnTime, false),
                        c.getString(R.string.caption_sunrise) + " " + Settings.timeText(Settings.sunriseTime, false),
                        c.getString(R.string.caption_sunset) + " " + Settings.timeText(Settings.sunsetTime, false),
                        c.getString(R.string.caption_dusk) + " " + Settings.timeText(Settings.duskTime, false)};
            case 24:
                return Settings.targetRecordNo == -1 ? new String[] {c.getString(R.string.caption_target), none}
                        : new String[] {c.getString(R.string.caption_target), Settings.targetName, distanceText(Settings.targetDistance),
                        String.format(Locale.UK, "%.0f\u00b0 %s", Settings.targetBearing, Settings.compassPoint(Settings.targetBearing))};
            case 32: case 36: case 84:
                // A fixTime of 0 means no time is known yet, so only a dash is shown.
                return Settings.fixTime == 0 ? new String[] {c.getString(R.string.title_time), none} : new String[] {c.getString(R.string.title_time),
                        Settings.timeText(Settings.localTime, true), Settings.dateText(Settings.localTime),
                        "UTC " + Settings.timeText(Settings.utcTime, true)};
            case 33:
                // Reuses the first value lines of fields 0 and 1, so the details field reads the
                // same as the state and sky fields.
                return new String[] {c.getString(R.string.title_details), field(0)[1], field(1)[1],
                        fix ? "± " + Settings.distanceText(Settings.accuracy) : none};
            default:
                // Unknown types give a blank caption and a single blank line, so nothing visible
                // is drawn.
                return new String[] {"", ""};
        }
    }

    private void drawElement(Canvas canvas, Layout l) {
        // Copies the bounds so the inset does not change the stored bounds; padding is in dp,
        // converted by the display density, plus a fixed 4 px.
        RectF r = new RectF(l.bounds);
        float inset = 4 + l.padding * getResources().getDisplayMetrics().density;
        r.inset(inset, inset);
        fieldPaint.setTextAlign(Paint.Align.CENTER);
        // The bar, filter and sky types draw only graphics and return. The compass types draw the
        // card in the upper part of the cell, then move r's top below it so the text lines sit
        // underneath.
        switch (l.type) {
            case 2: drawBars(canvas, l, r); return;
            case 3: drawFilter(canvas, r); return;
            case 10: drawSky(canvas, r); return;
            case 37: case 38: case 39: case 40:
                // The card fits both the width and three quarters of the height, with a 10%
                // margin, and its centre sits at 42% of the height.
                float radius = Math.min(r.width(), r.height() * 0.75f) / 2 * 0.9f;
                drawCompass(canvas, r.centerX(), r.top + r.height() * 0.42f, radius);
                r.top = r.top + r.height() * 0.42f + radius;
        }
        drawLines(canvas, r, field(l.type), l.align);
    }

    // The caption small over the value lines, as large as the cell lets them be, placed by align:
    // 0..8 read row by row, left/centre/right across and top/middle/bottom down
    private void drawLines(Canvas canvas, RectF r, String[] lines, int align) {
        fieldPaint.setStyle(Paint.Style.FILL);
        // align % 3 picks the horizontal placement; align / 3, capped at 2, picks the vertical
        // one: 0 top, 1 middle, 2 bottom.
        fieldPaint.setTextAlign(align % 3 == 0 ? Paint.Align.LEFT : align % 3 == 1 ? Paint.Align.CENTER : Paint.Align.RIGHT);
        float x = align % 3 == 0 ? r.left : align % 3 == 1 ? r.centerX() : r.right;
        // The caption height is the smaller of 30% of the bar and 20% of the cell.
        float caption = Math.min(barSize * 0.3f, r.height() * 0.2f);
        int count = 0;
        // Only value lines that are not empty take up room.
        for (int i = 1; i < lines.length; i++) if (lines[i].length() > 0) count++;
        // Each value line gets an equal share of the height left below the caption, which takes
        // 1.3 caption heights. The share is capped so that its text, at 70% of the share, is never
        // taller than 1.2 bar heights. Math.max stops a field with no value lines from dividing by
        // zero.
        float room = Math.min((r.height() - caption * 1.3f) / Math.max(1, count), barSize * 1.2f / 0.7f);
        // The leftover height is moved down by align/3 halves. Example: a 300 px cell with a 30 px
        // caption and two 100 px lines leaves 61 px, so the text starts at r.top, +30.5 or +61 for
        // the top, middle and bottom rows.
        float y = r.top + (r.height() - caption * 1.3f - room * count) * Math.min(2, align / 3) / 2;
        fieldPaint.setTextSize(caption);
        // The size is set first so that measureText measures at the caption size; the caption
        // shrinks only when it would be wider than the cell.
        fieldPaint.setTextSize(Math.min(caption, caption * r.width() / Math.max(1, fieldPaint.measureText(lines[0]))));
        fieldPaint.setColor(Theme.captionColor);
        canvas.drawText(lines[0], x, y + caption, fieldPaint);
        y += caption * 1.3f;
        fieldPaint.setColor(Theme.accentColor);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].length() == 0) continue;
            float size = room * 0.7f;
            fieldPaint.setTextSize(size);
            float w = fieldPaint.measureText(lines[i]);
            // Lines wider than 95% of the cell are scaled down in proportion to fit.
            if (w > r.width() * 0.95f) {
                size = size * r.width() * 0.95f / w;
                fieldPaint.setTextSize(size);
            }
            // The baseline goes at the middle of the line's slot plus 0.35 of the text size, which
            // roughly centres the glyphs vertically.
            canvas.drawText(lines[i], x, y + room / 2 + size * 0.35f, fieldPaint);
            y += room;
        }
    }

    // The satellites of the last GPS status that the satellite filter shows
    public Vector<GpsSatellite> satellites() {
        Vector<GpsSatellite> shown = new Vector<GpsSatellite>();
        // Before any GPS status has arrived the list is empty.
        if (Settings.gpsStatus != null) {
            for (GpsSatellite s : Settings.gpsStatus.getSatellites()) {
                if (SatelliteFilter.shows(s.getPrn())) shown.add(s);
            }
        }
        return shown;
    }

    // One bar per satellite the filter shows, its height the signal; values[0] scrolls them, values[1] is the limit
    private void drawBars(Canvas canvas, Layout l, RectF r) {
        Vector<GpsSatellite> shown = satellites();
        // Each bar slot is 0.45 bar heights wide.
        float w = barSize * 0.45f;
        // The scroll limit is how far the row of slots overflows the cell, or zero when it fits;
        // the stored offset is clamped into 0..limit every frame. Example: 20 satellites in 45 px
        // slots in a 600 px cell give a limit of 300.
        l.values[1] = Math.max(0, shown.size() * w - r.width());
        l.values[0] = Math.max(0, Math.min(l.values[0], l.values[1]));
        float label = w * 0.5f;
        float bottom = r.bottom - label * 1.4f;
        canvas.save();
        // Clipping hides the bars that are scrolled outside the cell.
        canvas.clipRect(r);
        fieldPaint.setTextSize(label);
        for (int i = 0; i < shown.size(); i++) {
            GpsSatellite s = shown.get(i);
            float left = r.left + i * w - (float) l.values[0];
            // An SNR of 50 or more fills the full height, and 25 fills half of it.
            float top = bottom - (bottom - r.top) * Math.min(1, s.getSnr() / 50f);
            fieldPaint.setStyle(Paint.Style.FILL);
            fieldPaint.setColor(s.usedInFix() ? (Theme.snrUseAccent ? Theme.accentColor : Theme.highlightColor) : Theme.colorInactive);
            canvas.drawRect(left + w * 0.1f, top, left + w * 0.9f, bottom, fieldPaint);
            fieldPaint.setColor(Theme.textColor);
            canvas.drawText(String.valueOf(s.getPrn()), left + w / 2, r.bottom - label * 0.3f, fieldPaint);
        }
        canvas.restore();
    }

    // The systems along the strip, lit when the filter shows them
    private void drawFilter(Canvas canvas, RectF r) {
        boolean[] shown = SatelliteFilter.shown();
        // A cell taller than it is wide lays the systems out top to bottom, otherwise left to
        // right, in equal steps.
        boolean down = r.height() > r.width();
        float step = (down ? r.height() : r.width()) / SYSTEMS.length;
        fieldPaint.setTextSize(Math.min(step * 0.4f, (down ? r.width() : r.height()) * 0.3f));
        for (int i = 0; i < SYSTEMS.length; i++) {
            float x = down ? r.centerX() : r.left + step * (i + 0.5f);
            float y = down ? r.top + step * (i + 0.5f) : r.centerY();
            // Shown systems get a filled box and hidden ones an outline.
            fieldPaint.setStyle(shown[i] ? Paint.Style.FILL : Paint.Style.STROKE);
            fieldPaint.setColor(shown[i] ? Theme.highlightColor : Theme.colorInactive);
            float half = Math.min(step, down ? r.width() : r.height()) * 0.4f;
            canvas.drawRect(x - half, y - half * 0.6f, x + half, y + half * 0.6f, fieldPaint);
            fieldPaint.setStyle(Paint.Style.FILL);
            fieldPaint.setColor(shown[i] ? Theme.buttonTextColor : Theme.textColor);
            canvas.drawText(SYSTEMS[i], x, y + fieldPaint.getTextSize() * 0.35f, fieldPaint);
        }
    }

    // The satellites the filter shows by azimuth and elevation, over the world map
    private void drawSky(Canvas canvas, RectF r) {
        // The background bitmap is stretched over the whole cell.
        if (SatelliteFilter.backgroundImage != null) canvas.drawBitmap(SatelliteFilter.backgroundImage, null, r, null);
        float cx = r.centerX(), cy = r.centerY(), radius = Math.min(r.width(), r.height()) / 2 * 0.9f;
        fieldPaint.setStyle(Paint.Style.STROKE);
        fieldPaint.setColor(Theme.textColor);
        canvas.drawCircle(cx, cy, radius, fieldPaint);
        // The inner ring marks 45 degrees of elevation, where skyPoint places a satellite halfway
        // to the rim.
        canvas.drawCircle(cx, cy, radius / 2, fieldPaint);
        fieldPaint.setStyle(Paint.Style.FILL);
        fieldPaint.setTextSize(barSize * 0.25f);
        String[] points = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            // i times 90 degrees gives N, E, S and W clockwise from the top; the small downward
            // shift roughly centres each letter on the ring.
            canvas.drawText(points[i], cx + (float) Math.sin(i * Math.PI / 2) * radius,
                    cy - (float) Math.cos(i * Math.PI / 2) * radius + barSize * 0.09f, fieldPaint);
        }
        for (GpsSatellite s : satellites()) {
            float[] p = skyPoint(s.getAzimuth(), s.getElevation(), cx, cy, radius);
            fieldPaint.setColor(s.usedInFix() ? Theme.highlightColor : Theme.colorInactive);
            canvas.drawCircle(p[0], p[1], barSize * 0.15f, fieldPaint);
            fieldPaint.setColor(Theme.textColor);
            canvas.drawText(String.valueOf(s.getPrn()), p[0], p[1] - barSize * 0.2f, fieldPaint);
        }
    }

    // Where a satellite stands on a sky plot: the horizon at the rim, straight up at the centre
    public static float[] skyPoint(float azimuth, float elevation, float cx, float cy, float radius) {
        // Elevation is clamped to 0..90 so the point never leaves the rim. Example: elevation 45
        // at azimuth 90 with radius 100 gives (cx + 50, cy).
        float d = radius * (90 - Math.max(0, Math.min(90, elevation))) / 90;
        // Azimuth is measured clockwise from north: sin gives the offset to the right, and minus
        // cos puts north at the top.
        return new float[] {cx + d * (float) Math.sin(Math.toRadians(azimuth)), cy - d * (float) Math.cos(Math.toRadians(azimuth))};
    }

    // A card turned by the heading, its north on the heading's reference, under a mark at the top
    private void drawCompass(Canvas canvas, float cx, float cy, float radius) {
        fieldPaint.setStyle(Paint.Style.STROKE);
        fieldPaint.setStrokeWidth(3);
        fieldPaint.setColor(Theme.buttonColor);
        canvas.drawCircle(cx, cy, radius, fieldPaint);
        // The tick is fixed and straddles the top of the ring, outside the turning card.
        canvas.drawLine(cx, cy - radius * 1.1f, cx, cy - radius * 0.8f, fieldPaint);
        // Sets the stroke back to a hairline, since the shared field paint is used again for other
        // elements.
        fieldPaint.setStrokeWidth(0);
        fieldPaint.setStyle(Paint.Style.FILL);
        fieldPaint.setTextSize(radius * 0.25f);
        String[] points = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            // Each letter is turned by minus the heading, so with a heading of 90 the N sits at
            // the left and the E at the top.
            double a = Math.toRadians(i * 90 - Settings.heading);
            fieldPaint.setColor(i == 0 ? Theme.highlightColor : Theme.textColor);
            canvas.drawText(points[i], cx + (float) Math.sin(a) * radius * 0.75f,
                    cy - (float) Math.cos(a) * radius * 0.75f + radius * 0.09f, fieldPaint);
        }
    }

    // A distance in the chosen units, as the locations list gives it
    private String distanceText(double m) {
        // One yard is 0.9144 m.
        double yd = m / 0.9144;
        int units = Settings.distanceUnits;
        // Units 1 is metric, switching to kilometres above 999 m.
        if (units == 1) return m > 999 ? unit("%.1f", m / 1000, R.string.caption_units_kilometers_short)
                : unit("%.0f", m, R.string.caption_units_meters_short);
        // Units 2 and 3 switch to nautical miles above 1012 yards, about half a nautical mile
        // (1852 m is 2025.37 yards); below that, 2 shows yards and 3 shows metres.
        if (units == 2 || units == 3) return yd > 1012 ? unit("%.1f", yd / 2025.37183, R.string.caption_units_nautical_miles_short)
                : units == 2 ? unit("%.0f", yd, R.string.caption_units_yards_short) : unit("%.0f", m, R.string.caption_units_meters_short);
        // Any other value means statute units: yards, then miles (1760 yards) above 999 yards.
        return yd > 999 ? unit("%.1f", yd / 1760, R.string.caption_units_miles_short) : unit("%.0f", yd, R.string.caption_units_yards_short);
    }

    private String unit(String format, double value, int res) {
        // Locale.UK keeps the decimal point as '.' whatever the device's locale.
        return String.format(Locale.UK, format, value) + " " + getResources().getString(res);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the timer is cancelled here: longPressed keeps its value, and the base class still
        // handles the event.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(pressTimer);
        }
        return super.onTouchEvent(event);
    }
}
