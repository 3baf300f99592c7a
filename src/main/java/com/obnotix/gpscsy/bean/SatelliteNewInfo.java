/*
 * Value object for one satellite: the eight values passed to the constructor are final, while
 * carrier frequency and SBAS type are filled in separately through setters. Until they are set,
 * hasCarrierFrequencyHz is false, carrierFrequencyHz is 0 and sbasType is null.
 */
package com.obnotix.gpscsy.bean;

/**
 * One satellite of a GnssStatus report.
 */
public class SatelliteNewInfo {
    private final int svid;
    /**
     * Kept as a raw int; this class does not interpret it.
     */
    private final int type;
    private final float elevationDegrees;
    private final float azimuthDegrees;
    private final float cn0DbHz;
    private final boolean hasAlmanacData;
    private final boolean hasEphemerisData;
    private final boolean usedInFix;
    /**
     * Tells whether carrierFrequencyHz holds a set value, since a frequency of 0 alone cannot be
     * told apart from unset.
     */
    private boolean hasCarrierFrequencyHz;
    private float carrierFrequencyHz;
    /**
     * Null until setSbasType is called; GnssType.getSbasType gives names such as "WAAS" or
     * "UNKNOWN" for an svid.
     */
    private String sbasType;

    public SatelliteNewInfo(int svid, int type, float elevationDegrees, float azimuthDegrees, float cn0DbHz,
                            boolean hasAlmanacData, boolean hasEphemerisData, boolean usedInFix) {
        this.svid = svid;
        this.type = type;
        this.elevationDegrees = elevationDegrees;
        this.azimuthDegrees = azimuthDegrees;
        this.cn0DbHz = cn0DbHz;
        this.hasAlmanacData = hasAlmanacData;
        this.hasEphemerisData = hasEphemerisData;
        this.usedInFix = usedInFix;
    }

    public int getSvid() {
        return svid;
    }

    public int getType() {
        return type;
    }

    public float getElevationDegrees() {
        return elevationDegrees;
    }

    public float getAzimuthDegrees() {
        return azimuthDegrees;
    }

    public float getCn0DbHz() {
        return cn0DbHz;
    }

    public boolean isHasAlmanacData() {
        return hasAlmanacData;
    }

    public boolean isHasEphemerisData() {
        return hasEphemerisData;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }

    public boolean isHasCarrierFrequencyHz() {
        return hasCarrierFrequencyHz;
    }

    public void setHasCarrierFrequencyHz(boolean hasCarrierFrequencyHz) {
        this.hasCarrierFrequencyHz = hasCarrierFrequencyHz;
    }

    public float getCarrierFrequencyHz() {
        return carrierFrequencyHz;
    }

    public void setCarrierFrequencyHz(float carrierFrequencyHz) {
        this.carrierFrequencyHz = carrierFrequencyHz;
    }

    public String getSbasType() {
        return sbasType;
    }

    public void setSbasType(String sbasType) {
        this.sbasType = sbasType;
    }
}
