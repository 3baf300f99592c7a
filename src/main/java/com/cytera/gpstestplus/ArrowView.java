/*
 * A PanelView carrying the dialog's type and record id; setMessage replaces the panel's lines with
 * one string resource and sets its maxWidth.
 */
package com.cytera.gpstestplus;

import android.content.Context;

/**
 * The app's dialog: a panel with a title, a message and its buttons. dialogType 2 asks to
 * confirm, 3 shows the GPS status; locationId keeps the record a dialog is about.
 */
public class ArrowView extends PanelView {
    public int dialogType;
    public int locationId = -1;

    public ArrowView(Context context) {
        super(context);
    }

    public void setMessage(int res, int width) {
        lines.clear();
        lines.add(getResources().getString(res));
        maxWidth = width;
    }
}
