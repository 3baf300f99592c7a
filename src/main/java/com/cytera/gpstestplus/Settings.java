/*
 * Holds the app's settings and live readings as static fields that every screen shares, and
 * formats them as text in the chosen units. It is also the base View for the panel pages, with
 * drawing helpers for bars, buttons and grid cells. Drawing a button or a touchable cell records
 * its rectangle under an id, and hitTest and getTouchTarget look those rectangles up later, so a
 * page must draw before it can resolve a touch. refreshLayout runs before drawing and drops the
 * recorded buttons. drawItemBackground must run before drawItemContent, because it sets the bounds
 * the content is drawn into.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.GpsStatus;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.View;
import com.cytera.common.ScreenMetrics;
import com.cytera.display.Theme;
import java.util.Locale;

/**
 * The status app's shared state (the settings loaded from the preferences and what the location,
 * GPS and sensors last gave), and the base of its panel pages: a title bar with buttons and the
 * drawing helpers those pages use. Buttons and items register where they were drawn, and
 * hitTest and getTouchTarget find them again.
 */
public class Settings extends View {
    // Settings loaded from the preferences
    public static int datum, positionFormat, positionPrecision, speedUnits, altitudeUnits = 1, distanceUnits = 1;
    public static int angularUnits, headingDevice, northReference = 1, timerFormat, timeFormat, dateFormat;
    public static int speedMultiplier = 1, screenOrientation, fieldTextFont;
    public static boolean positionSpacing = true, positionSingleLine, useGeoid = true, tenths, smallDecimals = true;
    public static boolean backlight, fullscreen;
    public static float declination;
    public static String latitudeLabel = "", longitudeLabel = "", positionFormatName = "", datumName = "";
    // The navigation target (-1: none)
    public static int targetRecordNo = -1, targetCategory;
    public static String targetTable = "", targetName = "", targetDescription = "";
    public static long targetStartNavTime, targetTimestamp;
    public static double targetLatitude = 999, targetLongitude = 999, targetBearing, targetDistance;
    public static double targetAltitude, targetAccuracy;
    // Views redraw what they cache while this is set
    public static boolean refreshRequired;
    // GPS and location
    public static GpsStatus gpsStatus;
    public static boolean hasFix, fixReceived, positionKnown, gridOutOfRange, calcError;
    public static int gpsState = 2, satellitesUsed, satellitesInView, timeToFirstFix, locationState, fixMode, selectedSatellite;
    public static float averageSnr, speed, accuracy;
    public static double latitude, longitude, altitude, rangeMin, rangeMax, gridEasting, gridNorthing;
    public static double rawLatitude, rawLongitude, rawAltitude, rawSpeed, rawBearing;
    public static String gridZone = "", gridBand = "";
    public static String formattedLatitude = "", formattedLongitude = "", formattedAltitude = "", formattedSpeed = "";
    public static long fixTime;
    public static int displayMode;
    // Heading and sensors
    public static float heading, trueCompassHeading, magneticCompassHeading, pitch, roll, reciprocalHeading;
    public static float gpsBearing, gpsTrueBearing, gpsMagneticBearing;
    public static int headingSourceUsed, magneticAccuracy;
    public static float magneticX, magneticY, magneticZ, pressure, pressureAltitude;
    // Times
    public static String timeZone = Time.getCurrentTimezone();
    public static Time localTime = new Time(), utcTime = new Time(), sunriseTime = new Time(), sunsetTime = new Time();
    public static Time dawnTime = new Time(), duskTime = new Time();
    public static int solarDay = -1;
    // Display
    public static Bitmap[] icons;
    public static int iconHeight, startScreen = 1, propertyItemSize, locationsListItemSize;
    public static float buttonTextSize, propCaptionTextSize, locationsCaptionTextSize;
    // Source of a record added by hand
    public static final int SRC_DEFAULT = 0;

    // Speed in the chosen units (0 mph, 1 km/h, 2 knots), to tenths when that is set
    public static String speedText(double metresPerSecond) {
        return speedText(metresPerSecond, tenths);
    }

