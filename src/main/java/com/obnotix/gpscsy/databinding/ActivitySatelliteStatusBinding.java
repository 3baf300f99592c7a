/*
 * Resolves the fourteen text views of the satellite status layout, a divider View and the
 * llSatelliteList container once from the given root, and keeps them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_satellite_status.xml that the code uses, named after their ids.
 */
public final class ActivitySatelliteStatusBinding {
    private final View rootView;
    public final TextView tvTime;
    public final TextView tvLatitude;
    public final TextView tvLongitude;
    public final TextView tvAltitude;
    public final TextView tvAltitudeMSL;
    public final TextView tvSpeed;
    public final TextView tvSpeedAccuracy;
    public final TextView tvDirection;
    public final TextView tvDirectionAccuracy;
    public final TextView tvHVAccuracy;
    public final TextView tvPDOP;
    public final TextView tvHVDOP;
    public final TextView tvTTFF;
    public final TextView tvSatelliteCount;
    /**
     * line is held as a plain View, so any view type with that id fits.
     */
    public final View line;
    /**
     * A LinearLayout container; this class only finds it and adds nothing to it.
     */
    public final LinearLayout llSatelliteList;

    /**
     * Sixteen lookups run once here, all from rootView; an id missing from
     * activity_satellite_status.xml leaves its field null instead of failing.
     */
    private ActivitySatelliteStatusBinding(View rootView) {
        this.rootView = rootView;
        tvTime = rootView.findViewById(R.id.tvTime);
        tvLatitude = rootView.findViewById(R.id.tvLatitude);
        tvLongitude = rootView.findViewById(R.id.tvLongitude);
        tvAltitude = rootView.findViewById(R.id.tvAltitude);
        tvAltitudeMSL = rootView.findViewById(R.id.tvAltitudeMSL);
        tvSpeed = rootView.findViewById(R.id.tvSpeed);
        tvSpeedAccuracy = rootView.findViewById(R.id.tvSpeedAccuracy);
        tvDirection = rootView.findViewById(R.id.tvDirection);
        tvDirectionAccuracy = rootView.findViewById(R.id.tvDirectionAccuracy);
        tvHVAccuracy = rootView.findViewById(R.id.tvHVAccuracy);
        tvPDOP = rootView.findViewById(R.id.tvPDOP);
        tvHVDOP = rootView.findViewById(R.id.tvHVDOP);
        tvTTFF = rootView.findViewById(R.id.tvTTFF);
        tvSatelliteCount = rootView.findViewById(R.id.tvSatelliteCount);
        line = rootView.findViewById(R.id.line);
        llSatelliteList = rootView.findViewById(R.id.llSatelliteList);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The static bind(View) that BaseActivity.bind calls by reflection; its name and parameter
     * must stay.
     */
    public static ActivitySatelliteStatusBinding bind(View rootView) {
        return new ActivitySatelliteStatusBinding(rootView);
    }
}
