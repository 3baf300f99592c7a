/*
 * Resolves the views of the coordinate picking layout once, including the Baidu MapView, and keeps
 * them in public final fields for the screen.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.obnotix.gpscsy.R;

/**
 * The views of activity_coordinate_picking.xml that the code uses, named after their ids.
 */
public final class ActivityCoordinatePickingBinding {
    private final View rootView;
    /**
     * The MapView is only found here; this class forwards no lifecycle calls to it.
     */
    public final MapView mMapView;
    public final TextView tvMapNo;
    public final TextView ivMapNear;
    public final TextView ivMapFar;
    public final TextView tvLatitude;
    public final TextView tvLongitude;
    public final TextView tvLocation;
    public final TextView tvCopy;

    private ActivityCoordinatePickingBinding(View rootView) {
        this.rootView = rootView;
        mMapView = rootView.findViewById(R.id.mMapView);
        tvMapNo = rootView.findViewById(R.id.tvMapNo);
        ivMapNear = rootView.findViewById(R.id.ivMapNear);
        ivMapFar = rootView.findViewById(R.id.ivMapFar);
        tvLatitude = rootView.findViewById(R.id.tvLatitude);
        tvLongitude = rootView.findViewById(R.id.tvLongitude);
        tvLocation = rootView.findViewById(R.id.tvLocation);
        tvCopy = rootView.findViewById(R.id.tvCopy);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind reaches this by reflection, so it must keep this exact static signature;
     * each call builds a new instance with fresh lookups.
     */
    public static ActivityCoordinatePickingBinding bind(View rootView) {
        return new ActivityCoordinatePickingBinding(rootView);
    }
}