    /**
     * A speedUnits value outside 0..2 is clamped to the nearest end, so 5 gives knots and -1 gives
     * mph. Example: 10 m/s in km/h is 10 × 3.6, which prints "36.0 km/h" to tenths or "36 km/h"
     * without. Locale.UK keeps the decimal point a full stop whatever the device locale.
     */
    public static String speedText(double metresPerSecond, boolean toTenths) {
        double[] factor = {2.2369363, 3.6, 1.9438445};
        String[] unit = {"mph", "km/h", "kn"};
        int u = Math.max(0, Math.min(2, speedUnits));
        return String.format(Locale.UK, toTenths ? "%.1f %s" : "%.0f %s", metresPerSecond * factor[u], unit[u]);
    }

    // Altitude in metres (altitudeUnits 1) or feet, in whole units or to tenths
    public static String altitudeText(double metres) {
        return altitudeText(metres, false);
    }

    public static String altitudeText(double metres, boolean toTenths) {
        // Any altitudeUnits other than 1 means feet, so 100 m prints "328 ft" (100 × 3.2808399 =
        // 328.08).
        boolean inMetres = altitudeUnits == 1;
        return String.format(Locale.UK, toTenths ? "%.1f %s" : "%.0f %s", inMetres ? metres : metres * 3.2808399, inMetres ? "m" : "ft");
    }

    // A short distance, as accuracy, in metres (distanceUnits 1) or feet
    public static String distanceText(double metres) {
        return distanceUnits == 1 ? String.format(Locale.UK, "%.0f m", metres) : String.format(Locale.UK, "%.0f ft", metres * 3.2808399);
    }

    // A bearing in degrees or mils (angularUnits 1), marked T or M by the north reference
    public static String bearingText(double degrees) {
        String north = northReference == 1 ? "M" : "T";
        // Mils count 6400 to the circle, so 90° gives "1600 mil". Degrees are padded to three
        // digits, so 5° reads "005° T". Any northReference other than 1 is marked T.
        return angularUnits == 1 ? String.format(Locale.UK, "%.0f mil %s", degrees * 6400 / 360, north)
                : String.format(Locale.UK, "%03.0f° %s", degrees, north);
    }

    // The time of day on the 24-hour clock or, with timeFormat 1, the 12-hour one
    public static String timeText(Time t, boolean seconds) {
        // On the 12-hour clock, (hour + 11) % 12 + 1 maps hour 0 to 12, 12 to 12 and 13 to 1. The
        // suffix comes from the 24-hour value, so 00:30 prints "12:30am" and 12:30 prints
        // "12:30pm".
        String hm = String.format(Locale.UK, "%02d:%02d", timeFormat == 1 ? (t.hour + 11) % 12 + 1 : t.hour, t.minute)
                + (seconds ? String.format(Locale.UK, ":%02d", t.second) : "");
        return timeFormat == 1 ? hm + (t.hour < 12 ? "am" : "pm") : hm;
    }

    // The date as dateFormat says: 1 year-month-day, 2 month-day-year, 3 day-name-year, else day-month-year
    public static String dateText(Time t) {
        // Time.month counts from 0, hence the + 1 in the numeric forms. Case 3 takes the month's
        // short name from Time.format with %b.
        switch (dateFormat) {
            case 1: return String.format(Locale.UK, "%04d-%02d-%02d", t.year, t.month + 1, t.monthDay);
            case 2: return String.format(Locale.UK, "%02d-%02d-%04d", t.month + 1, t.monthDay, t.year);
            case 3: return String.format(Locale.UK, "%02d-%s-%04d", t.monthDay, t.format("%b"), t.year);
            default: return String.format(Locale.UK, "%02d-%02d-%04d", t.monthDay, t.month + 1, t.year);
        }
    }

