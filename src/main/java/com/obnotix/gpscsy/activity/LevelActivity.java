/*
 * Works as a spirit level: it combines accelerometer and magnetometer readings into a phone
 * orientation and shows the tilt. One listener is registered for both sensors in onResume and
 * removed in onPause. Each event updates the cached reading for its own sensor type, then rebuilds
 * the rotation matrix from the latest readings of both sensors. The orientation angles come out in
 * radians. Tilt to the side and tilt front-to-back go to the level view, and the larger of the
 * two, in whole degrees, goes to the text readout.
 */
package com.obnotix.gpscsy.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityLevelBinding;

/**
 * 水平仪
 *
 */
public class LevelActivity extends BaseActivity<ActivityLevelBinding> {
    //声明传感器管理类
    private SensorManager mSensorManager;
    //获取加速度
    private float[] accValues = new float[3];
    //获取地磁
    private float[] magValues = new float[3];
    //获取旋转矩阵
    private float[] rotationMatrix = new float[9];
    //获取方向
    private float[] values = new float[3];

    /**
     * Layout resource that BaseActivity inflates for this screen.
     */
    @Override
    protected int layoutId() {
        return R.layout.activity_level;
    }

    @Override
    protected void initView() {
        // The screen title is set before the sensor manager is fetched. Listening does not start
        // here but in onResume.
        setTitle("水平仪");
        initSensorManager();
        setNeedChargeType("Level");
    }

    private void initSensorManager() {
        //获取传感器管理对象
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        // onResume runs after initView, so mSensorManager is already set when registerSensor
        // checks it.
        super.onResume();
        //当获取焦点时注册监听器
        registerSensor();
    }

    @Override
    public void onPause() {
        // Listening stops while the screen is not in front, so sensor events do not keep arriving
        // in the background.
        super.onPause();
        //失去焦点时取消监听
        unregisterSensor();
    }

    /**
     * 传感器事件监听
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the array for the sensor that fired is replaced, and the other one keeps its
            // last value. Until both sensors have reported, one array is still all zeros.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER://加速度
                    // The values are cloned because the framework may reuse the event's values
                    // array for later events.
                    accValues = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD://地磁
                    magValues = event.values.clone();
                    break;
            }

            //根据两个矩阵获取终极矩阵(rotationMatrix)
            SensorManager.getRotationMatrix(rotationMatrix, null, accValues, magValues);
            //将终极矩阵转换为值
            SensorManager.getOrientation(rotationMatrix, values);

            //方位角
            float azimuth = values[0];
            //手机顶部翘起的角度 values[1]
            float rotateY = values[1];
            //屏幕倾斜方向
            float rotateX = -values[2];

            // The roll is negated before the call, so xAngle has the opposite sign of the raw roll
            // while yAngle is the raw pitch.
            setGradienterData(rotateX, rotateY, azimuth);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * Example: a pitch of 0.2 rad becomes 11.46° and is cut to 11. A roll of -0.1 rad becomes x =
     * 0.1 rad, 5.73°, cut to 5. The readout shows "11°".
     */
    private void setGradienterData(float xAngle, float yAngle, float direction) {
        viewBinding.mLevelView.setAngle(xAngle, yAngle);

        // The (int) cast cuts toward zero before the absolute value is taken, so both -5.9° and
        // 5.9° read as 5.
        int curX = Math.abs((int) Math.toDegrees(xAngle));
        int curY = Math.abs((int) Math.toDegrees(yAngle));
        int angle = Math.max(curX, curY);

        viewBinding.tvData.setText(angle + "°");
    }

    /**
     * 注册传感器
     */
    private void registerSensor() {
        // The guard covers the case where initView has not set the manager yet.
        if (mSensorManager != null) {
            //加速度传感器
            Sensor acceleraometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            //地磁传感器
            Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            //注册传感器
            //第一个参数是监听，第二个是传感器，第三个是频率，SensorManager.SENSOR_DELAY_NORMAL：系统默认，适合正常速度
            //SensorManager.SENSOR_DELAY_GAME：游戏中的代码频率
            mSensorManager.registerListener(mSensorEventListener, acceleraometer, SensorManager.SENSOR_DELAY_NORMAL);
            // Both sensors report to the same listener, which tells them apart by sensor type.
            // SENSOR_DELAY_NORMAL sets the event rate.
            mSensorManager.registerListener(mSensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * 取消监听
     */
    private void unregisterSensor() {
        if (mSensorManager != null) {
            // Calling unregister without naming a sensor removes this listener from both sensors
            // at once.
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }
}
