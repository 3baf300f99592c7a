/*
 * Shows compass heading, barometric pressure and the current location, and enrols the page in a
 * per-use charge. The pressure listener and CompassUtil run only while the fragment is resumed and
 * visible, switched by onResume, onPause and setUserVisibleHint. Location starts over EventBus:
 * initLocation posts a LocationPermissionAwardEventBus, this fragment's subscriber requests
 * permission, and consent returns to initLocation, whose flag stops the loop. BDLocation events
 * then fill in the address, coordinates and altitude.
 */
package com.obnotix.gpscsy.fragment;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseFragment;
import com.obnotix.gpscsy.databinding.FragmentCompassBinding;
import com.obnotix.gpscsy.event.LocationPermissionAwardEventBus;
import com.obnotix.gpscsy.util.AppPhoneUtil;
import com.obnotix.gpscsy.util.CompassUtil;
import com.obnotix.gpscsy.util.PermissionUtil;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.SpUtils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.text.DecimalFormat;
import java.util.Objects;

public class CompassFragment extends BaseFragment<FragmentCompassBinding> {
    /**
     * Kept so onActivityResult can retry getLocation with the same callback after the user returns
     * from GPS settings.
     */
    private PermissionUtil.OnGrantedListener listener = null;
    private SensorManager mSensorManager;
    /**
     * 罗盘工具
     */
    private CompassUtil compassUtil;
    private OnCompassFragmentInteractionListener interactionListener;
    /**
     * 上次角度
     */
    private float lastDegree;
    /**
     * 上次气压
     */
    private float lastAirPressure;
    /**
     * 是否获取定位
     */
    private boolean isGetLocation;

