// Stand-in for the Baidu Map SDK's Polyline: a line through points, drawn until removed.
package com.baidu.mapapi.map;

public class Polyline extends Overlay {
    final PolylineOptions options;

    Polyline(BaiduMap map, PolylineOptions options) {
        super(map);
        this.options = options;
    }
}
