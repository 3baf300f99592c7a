/*
 * A long-running service owns one GpsController and drives it through the action strings of start
 * intents. These actions start or stop GPS and accelerometer sensors, store a ResultReceiver on
 * the controller, or stop the service. The controller is created in onCreate and recreated on
 * demand by any action that needs one. Stop actions do nothing when there is no controller.
 * onDestroy stops both GPS and sensors.
 */
package com.cytera.datasource;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ResultReceiver;

import app.data.sensors.GpsController;

public class DataService extends Service {
    public GpsController controller;
    public final IBinder binder = new LocalBinder();

    /**
     * Declares no methods, so bound clients get only the connection and no access to the service.
     */
    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new GpsController();
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.stopGps();
            controller.stopSensors();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and such a restart
        // is ignored here.
        if (intent != null) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.cytera.gpstest.action.startgps":
                        if (controller == null) {
                            controller = new GpsController();
                        }
                        controller.startGps(this);
                        break;
                    case "com.cytera.gpstest.action.stopgps":
                        if (controller != null) {
                            controller.stopGps();
                        }
                        break;
                    // Lock and unlock requests are accepted but have no effect.
                    case "com.cytera.gpstest.action.lockgps":
                        break;
                    case "com.cytera.gpstest.action.unlockgps":
                        break;
                    case "com.cytera.gpstest.action.startsensors":
                        if (controller == null) {
                            controller = new GpsController();
                        }
                        // The sensor type is fixed here, so this action always requests the
                        // accelerometer.
                        controller.startSensors(this,"accelerometer");
                        break;
                    case "com.cytera.gpstest.action.stopsensors":
                        if (controller != null) {
                            controller.stopSensors();
                        }
                        break;
                    case "com.cytera.gpstest.action.setreceiver":
                        // Each call replaces the stored receiver, and an intent without this extra
                        // stores null, which clears any earlier receiver.
                        ResultReceiver receiver =
                                intent.getParcelableExtra("results_receiver");
                        if (controller == null) {
                            controller = new GpsController();
                        }
                        controller.resultsReceiver = receiver;
                        break;
                    case "com.cytera.gpstest.action.stopservice":
                        // Stopping the service leads to onDestroy, which shuts down GPS and
                        // sensors on the controller.
                        stopSelf();
                        break;
                    default:
                        break;
                }
            }
        }
        return START_STICKY;
    }
}
