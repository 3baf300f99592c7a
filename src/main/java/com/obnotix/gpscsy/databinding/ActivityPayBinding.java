/*
 * Finds the pay layout's btnPay once in the given root; it is typed as TextView, so the layout's
 * view with that id must be a TextView or a subclass such as Button.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_pay.xml that the code uses, named after their ids.
 */
public final class ActivityPayBinding {
    private final View rootView;
    public final TextView btnPay;

    private ActivityPayBinding(View rootView) {
        this.rootView = rootView;
        btnPay = rootView.findViewById(R.id.btnPay);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityPayBinding bind(View rootView) {
        return new ActivityPayBinding(rootView);
    }
}
