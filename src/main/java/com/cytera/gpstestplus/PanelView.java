/*
 * Draws a modal panel over its parent: a dimmed backdrop, and a centred box with a title bar,
 * wrapped text lines, full-width rows for kind-5 buttons and an even bar of the other buttons at
 * the foot. layoutPanel recomputes every size and button rectangle from the view's current width
 * and height. Both drawing and hit testing call it, so touches are tested against the rectangles
 * the draw uses. Touches track the button under the finger for highlighting. On release, a button
 * id goes to the listener; on a cancelable panel, a release outside the box hides the panel and
 * removes it from its parent.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.cytera.display.Theme;
import java.util.ArrayList;
import java.util.List;

/**
 * A panel drawn over the page: a title, lines of text, rows to tap (buttons of kind 5) and a
 * bar of buttons at its foot. A tap on a button is reported to the ButtonClickListener; a tap
 * beside a cancelable panel closes it.
 */
public class PanelView extends View {

    public interface ButtonClickListener {
        void onButtonClick(int buttonId);
    }

    /**
     * rect is filled by layoutPanel and holds where the button was last placed; text, when set,
     * takes precedence over textRes.
     */
    public static class Button {
        public int kind;
        public int id;
        public int textRes;
        public String text;
        public int colour;
        public int style;
        final RectF rect = new RectF();

        public Button(int kind, int id) {
            this.kind = kind;
            this.id = id;
        }

        String text(Context context) {
            return text != null ? text : context.getString(textRes);
        }
    }

    public int titleId;
    public int titleColour = Theme.dialogColour;
    public final List<Button> buttons = new ArrayList<Button>();
    public final List<String> lines = new ArrayList<String>();
    /**
     * Upper limit on the box width in pixels; 0 or less leaves only the 90%-of-view-width limit.
     */
    protected int maxWidth;

    private boolean cancelable = true;
    private ButtonClickListener listener;
    private final RectF box = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private Button pressed;

    public PanelView(Context context) {
        super(context);
        rowHeight = getResources().getDimension(R.dimen.menu_item_size);
    }

    public void setButtonClickListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void open(boolean animate) {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void close() {
        setVisibility(GONE);
    }

    /**
     * Splits on newlines, then greedily packs space-separated words into lines no wider than width
     * at the current paint size. A single word wider than width still gets a line of its own, and
     * an empty paragraph yields an empty line. Example: with room for "ab cd" but not "ab cd ef",
     * the text "ab cd ef" gives "ab cd" and "ef".
     */
    private List<String> wrap(String text, float width) {
        List<String> out = new ArrayList<String>();
        for (String paragraph : text.split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && paint.measureText(next) > width) {
                    out.add(line);
                    line = word;
                } else {
                    line = next;
                }
            }
            out.add(line);
        }
        return out;
    }

    private List<String> layoutPanel() {
        // The text size must be set before wrapping, because measureText depends on it.
        paint.setTextSize(rowHeight * 0.4f);
        // Example: a 1000 px view with maxWidth 600 gives 600, and with maxWidth 0 gives 900.
        float width = Math.min(getWidth() * 0.9f, maxWidth > 0 ? maxWidth : getWidth());
        List<String> text = new ArrayList<String>();
        // The wrap width leaves 0.3 rows of margin on each side of the text.
        for (String line : lines) text.addAll(wrap(line, width - rowHeight * 0.6f));
        int rows = 0;
        for (Button b : buttons) {
            if (b.kind == 5) rows++;
        }
        int barCount = buttons.size() - rows;
        // Height is the 1.3-row title band, one row per kind-5 button, one row for the bar if it
        // has any buttons, and 0.6 rows per wrapped line. Example: 2 text lines, one row button
        // and two bar buttons give 1.3 + 1 + 1 + 1.2, which is 4.5 rows.
        float height = rowHeight * (1.3f + rows + (barCount > 0 ? 1 : 0)) + text.size() * rowHeight * 0.6f;
        box.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        // Row buttons start below the title and text and stack downward in list order.
        float y = box.top + rowHeight * 1.3f + text.size() * rowHeight * 0.6f;
        float barLeft = box.left;
        for (Button b : buttons) {
            if (b.kind == 5) {
                b.rect.set(box.left, y, box.right, y + rowHeight);
                y += rowHeight;
            } else {
                // Bar buttons share the box width equally. barCount is at least 1 here, since this
                // branch runs only for a button not of kind 5.
                b.rect.set(barLeft, box.bottom - rowHeight, barLeft + width / barCount, box.bottom);
                barLeft += width / barCount;
            }
        }
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout runs on every draw, so the box follows any change in the view's size.
        List<String> text = layoutPanel();
        paint.setStyle(Paint.Style.FILL);
        // Half-transparent black over the whole view dims the page behind the panel.
        paint.setColor(0x80000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Theme.panelColor);
        canvas.drawRect(box, paint);
        paint.setColor(titleColour);
        canvas.drawRect(box.left, box.top, box.right, box.top + rowHeight, paint);
        paint.setColor(Theme.buttonTextColor);
        if (titleId != 0) canvas.drawText(getResources().getString(titleId), box.left + rowHeight * 0.3f, box.top + rowHeight * 0.65f, paint);
        // Each text line moves y down 0.6 rows before drawing and puts its baseline 0.15 rows
        // above that point. This fills the block layoutPanel reserved between the title and the
        // first row button.
        float y = box.top + rowHeight * 1.15f;
        paint.setColor(Theme.textColor);
        for (String line : text) {
            y += rowHeight * 0.6f;
            canvas.drawText(line, box.left + rowHeight * 0.3f, y - rowHeight * 0.15f, paint);
        }
        for (Button b : buttons) {
            paint.setStyle(Paint.Style.FILL);
            // The pressed button fills with the pressed colour; otherwise row buttons match the
            // panel and bar buttons take the background colour.
            paint.setColor(b == pressed ? Theme.buttonPressedColor : b.kind == 5 ? Theme.panelColor : Theme.backgroundColor);
            canvas.drawRect(b.rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Theme.buttonColor);
            canvas.drawRect(b.rect, paint);
            paint.setStyle(Paint.Style.FILL);
            // A colour of 1 draws the label in the highlight colour; any other value draws
            // ordinary text.
            paint.setColor(b.colour == 1 ? Theme.highlightColor : Theme.textColor);
            canvas.drawText(b.text(getContext()), b.rect.left + rowHeight * 0.3f, b.rect.top + rowHeight * 0.65f, paint);
        }
    }

    /**
     * Recomputes the layout first, so a touch that arrives before the first draw still finds
     * placed rectangles. Returns the first button in list order that contains the point, or null.
     */
    private Button buttonAt(float x, float y) {
        layoutPanel();
        for (Button b : buttons) {
            if (b.rect.contains(x, y)) return b;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Button b = buttonAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // pressed follows the finger, so sliding off a button clears the highlight and
                // sliding onto another moves it there.
                pressed = b;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressed = null;
                invalidate();
                // The button under the release is reported, whichever one was under the initial
                // press, and the panel stays open; what follows is left to the listener.
                if (b != null) {
                    if (listener != null) listener.onButtonClick(b.id);
                } else if (cancelable && !box.contains(event.getX(), event.getY())) {
                    close();
                    if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
                }
                break;
        }
        // Returning true consumes every event, so the panel keeps the whole gesture and the page
        // below receives none of it.
        return true;
    }
}
