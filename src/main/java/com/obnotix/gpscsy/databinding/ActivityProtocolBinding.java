/*
 * Finds the single tvContent text view of the protocol layout once in the given root; bind is the
 * static entry that BaseActivity.bind calls by reflection, and each call builds a fresh instance.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_protocol.xml that the code uses, named after their ids.
 */
public final class ActivityProtocolBinding {
    private final View rootView;
    public final TextView tvContent;

    private ActivityProtocolBinding(View rootView) {
        this.rootView = rootView;
        tvContent = rootView.findViewById(R.id.tvContent);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityProtocolBinding bind(View rootView) {
        return new ActivityProtocolBinding(rootView);
    }
}
