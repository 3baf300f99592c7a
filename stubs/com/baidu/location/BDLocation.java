// Stand-in for the Baidu Location SDK's BDLocation: one fix made by LocationClient.
package com.baidu.location;

/**
 * A fix made from an Android Location. Speed is in km/h; accuracy (getAcc, getRadius) in metres.
 * A fix that could not be had carries Double.MIN_VALUE as latitude and longitude.
 */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float speed;
    private final float radius;
    private final Address address;

    BDLocation(double latitude, double longitude, double altitude, float speed, float radius, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.radius = radius;
        this.address = new Address(address);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getAcc() {
        return radius;
    }

    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return address.address;
    }

    public Address getAddress() {
        return address;
    }
}
