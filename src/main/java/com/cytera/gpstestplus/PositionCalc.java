/*
 * Converts a WGS 84 fix into display strings for one position format, on a datum that is either
 * chosen or fixed by the format. calculate is the entry point: shift moves the point onto the
 * working datum, then angle formats the degree formats and grid projects and encodes the grid
 * formats. These fill firstPart and thirdPart and, for grids, the easting, northing, zone and band
 * fields; nothing here writes secondPart or fourthPart beyond clearing them. update fills the
 * captions from resources independently of calculate. The constructor taking raw values reads the
 * current Settings and also fills the altitude and speed texts.
 */
package com.cytera.gpstestplus;

import android.content.Context;
import com.cytera.location.MxCoordConverter;
import java.util.Locale;

/**
 * Turns a WGS 84 position into the text of the chosen position format: 0 degrees, 1 degrees and
 * minutes, 2 degrees, minutes and seconds, 3 signed degrees (these and UTM and MGRS on the chosen
 * datum), 4 UTM, 5 MGRS, 6 and 7 the British National Grid (OSGB 36), 8 the Maidenhead locator,
 * 9 the Swiss grid (CH1903), 10 and 11 the Irish Grid (Ireland 1965). The datum is reached by a
 * seven-parameter Helmert shift; a datum with no known shift, or a point outside its grid, sets
 * outOfRange. The parts join as the details page joins them: first and second, a space, third and
 * fourth. Made from raw values, it also gives altitude and speed texts in the chosen units.
 */
public class PositionCalc {
    private static final double WGS84_A = 6378137.0, WGS84_B = 6356752.314245;
    // Datum index, ellipsoid a and b, then the shift from WGS 84: tx, ty, tz (m), s (ppm), rx, ry, rz (")
    private static final double[][] DATUMS = {
            {0, WGS84_A, WGS84_B, 0, 0, 0, 0, 0, 0, 0},
            {1, 6378135.0, 6356750.520016, 0, 0, -4.5, -0.22, 0, 0, 0.554},
            {2, WGS84_A, WGS84_B, 0, 0, 0, 0, 0, 0, 0},
            {3, 6377563.396, 6356256.909, -446.448, 125.157, -542.060, 20.4894, -0.1502, -0.2470, -0.8421},
            {42, 6378388.0, 6356911.946, 89.5, 93.8, 123.1, -1.2, 0, 0, 0.156},
            {44, WGS84_A, WGS84_B, 0, 0, 0, 0, 0, 0, 0},
            {47, WGS84_A, WGS84_B, 0, 0, 0, 0, 0, 0, 0},
            {65, 6377340.189, 6356034.447, -482.530, 130.596, -564.557, -8.150, -1.042, -0.214, -0.631},
            {86, 6378206.4, 6356583.8, 8, -160, -176, 0, 0, 0, 0},
            {99, 6378245.0, 6356863.019, -28, 130, 95, 0, 0, 0, 0},
            {113, 6377397.155, 6356078.963, 148, -507, -685, 0, 0, 0, 0},
    };
    /**
     * MGRS row letters cycle through 20 letters per 100 km of northing. Column letters come in
     * three sets of eight, chosen by zone modulo 3.
     */
    private static final String MGRS_ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final String[] MGRS_COLUMNS = {"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"};
    private static final String IRISH_LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";

    private final int format;
    private final int datum;
    private final int precision;
    private final boolean spacing;
    private final boolean singleLine;
    private double rawAltitude;
    private double rawSpeed;

    public String latitudeLabel, longitudeLabel, formatName, datumName;
    public boolean outOfRange;
    public double easting, northing;
    public String zone = "", band = "";
    public String firstPart = "", secondPart = "", thirdPart = "", fourthPart = "";
    public String latitudeText = "", longitudeText = "", altitudeText = "", speedText = "";

    public PositionCalc(int format, int datum, int precision, boolean spacing, boolean singleLine) {
        this.format = format;
        this.datum = datum;
        // Precision is the number of low-order metre digits dropped, clamped to 0..4; for example,
        // 2 cuts grid values to hundreds of metres.
        this.precision = Math.max(0, Math.min(4, precision));
        this.spacing = spacing;
        this.singleLine = singleLine;
    }

