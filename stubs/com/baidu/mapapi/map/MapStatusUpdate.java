// Stand-in for the Baidu Map SDK's MapStatusUpdate: a new status, or a step of the zoom level.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    private final MapStatus status;
    private final float zoomBy;

    MapStatusUpdate(MapStatus status, float zoomBy) {
        this.status = status;
        this.zoomBy = zoomBy;
    }

    MapStatus apply(MapStatus current) {
        if (status == null) {
            return new MapStatus(current.target, current.zoom + zoomBy);
        }
        return new MapStatus(status.target != null ? status.target : current.target,
                Float.isNaN(status.zoom) ? current.zoom : status.zoom);
    }
}
