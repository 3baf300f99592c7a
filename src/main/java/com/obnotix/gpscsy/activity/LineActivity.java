/*
 * A map ranging screen. Each tap on the map or on a POI adds a marker, draws a polyline through
 * all markers and shows the total path length. The length appears in an info window on the newest
 * marker and in tvDistance. Tapping that info window undoes the last point, and the clear dialog
 * removes every point. markerList, polylines and lastLatLng are the shared state that these paths
 * keep consistent. Separately, a single location fix centres the map and shows the coordinates,
 * and then location updates stop. The MapView's lifecycle calls are forwarded from the activity.
 */
package com.obnotix.gpscsy.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityLineBinding;
import com.obnotix.gpscsy.dialog.DialogTextViewBuilder;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.SpUtils;
import com.yingyongduoduo.ad.config.AppConfig;
import com.yingyongduoduo.ad.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图测距
 *
 */
public class LineActivity extends BaseActivity<ActivityLineBinding> implements BaiduMap.OnMapClickListener {
    /**
     * The map controller taken from the MapView in initMap. Every method that draws or zooms uses
     * it.
     */
    private BaiduMap aMap = null;
    /**
     * Markers in the order they were tapped. The first one is the start point, and the last one
     * owns the info window.
     */
    List<Marker> markerList = new ArrayList<>();
    /**
     * One polyline is stored per tap from the second point on, so this list holds one entry fewer
     * than markerList.
     */
    List<Polyline> polylines = new ArrayList<>();
    /**
     * Position of the newest point. initInfoWindowView compares against it to decide whether a
     * marker gets a window view.
     */
    LatLng lastLatLng;
    //声明LocationClient类
    private LocationClient mLocClient;

    @Override
    protected int layoutId() {
        return R.layout.activity_line;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initMap must run before initLocation, because initLocation sets the location layer
        // configuration on aMap.
        super.onCreate(savedInstanceState);
        initMap(savedInstanceState);
        initLocation();
        initHint();
        initView();
        setNeedChargeType("Ranging");
    }

