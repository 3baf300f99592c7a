/*
 * Looks up each view of the about layout once in the given root and keeps it in a public final
 * field, so the screen reads the views directly instead of calling findViewById each time.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_about.xml that the code uses, named after their ids.
 */
public final class ActivityAboutBinding {
    private final View rootView;
    public final ImageView ivIcon;
    public final TextView tvAppName;
    public final TextView tvUpdateVersion;
    public final LinearLayout llCustomerService;
    public final TextView tvCustomerService;
    public final LinearLayout llAppNo;
    public final TextView tvAppNo;

    private ActivityAboutBinding(View rootView) {
        this.rootView = rootView;
        ivIcon = rootView.findViewById(R.id.ivIcon);
        tvAppName = rootView.findViewById(R.id.tvAppName);
        tvUpdateVersion = rootView.findViewById(R.id.tvUpdateVersion);
        llCustomerService = rootView.findViewById(R.id.llCustomerService);
        tvCustomerService = rootView.findViewById(R.id.tvCustomerService);
        llAppNo = rootView.findViewById(R.id.llAppNo);
        tvAppNo = rootView.findViewById(R.id.tvAppNo);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind calls this static bind(View) by reflection, so its name and parameter must
     * stay; an id missing from the layout leaves its field null.
     */
    public static ActivityAboutBinding bind(View rootView) {
        return new ActivityAboutBinding(rootView);
    }
}
