// Stand-in for the Baidu Map SDK's GeoCoder: reverse geocoding through Android's Geocoder.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * Looks a point up on a worker thread and answers on the main thread, with an error other than
 * NO_ERROR when nothing is found. Needs SDKInitializer.initialize first.
 */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        if (SDKInitializer.getContext() == null) {
            throw new IllegalStateException("SDKInitializer.initialize was not called");
        }
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ReverseGeoCodeResult result = lookUp(option);
            main.post(() -> {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            });
        }).start();
    }

    /**
     * Any failure, a network one included, is printed and answered with RESULT_NOT_FOUND here,
     * where the SDK reports errors such as NETWORK_ERROR.
     */
    private static ReverseGeoCodeResult lookUp(ReverseGeoCodeOption option) {
        try {
            if (option.location != null && Geocoder.isPresent()) {
                List<Address> found = new Geocoder(SDKInitializer.getContext())
                        .getFromLocation(option.location.latitude, option.location.longitude, 1);
                if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                    String postalCode = found.get(0).getPostalCode();
                    return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, found.get(0).getAddressLine(0),
                            postalCode != null ? postalCode : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, "", "");
    }
}