    public PositionCalc(double rawLatitude, double rawLongitude, double rawAltitude, double rawSpeed, double rawBearing) {
        // Settings are read once here; later changes to Settings do not affect this instance.
        this(Settings.positionFormat, Settings.datum, Settings.positionPrecision, Settings.positionSpacing, Settings.positionSingleLine);
        this.rawAltitude = rawAltitude;
        this.rawSpeed = rawSpeed;
    }

    // The indexes of the datums a position can be given on
    public static int[] datums() {
        int[] indexes = new int[DATUMS.length];
        for (int i = 0; i < DATUMS.length; i++) indexes[i] = (int) DATUMS[i][0];
        return indexes;
    }

    // The datum a format works on: the chosen one, or the one its grid is defined on
    private int datumIndex() {
        // Formats 6 to 11 ignore the chosen datum. Format 9 bypasses the shift in calculate and
        // uses the WGS 84 input as it is.
        switch (format) {
            case 6: case 7: return 3;
            case 8: case 9: return 0;
            case 10: case 11: return 65;
            default: return datum;
        }
    }

    // The captions of the chosen format and datum
    public void update(Context context) {
        // Formats 0 to 3 are degree formats and get latitude and longitude captions; all other
        // formats get easting and northing.
        boolean degrees = format <= 3;
        latitudeLabel = context.getString(degrees ? R.string.caption_latitude : R.string.caption_easting);
        longitudeLabel = context.getString(degrees ? R.string.caption_longitude : R.string.caption_northing);
        String[] names = context.getResources().getStringArray(R.array.grid_captions);
        // Both indexes are clamped, so an out-of-range format or datum picks the nearest end of
        // the array instead of throwing.
        formatName = names[Math.max(0, Math.min(format, names.length - 1))];
        datumName = format == 9 ? "CH1903"
                : MxCoordConverter.DatumLongName[Math.max(0, Math.min(datumIndex(), MxCoordConverter.DatumLongName.length - 1))];
    }

    /**
     * Splits the absolute value into whole degrees and decimal minutes, then formats it in the
     * chosen style with a hemisphere letter; only format 3 keeps the sign and drops the letter.
     * Locale.UK forces a dot as the decimal separator. Example for format 2, no spacing, value
     * -33.5125: d = 33 and m = 30.75, giving 33°30'45.0"S.
     */
    private String angle(double value, char positive, char negative) {
        double a = Math.abs(value);
        int d = (int) a;
        double m = (a - d) * 60;
        String sep = spacing ? " " : "";
        switch (format) {
            case 1:
                return String.format(Locale.UK, "%d°%s%06.3f'%s%c", d, sep, m, sep, value < 0 ? negative : positive);
            case 2:
                return String.format(Locale.UK, "%d°%s%02d'%s%04.1f\"%s%c", d, sep, (int) m, sep, (m - (int) m) * 60, sep,
                        value < 0 ? negative : positive);
            case 3:
                return String.format(Locale.UK, "%.5f", value);
            default:
                return String.format(Locale.UK, "%.5f°%s%c", a, sep, value < 0 ? negative : positive);
        }
    }

