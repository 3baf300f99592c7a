// Stand-in for the Baidu Map SDK's ReverseGeoCodeResult: the address of a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** Android's Geocoder gives no administrative division code, so getAdcode is the postal code ("" when none). */
public class ReverseGeoCodeResult extends SearchResult {
    private final String address;
    private final String adcode;

    ReverseGeoCodeResult(ERRORNO error, String address, String adcode) {
        this.error = error;
        this.address = address;
        this.adcode = adcode;
    }

    public String getAddress() {
        return address;
    }

    public String getAdcode() {
        return adcode;
    }
}
