package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    private void send(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    @Test
    public void headingFromAccelerometerAndMagneticField() {
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetic);
        List<Float> degrees = new ArrayList<>();
        CompassUtil compassUtil = new CompassUtil(context);
        compassUtil.setListener(degrees::add);
        compassUtil.start();

        // Lying flat: heading only once both sensors have reported.
        send(accelerometer, 0f, 0f, 9.81f);
        assertEquals(0, degrees.size());
        send(magnetic, 0f, 22f, -40f);
        assertEquals(0f, degrees.get(0), 0.01f);
        send(magnetic, -22f, 0f, -40f);
        assertEquals(90f, degrees.get(1), 0.01f);
        // West is 270, not -90.
        send(magnetic, 22f, 0f, -40f);
        assertEquals(270f, degrees.get(2), 0.01f);

        compassUtil.stop();
        send(magnetic, 0f, 22f, -40f);
        assertEquals(3, degrees.size());
    }
}