    // Latitude and longitude in degrees on datum d, from WGS 84 (height 0), or null for an unknown datum
    private static double[] shift(double latitude, double longitude, int d) {
        // Finds the datum by the index stored in the first column, not by its position in DATUMS;
        // if several rows match, the last one is used.
        double[] p = null;
        for (double[] row : DATUMS) {
            if ((int) row[0] == d) p = row;
        }
        if (p == null) return null;
        // Only the three translations are tested: a row whose translations are all zero returns
        // the point unchanged.
        if (p[3] == 0 && p[4] == 0 && p[5] == 0) return new double[] {latitude, longitude};
        // Converts to Earth-centred Cartesian coordinates on the WGS 84 ellipsoid at height 0.
        // Then applies the small-angle Helmert transform, with scale 1 + s/1e6 and rotations
        // converted from arc-seconds to radians, and goes back to latitude and longitude on the
        // target ellipsoid.
        double phi = Math.toRadians(latitude), lambda = Math.toRadians(longitude);
        double e2 = 1 - (WGS84_B * WGS84_B) / (WGS84_A * WGS84_A);
        double nu = WGS84_A / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double x = nu * Math.cos(phi) * Math.cos(lambda), y = nu * Math.cos(phi) * Math.sin(lambda);
        double z = nu * (1 - e2) * Math.sin(phi);
        double s = 1 + p[6] / 1e6, r = Math.PI / (180 * 3600);
        double rx = p[7] * r, ry = p[8] * r, rz = p[9] * r;
        double x2 = p[3] + s * x - rz * y + ry * z;
        double y2 = p[4] + rz * x + s * y - rx * z;
        double z2 = p[5] - ry * x + rx * y + s * z;
        double a = p[1], b = p[2];
        e2 = 1 - (b * b) / (a * a);
        double q = Math.sqrt(x2 * x2 + y2 * y2);
        double phi2 = Math.atan2(z2, q * (1 - e2));
        // Latitude on the target ellipsoid comes from a fixed-point iteration started at the first
        // guess. It runs exactly six passes with no convergence test, and no height is computed.
        for (int i = 0; i < 6; i++) {
            nu = a / Math.sqrt(1 - e2 * Math.sin(phi2) * Math.sin(phi2));
            phi2 = Math.atan2(z2 + e2 * nu * Math.sin(phi2), q);
        }
        return new double[] {Math.toDegrees(phi2), Math.toDegrees(Math.atan2(y2, x2))};
    }

