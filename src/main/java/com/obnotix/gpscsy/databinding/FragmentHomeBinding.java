/*
 * Finds the home screen's satellite view and its location text views in an inflated root, once,
 * when bind() runs; the public final fields then serve every later read without another search.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.view.CompassSatelliteView;

/**
 * The views of fragment_home.xml that the code uses, named after their ids.
 */
public final class FragmentHomeBinding {
    private final View rootView;
    public final CompassSatelliteView mCompassSatelliteView;
    public final TextView tvBottomRadar;
    public final TextView notLocationTip;
    public final TextView tvAddress;
    public final TextView tvLatitude;
    public final TextView tvLongitude;
    public final TextView tvPrecision;

    private FragmentHomeBinding(View rootView) {
        this.rootView = rootView;
        // Same id as in the compass binding but cast to CompassSatelliteView here, so each layout
        // must declare the type its own binding expects.
        mCompassSatelliteView = rootView.findViewById(R.id.mCompassSatelliteView);
        tvBottomRadar = rootView.findViewById(R.id.tvBottomRadar);
        notLocationTip = rootView.findViewById(R.id.notLocationTip);
        tvAddress = rootView.findViewById(R.id.tvAddress);
        tvLatitude = rootView.findViewById(R.id.tvLatitude);
        tvLongitude = rootView.findViewById(R.id.tvLongitude);
        tvPrecision = rootView.findViewById(R.id.tvPrecision);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentHomeBinding bind(View rootView) {
        return new FragmentHomeBinding(rootView);
    }
}
