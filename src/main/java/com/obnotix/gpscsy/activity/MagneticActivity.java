/*
 * Shows live readings from the device's magnetic field sensor: the three axis values, their
 * combined magnitude, and the highest and lowest magnitude seen. The sensor manager is fetched in
 * onCreate. The listener is registered in onResume and removed in onPause, so readings only update
 * while the screen is in the foreground. maxMagnetic and minMagnetic keep their values across
 * pause and resume because nothing resets them.
 */
package com.obnotix.gpscsy.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityMagneticBinding;
import com.obnotix.gpscsy.util.PublicUtil;

public class MagneticActivity extends BaseActivity<ActivityMagneticBinding> {
    /**
     * Obtained in onCreate; registerSensor and unregisterSensor do nothing while it is null.
     */
    private SensorManager mSensorManager;
    /**
     * Starts at 0, so the first positive magnitude becomes the maximum.
     */
    private double maxMagnetic = 0.0;
    /**
     * 0.0 also means "no reading yet": while it is 0, the next magnitude is taken as the minimum.
     */
    private double minMagnetic = 0.0;

    @Override
    protected int layoutId() {
        return R.layout.activity_magnetic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSensorManager();
        setNeedChargeType("Magnetic");
    }

    @Override
    protected void initView() {
        setTitle("电磁辐射探测");
    }

    private void initSensorManager() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 获取手机磁场传感器数据
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                double x = event.values[0];
                double y = event.values[1];
                double z = event.values[2];

                // Math.round returns a long, which is cast back to double, so 23.6 is shown as
                // "24.0 uT".
                viewBinding.tvXMagnetic.setText((double) Math.round(x) + " uT");
                viewBinding.tvYMagnetic.setText((double) Math.round(y) + " uT");
                viewBinding.tvZMagnetic.setText((double) Math.round(z) + " uT");


                // Length of the field vector: axes of 30, 40 and 0 give sqrt(900 + 1600 + 0) = 50,
                // shown rounded to a whole number.
                double data = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                viewBinding.tvData.setText("" + Math.round(data));
                // The extremes use the unrounded magnitude and are shown to 2 decimals through
                // PublicUtil.round.
                showMaxMagnetic(data);
                showMinMagnetic(data);
                viewBinding.tvStatus.setText("检测中");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void showMaxMagnetic(double data) {
        if (data > maxMagnetic) {
            maxMagnetic = data;
            viewBinding.tvMaxMagnetic.setText(PublicUtil.round(maxMagnetic, 2) + " uT");
        }
    }

    private void showMinMagnetic(double data) {
        // Replaced when unset or when the new value is lower; a stored 45.3 and a reading of 40.1
        // give 40.1.
        if (minMagnetic == 0.0 || minMagnetic > data) {
            minMagnetic = data;
            viewBinding.tvMinMagnetic.setText(PublicUtil.round(minMagnetic, 2) + " uT");
        }
    }

    private void registerSensor() {
        if (mSensorManager != null) {
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // SENSOR_DELAY_UI asks for an event rate suited to updating the screen, which is all
            // this listener does with each event.
            mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSensor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops sensor callbacks while the screen is hidden; onResume registers
        // again.
        unregisterSensor();
    }
}
