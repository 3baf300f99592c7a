/*
 * Wraps an already inflated weather layout root and finds its llWebView child once, at bind time;
 * nothing here inflates or attaches views.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.LinearLayout;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_weather.xml that the code uses, named after their ids.
 */
public final class ActivityWeatherBinding {
    private final View rootView;
    public final LinearLayout llWebView;

    private ActivityWeatherBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout has no view with this id, so the field is then
        // null.
        llWebView = rootView.findViewById(R.id.llWebView);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityWeatherBinding bind(View rootView) {
        return new ActivityWeatherBinding(rootView);
    }
}
