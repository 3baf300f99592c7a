/*
 * Resolves the views of the line layout once, the Baidu MapView plus its text views, and keeps
 * them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.obnotix.gpscsy.R;

/**
 * The views of activity_line.xml that the code uses, named after their ids.
 */
public final class ActivityLineBinding {
    private final View rootView;
    public final MapView mMapView;
    public final TextView tvMapNo;
    public final TextView ivMapNear;
    public final TextView ivMapFar;
    public final TextView tvDistance;
    public final TextView tvCenter;
    public final TextView tvLatLongitude;
    public final TextView tvClear;

    /**
     * Every lookup searches from rootView; an id not present in that layout gives a null field,
     * not an exception.
     */
    private ActivityLineBinding(View rootView) {
        this.rootView = rootView;
        mMapView = rootView.findViewById(R.id.mMapView);
        tvMapNo = rootView.findViewById(R.id.tvMapNo);
        ivMapNear = rootView.findViewById(R.id.ivMapNear);
        ivMapFar = rootView.findViewById(R.id.ivMapFar);
        tvDistance = rootView.findViewById(R.id.tvDistance);
        tvCenter = rootView.findViewById(R.id.tvCenter);
        tvLatLongitude = rootView.findViewById(R.id.tvLatLongitude);
        tvClear = rootView.findViewById(R.id.tvClear);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind reaches this through reflection on the screen's type argument, so the
     * static bind(View) signature must stay.
     */
    public static ActivityLineBinding bind(View rootView) {
        return new ActivityLineBinding(rootView);
    }
}
