/*
 * Reads the mean-sea-level altitude from GGA or GNS sentences and the three dilution values from
 * GSA sentences. Both public methods first cut a sentence into comma-separated fields with split,
 * then check the talker-plus-type word with isType before parsing numbers at fixed positions. A
 * missing field, an empty field or a wrong type gives the fallback value instead of an exception.
 */
package com.obnotix.gpscsy.util;

import com.obnotix.gpscsy.bean.DilutionOfPrecision;

/**
 * Values from NMEA 0183 sentences, given with or without the leading '$'.
 */
public class NmeaUtils {

    /**
     * Altitude above mean sea level in metres from a GGA or GNS sentence (field 9 in both), 0
     * when it cannot be read.
     */
    public static double getAltitudeMeanSeaLevel(String nmeaSentence) {
        String[] fields = split(nmeaSentence);
        // The length test guards the index: "$GPGGA,,,,,,,,," has only nine fields (0 to 8), so it
        // returns 0 before fields[9] is read.
        if (fields == null || fields.length <= 9 || !(isType(fields, "GGA") || isType(fields, "GNS"))) {
            return 0;
        }
        try {
            return Double.parseDouble(fields[9]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * PDOP, HDOP and VDOP from a GSA sentence (fields 15 to 17), null when they cannot be read.
     */
    public static DilutionOfPrecision getDop(String nmeaSentence) {
        String[] fields = split(nmeaSentence);
        if (fields == null || fields.length <= 17 || !isType(fields, "GSA")) {
            return null;
        }
        try {
            return new DilutionOfPrecision(Double.parseDouble(fields[15]),
                    Double.parseDouble(fields[16]), Double.parseDouble(fields[17]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isType(String[] fields, String type) {
        // Only the five-letter first field counts, so any two-letter talker matches: "GPGGA" and
        // "GNGGA" both pass for "GGA", while "GGA" alone or "PGGA" do not.
        return fields[0].length() == 5 && fields[0].endsWith(type);
    }

    /**
     * Fields of the sentence without '$', checksum and line end.
     */
    private static String[] split(String sentence) {
        if (sentence == null) {
            return null;
        }
        // Trimming drops the CR/LF line end before the '$' test; otherwise a leading space would
        // keep the '$' inside field 0.
        String s = sentence.trim();
        if (s.startsWith("$")) {
            s = s.substring(1);
        }
        // Cutting at '*' removes the checksum, so the last field parses: "1.2,0.9,0.8*3A" leaves
        // VDOP as "0.8", not "0.8*3A".
        int star = s.indexOf('*');
        if (star >= 0) {
            s = s.substring(0, star);
        }
        // The -1 limit keeps trailing empty fields, so field positions stay fixed even when the
        // sentence ends with empty values.
        return s.split(",", -1);
    }
}