    @Override
    protected void initView(View view) {
        // 点击重新获取权限
        viewBinding.notLocationTip.setOnClickListener(v -> getLocation(new PermissionUtil.OnGrantedListenerRealize()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = loadView(R.layout.fragment_compass, container, context);
        // 获取传感器
        mSensorManager = (SensorManager) Objects.requireNonNull(getActivity()).getSystemService(Context.SENSOR_SERVICE);
        // 创建罗盘工具
        compassUtil = new CompassUtil(context);
        // 设置罗盘监听
        compassUtil.setListener(getCompassListener());
        //初始化按使用次数收费功能
        initUseTimeCharge();
        // 跳转批准页获取定位
        PermissionUtil.jumpAwardLocationPermission(() -> {
            // 初始化定位
            initLocation();
        });
        return rootView;
    }

    /**
     * 初始化按使用次数收费功能
     */
    private void initUseTimeCharge() {
        //设置需要的类型
        setNeedChargeType("Compass", dialog -> interactionListener.onCompassFragmentSwitchover());
    }

    /**
     * 获取罗盘监听
     *
     * @return 罗盘监听
     */
    private CompassUtil.CompassListener getCompassListener() {
        // Each heading is posted to the UI thread before it touches any views.
        return degree -> Objects.requireNonNull(getActivity()).runOnUiThread(() -> setCompassData(degree));
    }

    /**
     * 设置罗盘数据
     *
     * @param degree 方向角度
     */
    private void setCompassData(float degree) {
        // 过滤指南针数值如果变化四舍五入后为0度，则不刷新UI
        if ((lastDegree != 0.0F) && (Math.abs(Math.round(lastDegree - degree)) == 0)) {
            return;
        }
        lastDegree = degree;
        viewBinding.mCompassSatelliteView.setmDegree(degree);
        String direction;
        // Divides the circle into 45° sectors centred on the eight directions, with each boundary
        // going to the lower sector. 22.5 reads as north and 22.6 as northeast, and 337.5 also
        // reads as north. Only NaN fails every test and reaches the empty label.
        if ((degree <= 22.5) || (337.5 <= degree)) {
            direction = "北";
        } else if (((22.5 < degree) && (degree <= 67.5))) {
            direction = "东北";
        } else if (67.5 < degree && degree <= 112.5) {
            direction = "东";
        } else if (112.5 < degree && degree <= 157.5) {
            direction = "东南";
        } else if (157.5 < degree && degree <= 202.5) {
            direction = "南";
        } else if (202.5 < degree && degree <= 247.5) {
            direction = "西南";
        } else if (247.5 < degree && degree <= 292.5) {
            direction = "西";
        } else if (292.5 < degree && degree <= 337.5) {
            direction = "西北";
        } else {
            direction = "";
        }
        // For example, 90.4 displays as "90°东".
        viewBinding.tvDirection.setText(Math.round(degree) + "°" + direction);
    }


    private void initLocation() {
        if (isGetLocation) {
            return;
        }
        // The flag is set before posting, so the subscriber's permission consent returns here and
        // stops.
        isGetLocation = true;
        // 通知定位权限已获取
        EventBus.getDefault().post(new LocationPermissionAwardEventBus());
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onReceiveLocation(BDLocation location) {
        if (location == null) {
            return;
        }
        Log.e("CompassFragment", location.getAddrStr() + "");
        // A latitude or longitude of exactly 0 or Double.MIN_VALUE counts as no fix and shows a
        // toast instead.
        if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0 &&
                location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
            String address = location.getAddrStr();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();
            viewBinding.tvAddress.setText(address + "");
            // The pattern gives four decimals with no forced leading digit. For example, 39.123456
            // becomes "39.1235" and 0.5 becomes ".5000".
            DecimalFormat df = new DecimalFormat("#.0000");
            viewBinding.tvLatitude.setText(df.format(latitude));
            viewBinding.tvLongitude.setText(df.format(longitude));
            viewBinding.tvAltitude.setText(Math.round(altitude) + " 米");
            viewBinding.notLocationTip.setVisibility(View.GONE);
            // 获取定位权限成功
            SpUtils.put("IS_GET_LOCATION_PERMISSION", true);
        } else {
            Toast.makeText(context, "无法获取到位置信息，请检查网络或定位是否打开", Toast.LENGTH_SHORT).show();
        }
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                float value = event.values[0];
                // The same no-change filter as the heading, using pressure rounded to two
                // decimals, with 0 again meaning no previous reading.
                if (lastAirPressure != 0.0f && Math.abs(PublicUtil.round(lastAirPressure - value, 2)) == 0.0d) {
                    return;
                }
                lastAirPressure = value;
                viewBinding.tvAirPressure.setText("气压 " + PublicUtil.round(value, 2) + " hPa");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void locationPermissionAwardEventBus(LocationPermissionAwardEventBus locationPermissionAwardEventBus) {
        // Reacts to the event from initLocation or from other fragments by requesting permission
        // with the default listener.
        getLocation(new PermissionUtil.OnGrantedListenerRealize());
    }

    /**
     * 获取定位
     *
     * @param listener 权限请求结果监听
     */
    private void getLocation(PermissionUtil.OnGrantedListener listener) {
        // 请求定位权限
        this.listener = listener;
        // The parameter listener shadows the field here. On consent, location starts first and the
        // result is then forwarded.
        PermissionUtil.requestLocationPermission(this, new PermissionUtil.OnGrantedListener() {
            @Override
            public void onConsent() {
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
        // 从GPS设置页返回，若已打开GPS则重新获取定位
        if (requestCode == PermissionUtil.REQUEST_CODE_GPS_SETTINGS) {
            if (AppPhoneUtil.isOpenGPS(context)) {
                getLocation(listener);
            }
        } else if (requestCode == PermissionUtil.REQUEST_CODE_APP_SETTINGS) {
            // 从授权页返回，若已授予定位权限则初始化定位
            if (PermissionUtil.isAllAccredit(context, PermissionUtil.locationPermission)) {
                initLocation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on resume only if the fragment is visible. Visibility changes inside a pager
        // are handled by setUserVisibleHint.
        if (getUserVisibleHint()) {
            registerSensor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always stops both the pressure listener and the compass, whatever the
        // visibility.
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

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        if (compassUtil != null) {
            compassUtil.stop();
        }
    }

    private void registerSensor() {
        if (mSensorManager != null) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (compassUtil != null) {
            compassUtil.start();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interaction interface, or attaching throws.
        if (context instanceof CompassFragment.OnCompassFragmentInteractionListener) {
            interactionListener = (CompassFragment.OnCompassFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        interactionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean useEventbus() {
        // Opts this fragment into the EventBus handling that its @Subscribe methods rely on.
        return true;
    }

    public interface OnCompassFragmentInteractionListener {
        /**
         * 罗盘页面，切换按钮
         */
        void onCompassFragmentSwitchover();
    }

}
