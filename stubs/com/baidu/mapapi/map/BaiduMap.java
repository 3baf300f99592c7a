// Stand-in for the Baidu Map SDK's BaiduMap: the state of one MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the status, overlays, the device's location and the listeners. A status update takes effect
 * at once, zoom kept between the minimum and maximum level, and the status listener hears it start,
 * change and finish.
 */
public class BaiduMap {
    private static final float MIN_ZOOM = 4f;
    private static final float MAX_ZOOM = 21f;
    private static final int REASON_DEVELOPER = 3;
    private final MapView view;
    private MapStatus status = new MapStatus(new LatLng(35.0, 105.0), 5f);
    final List<Overlay> overlays = new ArrayList<>();
    boolean myLocationEnabled;
    private MyLocationData locationData = new MyLocationData.Builder().build();
    private OnMapClickListener mapClickListener;
    private OnMapStatusChangeListener mapStatusChangeListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    BaiduMap(MapView view) {
        this.view = view;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    /**
     * Unlike the SDK, which animates the map to the new status, this jumps at once and reports a
     * single change between start and finish.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        MapStatus from = status;
        MapStatus to = update.apply(from);
        status = new MapStatus(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)));
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChangeStart(from);
            mapStatusChangeListener.onMapStatusChangeStart(from, REASON_DEVELOPER);
            mapStatusChangeListener.onMapStatusChange(status);
            mapStatusChangeListener.onMapStatusChangeFinish(status);
        }
        refresh();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        refresh();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        refresh();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        refresh();
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        refresh();
    }

    /** The last data set, or one at latitude and longitude 0 before any. */
    public MyLocationData getLocationData() {
        return locationData;
    }

    /**
     * The configuration is ignored here, so the location is always a plain dot; in the SDK it sets
     * the display mode, custom marker and accuracy circle colours.
     */
    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    void click(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    void refresh() {
        view.invalidate();
    }
}
