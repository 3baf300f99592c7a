/*
 * Reads and writes fixed 12-byte records through a RandomAccessFile, moving each record to or from
 * the public latitude, longitude and altitude fields; open() must succeed before either call.
 */
package com.cytera.files;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The .vgf file beside a location store's .dbf: record n holds the position of the .dbf's record n.
 * Each record is three big-endian 32-bit integers: latitude and longitude in millionths of a degree,
 * altitude in centimetres. Records are numbered from 1; 0 means success, -1 failure. Opened with
 * mode "rw" the file is made if missing and records can be written.
 */
public class PointFile {
    private static final int RECORD_SIZE = 12;

    public int latitude;
    public int longitude;
    public int altitude;
    private RandomAccessFile file;

    public int open(String path, String mode) {
        close();
        try {
            file = new RandomAccessFile(path, mode);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public int readRecord(int recordNo) {
        try {
            // The whole record must lie within the file: with 24 bytes, records 1 and 2 read and
            // record 3 fails.
            if (file == null || recordNo < 1 || (long) recordNo * RECORD_SIZE > file.length()) {
                return -1;
            }
            file.seek((long) (recordNo - 1) * RECORD_SIZE);
            // readInt and writeInt are big-endian, matching the record layout.
            latitude = file.readInt();
            longitude = file.readInt();
            altitude = file.readInt();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    // The record after the last one is appended
    public int writeRecord(int recordNo) {
        try {
            // Only the start must lie within the file, so writing just past the end appends: with
            // 24 bytes, record 3 is added at byte 24 and record 4 fails.
            if (file == null || recordNo < 1 || (long) (recordNo - 1) * RECORD_SIZE > file.length()) {
                return -1;
            }
            file.seek((long) (recordNo - 1) * RECORD_SIZE);
            file.writeInt(latitude);
            file.writeInt(longitude);
            file.writeInt(altitude);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
        }
        file = null;
    }
}
