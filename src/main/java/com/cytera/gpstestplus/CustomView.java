package com.cytera.gpstestplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
    public static boolean hudMode;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean portrait = true;
    protected float downX, downY, lastX, lastY, touchX, touchY;
    // Set when a press has been held past the long-press time; the release then does nothing
    protected boolean dragged;
    protected final PressTimer pressTimer = new PressTimer();
    protected Vector<Layout> portraitElements = new Vector<Layout>();
    protected Vector<Layout> landscapeElements = new Vector<Layout>();

    private final float barSize;

    public CustomView(Context context) {
        super(context);
        barSize = getResources().getDimension(R.dimen.toolbar_size);
    }

    protected class PressTimer implements Runnable {
        public void start() {
            removeCallbacks(this);
            postDelayed(this, ViewConfiguration.getLongPressTimeout());
        }

        public void run() {
            dragged = true;
            invalidate();
        }
    }

    protected Vector<Layout> elements() {
        return portrait ? portraitElements : landscapeElements;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        portrait = h >= w;
    }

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
        if (portrait ? y < barSize : x < barSize) {
            float along = portrait ? x / getWidth() : y / getHeight();
            return Math.max(1, Math.min(5, 1 + (int) (along * 5)));
        }
        for (Layout l : elements()) {
            if (l.touchIndex != -1 && cellOf(l).contains(x, y)) return l.touchIndex;
        }
        return 0;
    }

    public Layout elementAt(int touchIndex) {
        for (Layout l : elements()) {
            if (l.matchesTouch(touchIndex)) return l;
        }
        return null;
    }

    // Loads the layout saved as file + name + "_p.dbf"; false when there is none and the defaults are wanted
    public boolean isPortraitUnchanged(String file, String name) {
        return load(file + name + "_p.dbf", portraitElements);
    }

    public boolean isLandscapeUnchanged(String file, String name) {
        return load(file + name + "_l.dbf", landscapeElements);
    }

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
        if (read.isEmpty()) return false;
        into.clear();
        into.addAll(read);
        return true;
    }

    public void release() {
        for (Layout l : portraitElements) recycle(l);
        for (Layout l : landscapeElements) recycle(l);
    }

    private void recycle(Layout l) {
        if (l.bitmap != null) {
            l.bitmap.recycle();
            l.bitmap = null;
        }
    }

    // The word on a page button, by its type
    private String pageName(int type) {
        int[] names = {R.string.page_status, R.string.page_sky, R.string.page_fields, R.string.page_compass,
                R.string.page_dashboard, R.string.page_grid};
        return getResources().getString(names[type - 4]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Theme.backgroundColor);
        int[] icons = {Theme.nightMode ? 2 : 1, 11, Settings.targetRecordNo == -1 ? 15 : 16, 8, 0};
        for (int i = 0; i < 5; i++) {
            float a = (portrait ? getWidth() : getHeight()) * i / 5f;
            float b = (portrait ? getWidth() : getHeight()) * (i + 1) / 5f;
            RectF cell = portrait ? new RectF(a, 0, b, barSize) : new RectF(0, a, barSize, b);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.buttonColor);
            canvas.drawRect(cell.left + 1, cell.top + 1, cell.right - 1, cell.bottom - 1, paint);
            Bitmap icon = Settings.icons == null ? null : Settings.icons[icons[i]];
            if (icon != null) canvas.drawBitmap(icon, cell.centerX() - icon.getWidth() / 2f, cell.centerY() - icon.getHeight() / 2f, null);
        }
        canvas.save();
        if (hudMode) {
            canvas.translate(0, getHeight() + (portrait ? barSize : 0));
            canvas.scale(1, -1);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(barSize * 0.25f);
        for (Layout l : elements()) {
            l.bounds = cellOf(l);
            boolean page = l.type >= 4 && l.type <= 9 && l.touchIndex >= 6 && l.touchIndex <= 10;
            paint.setStyle(page ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Theme.buttonColor);
            canvas.drawRect(l.bounds.left + 2, l.bounds.top + 2, l.bounds.right - 2, l.bounds.bottom - 2, paint);
            if (page) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Theme.buttonTextColor);
                canvas.drawText(pageName(l.type), l.bounds.centerX(), l.bounds.centerY() + barSize * 0.1f, paint);
            }
            if (l.type == 24) drawTarget(canvas, l.bounds);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.restore();
    }

    // The navigation target's name, distance and bearing, along the target element
    private void drawTarget(Canvas canvas, RectF cell) {
        if (Settings.targetRecordNo == -1) return;
        String[] lines = {Settings.targetName, distanceText(Settings.targetDistance), String.format(Locale.UK, "%.0f\u00b0 %s",
                Settings.targetBearing, Settings.compassPoint(Settings.targetBearing))};
        boolean upright = cell.height() > cell.width();
        float across = upright ? cell.width() : cell.height();
        canvas.save();
        if (upright) canvas.rotate(-90, cell.centerX(), cell.centerY());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.textColor);
        paint.setTextSize(Math.min(across / 4f, barSize * 0.3f));
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], cell.centerX(), cell.centerY() + across * (i - 1) / 3.5f + paint.getTextSize() / 3, paint);
        }
        canvas.restore();
        paint.setTextSize(barSize * 0.25f);
    }

    // A distance in the chosen units, as the locations list gives it
    private String distanceText(double m) {
        double yd = m / 0.9144;
        int units = Settings.distanceUnits;
        if (units == 1) return m > 999 ? unit("%.1f", m / 1000, R.string.caption_units_kilometers_short)
                : unit("%.0f", m, R.string.caption_units_meters_short);
        if (units == 2 || units == 3) return yd > 1012 ? unit("%.1f", yd / 2025.37183, R.string.caption_units_nautical_miles_short)
                : units == 2 ? unit("%.0f", yd, R.string.caption_units_yards_short) : unit("%.0f", m, R.string.caption_units_meters_short);
        return yd > 999 ? unit("%.1f", yd / 1760, R.string.caption_units_miles_short) : unit("%.0f", yd, R.string.caption_units_yards_short);
    }

    private String unit(String format, double value, int res) {
        return String.format(Locale.UK, format, value) + " " + getResources().getString(res);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(pressTimer);
        }
        return super.onTouchEvent(event);
    }
}