    @Override
    protected void initView() {
        // tvMapNo is shown or hidden according to AppConfig, and its text comes from MapUtil.
        viewBinding.tvMapNo.setVisibility(AppConfig.isShowMapNO() ? View.VISIBLE : View.GONE);
        viewBinding.tvMapNo.setText(MapUtil.getMapNo(context));
        viewBinding.ivMapNear.setOnClickListener(view -> {
            // Zooming is done only while the current zoom is below the map's maximum. The zoom-out
            // button below mirrors this check against the minimum.
            if (aMap.getMaxZoomLevel() > aMap.getMapStatus().zoom) {
                aMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            }
        });
        viewBinding.ivMapFar.setOnClickListener(view -> {
            if (aMap.getMinZoomLevel() < aMap.getMapStatus().zoom) {
                aMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            }
        });
        // The dialog's first button clears the route. Markers have their info windows hidden
        // before they are removed from the map.
        viewBinding.tvClear.setOnClickListener(view -> new DialogTextViewBuilder.Builder(context, "提示", "是否清除当前线路测量数据？", "清除")
                .twoButton("取消")
                .listener(new DialogTextViewBuilder.ListenerRealize() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void oneClick() {
                        super.oneClick();
                        for (Marker marker : markerList) {
                            marker.hideInfoWindow();
                            marker.remove();
                        }
                        markerList.clear();
                        markerList = new ArrayList<>();
                        for (Polyline polyline : polylines) {
                            polyline.remove();
                        }
                        polylines.clear();
                        polylines = new ArrayList<>();

                        // lastLatLng and the distance text are reset together with the lists, so
                        // the next tap starts a new route.
                        lastLatLng = null;
                        viewBinding.tvDistance.setText("0.0 KM");
                    }
                }).build(false));

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps on empty map and taps on a POI go through the same path. For a POI, its position is
        // used.
        mapClick(latLng);
    }

    @Override
    public void onMapPoiClick(MapPoi mapPoi) {
        mapClick(mapPoi.getPosition());
    }

    private void mapClick(LatLng point) {
        // lastLatLng is set first so that getInfoWindow below builds a view for this new marker.
        lastLatLng = point;
        MarkerOptions markerOptions = new MarkerOptions();
        // The first point gets the start icon, and every later point gets the current-point icon.
        if (markerList.size() == 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.play_start_focus));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.route_survey_current_dot_map));
        }
        markerOptions.position(point);
        // Shifts the marker icon vertically by 10.
        markerOptions.yOffset(10);
        //在地图上添加Marker，并显示
        Marker newMarker = (Marker) aMap.addOverlay(markerOptions);

        // From the third tap on, the previous newest marker changes to the plain dot icon and
        // loses its window. On the second tap only the start marker's window is hidden, and it
        // keeps the start icon.
        if (markerList.size() > 1) {
            Marker lastMarker = markerList.get(markerList.size() - 1);
            lastMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_survey_dot_map));
            lastMarker.hideInfoWindow();
        } else if (markerList.size() > 0) {
            markerList.get(0).hideInfoWindow();
        }


        // Added first because markerLine and getDistanceText both read markerList including the
        // new point.
        markerList.add(newMarker);
        // markerLine needs at least two markers, so on the first tap it does nothing.
        markerLine();
        newMarker.showInfoWindow(getInfoWindow(newMarker));
        // After the first tap tvDistance is left unchanged, while the info window shows the
        // start-point text.
        if (markerList.size() > 1) {
            viewBinding.tvDistance.setText(getDistanceText());
        }
    }

    // 点击信息窗口时撤销最后一个标点
    InfoWindow.OnInfoWindowClickListener listener = () -> {
        // Undo removes the newest marker and the newest polyline. With two markers it leaves one
        // marker and no polyline. An out-of-range remove on an empty list is caught below.
        try {
            Marker marker = markerList.remove(markerList.size() - 1);
            marker.hideInfoWindow();
            marker.remove();

            if (polylines.size() != 0) {
                Polyline polyline = polylines.get(polylines.size() - 1);
                polyline.remove();
                polylines.remove(polyline);
            }
            // With one point or none left, the text shows a zero distance. Otherwise it shows the
            // shortened total.
            viewBinding.tvDistance.setText(markerList.size() <= 1 ?
                    "距离长：0.0m" : "距离长：" + getDistanceText());

            // The previous marker becomes the newest: lastLatLng moves back to it and its window
            // is rebuilt with the shorter total.
            if (markerList.size() != 0) {
                Marker lastMarker = markerList.get(markerList.size() - 1);
                lastLatLng = lastMarker.getPosition();
                lastMarker.showInfoWindow(getInfoWindow(lastMarker));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * The window is placed at the marker's position with a y offset of -20, and a click on it runs
     * the undo listener.
     */
    private InfoWindow getInfoWindow(Marker marker) {
        //获取InfoWindow显示的view
        View view = initInfoWindowView(marker);
        //创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
        return new InfoWindow(BitmapDescriptorFactory.fromView(view),
                marker.getPosition(), -20, listener);
    }

    /**
     * Each call adds a new polyline through all points instead of extending the old one. With n
     * markers there are n-1 overlapping lines. The newest spans the whole route, so removing only
     * the last one on undo leaves the previous route drawn.
     */
    private void markerLine() {
        if (markerList.size() < 2) { //如果少于两个标点，返回
            return;
        }
        List<LatLng> points = new ArrayList<>();
        for (Marker marker : markerList) {
            points.add(marker.getPosition());
        }
        // An opaque blue line with a width of 16.
        OverlayOptions polylineOptions = new PolylineOptions().points(points).width(16).color(Color.argb(255, 14, 101, 231));
        Polyline polyline0 = (Polyline) aMap.addOverlay(polylineOptions);
        polylines.add(polyline0);
    }

    //获取InfoWindow显示的view
    private View initInfoWindowView(Marker marker) {
        //判断是不是按的最后一个点，如果不是，不显示InfoWindows
        if (marker.getPosition() != lastLatLng) {
            // Only the marker at lastLatLng gets a window view. For any other marker the method
            // returns null.
            return null;
        }
        //获取点，显示距离
        View view = LayoutInflater.from(this).inflate(R.layout.inforwindow_route_survey, null);
        TextView tvDistance = view.findViewById(R.id.tvDistance);
        tvDistance.setText(getDistanceText());
        return view;
    }

    private String getDistanceText() {
        // A route with one point has no length, so it shows the start-point label.
        if (markerList.size() <= 1) {
            return "起点";
        }
        double totalDistance = 0;

        // Holds the previous point while the loop adds up the leg lengths. DistanceUtil returns
        // meters.
        Marker marker = null;
        for (int i = 0; i < markerList.size(); i++) {
            if (marker == null) {
                marker = markerList.get(i);
            } else {
                double dis = DistanceUtil.getDistance(marker.getPosition(), markerList.get(i).getPosition());
                totalDistance = totalDistance + dis;
                marker = markerList.get(i);
            }
        }

        // Example: legs of 800 m and 500 m give 1300 m, which is 1.3 km and above 1, so the
        // kilometre branch is taken. A total of exactly 1000 m gives kmValue 1, which is not above
        // 1, so the meter branch is taken.
        double kmValue = totalDistance / 1000;
        if (kmValue > 1) {
            // The kilometre value is passed to PublicUtil.round with 1 before " KM" is appended.
            return PublicUtil.round(kmValue, 1) + " KM";
        } else {
            return PublicUtil.round(totalDistance, 1) + " M";
        }
    }


    private void initMap(Bundle savedInstanceState) {
        // The controller is fetched only once.
        if (aMap == null) {
            aMap = viewBinding.mMapView.getMap();
        }
        // The location layer must be enabled for setMyLocationData to draw the current position.
        aMap.setMyLocationEnabled(true);
        viewBinding.mMapView.showScaleControl(false);
        viewBinding.mMapView.showZoomControls(false);
        // This one registration delivers both plain map taps and POI taps to this activity.
        aMap.setOnMapClickListener(this);
        aMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            //地图状态改变开始回调
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            /**
             * 地图状态改变开始回调
             * @param mapStatus 当前地图状态
             * @param i 地图状态改变的原因
             */
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            /**
             地图状态改变结束
             @param status 地图状态改变之后的状态
             */
            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                //在移动地图或缩放地图停止时，将中心点的坐标地址显示出来
                if (status != null && status.target != null) {
                    // The centre is shown longitude first, then latitude.
                    viewBinding.tvCenter.setText(PublicUtil.round(status.target.longitude, 2) +
                            ", " + PublicUtil.round(status.target.latitude, 2));
                }
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }
        });
        hideLogo();
    }


    /**
     * 隐藏 Logo 和 缩放控制按钮
     */
    private void hideLogo() {
        // Only the MapView's child at index 1 is checked, and it is hidden only if it is an
        // ImageView or a ZoomControls.
        View child = viewBinding.mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        viewBinding.mMapView.showZoomControls(false);
    }

    private void initLocation() {
        try {
            // The client is created and started only once per activity instance.
            if (mLocClient == null) {
                mLocClient = new LocationClient(getApplicationContext()); //声明LocationClient类
                LocationClientOption option = new LocationClientOption();
                //可选，设置定位模式，默认高精度 LocationMode.Hight_Accuracy：高精度；
                // LocationMode. Battery_Saving：低功耗；
                // LocationMode. Device_Sensors：仅使用设备；
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                //可选，设置返回经纬度坐标类型，默认gcj02
                //gcj02：国测局坐标；
                //bd09ll：百度经纬度坐标；
                //bd09：百度墨卡托坐标；
                //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
                option.setCoorType("bd09ll");
                option.setOpenGps(true);// 打开gps
                option.setScanSpan(0);
                // A scan span of 0 together with once-location asks for a single fix rather than
                // periodic updates.
                option.setOnceLocation(true);
                //可选，设置是否需要海拔信息
                option.setIsNeedAltitude(true);
                // 可选，是否需要地址信息，默认为不需要，即参数为false
                // 如果开发者需要获得当前点的地址信息，此处必须为true
                option.setIsNeedAddress(true);
                //可选，设置是否需要地址描述
                option.setIsNeedLocationDescribe(true);
                option.setLocationNotify(true);
                //可选，默认false，设置是否需要设备方向结果
                option.setNeedDeviceDirect(true);

                //设置定位图层配置
                MyLocationConfiguration myLocationConfiguration = new MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL,
                        true, null, Integer.MIN_VALUE, Integer.MIN_VALUE);
                // NORMAL mode with direction enabled and a null custom icon, which selects the
                // SDK's default location marker.
                aMap.setMyLocationConfiguration(myLocationConfiguration);
                mLocClient.setLocOption(option);
                // The listener is registered inside startLocation, just before the client starts.
                startLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        if (mLocClient != null) {
            // Registration happens here on each start and is undone in stopLocation, so the two
            // calls must stay paired.
            mLocClient.registerLocationListener(locationListener);
            mLocClient.start();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // 停止定位
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(locationListener);
            mLocClient.stop();
        }
    }

    //声明定位回调监听器
    BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {

            if (null == location) {
                return;
            }
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            // A coordinate of zero or Double.MIN_VALUE is treated as a failed fix. The user gets a
            // toast, and the method returns without moving the map or stopping the client.
            if (lat == 0 || lng == 0 || lat == Double.MIN_VALUE || lng == Double.MIN_VALUE) {
                Toast.makeText(context, "无法获取到位置信息，请检查网络或定位是否打开", Toast.LENGTH_SHORT).show();
                return;
            }

            MapStatus.Builder builder = new MapStatus.Builder();
            // The map is centred on the fix at zoom 15.
            builder.target(new LatLng(lat, lng)).zoom(15.0f);
            MyLocationData locData = new MyLocationData.Builder()
                    .latitude(lat)
                    .longitude(lng)
                    .accuracy(location.getRadius())
                    .build();
            aMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            // 设置定位数据
            aMap.setMyLocationData(locData);

            // The coordinates are shown longitude first, like the map centre readout.
            viewBinding.tvLatLongitude.setText(PublicUtil.round(location.getLongitude(), 2) +
                    ", " + PublicUtil.round(location.getLatitude(), 2));

            // Location updates stop after the first valid fix. onDestroy calls this again, and the
            // null check there only guards against a client that was never created.
            stopLocation();
        }
    };


    private void initHint() {
        // Reads a stored flag that defaults to true. The hint appears on every visit until the
        // user presses its button.
        Boolean isFirstRouteSurvey = (Boolean) SpUtils.get("IS_FIRST_ROUTE_SURVEY", true);
        if (isFirstRouteSurvey) {
            new DialogTextViewBuilder.Builder(context, "使用说明", "点击地图上任意多点进行测距", "我知道了")
                    .listener(new DialogTextViewBuilder.ListenerRealize() {
                        @Override
                        public void oneClick() {
                            // Only the button press clears the flag. Closing the dialog another
                            // way leaves the hint to appear again.
                            SpUtils.put("IS_FIRST_ROUTE_SURVEY", false);
                        }
                    }).build(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocation();
        // The MapView has no lifecycle of its own. The activity's onDestroy, onResume, onPause and
        // onSaveInstanceState are forwarded to it.
        viewBinding.mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewBinding.mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewBinding.mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewBinding.mMapView.onSaveInstanceState(outState);
    }
}