    /**
     * Shared by all the drawing helpers below. Each helper that changes the alignment sets it back
     * to LEFT, and drawItemBackground returns the paint to FILL with zero stroke, so the next
     * helper starts from the same state.
     */
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint fillPaint = new Paint();
    protected float minWidth, maxWidth, minHeight, maxHeight;
    protected float borderTop, borderLeft, borderRight, borderBottom;
    protected float elementSizeTop, elementSizeBottom, elementSizeLeft, elementSizeRight;
    protected float density, outerBorderSize, padding, margin;
    protected float cornerRadius, strokeWidth, inset, iconSize, textSize;
    protected int fixedHeight;
    protected boolean debugBounds;
    protected boolean portrait = true;
    protected float downX, downY, touchX, touchY;
    protected boolean dragging;
    protected Rect bottomBounds = new Rect();
    protected Bitmap offscreenBitmap;
    protected boolean showOffscreen = true;

    /**
     * The bar height from the toolbar_size dimension. Button squares, icons, message layout and
     * text sizes are all scaled from it.
     */
    private final float barSize;
    /**
     * Maps each button id to the rectangle it was last drawn in. drawButton and drawMessage fill
     * it, refreshLayout empties it, and hitTest searches it.
     */
    private final SparseArray<RectF> targets = new SparseArray<RectF>();
    /**
     * Maps each touch index to its cell rectangle; drawCell fills it for any index but -1.
     */
    private final SparseArray<RectF> items = new SparseArray<RectF>();

    public Settings(Context context) {
        super(context);
        barSize = getResources().getDimension(R.dimen.toolbar_size);
        density = ScreenMetrics.density;
        outerBorderSize = padding = margin = ScreenMetrics.outerBorderSize;
        cornerRadius = ScreenMetrics.cornerRadius;
        strokeWidth = ScreenMetrics.lineSize;
        inset = ScreenMetrics.innerBorderSize;
        iconSize = barSize * 0.6f;
        // These copy the values the statics hold when the view is built. The statics must
        // therefore be set first, and later changes to them don't reach a view already made.
        textSize = locationsCaptionTextSize;
        fixedHeight = locationsListItemSize;
    }

    // Works out the sizes for the current view size; the pages call it before drawing.
    public void refreshLayout() {
        // A square view counts as portrait. Clearing the targets stops buttons from the previous
        // draw answering hitTest until they are drawn again.
        portrait = getHeight() >= getWidth();
        targets.clear();
    }

    // The title bar at the top of bounds, or all of bounds when top is false
    public RectF getTitleRect(Rect bounds, boolean top) {
        return new RectF(bounds.left, bounds.top, bounds.right, top ? bounds.top + barSize : bounds.bottom);
    }

    // The bar at the foot of bounds; its rectangle is also kept in bottom
    public RectF computeRect(Rect bounds, Rect bottom) {
        // The top edge is cut to an int. With bounds.bottom at 800 and a bar of 48.5, the bar
        // starts at 751.
        bottom.set(bounds.left, (int) (bounds.bottom - barSize), bounds.right, bounds.bottom);
        return new RectF(bottom);
    }

