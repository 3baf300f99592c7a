// Stand-in for the Baidu Map SDK's Marker: a point on the map, with at most one info window shown.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final MarkerOptions options;
    InfoWindow infoWindow;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map);
        this.options = options;
    }

    /** The very LatLng the options were given. */
    public LatLng getPosition() {
        return options.position;
    }

    /**
     * Ignored here. The SDK's Marker changes its icon to the one given.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
        map.refresh();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        map.refresh();
    }
}
