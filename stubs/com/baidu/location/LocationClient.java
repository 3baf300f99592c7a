// Stand-in for the Baidu Location SDK's LocationClient: fixes from Android's LocationManager; no coordinate system conversion.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android's LocationManager for fixes (GPS when the option opens it, else the network
 * provider), once or every scan span, and hands each one as a BDLocation to the registered listeners
 * on the main thread, with its address from Android's Geocoder when the option asks for one.
 * Coordinates are passed on as the device gives them: no coordinate system conversion is done. When
 * no fix can be asked for (provider off, no permission) the listeners get a BDLocation with
 * Double.MIN_VALUE coordinates.
 */
public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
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

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, option.isOnce() ? 0 : option.scanSpan, 0,
                    fixListener, Looper.getMainLooper());
            if (!locationManager.isProviderEnabled(provider)) {
                noFix();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w("LocationClient", "no location updates: " + e);
            noFix();
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(fixListener);
    }

    private void onFix(Location location) {
        if (option.isOnce()) {
            locationManager.removeUpdates(fixListener);
        }
        final double altitude = option.needAltitude ? location.getAltitude() : 0;
        if (!option.needAddress) {
            deliver(new BDLocation(location.getLatitude(), location.getLongitude(), altitude,
                    location.getSpeed() * 3.6f, location.getAccuracy(), ""));
            return;
        }
        new Thread(() -> {
            BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(), altitude,
                    location.getSpeed() * 3.6f, location.getAccuracy(), addressOf(location));
            mainHandler.post(() -> deliver(bdLocation));
        }).start();
    }

    private String addressOf(Location location) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<android.location.Address> found = new Geocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                return "";
            }
            String line = found.get(0).getAddressLine(0);
            return line != null ? line : "";
        } catch (Exception e) {
            return "";
        }
    }

    private void noFix() {
        mainHandler.post(() -> deliver(new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0, 0, 0, "")));
    }

    private void deliver(BDLocation location) {
        if (!started) {
            return;
        }
        if (option.isOnce()) {
            stop();
        }
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
