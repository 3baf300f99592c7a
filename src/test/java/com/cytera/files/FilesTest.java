/*
 * Round-trips data through the DbfFile and PointFile readers/writers in a temporary folder. Both
 * classes return 0 on success and non-zero on failure instead of throwing. Both number records
 * from 1.
 */
package com.cytera.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TemporaryFolder gives each test a fresh directory, deleted afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dbfWritesThenReadsBackWithMemosAndDeletes() throws Exception {
        String path = new File(folder.getRoot(), "places.dbf").getPath();
        DbfFile out = new DbfFile();
        // The layout string is groups of name, type, length and decimals: NAME text of 12, TYPE
        // number of 4, ROW number of 9 with 5 decimals, NOTES memo.
        assertEquals(0, out.create(path, "NAME,C,12,0,TYPE,N,4,0,ROW,N,9,5,NOTES,M,10,0", 1));
        out.beginAppend();
        out.setStringField(0, "Café <&>");
        out.setIntField(1, -1);
        out.setStringField(2, "0.25000");
        out.setStringField(3, "first line\nsecond line");
        // Each append writes the fields set since the previous one.
        assertEquals(0, out.appendRecord(true, true));
        // Longer than the 12-character field; read back below as its first 12 characters.
        out.setStringField(0, "A name longer than twelve");
        out.setIntField(1, 42);
        // ROW and NOTES are not set for this record; they read back as 0 and null below, so values
        // do not carry over from the first record.
        assertEquals(0, out.appendRecord(true, false));
        out.close();
        // The same call with last argument 0 on an existing path fails, leaving the file intact
        // for the reads below.
        assertNotEquals(0, new DbfFile().create(path, "NAME,C,12,0", 0));

        DbfFile in = new DbfFile();
        assertEquals(0, in.open(path, "r"));
        assertEquals(2, in.recordCount());
        assertEquals(0, in.readRecord(1));
        assertEquals("Café <&>", in.getField(0, true));
        // The raw field keeps its padding: "Café <&>" is 9 UTF-8 bytes (é takes 2), padded to the
        // 12-byte width.
        assertEquals(12, in.getField(0, false).getBytes("UTF-8").length);
        assertEquals(-1, in.getIntField(1));
        assertEquals(0.25f, in.getFloatField(2), 0f);
        assertEquals("first line\nsecond line", in.getMemo(3));
        assertEquals(0, in.readRecord(2));
        // Truncation is by width: "A name longer than twelve" keeps "A name longe".
        assertEquals("A name longe", in.getField(0, true));
        assertEquals(42, in.getIntField(1));
        assertEquals(0f, in.getFloatField(2), 0f);
        assertNull(in.getMemo(3));
        // Only two records exist, so record 3 is an error, not an empty record.
        assertNotEquals(0, in.readRecord(3));
        in.close();

        DbfFile edit = new DbfFile();
        // "rws" opens for writing; the plain "r" handle below must refuse writeRecord.
        assertEquals(0, edit.open(path, "rws"));
        edit.readRecord(1);
        // Deletion is only a flag on the record in memory until writeRecord(1) saves it.
        edit.markDeleted();
        assertEquals(0, edit.writeRecord(1));
        edit.close();
        assertEquals(0, in.open(path, "r"));
        in.readRecord(1);
        assertTrue(in.isDeleted());
        // Marking a record deleted keeps its memo readable.
        assertEquals("first line\nsecond line", in.getMemo(3));
        in.readRecord(2);
        assertFalse(in.isDeleted());
        // Writing through a handle opened with "r" fails.
        assertNotEquals(0, in.writeRecord(2));
        in.close();
        // A missing file is an error code from open, not an exception.
        assertNotEquals(0, in.open(new File(folder.getRoot(), "missing.dbf").getPath(), "r"));
    }

    /**
     * PointFile stores fixed-size integer records: latitude and longitude in millionths of a
     * degree, altitude in hundredths of a metre.
     */
    @Test
    public void pointFileReadsPositionsByRecordNumber() {
        String path = new File(folder.getRoot(), "places.vgf").getPath();
        PointFile out = new PointFile();
        // "rw" creates the file when absent.
        assertEquals(0, out.open(path, "rw"));
        // 51500000 is 51.5° in millionths; -127500 is -0.1275°; 12340 is 123.40 m.
        out.latitude = 51500000;
        out.longitude = -127500;
        out.altitude = 12340;
        assertEquals(0, out.writeRecord(1));
        out.latitude = -33856784;
        out.longitude = 151215297;
        out.altitude = -150;
        assertEquals(0, out.writeRecord(2));
        // With two records written, record 4 would leave a gap at 3, and is rejected.
        assertNotEquals(0, out.writeRecord(4));
        out.close();

        PointFile in = new PointFile();
        assertEquals(0, in.open(path, "r"));
        // Records can be read in any order by number.
        assertEquals(0, in.readRecord(2));
        assertEquals(-33856784, in.latitude);
        assertEquals(151215297, in.longitude);
        assertEquals(-150, in.altitude);
        assertEquals(0, in.readRecord(1));
        // Dividing by 1e6 and 100 recovers degrees and metres exactly for these values.
        assertEquals(51.5, in.latitude / 1e6, 0);
        assertEquals(-0.1275, in.longitude / 1e6, 1e-9);
        assertEquals(123.4, in.altitude / 100.0, 1e-9);
        assertNotEquals(0, in.readRecord(3));
        // Record 0 is invalid because numbering starts at 1.
        assertNotEquals(0, in.readRecord(0));
        in.close();
    }
}
