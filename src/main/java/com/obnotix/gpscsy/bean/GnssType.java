/*
 * Maps an SBAS satellite id to its augmentation system name through a fixed switch. For example,
 * svid 131 gives "WAAS" and 129 gives "MSAS", while any id not listed, including non-SBAS ids,
 * gives "UNKNOWN".
 */
package com.obnotix.gpscsy.bean;

/**
 * SBAS systems, told apart by the satellite's PRN (the svid Android reports for SBAS).
 */
public class GnssType {
    private static final String UNKNOWN = "UNKNOWN";

    public static String getSbasType(int svid) {
        switch (svid) {
            case 131:
            case 133:
            case 135:
            case 138:
                return "WAAS";
            case 120:
            case 121:
            case 123:
            case 124:
            case 126:
            case 136:
                return "EGNOS";
            case 129:
            case 137:
                return "MSAS";
            case 130:
            case 143:
            case 144:
                return "BDSBAS";
            case 125:
            case 140:
            case 141:
                return "SDCM";
            default:
                return UNKNOWN;
        }
    }
}
