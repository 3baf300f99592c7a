/*
 * Shows the device's address, coordinates and accuracy from the Baidu location client, a GPS
 * satellite count, and a compass view that draws CompassUtil headings together with the satellites
 * used in the current fix. On creation it either requests location permission (first visit,
 * non-oppo channel) or goes through PermissionUtil.jumpAwardLocationPermission with initLocation
 * as its callback. initLocation builds and starts the client once, fetches the LocationManager,
 * registers the GpsStatus listener and posts a LocationPermissionAwardEventBus. The satellite
 * listener writes radarSum, radarCalibrationSum and usedSatelliteList, which the compass callback
 * reads on the UI thread. Resume, pause and visibility changes start or stop the compass,
 * GpsStatus listener and location client together.
 */
package com.obnotix.gpscsy.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseFragment;
import com.obnotix.gpscsy.databinding.FragmentHomeBinding;
import com.obnotix.gpscsy.event.LocationPermissionAwardEventBus;
import com.obnotix.gpscsy.util.AppPhoneUtil;
import com.obnotix.gpscsy.util.CompassUtil;
import com.obnotix.gpscsy.util.LogUtil;
import com.obnotix.gpscsy.util.PermissionUtil;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.SpUtils;
import com.obnotix.gpscsy.util.T;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 首页
 *
 */
public class HomeFragment extends BaseFragment<FragmentHomeBinding> {

    /**
     * Host activity captured in onAttach and cleared in onDetach; the charge dialog callback uses
     * it to ask the host to switch away from this page.
     */
    private OnHomeFragmentInteractionListener mListener;

    private CompassUtil compassUtil;

    /**
     * Last callback passed to getLocation, kept so onActivityResult can repeat the request with it
     * once the user returns from GPS settings.
     */
    private PermissionUtil.OnGrantedListener listener = null;

    /**
     * Stops statusListener from being added twice; removeGpsStatusListener resets it so the next
     * registerSensor can add it again.
     */
    private boolean isRegisterGpsSatelliteCallback;

    private LocationManager locationManager;

    //雷达卫星总数
    private int radarSum;
    //雷达校准卫星总数
    private int radarCalibrationSum;
    /**
     * Satellites marked usedInFix in the latest satellite-status event; rebuilt on each such event
     * and handed to the compass view on every redraw.
     */
    private final List<GpsSatellite> usedSatelliteList = new ArrayList<>();

    /**
     * Created once by initLocation; while it is null, startLocation and stopLocation do nothing.
     */
    private LocationClient mLocClient;

