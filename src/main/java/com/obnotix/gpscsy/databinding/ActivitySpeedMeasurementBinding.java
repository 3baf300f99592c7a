/*
 * Resolves the seven text views of the speed measurement layout once from the given root and keeps
 * them in public final fields, so screens write values without searching.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_speed_measurement.xml that the code uses, named after their ids.
 */
public final class ActivitySpeedMeasurementBinding {
    private final View rootView;
    public final TextView tvSpeed;
    public final TextView tvSpeedCurrent;
    public final TextView tvSpeedMax;
    public final TextView tvLatitude;
    public final TextView tvLongitude;
    public final TextView tvElevation;
    public final TextView tvPrecision;

    /**
     * Lookups run only against rootView; an id missing from activity_speed_measurement.xml leaves
     * that field null.
     */
    private ActivitySpeedMeasurementBinding(View rootView) {
        this.rootView = rootView;
        tvSpeed = rootView.findViewById(R.id.tvSpeed);
        tvSpeedCurrent = rootView.findViewById(R.id.tvSpeedCurrent);
        tvSpeedMax = rootView.findViewById(R.id.tvSpeedMax);
        tvLatitude = rootView.findViewById(R.id.tvLatitude);
        tvLongitude = rootView.findViewById(R.id.tvLongitude);
        tvElevation = rootView.findViewById(R.id.tvElevation);
        tvPrecision = rootView.findViewById(R.id.tvPrecision);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind looks this method up by name and View parameter and calls it statically,
     * so both must stay.
     */
    public static ActivitySpeedMeasurementBinding bind(View rootView) {
        return new ActivitySpeedMeasurementBinding(rootView);
    }
}
