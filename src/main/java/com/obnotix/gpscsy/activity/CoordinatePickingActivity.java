/*
 * Lets the user pick a point on a Baidu map and see its coordinates and street address, then copy
 * both to the clipboard. onCreate binds the map, asks for one location fix that centres the map on
 * the user, wires the buttons and may show a first-use hint. A map tap or POI tap goes through
 * showData, which shows the formatted coordinates, moves the single marker and starts an
 * asynchronous reverse geocode. copyContent is filled only when that lookup succeeds, so the copy
 * button depends on it. The MapView is given the activity lifecycle calls it needs.
 */
package com.obnotix.gpscsy.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityCoordinatePickingBinding;
import com.obnotix.gpscsy.dialog.DialogTextViewBuilder;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.SpUtils;
import com.obnotix.gpscsy.util.T;
import com.yingyongduoduo.ad.config.AppConfig;
import com.yingyongduoduo.ad.utils.MapUtil;

public class CoordinatePickingActivity extends BaseActivity<ActivityCoordinatePickingBinding> implements BaiduMap.OnMapClickListener {
    /**
     * The one marker on the map; showData removes it before adding the next, so at most one tapped
     * point is shown.
     */
    private Marker marker;
    /**
     * Taken from the MapView in initMap, which runs first in onCreate; the zoom buttons, listener
     * and showData all use it afterwards.
     */
    private BaiduMap aMap = null;
    /**
     * Created once in initLocation; it stays null if construction throws, and then startLocation
     * and stopLocation do nothing.
     */
    private LocationClient mLocClient;
    /**
     * Text for the copy button; it is null until the first reverse geocode succeeds and is
     * replaced on every later successful lookup.
     */
    private String copyContent;

    @Override
    protected int layoutId() {
        return R.layout.activity_coordinate_picking;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is bound first because the location listener, the zoom buttons and showData all
        // use aMap.
        initMap(savedInstanceState);
        initLocation();
        initView();
        initHint();
        setNeedChargeType("CoordinatePicking");
    }

