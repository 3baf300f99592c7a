// Stand-in for the Baidu Map SDK's InfoWindow: a view shown above a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Shown yOffset pixels below its point (negative is higher); a tap on it calls its listener. */
public class InfoWindow {
    final BitmapDescriptor icon;
    final LatLng position;
    final int yOffset;
    final OnInfoWindowClickListener listener;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    public InfoWindow(BitmapDescriptor icon, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
        this.icon = icon;
        this.position = position;
        this.yOffset = yOffset;
        this.listener = listener;
    }
}
