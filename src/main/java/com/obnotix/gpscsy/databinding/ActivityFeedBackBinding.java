/*
 * Resolves the feedback layout's content field, counter label and submit row once from the given
 * root and keeps them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_feed_back.xml that the code uses, named after their ids.
 */
public final class ActivityFeedBackBinding {
    private final View rootView;
    public final EditText etContent;
    public final TextView tvInputNumber;
    public final LinearLayout llSubmit;

    private ActivityFeedBackBinding(View rootView) {
        this.rootView = rootView;
        etContent = rootView.findViewById(R.id.etContent);
        tvInputNumber = rootView.findViewById(R.id.tvInputNumber);
        llSubmit = rootView.findViewById(R.id.llSubmit);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind finds this method by the name bind and a View parameter, so both must
     * stay.
     */
    public static ActivityFeedBackBinding bind(View rootView) {
        return new ActivityFeedBackBinding(rootView);
    }
}
