/*
 * Shows a live speed readout using the Baidu location SDK. initLocation builds one LocationClient
 * with a 2000 ms interval and GPS on, asks for altitude, address and direction, and starts it.
 * locationListener writes coordinates, altitude, current speed, accuracy and a running maximum to
 * the views. startLocation and stopLocation register and unregister the listener together with
 * start and stop, so resume and pause switch updates on and off.
 */
package com.obnotix.gpscsy.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivitySpeedMeasurementBinding;
import com.obnotix.gpscsy.util.PublicUtil;

import java.text.DecimalFormat;

public class SpeedMeasurementActivity extends BaseActivity<ActivitySpeedMeasurementBinding> {
    //定位相关
    private LocationClient mLocClient;
    /**
     * Highest speed seen since the activity was created; pausing and resuming do not reset it.
     */
    private double maxSpeed;

    @Override
    protected int layoutId() {
        return R.layout.activity_speed_measurement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNeedChargeType("Speed");
        //开始定位
        initLocation();
    }

    @Override
    protected void initView() {
        setTitle("GPS测速");
    }

    /**
     * 初始化定位服务
     */
    private void initLocation() {
        // Returns early so that a second call does not create another client.
        if (mLocClient != null) {
            return;
        }
        //开始定位
        // 声明LocationClient类
        try {
            // If construction throws, the exception is printed and setup stops with mLocClient null.
            mLocClient = new LocationClient(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //设置定位参数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备

        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;

        option.setOpenGps(true);//可选，默认false,设置是否使用gps

        option.setScanSpan(2000);//可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAltitude(true);//可选，默认false，设置定位时是否需要海拔信息，默认不需要，除基础定位版本都可用
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setNeedDeviceDirect(true);//可选，默认false，设置是否需要设备方向结果

        // Options are set before startLocation, so the first start already uses them.
        mLocClient.setLocOption(option);
        startLocation();
    }

    /**
     * 定位回调
     */
    BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null)
                return;

            // Logs the address text on every fix.
            Log.e("SpeedMeasurementActivity", "" + bdLocation.getAddress().address);

            // Zero or Double.MIN_VALUE coordinates count as no fix: a toast is shown and the views
            // keep their old values.
            if (bdLocation.getLatitude() == 0 || bdLocation.getLongitude() == 0
                    || bdLocation.getLatitude() == Double.MIN_VALUE || bdLocation.getLongitude() == Double.MIN_VALUE) {
                Toast.makeText(context, "无法获取到位置信息，请检查网络或定位是否打开", Toast.LENGTH_SHORT).show();
                return;
            }
            //纬度
            double latitude = bdLocation.getLatitude();
            //经度
            double longitude = bdLocation.getLongitude();
            //高程
            double altitude = bdLocation.getAltitude();
            //速度
            double speed = bdLocation.getSpeed();
            //定位精度
            double acc = bdLocation.getAcc();

            // "#.000" always gives three decimals and no leading zero: 39.91512 gives "39.915" and
            // 0.5 gives ".500".
            DecimalFormat df = new DecimalFormat("#.000");

            viewBinding.tvLatitude.setText(df.format(latitude));
            viewBinding.tvLongitude.setText(df.format(longitude));
            viewBinding.tvElevation.setText(Math.round(altitude) + "米");
            // Rounded to one place and shown both as the current-speed text and as the large
            // readout.
            double speedDouble = PublicUtil.round(speed, 1);
            viewBinding.tvSpeedCurrent.setText(speedDouble + "Km/h");
            viewBinding.tvSpeed.setText("" + speedDouble);//GPS实时速度
            viewBinding.tvPrecision.setText(Math.round(acc) + "米");

            // maxSpeed starts at 0 and only rises. It is compared in the units getSpeed returns
            // and shown in them, km/h like the current speed.
            if (speed > maxSpeed) {
                maxSpeed = speed;
                viewBinding.tvSpeedMax.setText(PublicUtil.round(maxSpeed, 1) + " Km/h");//GPS最大速度
            }
        }
    };

    private void startLocation() {
        // The isStarted check makes the onResume call that follows the start in onCreate do
        // nothing, instead of registering the listener twice.
        if (mLocClient != null && !mLocClient.isStarted()) {
            mLocClient.registerLocationListener(locationListener);
            mLocClient.start();
        }

    }

    private void stopLocation() {
        if (mLocClient != null) {
            // Unregisters before stopping; with a null client, both startLocation and stopLocation
            // do nothing.
            mLocClient.unRegisterLocationListener(locationListener);
            mLocClient.stop();
        }

    }

    @Override
    protected void onResume() {
        startLocation();
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopLocation();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the stop in onPause; with mLocClient null, nothing happens.
        stopLocation();
    }
}