    @Override
    public void initView() {
        viewBinding.tvMapNo.setVisibility(AppConfig.isShowMapNO() ? View.VISIBLE : View.GONE);
        viewBinding.tvMapNo.setText(MapUtil.getMapNo(context));
        viewBinding.ivMapNear.setOnClickListener(view -> {
            // 未达到最大缩放级别时才放大
            if (aMap.getMaxZoomLevel() > aMap.getMapStatus().zoom)
                aMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
        });
        viewBinding.ivMapFar.setOnClickListener(view -> {
            // 未达到最小缩放级别时才缩小
            if (aMap.getMinZoomLevel() < aMap.getMapStatus().zoom)
                aMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());

        });
        // Copying before any successful lookup only shows a toast, because copyContent is still
        // null.
        viewBinding.tvCopy.setOnClickListener(view -> {
            if (this.copyContent != null) {
                openCopy(context, copyContent);
            } else {
                Toast.makeText(context, "请先点击地图获取坐标", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 地图点击事件回调
     */
    @Override
    public void onMapClick(LatLng point) {
        // Plain taps and POI taps take the same path; a POI tap uses the POI's own position rather
        // than the exact touch point.
        showData(point);
    }

    /**
     * 地图内 Poi 被点击事件回调函数
     */
    @Override
    public void onMapPoiClick(MapPoi poi) {
        showData(poi.getPosition());
    }

    private void showData(LatLng point) {
        // Both values are formatted by PublicUtil for display only; the copy text set later uses
        // the raw doubles.
        String latitude = PublicUtil.latLongitudeTransition(point.latitude);
        String longitude = PublicUtil.latLongitudeTransition(point.longitude);
        viewBinding.tvLatitude.setText(latitude);
        viewBinding.tvLongitude.setText(longitude);
        if (marker != null)
            marker.remove();
        marker = null;
        //  定义Maker坐标点
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_location));
        markerOptions.position(point);
        // Offsets the marker icon by 10 on the y axis relative to the tapped point.
        markerOptions.yOffset(10);
        marker = (Marker) aMap.addOverlay(markerOptions);
        // The address view and copy text are updated later from the geocoder callback, not here.
        setAddress(point);
    }

    /**
     * 设置详细地址
     */
    private void setAddress(LatLng point) {
        try {
            // A new GeoCoder is made for each tap, so fast taps can have several lookups running,
            // and each successful answer overwrites the address and copy text when it arrives.
            GeoCoder geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geocoderResult) {
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult geocoderResult) {
                    // A null or failed result only shows a toast; the previous address and
                    // copyContent stay in place.
                    if (geocoderResult == null || geocoderResult.error != SearchResult.ERRORNO.NO_ERROR) {
                        T.s("没有找到检索结果，请重试");
                        return;
                    }
                    String address = geocoderResult.getAddress();
                    // 行政区号
                    String adCode = geocoderResult.getAdcode();
                    viewBinding.tvLocation.setText(address);
                    // The copy text puts longitude before latitude, the reverse of the on-screen
                    // order: a tap at latitude 39.9, longitude 116.4 gives 116.4,39.9 after the
                    // prefix.
                    copyContent = "坐标：" + point.longitude + "," + point.latitude + "\n" + "地址：" + address;
                }
            });
            // 发起反地理编码请求
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(point)
                    .newVersion(1)
                    .radius(10));
        } catch (Exception e) {
            // Any exception while creating or starting the lookup is only logged, so this tap gets
            // no address and copyContent keeps its old value.
            e.printStackTrace();
        }
    }

    /**
     * Overload that always shows the success toast.
     */
    public static void openCopy(Context context, String content) {
        openCopy(context, content, true);
    }

    public static void openCopy(Context context, String content, boolean isRemind) {
        // A null context or empty content returns at once, with no toast either way.
        if (context == null || TextUtils.isEmpty(content)) return;

        try {
            //获取剪贴板管理服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", content);
                clipboard.setPrimaryClip(clipData);
            } else {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(content);
            }
            if (isRemind) Toast.makeText(context, "坐标和地址内容复制成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception is logged and reported with a failure toast, and the success toast is
            // skipped.
            e.printStackTrace();
            Toast.makeText(context, "复制失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化地图
     */
    private void initMap(Bundle savedInstanceState) {
        // Guarded so that a repeated call keeps the same map object.
        if (aMap == null) {
            aMap = viewBinding.mMapView.getMap();
        }
        viewBinding.mMapView.showZoomControls(false);//去除缩放控件
        // Enables the location layer that the listener later fills through setMyLocationData.
        aMap.setMyLocationEnabled(true);//设置可定位状态
        // Registers this activity for map taps, which reach onMapClick and onMapPoiClick.
        aMap.setOnMapClickListener(this);
        hideLogo();
    }

    /**
     * 隐藏logo
     */
    private void hideLogo() {
        // Only the MapView's second child is checked, and it is hidden only if it is an ImageView
        // or ZoomControls; INVISIBLE keeps its space in the layout.
        View child = viewBinding.mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        viewBinding.mMapView.showZoomControls(false);
    }

    /**
     * 初始化定位服务
     */
    private void initLocation() {
        // Only one client is ever made; a second call returns early.
        if (null != mLocClient) {
            return;
        }
        try {
            mLocClient = new LocationClient(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            // Without a client no fix is requested, and the map keeps its default position.
            return;
        }
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式为高精度
        option.setCoorType("bd09ll"); //设置返回经纬度坐标类型
        option.setOpenGps(true); //使用gps
        // A scan span of 0 together with setOnceLocation asks for one fix rather than periodic
        // updates.
        option.setScanSpan(0); //0 代表单次定位
        option.setOnceLocation(true);
        option.setIsNeedAltitude(true); //需要海拔信息
        option.setIsNeedAddress(true); //需要地址信息
        option.setLocationNotify(true);
        option.setNeedDeviceDirect(true);
        mLocClient.setLocOption(option);
        //开始定位
        startLocation();
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        if (null != mLocClient) {
            // The listener is registered on each start and removed in stopLocation, so a start
            // after a stop attaches it again.
            mLocClient.registerLocationListener(locationListener);
            //开始定位
            mLocClient.start();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        if (null != mLocClient) {
            mLocClient.unRegisterLocationListener(locationListener);
            //停止定位
            mLocClient.stop();
        }
    }


    /**
     * 定位数据回调
     */
    BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (null == location) {
                return;
            }
            Log.e("CordinatePickingActivity", "" + location.getAddress().address);
            // A latitude or longitude of exactly 0 or Double.MIN_VALUE counts as no fix; only a
            // toast is shown and stopLocation is not called.
            if (location.getLatitude() == 0 || location.getLongitude() == 0 || location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                Toast.makeText(context, "无法获取到位置信息，请检查网络或定位是否打开", Toast.LENGTH_SHORT).show();
            } else {
                MyLocationData data = new MyLocationData.Builder()
                        .latitude(location.getLatitude()) // 经纬度
                        .longitude(location.getLongitude())
                        .accuracy(location.getRadius()) //范围
                        .build();
                // The fix is stored on the map first because moveLocation reads it back through
                // aMap.getLocationData().
                aMap.setMyLocationData(data);
                moveLocation();
                // After the first valid fix the listener is removed and the client stopped, so
                // later movement is not followed.
                stopLocation();
            }
        }
    };

    /**
     * 重新定位
     */
    private void requestLocation() {
        startLocation();
    }

    private void moveLocation() {
        // The move is skipped while the stored latitude is 0; otherwise the map animates to the
        // stored point at zoom 14.
        if (null != aMap && aMap.getLocationData().latitude != 0) {
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(new LatLng(aMap.getLocationData().latitude, aMap.getLocationData().longitude)).zoom(14.0f);
            aMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        }
    }


    /**
     * 初始化提示信息
     */
    private void initHint() {
        // The flag defaults to true, so the hint shows on every visit until the dialog's oneClick
        // callback stores false.
        if ((Boolean) SpUtils.get("IS_COORDINATE_PICKING", true)) {
            new DialogTextViewBuilder.Builder(context, "使用说明", "点击地图上任意点可获取经纬度", "我知道了")
                    .listener(new DialogTextViewBuilder.ListenerRealize() {
                        @Override
                        public void oneClick() {
                            SpUtils.put("IS_COORDINATE_PICKING", false);
                        }
                    }).build(false);
        }
    }

    /**
     * 不再使用时销毁定位
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location client is stopped before the MapView is destroyed, so updates end before
        // the map goes away.
        stopLocation();
        viewBinding.mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView needs the activity's resume, pause, save and destroy calls; these overrides
        // pass each one on.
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
