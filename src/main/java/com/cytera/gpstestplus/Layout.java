/*
 * Holds one page element's type, touch settings and grid cell, and is made through the Builder.
 * The Builder fills one hidden instance and hands out a copy on each build. The copy constructor
 * gives each copy its own bounds and values, so built Layouts share no mutable state with the
 * builder or with each other. The bitmap is not copied and starts as null on every copy.
 */
package com.cytera.gpstestplus;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One element of a page layout: its type (what it shows), the touch index that touches report
 * (-1: not touchable) and its cell on the page's 0..100 grid (row and col are the left and top
 * edges, rowSpan and colSpan the width and height).
 */
public class Layout {
    public int type;
    public int touchIndex;
    public int touchType;
    public int editFlag;
    public int style;
    public int align;
    public int padding;
    public float row;
    public float col;
    public float rowSpan;
    public float colSpan;
    // Where the element was last drawn, in view pixels
    public RectF bounds = new RectF();
    public Bitmap bitmap;
    // values[0] is a scroll position and values[1] its limit, for elements that scroll
    public double[] values = new double[2];

    /**
     * Copies every field except bitmap. Bounds gets a new RectF and values a cloned array, so
     * changing a copy's drawn bounds or scroll position leaves the source unchanged.
     */
    public Layout(Layout other) {
        type = other.type;
        touchIndex = other.touchIndex;
        touchType = other.touchType;
        editFlag = other.editFlag;
        style = other.style;
        align = other.align;
        padding = other.padding;
        row = other.row;
        col = other.col;
        rowSpan = other.rowSpan;
        colSpan = other.colSpan;
        bounds = new RectF(other.bounds);
        values = other.values.clone();
    }

    private Layout() {
    }

    /**
     * An element whose touchIndex is -1 matches no hit at all, not even a hit of -1.
     */
    public boolean matchesTouch(int hit) {
        return touchIndex != -1 && touchIndex == hit;
    }

    /**
     * Fields the builder never sets keep 0: touchType, editFlag, style, align and padding unless
     * their setters are called.
     */
    public static class Builder {
        private final Layout layout = new Layout();

        public Builder(int type, int touchIndex, float row, float col, float rowSpan, float colSpan) {
            layout.type = type;
            layout.touchIndex = touchIndex;
            layout.row = row;
            layout.col = col;
            layout.rowSpan = rowSpan;
            layout.colSpan = colSpan;
        }

        public Builder setAlignment(int align) {
            layout.align = align;
            return this;
        }

        public Builder setStyle(int style) {
            layout.style = style;
            return this;
        }

        public Builder setPadding(int padding) {
            layout.padding = padding;
            return this;
        }

        public Builder touchType(int touchType) {
            layout.touchType = touchType;
            return this;
        }

        public Builder editFlag(int editFlag) {
            layout.editFlag = editFlag;
            return this;
        }

        /**
         * Returns a fresh copy on every call, so one builder can produce several independent
         * Layouts and later setter calls leave those already built untouched.
         */
        public Layout build() {
            return new Layout(layout);
        }
    }
}