    public void drawTitle(Canvas canvas, RectF rect, String title, int colour, int lineColour, int shadowColour, boolean centre) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.panelColor);
        canvas.drawRect(rect, paint);
        paint.setColor(lineColour);
        canvas.drawLine(rect.left, rect.bottom - 1, rect.right, rect.bottom - 1, paint);
        paint.setTextSize(rect.height() * 0.4f);
        paint.setTextAlign(centre ? Paint.Align.CENTER : Paint.Align.LEFT);
        float x = centre ? rect.centerX() : rect.left + rect.height();
        // The baseline sits 0.35 text sizes below the centre so the text looks vertically centred.
        // Left-aligned text starts one bar height in, leaving a square at the left.
        float y = rect.centerY() + paint.getTextSize() * 0.35f;
        // The shadow is drawn first, one pixel down and to the right, so the title text then
        // covers it.
        paint.setColor(shadowColour);
        canvas.drawText(title, x + 1, y + 1, paint);
        paint.setColor(colour);
        canvas.drawText(title, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    // Button id drawn at position slot counted from the left or the right end of rect
    public void drawButton(int id, int slot, boolean left, Canvas canvas, RectF rect, int icon, int colour, int pressedColour, boolean pressed) {
        float size = rect.height();
        // Each cell is a square as tall as rect. Slot 0 from the left starts at rect.left, and
        // slot 0 from the right ends at rect.right. Example: for a rect from 0 to 480 that is 48
        // high, slot 1 from the right spans 384 to 432.
        float x = left ? rect.left + slot * size : rect.right - (slot + 1) * size;
        RectF cell = new RectF(x, rect.top, x + size, rect.bottom);
        // A later button with the same id replaces this rectangle.
        targets.put(id, cell);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? pressedColour : colour);
        canvas.drawRect(cell.left + inset, cell.top + inset, cell.right - inset, cell.bottom - inset, paint);
        // When pressed, the colours swap: the square takes pressedColour and the icon takes the
        // normal colour.
        drawIcon(canvas, paint, icon, cell.centerX(), cell.centerY(), pressed ? colour : Theme.buttonTextColor);
    }

    // A message in rect with a button (id) under it
    public void drawMessage(int id, Canvas canvas, Rect rect, int icon, int colour, int messageRes, int buttonRes) {
        // The icon sits a third of the way down rect and the message one bar height under it. The
        // button, four bars wide, spans from 1.5 to 2.5 bars under the icon.
        float y = rect.top + rect.height() / 3f;
        drawIcon(canvas, paint, icon, rect.centerX(), y, colour);
        paint.setColor(colour);
        paint.setTextSize(barSize * 0.35f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getResources().getString(messageRes), rect.centerX(), y + barSize, paint);
        RectF button = new RectF(rect.centerX() - barSize * 2, y + barSize * 1.5f, rect.centerX() + barSize * 2, y + barSize * 2.5f);
        targets.put(id, button);
        paint.setColor(Theme.buttonColor);
        canvas.drawRect(button, paint);
        paint.setColor(Theme.buttonTextColor);
        canvas.drawText(getResources().getString(buttonRes), button.centerX(), button.centerY() + barSize * 0.12f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    // The id of the button under x, y, or 0
    public int hitTest(float x, float y) {
        // SparseArray keeps its keys in ascending order, so where buttons overlap the lowest id
        // wins. Because 0 means no hit, a button with id 0 is never reported.
        for (int i = 0; i < targets.size(); i++) {
            if (targets.valueAt(i).contains(x, y)) return targets.keyAt(i);
        }
        return 0;
    }

    // A button id, else the touch index of the item under x, y, else 0
    public int getTouchTarget(float x, float y) {
        int hit = hitTest(x, y);
        // Buttons take precedence, since the loop runs only while nothing has been hit. An item
        // with touch index 0 gives the same answer as no hit.
        for (int i = 0; hit == 0 && i < items.size(); i++) {
            if (items.valueAt(i).contains(x, y)) hit = items.keyAt(i);
        }
        return hit;
    }

    public void drawIcon(Canvas canvas, Paint paint, int icon, float x, float y, int colour) {
        // Draws nothing when no icons are loaded or that slot is empty; an index outside the array
        // throws.
        if (icons == null || icons[icon] == null) return;
        Bitmap b = icons[icon];
        Paint tint = new Paint();
        // SRC_IN keeps the icon's alpha and replaces its colour, so one bitmap serves any tint.
        // The icon is centred on x, y.
        tint.setColorFilter(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight() / 2f, tint);
    }

    public void drawText(String text, Canvas canvas, RectF rect, float size, int colour, Paint.Align align, boolean centreVertically, boolean clip) {
        // drawCell relies on this null check to draw a bare cell.
        if (text == null) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setColor(colour);
        paint.setTextAlign(align);
        float x = align == Paint.Align.LEFT ? rect.left : align == Paint.Align.RIGHT ? rect.right : rect.centerX();
        // Without vertical centring, the baseline sits one size below the top, so the text hangs
        // from the top edge. save and restore keep the clip to this call.
        float y = centreVertically ? rect.centerY() + size * 0.35f : rect.top + size;
        canvas.save();
        if (clip) canvas.clipRect(rect);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
        paint.setTextAlign(Paint.Align.LEFT);
    }

    // The 16-point compass name of a bearing in degrees
    public static String compassPoint(double bearing) {
        String[] points = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        // The double modulo brings negative bearings into 0..360. Adding 0.5 before the floor
        // rounds to the nearest of 16 sectors of 22.5°, and % 16 folds the top back to N. Example:
        // -10 becomes 350, then 350 / 22.5 + 0.5 = 16.06, floor 16, % 16 = 0, which gives "N".
        return points[(int) Math.floor(((bearing % 360 + 360) % 360) / 22.5 + 0.5) % 16];
    }

    // The cell of an item on the 0..100 grid of area
    public RectF drawCell(int touchIndex, Canvas canvas, Rect area, float row, float col, float rowSpan, float colSpan,
                          String caption, String value, int colour, int background) {
        // row and rowSpan place the cell across the width, and col and colSpan place it down the
        // height, all as percentages of area. Example: in an area 400 wide at left 0, row 25 with
        // rowSpan 50 spans x 100 to 300.
        RectF cell = new RectF(area.left + area.width() * row / 100f, area.top + area.height() * col / 100f,
                area.left + area.width() * (row + rowSpan) / 100f, area.top + area.height() * (col + colSpan) / 100f);
        if (touchIndex != -1) items.put(touchIndex, cell);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background);
        canvas.drawRect(cell.left + inset, cell.top + inset, cell.right - inset, cell.bottom - inset, paint);
        // The caption hangs from the top at 30% of a bar, and the value is centred at 40%. Both
        // are clipped to the cell.
        drawText(caption, canvas, cell, barSize * 0.3f, colour, Paint.Align.CENTER, false, true);
        drawText(value, canvas, cell, barSize * 0.4f, colour, Paint.Align.CENTER, true, true);
        return cell;
    }

    public static int getItemFillColor(Layout l) {
        return l.style == 4 ? Theme.backgroundColor : Theme.panelColor;
    }

    public static int getItemBorderColor(Layout l) {
        return l.editFlag == 1 ? Theme.titleShadowColor : Theme.buttonColor;
    }

    public void drawItemBackground(Canvas canvas, Rect area, Layout l, int fill, int border, boolean highlight) {
        // Fill and background are the same colour and there is no text, so drawCell only fills.
        // The cell is kept in l.bounds for drawItemContent to use.
        l.bounds = drawCell(l.touchIndex, canvas, area, l.row, l.col, l.rowSpan, l.colSpan, null, null, fill, fill);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(highlight ? strokeWidth * 3 : strokeWidth);
        paint.setColor(border);
        canvas.drawRect(l.bounds.left + inset, l.bounds.top + inset, l.bounds.right - inset, l.bounds.bottom - inset, paint);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
    }

    // The name of what an item of the dashboard, navigation or compass layout shows
    public static String itemName(Context context, int type) {
        // types and names are parallel arrays and must keep the same length and order. Some types
        // share a name; 17 and 41 both give speed. A type not listed comes back as its number.
        int[] types = {4, 5, 6, 7, 8, 9, 11, 17, 41, 24, 32, 36, 37, 40};
        int[] names = {R.string.page_status, R.string.page_sky, R.string.page_fields, R.string.page_compass,
                R.string.page_dashboard, R.string.page_grid, R.string.title_position, R.string.title_speed,
                R.string.title_speed, R.string.title_navigate, R.string.title_time, R.string.title_time,
                R.string.title_heading, R.string.title_heading};
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) return context.getString(names[i]);
        }
        return String.valueOf(type);
    }

    public void drawItemContent(Canvas canvas, Layout l, boolean highlight) {
        drawText(itemName(getContext(), l.type), canvas, l.bounds, barSize * 0.4f, highlight ? Theme.highlightColor : Theme.textColor,
                Paint.Align.CENTER, true, true);
    }

    public void drawStaticItem(Canvas canvas, Rect area, Layout l) {
        drawItemBackground(canvas, area, l, getItemFillColor(l), getItemBorderColor(l), false);
        drawItemContent(canvas, l, false);
    }
}
