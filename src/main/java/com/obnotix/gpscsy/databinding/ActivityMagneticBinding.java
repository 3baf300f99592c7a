/*
 * Resolves the seven text views of the magnetic layout once from the given root and keeps them in
 * public final fields, so updates write to them directly.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_magnetic.xml that the code uses, named after their ids.
 */
public final class ActivityMagneticBinding {
    private final View rootView;
    public final TextView tvData;
    public final TextView tvStatus;
    public final TextView tvXMagnetic;
    public final TextView tvYMagnetic;
    public final TextView tvZMagnetic;
    public final TextView tvMaxMagnetic;
    public final TextView tvMinMagnetic;

    /**
     * All seven lookups happen once here, so later reads of the fields cost no search; an id
     * missing from the layout leaves its field null.
     */
    private ActivityMagneticBinding(View rootView) {
        this.rootView = rootView;
        tvData = rootView.findViewById(R.id.tvData);
        tvStatus = rootView.findViewById(R.id.tvStatus);
        tvXMagnetic = rootView.findViewById(R.id.tvXMagnetic);
        tvYMagnetic = rootView.findViewById(R.id.tvYMagnetic);
        tvZMagnetic = rootView.findViewById(R.id.tvZMagnetic);
        tvMaxMagnetic = rootView.findViewById(R.id.tvMaxMagnetic);
        tvMinMagnetic = rootView.findViewById(R.id.tvMinMagnetic);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Called reflectively by BaseActivity.bind.
     */
    public static ActivityMagneticBinding bind(View rootView) {
        return new ActivityMagneticBinding(rootView);
    }
}
