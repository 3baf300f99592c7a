// Stand-in for the Baidu Map SDK's MapView: a plain view owning one BaiduMap, with no tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * A FrameLayout with no children. It draws a plain background, markers and the device's location as
 * dots, polylines as lines and info windows as their views; no logo, zoom controls or scale. Points
 * are placed by a simple projection around the status target: at zoom z one dp spans
 * 360 / (256 * 2^z) degrees of longitude and of latitude. A tap calls onMapClick with its point, or a
 * shown info window's listener when it lands on that window.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Does nothing here; in the SDK's MapView this call, like the next one for the scale bar,
     * shows or hides the control.
     */
    public void showZoomControls(boolean show) {
    }

    public void showScaleControl(boolean show) {
    }

    /**
     * These lifecycle calls do nothing here, while the SDK's MapView pauses, resumes and saves its
     * map through them.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Only clears the overlays; the SDK's onDestroy releases the map itself.
     */
    public void onDestroy() {
        map.overlays.clear();
    }

    private double degreesPerPixel() {
        // Latitude gets the same scale as longitude, with no Mercator stretch as on the SDK's map.
        return 360.0 / (256 * Math.pow(2, map.getMapStatus().zoom) * getResources().getDisplayMetrics().density);
    }

    LatLng fromScreen(float x, float y) {
        LatLng target = map.getMapStatus().target;
        double d = degreesPerPixel();
        return new LatLng(target.latitude - (y - getHeight() / 2f) * d, target.longitude + (x - getWidth() / 2f) * d);
    }

    PointF toScreen(LatLng point) {
        LatLng target = map.getMapStatus().target;
        double d = degreesPerPixel();
        return new PointF((float) (getWidth() / 2f + (point.longitude - target.longitude) / d),
                (float) (getHeight() / 2f - (point.latitude - target.latitude) / d));
    }

    private RectF bounds(InfoWindow window) {
        View view = window.icon.view;
        if (view.getWidth() == 0) {
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        PointF p = toScreen(window.position);
        float bottom = p.y + window.yOffset;
        return new RectF(p.x - view.getWidth() / 2f, bottom - view.getHeight(), p.x + view.getWidth() / 2f, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            tap(event.getX(), event.getY());
        }
        return true;
    }

    private void tap(float x, float y) {
        for (int i = map.overlays.size() - 1; i >= 0; i--) {
            InfoWindow window = map.overlays.get(i) instanceof Marker ? ((Marker) map.overlays.get(i)).infoWindow : null;
            if (window != null && window.icon.view != null && window.listener != null && bounds(window).contains(x, y)) {
                window.listener.onInfoWindowClick();
                return;
            }
        }
        map.click(fromScreen(x, y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDEAE2);
        float dot = 6 * getResources().getDisplayMetrics().density;
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Polyline) {
                List<LatLng> points = ((Polyline) overlay).options.points;
                paint.setColor(((Polyline) overlay).options.color);
                paint.setStrokeWidth(((Polyline) overlay).options.width);
                for (int i = 1; i < points.size(); i++) {
                    PointF a = toScreen(points.get(i - 1));
                    PointF b = toScreen(points.get(i));
                    canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            }
        }
        paint.setColor(0xFFE53935);
        for (Overlay overlay : map.overlays) {
            if (overlay instanceof Marker) {
                PointF p = toScreen(((Marker) overlay).getPosition());
                canvas.drawCircle(p.x, p.y, dot, paint);
            }
        }
        MyLocationData data = map.getLocationData();
        if (map.myLocationEnabled && (data.latitude != 0 || data.longitude != 0)) {
            PointF p = toScreen(new LatLng(data.latitude, data.longitude));
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(p.x, p.y, dot, paint);
        }
        for (Overlay overlay : map.overlays) {
            InfoWindow window = overlay instanceof Marker ? ((Marker) overlay).infoWindow : null;
            if (window != null && window.icon.view != null) {
                RectF r = bounds(window);
                canvas.save();
                canvas.translate(r.left, r.top);
                window.icon.view.draw(canvas);
                canvas.restore();
            }
        }
    }
}