    /**
     * GpsStatus Listener 事件(状态变化时触发)
     */
    private final GpsStatus.Listener statusListener = event -> {
        // Both permissions are checked on every event; if either is missing the user gets a toast
        // instead of a status read.
        if (!PermissionUtil.isAccredit(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                !PermissionUtil.isAccredit(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            T.sl("请打开定位使用权限，否则无法使用功能");
        } else {
            // updateGpsStatus refreshes the two counters as a side effect, so it must run before
            // the label below is built from them.
            String satelliteInfo = updateGpsStatus(event, ((LocationManager) Objects.requireNonNull(getActivity())
                    .getSystemService(Context.LOCATION_SERVICE)).getGpsStatus(null));
            // With 12 satellites seen and 7 of them in the fix the label reads "7/12"; events
            // other than satellite status leave the counters, and so the label, unchanged.
            viewBinding.tvBottomRadar.setText(radarCalibrationSum + "/" + radarSum);
            LogUtil.e("定位卫星", satelliteInfo + "");
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = loadView(R.layout.fragment_home, container, context);
        compassUtil = new CompassUtil(context);
        compassUtil.setListener(getCompassListener());
        // Registers the "Home" charge type; its dialog callback calls the host through mListener,
        // so this needs onAttach to have run.
        initUseTimeCharge();
        // 非oppo渠道首次进入
        if ((boolean) SpUtils.get("IS_FIRST_IN_HOME", true) && !PublicUtil.metadata("UMENG_CHANNEL").contains("oppo")) {
            SpUtils.put("IS_FIRST_IN_HOME", false);
            // 首次进入 获取位置权限
            getLocation(new PermissionUtil.OnGrantedListenerRealize());
        } else {
            // 再次进入，查看是否已获取定位权限
            PermissionUtil.jumpAwardLocationPermission(this::initLocation);
        }

        return rootView;
    }

    @Override
    protected void initView(View view) {
        // The tip stays visible until initLocation hides it; tapping it restarts the permission
        // request.
        viewBinding.notLocationTip.setOnClickListener(v -> getLocation(new PermissionUtil.OnGrantedListenerRealize()));
    }

    private void initUseTimeCharge() {
        setNeedChargeType("Home", dialog -> mListener.onHomeFragmentSwitchover());
    }

    /**
     * 实时更新GPS状态
     *
     * @param event      状态
     * @param gpsStatus  当前状态对象
     * @return gpsStatus 信息
     */
    @SuppressLint("MissingPermission")
    private String updateGpsStatus(int event, GpsStatus gpsStatus) {
        // A null status yields the zero-count text; any event other than satellite status yields
        // an empty string and keeps the old counters and list.
        StringBuilder bd = new StringBuilder();
        if (gpsStatus == null) {
            bd.append("搜索到卫星个数：0");
        } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int maxSatellites = gpsStatus.getMaxSatellites();
            int count = 0;
            Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
            // Clearing before the loop makes the list and both counters describe only this event.
            usedSatelliteList.clear();
            radarSum = 0;
            radarCalibrationSum = 0;
            // Because count is compared with <=, up to maxSatellites + 1 entries are counted: with
            // a maximum of 3, a fourth satellite is still read.
            while (iters.hasNext() && count <= maxSatellites) {
                GpsSatellite gpsSatellite = iters.next();
                if (gpsSatellite.usedInFix()) {
                    radarCalibrationSum++;
                    usedSatelliteList.add(gpsSatellite);
                }
                radarSum++;
                count++;
            }
            bd.append("搜索到卫星个数：").append(radarSum);
        }
        return bd.toString();
    }

    /**
     * 罗盘监听
     *
     * @return 罗盘监听器
     */
    private CompassUtil.CompassListener getCompassListener() {
        // Each heading is posted to the UI thread before it touches the view; requireNonNull
        // throws if the fragment has no activity when the heading arrives.
        return degree -> Objects.requireNonNull(getActivity()).runOnUiThread(() -> setCompassData(degree));
    }

    /**
     * Heading last drawn; it starts at 0, so the first reading is always drawn.
     */
    private float lastDegree;

    private void setCompassData(float degree) {
        // Skips the redraw when the change rounds to zero: from 10.2 to 10.6 the difference -0.4
        // rounds to 0 and is skipped, while 10.2 to 11.0 gives -0.8, rounds to -1 and redraws. A
        // stored heading of exactly 0 lets every update through.
        if (lastDegree != 0 && Math.abs(Math.round(lastDegree - degree)) == 0) {
            return;
        }
        lastDegree = degree;
        viewBinding.mCompassSatelliteView.setData(degree, usedSatelliteList);
    }

    /**
     * 初始化百度地图定位
     */
    private void initLocation() {
        // Makes the method run its setup once; after a successful call, the permission event and
        // settings results reach here and return at once.
        if (null != mLocClient) {
            return;
        }
        try {
            // If construction throws, the client stays null and setup stops here, so the tip stays
            // visible and a later call retries from the start.
            mLocClient = new LocationClient(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // 设置定位条件
        LocationClientOption option = new LocationClientOption();
        // High-accuracy mode, bd09ll coordinates, GPS enabled, a 60,000 ms scan span (one request
        // a minute), plus altitude, address and device direction.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 高精度定位模式
        option.setCoorType("bd09ll");
        // 返回百度经纬度坐标
        option.setOpenGps(true);
        // 使用gps
        option.setScanSpan(1000 * 60);
        // 定位请求间隔，单位ms
        option.setIsNeedAltitude(true);
        // 需要海拔高度
        option.setIsNeedAddress(true);
        // 需要地址信息
        option.setLocationNotify(true);
        // 开启定位提醒
        option.setNeedDeviceDirect(true);
        // 需要设备方向结果
        // 设置定位参数
        mLocClient.setLocOption(option);
        // 启动定位
        startLocation();
        // The field is set only here, so the register and remove methods for the GpsStatus
        // listener do nothing until setup has reached this point.
        locationManager = (LocationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.LOCATION_SERVICE);
        viewBinding.notLocationTip.setVisibility(View.GONE);
        registerGpsStatusListener();

        // This fragment subscribes to the same event, so it re-enters getLocation; after consent,
        // initLocation returns early because the client now exists.
        EventBus.getDefault().post(new LocationPermissionAwardEventBus());
    }

    private void startLocation() {
        // 启动定位
        if (mLocClient != null && !mLocClient.isStarted()) {
            // Registering only while the client is not started keeps repeated resume and
            // visibility calls from adding the listener again to a running client.
            mLocClient.registerLocationListener(locationListener);
            mLocClient.start();
        }
    }

    private void stopLocation() {
        // 停止定位
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(locationListener);
            mLocClient.stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void locationPermissionAwardEventBus(LocationPermissionAwardEventBus bus) {
        getLocation(new PermissionUtil.OnGrantedListenerRealize());
    }

    /**
     * 获取定位
     */
    private void getLocation(PermissionUtil.OnGrantedListener listener) {
        // Stored so a return from GPS settings can repeat the request with the same callback.
        HomeFragment.this.listener = listener;
        PermissionUtil.requestLocationPermission(this, new PermissionUtil.OnGrantedListener() {
            @Override
            public void onConsent() {
                // initLocation runs before the caller's own onConsent, so the caller sees the
                // client already set up.
                initLocation();
                listener.onConsent();
            }

            @Override
            public void onReject() {
                listener.onReject();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GPS settings retry the request only if GPS is now on; app settings go straight to
        // initLocation once every location permission is granted; other request codes are ignored.
        if (requestCode == PermissionUtil.REQUEST_CODE_GPS_SETTINGS) {
            if (AppPhoneUtil.isOpenGPS(context)) {
                getLocation(listener);
            }
        } else if (requestCode == PermissionUtil.REQUEST_CODE_APP_SETTINGS) {
            if (PermissionUtil.isAllAccredit(context, PermissionUtil.locationPermission)) {
                //获取成功
                initLocation();
            }
        }
    }

    BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            Log.e("HomeFragment", location.getAddress().address + "");
            // Zero or Double.MIN_VALUE coordinates are treated as no fix and only toast, so a
            // point exactly on the equator or prime meridian is also rejected.
            if (location.getLatitude() == 0 || location.getLongitude() == 0 ||
                    location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                Toast.makeText(context, "无法获取到位置信息，请检查网络或定位是否打开", Toast.LENGTH_SHORT).show();
                return;
            }
            String address = location.getAddrStr();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double accuracy = location.getAcc();
            viewBinding.tvAddress.setText(address + "");
            // "#.0000" keeps four decimals: 39.915123 shows as 39.9151.
            DecimalFormat df = new DecimalFormat("#.0000");
            viewBinding.tvLatitude.setText(df.format(latitude));
            viewBinding.tvLongitude.setText(df.format(longitude));
            // Accuracy is rounded to whole metres: 12.6 shows as "13米".
            viewBinding.tvPrecision.setText(Math.round(accuracy) + "米");
            // The raw BDLocation is posted for other subscribers after the fields here are filled.
            EventBus.getDefault().post(location);

            // 获取定位成功后，设置标记
            SpUtils.put("IS_GET_LOCATION_PERMISSION", true);
        }
    };

    /**
     * 注册GPS卫星状态监听器
     */
    @SuppressLint("MissingPermission")
    private void registerGpsStatusListener() {
        if (locationManager == null) {
            return;
        }
        if (!PermissionUtil.isAccredit(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                !PermissionUtil.isAccredit(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            T.sl("请打开定位使用权限，否则无法使用功能");
        } else {
            if (isRegisterGpsSatelliteCallback) {
                return;
            }
            locationManager.addGpsStatusListener(statusListener);
            isRegisterGpsSatelliteCallback = true;
        }
    }

    /**
     * 去除GPS卫星状态监听器
     */
    private void removeGpsStatusListener() {
        if (locationManager == null) {
            return;
        }
        locationManager.removeGpsStatusListener(statusListener);
        isRegisterGpsSatelliteCallback = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensors start on resume only while the page is marked visible; setUserVisibleHint starts
        // them when it becomes visible later.
        if (getUserVisibleHint()) {
            registerSensor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSensor();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            registerSensor();
        } else {
            unregisterSensor();
        }
    }

    /**
     * 注销各种传感器
     */
    private void unregisterSensor() {
        // Stops the compass, then the GpsStatus listener, then the location client, undoing
        // registerSensor.
        if (null != compassUtil) {
            compassUtil.stop();
        }
        removeGpsStatusListener();
        stopLocation();
    }

    /**
     * 注册各种传感器
     */
    private void registerSensor() {
        if (null != compassUtil) {
            compassUtil.start();
        }
        registerGpsStatusListener();
        startLocation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHomeFragmentInteractionListener) {
            mListener = (OnHomeFragmentInteractionListener) context;
        } else {
            // Attaching to a host that lacks the interface fails here, since the charge callback
            // depends on it.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // stopLocation unregisters the listener before stopping, so no location callback reaches
        // the view while the fragment is destroyed.
        stopLocation();
        super.onDestroy();
    }

    @Override
    protected boolean useEventbus() {
        return true;
    }

    public interface OnHomeFragmentInteractionListener {
        void onHomeFragmentSwitchover();
    }
}
