/*
 * Turns GPS fixes and readings of one sensor into Bundles and sends each to the public
 * ResultReceiver field. startGps and startSensors get their managers from the Context passed in
 * and register the two listener fields. stopGps and stopSensors unregister the listeners and drop
 * the managers, so each start is matched by its stop. Both listeners end in send(), which reads
 * the receiver field on every call, so the receiver can be set or replaced while updates run.
 */
package app.data.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Feeds GPS fixes and sensor values to {@link #resultsReceiver}; with no receiver set, results are dropped.
 * <ul>
 * <li>{@link #RESULT_LOCATION} (1): one GPS fix; Bundle keys "latitude", "longitude", "altitude" (doubles),
 * "speed", "bearing", "accuracy" (floats) and "time" (long, ms since the epoch).</li>
 * <li>{@link #RESULT_SENSOR} (2): one sensor event; Bundle keys "sensor" (the name asked for),
 * "values" (float[]) and "time" (long, the event's timestamp in ns).</li>
 * </ul>
 */
public class GpsController {
    public static final int RESULT_LOCATION = 1;
    public static final int RESULT_SENSOR = 2;

    public ResultReceiver resultsReceiver;

    private LocationManager locationManager;
    private SensorManager sensorManager;

    /**
     * One listener instance is registered and later removed by identity, so it is a final field
     * rather than made per call; only onLocationChanged produces output.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Bundle data = new Bundle();
            data.putDouble("latitude", location.getLatitude());
            data.putDouble("longitude", location.getLongitude());
            data.putDouble("altitude", location.getAltitude());
            data.putFloat("speed", location.getSpeed());
            data.putFloat("bearing", location.getBearing());
            data.putFloat("accuracy", location.getAccuracy());
            data.putLong("time", location.getTime());
            send(RESULT_LOCATION, data);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private String sensorName;
    /**
     * Tags each event with sensorName, which startSensors sets just before registering. It copies
     * the values array so the Bundle does not share the event's array.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Bundle data = new Bundle();
            data.putString("sensor", sensorName);
            data.putFloatArray("values", event.values.clone());
            data.putLong("time", event.timestamp);
            send(RESULT_SENSOR, data);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public void startGps(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Asks for a GPS fix at most every 1000 ms with no minimum distance, delivered on the main
        // thread's Looper whatever thread calls this.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener,
                Looper.getMainLooper());
    }

    public void stopGps() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    public void startSensors(Context context, String name) {
        // Clears any earlier registration first, so at most one sensor feeds the listener and
        // sensorName matches it.
        stopSensors();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only the name "accelerometer" selects a sensor; any other name, or a device without one,
        // leaves nothing registered though sensorManager stays set.
        Sensor sensor = "accelerometer".equals(name) ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (sensor != null) {
            sensorName = name;
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
        }
    }

    private void send(int code, Bundle data) {
        // The field is read once so the null check and the send use the same receiver even if the
        // field is reassigned between them.
        ResultReceiver receiver = resultsReceiver;
        if (receiver != null) {
            receiver.send(code, data);
        }
    }
}
