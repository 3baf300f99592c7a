/*
 * Drives DataService only through onStartCommand intents whose action is a fixed prefix plus a
 * command word. Location fixes are simulated through Robolectric's location manager shadow, and
 * sensors through its sensor manager shadow. Results reach a DataResultsReceiver posting on the
 * main looper. Each test checks that starting, stopping and destroying leave no listeners
 * registered.
 */
package com.cytera.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    /**
     * Every command is this prefix plus a word such as "startgps"; an unknown word must be
     * ignored.
     */
    private static final String ACTION = "com.cytera.gpstest.action.";
    /**
     * Only create() runs, so onCreate has happened but no start command yet.
     */
    private final DataService service = Robolectric.buildService(DataService.class).create().get();
    private final LocationManager locationManager =
            (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Start id 1 and no flags every time; the service's reaction is checked only through its
     * effects.
     */
    private int start(String action) {
        return service.onStartCommand(new Intent(ACTION + action), 0, 1);
    }

    @Test
    public void receiverGetsEachGpsFix() {
        List<Bundle> results = new ArrayList<>();
        // The listener is kept in a local variable because the receiver holds it only weakly;
        // without that reference it could be collected and results lost.
        DataResultsReceiver.ResultListener listener = (code, data) -> results.add(data);
        DataResultsReceiver receiver = new DataResultsReceiver(new Handler(Looper.getMainLooper()));
        receiver.listenerRef = new WeakReference<>(listener);
        // The receiver has to be registered before "startgps", or the first fix would have nowhere
        // to go.
        service.onStartCommand(new Intent(ACTION + "setreceiver").putExtra("results_receiver", receiver), 0, 1);
        start("startgps");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setAccuracy(5f);
        fix.setTime(1700000000000L);
        // Simulating the fix calls the service's registered GPS listener.
        shadowOf(locationManager).simulateLocation(fix);
        // The receiver posts through a main-looper Handler, so results arrive only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one bundle per fix, with the fix's latitude, longitude, accuracy and time copied
        // under those keys.
        assertEquals(1, results.size());
        assertEquals(39.9042, results.get(0).getDouble("latitude"), 1e-9);
        assertEquals(116.4074, results.get(0).getDouble("longitude"), 1e-9);
        assertEquals(5f, results.get(0).getFloat("accuracy"), 0f);
        assertEquals(1700000000000L, results.get(0).getLong("time"));

        start("stopgps");
        // Stopping GPS must unregister the location listener, not just stop forwarding fixes.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void ignoredAndHarmlessRequestsThenStop() {
        // A null intent, as after the system restarts a sticky service, is tolerated and returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // Unknown commands, and stop commands with nothing started, must neither throw nor stop
        // the service.
        start("nosuchaction");
        start("stopgps");
        start("stopsensors");
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Only this command makes the service stop itself.
        start("stopservice");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyStopsGpsAndSensors() {
        SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        // A sensor has to be added before "startsensors", or there would be nothing to register.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start("startgps");
        start("startsensors");
        // One listener for the one accelerometer present.
        assertEquals(1, shadowOf(sensorManager).getListeners().size());

        // onDestroy alone must unregister both GPS and sensors, without any stop commands.
        service.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
