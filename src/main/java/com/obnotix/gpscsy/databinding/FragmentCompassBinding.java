/*
 * Holds the compass screen's root view and its child views, each found by id once when bind()
 * builds the binding, so callers read the public final fields instead of searching again. The root
 * must come from the matching layout, because a missing id leaves its field null.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.view.CompassView;

/**
 * The views of fragment_compass.xml that the code uses, named after their ids.
 */
public final class FragmentCompassBinding {
    private final View rootView;
    public final TextView tvDirection;
    public final CompassView mCompassSatelliteView;
    public final TextView tvAirPressure;
    public final TextView notLocationTip;
    public final TextView tvAddress;
    public final TextView tvLatitude;
    public final TextView tvLongitude;
    public final TextView tvAltitude;

    private FragmentCompassBinding(View rootView) {
        this.rootView = rootView;
        tvDirection = rootView.findViewById(R.id.tvDirection);
        // The generic findViewById casts to CompassView here, so the view with this id must be a
        // CompassView or a subclass, or bind() throws ClassCastException.
        mCompassSatelliteView = rootView.findViewById(R.id.mCompassSatelliteView);
        tvAirPressure = rootView.findViewById(R.id.tvAirPressure);
        notLocationTip = rootView.findViewById(R.id.notLocationTip);
        tvAddress = rootView.findViewById(R.id.tvAddress);
        tvLatitude = rootView.findViewById(R.id.tvLatitude);
        tvLongitude = rootView.findViewById(R.id.tvLongitude);
        tvAltitude = rootView.findViewById(R.id.tvAltitude);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentCompassBinding bind(View rootView) {
        return new FragmentCompassBinding(rootView);
    }
}
