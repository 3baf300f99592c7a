/*
 * Keeps saved locations in a DbfFile table and a PointFile whose record numbers match, opening and
 * closing both on each call so no file stays open. loadRecord copies one record into the public
 * fields. write() appends or rewrites a record in both files, then runs count() to refresh the
 * per-source totals. updateRecord relies on the fields loadRecord fills to keep the accuracy,
 * source and category it does not take as arguments.
 */
package com.cytera.gpstestplus;

import com.cytera.files.DbfFile;
import com.cytera.files.PointFile;
import java.io.File;

/**
 * The saved locations: dir + baseName + ".dbf" holds each record's name, accuracy, save time,
 * notes (memo), source and category, and the ".vgf" beside it the position of the record with
 * the same number. Records are numbered from 1; a deleted record keeps its number. loadRecord
 * fills the public fields and gives 0, or 1 for a bad number, 2 when the table does not open and
 * 3 when the record cannot be read or is deleted.
 */
public class ConfigStore {
    /**
     * The field indexes 0 to 5 used below follow this order: name, accuracy, save time, notes,
     * source, category.
     */
    private static final String STRUCTURE = "NAME,C,40,0,ACCURACY,N,10,1,SAVETIME,N,14,0,NOTES,M,10,0,SOURCE,N,2,0,CATEGORY,N,4,0";
    private static final int SRC_HISTORY = 1;

    public String dir = "";
    public String baseName = "";
    public int storageMode;
    public int historyCount, waypointCount;

    public String name = "", notes = "";
    public double latitude, longitude, elevation, accuracy;
    public long timestamp;
    public int category;
    private int source;

    private String path(String extension) {
        return dir + baseName + extension;
    }

    // The number of the last record, deleted ones included
    public int lastRecord() {
        DbfFile dbf = new DbfFile();
        // Gives 0 when the table cannot be opened, as when it does not exist.
        if (dbf.open(path(".dbf"), "r") != 0) return 0;
        int n = (int) dbf.recordCount();
        dbf.close();
        return n;
    }

    public int loadRecord(int recordNo) {
        DbfFile dbf = new DbfFile();
        PointFile vgf = new PointFile();
        // A number below 1 is refused before any file is opened.
        if (recordNo < 1) return 1;
        if (dbf.open(path(".dbf"), "r") != 0) return 2;
        int error = recordNo > dbf.recordCount() ? 1 : 0;
        if (error == 0 && (dbf.readRecord(recordNo) != 0 || dbf.isDeleted())) error = 3;
        if (error == 0 && (vgf.open(path(".vgf"), "r") != 0 || vgf.readRecord(recordNo) != 0)) error = 3;
        if (error == 0) {
            name = dbf.getField(0, true);
            accuracy = dbf.getFloatField(1);
            // The leading "0" makes a blank field read as 0.
            timestamp = Long.parseLong("0" + dbf.getField(2, true));
            notes = dbf.getMemo(3) == null ? "" : dbf.getMemo(3);
            source = dbf.getIntField(4);
            category = dbf.getIntField(5);
            // Positions are stored in millionths of a degree and in centimetres, so 47500000 reads
            // as 47.5.
            latitude = vgf.latitude / 1e6;
            longitude = vgf.longitude / 1e6;
            elevation = vgf.altitude / 100.0;
        }
        vgf.close();
        dbf.close();
        return error;
    }

    // A record added by hand
    public int addRecord(double lat, double lon, double elevation, int source, String name, String notes) {
        return write(0, lat, lon, elevation, 0, System.currentTimeMillis(), source, name, notes);
    }

    // A location from the old history in the preferences
    public int addLocation(float lat, float lon, float elevation, float accuracy, long saveTime, String name, String notes) {
        return write(0, lat, lon, elevation, accuracy, saveTime, SRC_HISTORY, name, notes);
    }

    public int updateRecord(int recordNo, double lat, double lon, double elevation, String name, String notes) {
        // Any load failure, including a deleted record, is reported as 3.
        if (loadRecord(recordNo) != 0) return 3;
        return write(recordNo, lat, lon, elevation, accuracy, System.currentTimeMillis(), source, name, notes);
    }

    // Writes record recordNo, or appends one when recordNo is 0
    private int write(int recordNo, double lat, double lon, double elevation, double accuracy, long saveTime, int source,
                      String name, String notes) {
        DbfFile dbf = new DbfFile();
        if (!new File(path(".dbf")).exists()) {
            // A .vgf left without its table is deleted so its record numbers start again with the
            // new table's.
            new File(path(".vgf")).delete();
            if (dbf.create(path(".dbf"), STRUCTURE, 1) != 0) return 2;
        } else if (dbf.open(path(".dbf"), "rws") != 0) {
            return 2;
        }
        // The number is taken before the append: with 4 records, a new one becomes 5 in both
        // files.
        int n = recordNo == 0 ? (int) dbf.recordCount() + 1 : recordNo;
        if (recordNo == 0) dbf.beginAppend(); else dbf.readRecord(recordNo);
        dbf.setStringField(0, name);
        // Locale.UK fixes the decimal point as '.', so the value parses back in loadRecord.
        dbf.setStringField(1, String.format(java.util.Locale.UK, "%.1f", accuracy));
        dbf.setStringField(2, Long.toString(saveTime));
        dbf.setStringField(3, notes);
        dbf.setIntField(4, source);
        // New records start in category 0; a rewrite keeps the category that loadRecord read.
        dbf.setIntField(5, recordNo == 0 ? 0 : category);
        // Appends write the count to the header at once and blank the buffer; any failure maps to
        // 3.
        int error = (recordNo == 0 ? dbf.appendRecord(true, true) : dbf.writeRecord(recordNo)) == 0 ? 0 : 3;
        dbf.close();
        PointFile vgf = new PointFile();
        if (error == 0 && vgf.open(path(".vgf"), "rw") == 0) {
            // Rounded to whole units: 47.5 becomes 47500000, and 12.34 m becomes 1234 cm.
            vgf.latitude = (int) Math.round(lat * 1e6);
            vgf.longitude = (int) Math.round(lon * 1e6);
            vgf.altitude = (int) Math.round(elevation * 100);
            // The .vgf record goes to the same number n as the table record.
            if (vgf.writeRecord(n) != 0) error = 3;
        } else {
            error = 3;
        }
        vgf.close();
        // Runs whether or not the write worked, so the totals follow the table.
        count();
        return error;
    }

    // Deletes every record
    public void clear() {
        new File(path(".dbf")).delete();
        new File(path(".dbt")).delete();
        new File(path(".vgf")).delete();
        count();
    }

    // Counts the records left, by source
    public void count() {
        historyCount = 0;
        waypointCount = 0;
        DbfFile dbf = new DbfFile();
        if (dbf.open(path(".dbf"), "r") != 0) return;
        // Deleted records and those that fail to read are skipped; source 1 counts as history and
        // every other source as a waypoint.
        for (long i = 1; i <= dbf.recordCount(); i++) {
            if (dbf.readRecord(i) == 0 && !dbf.isDeleted()) {
                if (dbf.getIntField(4) == SRC_HISTORY) historyCount++; else waypointCount++;
            }
        }
        dbf.close();
    }
}
