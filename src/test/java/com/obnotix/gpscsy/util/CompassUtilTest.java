/*
 * Feeds accelerometer and magnetic-field readings through Device.send into a started CompassUtil.
 * It checks the headings its listener receives, from 0 up to under 360 degrees, and that stop ends
 * delivery.
 */
package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obnotix.gpscsy.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    @Test
    public void headingFromAccelerometerAndMagneticField() {
        // Both sensors are added to the shadow sensor manager before CompassUtil is built, so it
        // has an accelerometer and a magnetometer to listen to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        List<Float> degrees = new ArrayList<>();
        CompassUtil compassUtil = new CompassUtil(context);
        // Headings are appended in arrival order, so index n holds the heading from the nth
        // magnetic reading.
        compassUtil.setListener(degrees::add);
        compassUtil.start();

        // Lying flat: heading only once both sensors have reported.
        Device.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        assertEquals(0, degrees.size());
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f);
        assertEquals(0f, degrees.get(0), 0.01f);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f);
        assertEquals(90f, degrees.get(1), 0.01f);
        // West is 270, not -90.
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 22f, 0f, -40f);
        assertEquals(270f, degrees.get(2), 0.01f);

        // After stop, a further reading adds nothing, and the list keeps its three headings.
        compassUtil.stop();
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f);
        assertEquals(3, degrees.size());
    }
}
