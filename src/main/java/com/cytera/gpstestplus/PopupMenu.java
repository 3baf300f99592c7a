/*
 * Draws a menu of MenuEntry lines as a box sized to its widest text, placed by the margin fields,
 * and turns touches into item callbacks. place recomputes the width, height and menuRect from the
 * entries and the view size. Layout, drawing and hit testing all call place, so changes to items
 * or margins take effect on the next draw or touch. Touches highlight the entry under the finger;
 * on release the listener gets the entry's position and whether it is ticked.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import com.cytera.display.Theme;
import java.util.Vector;

/**
 * A menu drawn over the page it is attached with. It is placed by its margins from the view's
 * edges (-1 leaves a side free). A tap on an entry reports its 1-based position, a tap beside the
 * menu hides it and reports 0.
 */
public class PopupMenu extends View {

    public interface MenuClickListener {
        void onItemClick(int id, boolean state);
    }

    /**
     * Entries are drawn top to bottom in vector order, and a click reports the index plus one.
     */
    public Vector<MenuEntry> items = new Vector<MenuEntry>();
    /**
     * -1 marks a margin as unset. Left wins over right and top over bottom when both are set; with
     * neither set, the box sits at 0.
     */
    public float marginTop = -1;
    public float marginRight = -1;
    public float marginBottom = -1;
    public float marginLeft = -1;
    public RectF menuRect = new RectF();
    public float menuWidth;

    private MenuClickListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private int pressed = -1;

    public PopupMenu(Context context) {
        super(context);
        itemHeight = getResources().getDimension(R.dimen.menu_item_size);
        paint.setTextSize(itemHeight * 0.4f);
    }

    public void setMenuClickListener(MenuClickListener listener) {
        this.listener = listener;
    }

    public void hide() {
        setVisibility(GONE);
    }

    private String text(MenuEntry entry) {
        return entry.text != null ? entry.text : getResources().getString(entry.stringRes);
    }

    /**
     * The width is the widest text plus 1.5 rows, which leaves room for padding and the tick or
     * arrow at the right. The height is one row per entry.
     */
    private void place() {
        menuWidth = 0;
        for (MenuEntry entry : items) {
            menuWidth = Math.max(menuWidth, paint.measureText(text(entry)));
        }
        menuWidth += itemHeight * 1.5f;
        float height = itemHeight * items.size();
        // Example: a right margin of 10 in a 500 px view with a 200 px menu puts left at 290.
        float left = marginLeft >= 0 ? marginLeft : marginRight >= 0 ? getWidth() - marginRight - menuWidth : 0;
        float top = marginTop >= 0 ? marginTop : marginBottom >= 0 ? getHeight() - marginBottom - height : 0;
        // Keeps the box inside the view horizontally; a menu wider than the view is placed at 0.
        // top is not adjusted.
        left = Math.max(0, Math.min(left, getWidth() - menuWidth));
        menuRect.set(left, top, left + menuWidth, top + height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        place();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.panelColor);
        canvas.drawRect(menuRect, paint);
        for (int i = 0; i < items.size(); i++) {
            MenuEntry entry = items.elementAt(i);
            float top = menuRect.top + i * itemHeight;
            if (i == pressed) {
                paint.setColor(Theme.buttonPressedColor);
                canvas.drawRect(menuRect.left, top, menuRect.right, top + itemHeight, paint);
            }
            paint.setColor(Theme.textColor);
            canvas.drawText(text(entry), menuRect.left + itemHeight * 0.3f,
                    top + itemHeight * 0.65f, paint);
            // The state marker sits half a row in from the right edge: a dot for state 1, a ">"
            // for state 2, and nothing for state 0.
            float x = menuRect.right - itemHeight * 0.5f;
            float y = top + itemHeight * 0.5f;
            paint.setColor(Theme.highlightColor);
            if (entry.state == 1) canvas.drawCircle(x, y, itemHeight * 0.15f, paint);
            if (entry.state == 2) canvas.drawText(">", x, top + itemHeight * 0.65f, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Theme.buttonColor);
        canvas.drawRect(menuRect, paint);
    }

    private int itemAt(float x, float y) {
        place();
        // With no entries the rect has no height, so every touch counts as outside.
        if (!menuRect.contains(x, y)) return -1;
        // Example: with 48 px rows and the menu's top at 100, y = 170 gives row 1, which is
        // reported to the listener as 2.
        return Math.min(items.size() - 1, (int) ((y - menuRect.top) / itemHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int item = itemAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pressed = item;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressed = -1;
                invalidate();
                // A release off the menu hides it and reports id 0 with state false. A release on
                // an entry leaves the menu visible.
                if (item < 0) {
                    hide();
                    if (listener != null) listener.onItemClick(0, false);
                } else if (listener != null) {
                    // The flag is true only for ticked entries; submenu entries report false.
                    listener.onItemClick(item + 1, items.elementAt(item).state == 1);
                }
                break;
        }
        return true;
    }
}
