package com.cytera.gpstestplus;

import android.content.Context;
import com.cytera.location.MxCoordConverter;
import java.util.Locale;

/**
 * Turns a position into the text of the chosen position format: format 0 degrees, 1 degrees and
 * minutes, 2 degrees, minutes and seconds, 3 signed degrees. A format this class cannot give
 * (the grids) sets outOfRange. Made from raw values, it also gives altitude and speed texts in
 * the chosen units.
 */
public class PositionCalc {
    private final int format;
    private final int datum;
    private final boolean spacing;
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
        this.spacing = spacing;
    }

    public PositionCalc(double rawLatitude, double rawLongitude, double rawAltitude, double rawSpeed, double rawBearing) {
        this(Settings.positionFormat, Settings.datum, Settings.positionPrecision, Settings.positionSpacing, Settings.positionSingleLine);
        this.rawAltitude = rawAltitude;
        this.rawSpeed = rawSpeed;
    }

    // The captions of the chosen format and datum
    public void update(Context context) {
        boolean degrees = format <= 3;
        latitudeLabel = context.getString(degrees ? R.string.caption_latitude : R.string.caption_easting);
        longitudeLabel = context.getString(degrees ? R.string.caption_longitude : R.string.caption_northing);
        String[] names = context.getResources().getStringArray(R.array.grid_captions);
        formatName = names[Math.max(0, Math.min(format, names.length - 1))];
        datumName = MxCoordConverter.DatumLongName[Math.max(0, Math.min(datum, MxCoordConverter.DatumLongName.length - 1))];
    }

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

    public void calculate(boolean valid, double latitude, double longitude) {
        outOfRange = format > 3 || !valid;
        if (outOfRange) return;
        latitudeText = firstPart = angle(latitude, 'N', 'S');
        longitudeText = thirdPart = angle(longitude, 'E', 'W');
        boolean metres = Settings.altitudeUnits == 1;
        altitudeText = String.format(Locale.UK, "%.1f %s", metres ? rawAltitude : rawAltitude * 3.2808399, metres ? "m" : "ft");
        double[] factor = {2.2369363, 3.6, 1.9438445};
        String[] unit = {"mph", "km/h", "kn"};
        int u = Math.max(0, Math.min(2, Settings.speedUnits));
        speedText = String.format(Locale.UK, "%.1f %s", rawSpeed * factor[u], unit[u]);
    }
}