    // Transverse Mercator easting and northing on the ellipsoid a, b
    private static double[] project(double latitude, double longitude, double a, double b, double f0,
                                    double lat0, double lon0, double e0, double n0) {
        double phi = Math.toRadians(latitude), phi0 = Math.toRadians(lat0);
        // The meridional arc m from lat0 uses the series in n = (a-b)/(a+b). Terms i to vi then
        // give the northing as a series in even powers of the longitude difference dl in radians,
        // and the easting in odd powers.
        double n = (a - b) / (a + b), n2 = n * n, n3 = n2 * n;
        double e2 = 1 - (b * b) / (a * a);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double dp = phi - phi0, sp = phi + phi0;
        double m = b * f0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dp
                - (3 * n + 3 * n2 + 2.625 * n3) * Math.sin(dp) * Math.cos(sp)
                + (1.875 * n2 + 1.875 * n3) * Math.sin(2 * dp) * Math.cos(2 * sp)
                - (35.0 / 24) * n3 * Math.sin(3 * dp) * Math.cos(3 * sp));
        double c3 = cos * cos * cos, c5 = c3 * cos * cos, t2 = tan * tan, t4 = t2 * t2;
        double i = m + n0;
        double ii = nu / 2 * sin * cos;
        double iii = nu / 24 * sin * c3 * (5 - t2 + 9 * eta2);
        double iiia = nu / 720 * sin * c5 * (61 - 58 * t2 + t4);
        double iv = nu * cos;
        double v = nu / 6 * c3 * (nu / rho - t2);
        double vi = nu / 120 * c5 * (5 - 18 * t2 + t4 + 14 * eta2 - 58 * t2 * eta2);
        double dl = Math.toRadians(longitude - lon0), dl2 = dl * dl;
        return new double[] {e0 + iv * dl + v * dl2 * dl + vi * dl2 * dl2 * dl,
                i + ii * dl2 + iii * dl2 * dl2 + iiia * dl2 * dl2 * dl2};
    }

    // A whole number of metres cut to the chosen precision, in the given number of digits
    private String digits(double metres, int count) {
        // Floors to whole metres, keeps the last count digits, drops precision low digits, and
        // zero-pads to count - precision digits. Example: 437293.8 with count 5 and precision 2
        // gives 37293, then 372, printed as "372".
        long value = ((long) Math.floor(metres) % (long) Math.pow(10, count)) / (long) Math.pow(10, precision);
        return String.format(Locale.UK, "%0" + (count - precision) + "d", value);
    }

    /**
     * Returns false for a point outside the format's grid or for a format it does not handle;
     * calculate then sets outOfRange.
     */
    private boolean grid(double latitude, double longitude) {
        String sep = spacing ? " " : "";
        double[] en;
        switch (format) {
            case 4:
            case 5: {
                // Outside -80 to 84 degrees latitude, UTM and MGRS are out of range.
                if (latitude < -80 || latitude > 84) return false;
                // Zones are 6 degrees wide starting at 180 W, and longitude exactly 180 gives 61,
                // which wraps to 1. Between 56 and 64 N and from 3 to 12 E, zone 32 applies. From
                // 72 N, zones 31, 33, 35 and 37 cover the listed longitude ranges.
                int z = (int) Math.floor((longitude + 180) / 6) + 1;
                if (z > 60) z = 1;
                if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) z = 32;
                if (latitude >= 72) {
                    if (longitude >= 0 && longitude < 9) z = 31;
                    else if (longitude >= 9 && longitude < 21) z = 33;
                    else if (longitude >= 21 && longitude < 33) z = 35;
                    else if (longitude >= 33 && longitude < 42) z = 37;
                }
                // The central meridian is z * 6 - 183; zone 31, for example, gives 3 degrees.
                // Points south of the equator get a 10000000 m false northing.
                en = project(latitude, longitude, WGS84_A, WGS84_B, 0.9996, 0, z * 6 - 183, 500000,
                        latitude < 0 ? 10000000 : 0);
                zone = String.valueOf(z);
                // Bands are 8 degrees wide starting at 80 S. The repeated final X gives latitudes
                // from 80 to 84 band X, since their index is 20.
                band = String.valueOf("CDEFGHJKLMNPQRSTUVWXX".charAt((int) Math.floor((latitude + 80) / 8)));
                // Example: 437293.8 with precision 2 becomes 437200.
                easting = Math.floor(en[0] / Math.pow(10, precision)) * Math.pow(10, precision);
                northing = Math.floor(en[1] / Math.pow(10, precision)) * Math.pow(10, precision);
                if (format == 4) {
                    firstPart = String.format(Locale.UK, "%s%s%s%d", zone, band, sep, (long) easting);
                    thirdPart = String.valueOf((long) northing);
                } else {
                    // The column letter uses the 100 km easting count, 1 to 8 within a zone, to
                    // pick from the set for z % 3. The row letter uses the 100 km northing count,
                    // shifted by 5 in even zones, and wraps through the 20 row letters.
                    char column = MGRS_COLUMNS[z % 3].charAt((int) Math.floor(en[0] / 100000) - 1);
                    char row = MGRS_ROWS.charAt((int) ((Math.floor(en[1] / 100000) + (z % 2 == 0 ? 5 : 0)) % 20));
                    firstPart = zone + band + sep + column + row + sep + digits(en[0], 5);
                    thirdPart = digits(en[1], 5);
                }
                return true;
            }
            case 6:
            case 7:
                // Transverse Mercator on the datum-3 ellipsoid; calculate has already shifted the
                // point to datum 3. Points outside 0..700 km east or 0..1300 km north are
                // rejected.
                en = project(latitude, longitude, 6377563.396, 6356256.909, 0.9996012717, 49, -2, 400000, -100000);
                if (!(en[0] >= 0 && en[0] < 700000 && en[1] >= 0 && en[1] < 1300000)) return false;
                easting = en[0];
                northing = en[1];
                if (format == 6) {
                    firstPart = String.valueOf((long) Math.floor(en[0]));
                    thirdPart = String.valueOf((long) Math.floor(en[1]));
                } else {
                    int e = (int) (en[0] / 100000), n = (int) (en[1] / 100000);
                    int l1 = (19 - n) - (19 - n) % 5 + (e + 10) / 5;
                    int l2 = (19 - n) * 5 % 25 + e % 5;
                    if (l1 > 7) l1++;
                    if (l2 > 7) l2++;
                    firstPart = "" + (char) ('A' + l1) + (char) ('A' + l2) + sep + digits(en[0], 5);
                    thirdPart = digits(en[1], 5);
                }
                return true;
            case 8: {
                // Shifts the coordinates to 0..360 and 0..180 degrees, then takes field letters
                // (20 by 10 degrees), square digits (2 by 1 degree) and subsquare letters (5 by
                // 2.5 minutes). Example: 0 N, 0 E gives JJ00aa.
                double lon = longitude + 180, lat = latitude + 90;
                if (lat < 0 || lat >= 180) return false;
                firstPart = "" + (char) ('A' + (int) (lon / 20)) + (char) ('A' + (int) (lat / 10))
                        + (char) ('0' + (int) (lon % 20 / 2)) + (char) ('0' + (int) (lat % 10))
                        + (char) ('a' + (int) (lon % 2 * 12)) + (char) ('a' + (int) (lat % 1 * 24));
                return true;
            }
            case 9: {
                // A polynomial in arc-second offsets scaled by 10000, applied directly to the WGS
                // 84 input. Results outside the easting and northing window are out of range, and
                // the output is rounded to whole metres whatever the precision.
                double p = (latitude * 3600 - 169028.66) / 10000, l = (longitude * 3600 - 26782.5) / 10000;
                easting = 600072.37 + 211455.93 * l - 10938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l;
                northing = 200147.07 + 308807.95 * p + 3745.25 * l * l + 76.63 * p * p - 194.56 * l * l * p + 119.79 * p * p * p;
                if (!(easting >= 480000 && easting <= 850000 && northing >= 60000 && northing <= 310000)) return false;
                firstPart = String.valueOf(Math.round(easting));
                thirdPart = String.valueOf(Math.round(northing));
                return true;
            }
            case 10:
            case 11:
                // The same projection, for the Irish grid on the datum-65 ellipsoid, accepted
                // within 0..500 km in each direction.
                en = project(latitude, longitude, 6377340.189, 6356034.447, 1.000035, 53.5, -8, 200000, 250000);
                if (!(en[0] >= 0 && en[0] < 500000 && en[1] >= 0 && en[1] < 500000)) return false;
                easting = en[0];
                northing = en[1];
                if (format == 10) {
                    firstPart = String.valueOf((long) Math.floor(en[0]));
                    thirdPart = String.valueOf((long) Math.floor(en[1]));
                } else {
                    // Example: easting 312000 and northing 245000 give index (4 - 2) * 5 + 3 = 13,
                    // which is the letter O.
                    firstPart = IRISH_LETTERS.charAt((4 - (int) (en[1] / 100000)) * 5 + (int) (en[0] / 100000)) + sep + digits(en[0], 5);
                    thirdPart = digits(en[1], 5);
                }
                return true;
            default:
                return false;
        }
    }

    public void calculate(boolean valid, double latitude, double longitude) {
        firstPart = secondPart = thirdPart = fourthPart = "";
        // Format 9 skips the datum shift; every other format is shifted to its working datum, and
        // an unknown datum gives null, which marks the position out of range.
        double[] onDatum = format == 9 ? new double[] {latitude, longitude} : shift(latitude, longitude, datumIndex());
        // An invalid fix still clears the parts. When out of range, latitudeText, longitudeText,
        // altitudeText and speedText keep their previous values.
        outOfRange = !valid || onDatum == null;
        if (!outOfRange && format <= 3) {
            // The comma marks where the signed latitude ends and the longitude begins.
            firstPart = angle(onDatum[0], 'N', 'S') + (format == 3 ? "," : "");
            thirdPart = angle(onDatum[1], 'E', 'W');
        } else if (!outOfRange) {
            outOfRange = !grid(onDatum[0], onDatum[1]);
        }
        if (outOfRange) return;
        // Single-line mode puts the whole position in latitudeText and leaves longitudeText empty.
        latitudeText = singleLine ? text() : firstPart;
        longitudeText = singleLine ? "" : thirdPart;
        altitudeText = Settings.altitudeText(rawAltitude, true);
        speedText = Settings.speedText(rawSpeed, true);
    }

    // The parts on one line; the letter grids and signed degrees take the space only with spacing
    public String text() {
        // Format 8 never gets a space, because it has only a first part. Formats 3, 4, 5, 7 and 11
        // get a space only with spacing on, and all other formats always do. So UTM without
        // spacing runs zone, band, easting and northing together.
        boolean space = format != 8 && (spacing || !(format == 3 || format == 4 || format == 5 || format == 7 || format == 11));
        return firstPart + secondPart + (space ? " " : "") + thirdPart + fourthPart;
    }
}
