/*
 * Drives a Robolectric device for the toolbox tests. startApp sets the manufacturer, the sensors
 * and optionally the location permissions before the main activity is built, and openTool goes on
 * from there through the Discover tab to a tool's screen. fix, send and heading then feed that
 * running app location fixes and sensor readings, and answerPermissions replies to a permission
 * request the app has made. All of them act on the shared application's LocationManager and
 * SensorManager, so they only make sense after startApp or openTool.
 */
package com.obnotix.gpscsy;

import static host.AccountDriver.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.obnotix.gpscsy.activity.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

/**
 * What a device gives the toolbox in the tests: the started app and its tools, fixes, sensors,
 * answers to permission requests, and a Geocoder that knows one address.
 */
public class Device {
    /**
     * The only address the shadow geocoder ever returns, so tests compare displayed and copied
     * text against it.
     */
    public static final String ADDRESS = "北京市东城区东华门街道";

    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, ADDRESS);
            return Collections.singletonList(address);
        }
    }

    /** Starts the toolbox on a device with an accelerometer, a magnetic field and a pressure sensor. */
    public static MainActivity startApp(boolean grantLocation) {
        // A Google device avoids the initialisation prompt that MainActivityTest shows appearing
        // for Xiaomi.
        ShadowBuild.setManufacturer("Google");
        // The sensors are registered before the activity is built, so its getDefaultSensor lookups
        // find them; send relies on them later.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE}) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
        // Granting before setup means the app starts with location access and makes no request of
        // its own.
        if (grantLocation) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps tool n (1 to 9) on the Discover tab and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A openTool(int n) throws ClassNotFoundException {
        // Every call starts a fresh app with location granted, then opens the Discover tab through
        // menu1.
        MainActivity main = startApp(true);
        main.findViewById(R.id.menu1).performClick();
        idle();
        // The tool view is looked up by resource name at run time, so n must match an existing
        // llTool view.
        main.findViewById(main.getResources().getIdentifier("llTool" + n, "id", main.getPackageName())).performClick();
        idle();
        // The tap only records the start intent; the test builds that activity itself from the
        // intent's class name and passes the intent in, so its extras arrive.
        Intent intent = shadowOf(main).getNextStartedActivity();
        A activity = Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the activity's pending permission request with one result for all, and returns the names. */
    public static List<String> answerPermissions(Activity activity, int result) {
        // Expects a permission request to be pending. The request shows up as a started-for-result
        // intent carrying the permission names, and the answer is sent back the same way the
        // system's dialog would send it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Granted names are also recorded on the application, so later permission checks by the
        // app agree with the answer it received.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        return Arrays.asList(names);
    }

    public static Location location(double latitude, double longitude, double altitude, float accuracy, float speedMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speedMs);
        return location;
    }

    /** Hands a fix on at the device's clock, after the minimum time between fixes of any request. */
    public static void fix(Location location) {
        // The fix's wall-clock time and elapsed-realtime stamps are read after the 61-second
        // sleep, so back-to-back fixes are 61 s apart on the device clock.
        SystemClock.sleep(61000);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    public static void send(int type, float... values) {
        // The sensor must be one that startApp registered; the values are passed through unchanged
        // as the event's readings.
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        idle();
    }

    /** Lying flat, facing the given heading: the field's north turned against the device. */
    public static void heading(double degrees) {
        // Gravity lies wholly along z. The field's 22 µT horizontal part is rotated by the
        // heading: 0° sends (0, 22, -40) and 90° sends (-22, 0, -40).
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        double r = Math.toRadians(degrees);
        send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-22 * Math.sin(r)), (float) (22 * Math.cos(r)), -40f);
    }
}
