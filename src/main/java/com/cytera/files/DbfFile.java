/*
 * Reads and writes a dBase table through a RandomAccessFile, keeping one record's bytes in a
 * buffer that the field getters and setters work on. create() or open() sets up the field layout
 * and the buffer; readRecord loads a record into it, and writeRecord or appendRecord stores it
 * back. Memo text waits in memos until a write places it in the memo file and puts its block
 * number in the field. The count reaches the header at once or in close(), so close() must follow
 * appends.
 */
package com.cytera.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A dBase III table (.dbf) with, for fields of type M, its memo file (.dbt beside it, 512-byte
 * blocks). Records are numbered from 1; fields from 0 in the order of the structure. Text is kept
 * in UTF-8. The methods that report a result give 0 for success and -1 for failure.
 */
public class DbfFile {
    private static final int MEMO_BLOCK = 512;

    private RandomAccessFile file;
    private RandomAccessFile memoFile;
    private char[] types;
    private int[] offsets;
    private int[] lengths;
    private int headerLength;
    private int recordLength;
    private long count;
    /**
     * Set by appendRecord so close() rewrites the header when the count was not written at once.
     */
    private boolean countChanged;
    private byte[] record;
    /**
     * Pending memo text per field, null where nothing is pending; cleared by readRecord and
     * beginAppend.
     */
    private String[] memos;

    // structure: NAME,TYPE,LENGTH,DECIMALS for each field, all comma separated, e.g. "NAME,C,40,0,NOTES,M,10,0"
    public int create(String path, String structure, int overwrite) {
        close();
        File f = new File(path);
        if (overwrite == 0 && f.exists()) {
            return -1;
        }
        String[] parts = structure.split(",");
        int fields = parts.length / 4;
        types = new char[fields];
        offsets = new int[fields];
        lengths = new int[fields];
        // The 32-byte header, 32 bytes per field descriptor and one terminator byte; ConfigStore's
        // six fields give 225.
        headerLength = 32 + 32 * fields + 1;
        // Byte 0 of each record is the deletion flag, so fields start at 1; ConfigStore's
        // structure gives 1 + 40 + 10 + 14 + 10 + 2 + 4 = 81 bytes.
        recordLength = 1;
        boolean memo = false;
        byte[] header = new byte[headerLength];
        for (int i = 0; i < fields; i++) {
            byte[] name = parts[4 * i].trim().getBytes(StandardCharsets.US_ASCII);
            // Names are cut to 10 bytes; the rest of the 32-byte descriptor stays zero apart from
            // type, length and decimals at bytes 11, 16 and 17.
            System.arraycopy(name, 0, header, 32 + 32 * i, Math.min(name.length, 10));
            types[i] = Character.toUpperCase(parts[4 * i + 1].trim().charAt(0));
            offsets[i] = recordLength;
            lengths[i] = Integer.parseInt(parts[4 * i + 2].trim());
            recordLength += lengths[i];
            header[32 + 32 * i + 11] = (byte) types[i];
            header[32 + 32 * i + 16] = (byte) lengths[i];
            header[32 + 32 * i + 17] = (byte) Integer.parseInt(parts[4 * i + 3].trim());
            memo |= types[i] == 'M';
        }
        header[0] = (byte) (memo ? 0x83 : 0x03);
        // The 0x0D byte ends the descriptors; open() reads descriptors until it.
        header[headerLength - 1] = 0x0D;
        try {
            f.delete();
            file = new RandomAccessFile(f, "rw");
            file.write(header);
            // A marker byte after the data; each append writes over it and puts a new one after
            // the added record.
            file.write(0x1A);
            count = 0;
            writeHeader();
            if (memo) {
                File m = memoPath(path);
                m.delete();
                memoFile = new RandomAccessFile(m, "rw");
                byte[] first = new byte[MEMO_BLOCK];
                // The memo header's first four bytes are the next free block, little-endian; block
                // 0 is the header itself, so text starts at block 1.
                first[0] = 1;
                first[16] = 0x03;
                memoFile.write(first);
            }
        } catch (IOException e) {
            close();
            return -1;
        }
        record = new byte[recordLength];
        memos = new String[fields];
        return 0;
    }

    // mode as for RandomAccessFile: "r" to read, "rw" or "rws" to change records too
    public int open(String path, String mode) {
        close();
        try {
            file = new RandomAccessFile(path, mode);
            byte[] header = new byte[32];
            file.readFully(header);
            // Count, header length and record length come from the header, but the field layout is
            // rebuilt from the descriptors, with offsets summed from lengths starting at 1.
            count = littleEndian(header, 4, 4);
            headerLength = (int) littleEndian(header, 8, 2);
            recordLength = (int) littleEndian(header, 10, 2);
            ArrayList<byte[]> descriptors = new ArrayList<byte[]>();
            int first;
            while ((first = file.read()) != 0x0D && first != -1) {
                byte[] d = new byte[32];
                d[0] = (byte) first;
                file.readFully(d, 1, 31);
                descriptors.add(d);
            }
            int fields = descriptors.size();
            types = new char[fields];
            offsets = new int[fields];
            lengths = new int[fields];
            boolean memo = false;
            int offset = 1;
            for (int i = 0; i < fields; i++) {
                byte[] d = descriptors.get(i);
                types[i] = (char) d[11];
                offsets[i] = offset;
                lengths[i] = d[16] & 0xFF;
                offset += lengths[i];
                memo |= types[i] == 'M';
            }
            if (memo) {
                memoFile = new RandomAccessFile(memoPath(path), mode);
            }
        } catch (IOException e) {
            close();
            return -1;
        }
        record = new byte[recordLength];
        memos = new String[types.length];
        return 0;
    }

    public void close() {
        try {
            // Header and close errors are swallowed; the fields are reset anyway, so the object
            // can be opened again.
            if (file != null && countChanged) {
                writeHeader();
            }
            if (file != null) {
                file.close();
            }
            if (memoFile != null) {
                memoFile.close();
            }
        } catch (IOException e) {
        }
        file = null;
        memoFile = null;
        countChanged = false;
    }

    public long recordCount() {
        return count;
    }

    public int readRecord(long recordNo) {
        if (file == null || recordNo < 1 || recordNo > count) {
            return -1;
        }
        try {
            // Record n starts at headerLength + (n - 1) * recordLength; with 225 and 81, record 3
            // starts at byte 387.
            file.seek(headerLength + (recordNo - 1) * recordLength);
            file.readFully(record);
        } catch (IOException e) {
            return -1;
        }
        // Drops pending memo text so getMemo reads the newly loaded record's memos from the file.
        Arrays.fill(memos, null);
        return 0;
    }

    public int writeRecord(long recordNo) {
        if (file == null || recordNo < 1 || recordNo > count) {
            return -1;
        }
        try {
            // Memos go first because writing them puts their block numbers into the buffer that is
            // written next.
            writeMemos();
            file.seek(headerLength + (recordNo - 1) * recordLength);
            file.write(record);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public void markDeleted() {
        record[0] = '*';
    }

    public boolean isDeleted() {
        return record[0] == '*';
    }

    // Starts a new record with every field blank
    public void beginAppend() {
        Arrays.fill(record, (byte) ' ');
        Arrays.fill(memos, null);
    }

    // Adds the record after the last one; blank clears it for the next, updateHeader writes the new count at once
    public int appendRecord(boolean blank, boolean updateHeader) {
        if (file == null) {
            return -1;
        }
        try {
            writeMemos();
            // Writes over the trailing marker byte and puts a new one after the record.
            file.seek(headerLength + count * recordLength);
            file.write(record);
            file.write(0x1A);
            count++;
            countChanged = true;
            // With updateHeader false, many appends can share one header write in close().
            if (updateHeader) {
                writeHeader();
            }
        } catch (IOException e) {
            return -1;
        }
        if (blank) {
            beginAppend();
        }
        return 0;
    }

    public String getField(int index, boolean trim) {
        String s = new String(record, offsets[index], lengths[index], StandardCharsets.UTF_8);
        return trim ? s.trim() : s;
    }

    // The memo's text, or null when the record has none
    public String getMemo(int index) {
        // Text set but not yet written is returned first.
        if (memos[index] != null) {
            return memos[index];
        }
        String block = getField(index, true);
        // A blank or zero field means the record has no memo; text that is not a number throws
        // NumberFormatException.
        if (memoFile == null || block.length() == 0 || Long.parseLong(block) == 0) {
            return null;
        }
        try {
            memoFile.seek(Long.parseLong(block) * MEMO_BLOCK);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int b;
            while ((b = memoFile.read()) != 0x1A && b != -1) {
                text.write(b);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public int getIntField(int index) {
        return (int) number(index);
    }

    public float getFloatField(int index) {
        return (float) number(index);
    }

    public void setIntField(int index, int value) {
        setStringField(index, Integer.toString(value));
    }

    // A memo field keeps the text until the record is written or appended
    public void setStringField(int index, String value) {
        if (types[index] == 'M') {
            memos[index] = value;
        } else {
            put(index, value, types[index] == 'N' || types[index] == 'F');
        }
    }

    private void put(int index, String value, boolean rightAligned) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Text longer than the field is cut to its byte length. The field is blanked first so
        // shorter text leaves no old bytes; "12" in a 4-byte N field becomes two spaces then 12.
        int n = Math.min(bytes.length, lengths[index]);
        Arrays.fill(record, offsets[index], offsets[index] + lengths[index], (byte) ' ');
        System.arraycopy(bytes, 0, record, rightAligned ? offsets[index] + lengths[index] - n : offsets[index], n);
    }

    private double number(int index) {
        String s = getField(index, true);
        return s.length() == 0 ? 0 : Double.parseDouble(s);
    }

    private void writeMemos() throws IOException {
        for (int i = 0; i < memos.length; i++) {
            if (memos[i] == null) {
                continue;
            }
            byte[] header = new byte[4];
            memoFile.seek(0);
            memoFile.readFully(header);
            // Each pending memo goes to the next free block named in the header, so a rewritten
            // memo gets new blocks rather than its old ones.
            long block = littleEndian(header, 0, 4);
            byte[] text = memos[i].getBytes(StandardCharsets.UTF_8);
            memoFile.seek(block * MEMO_BLOCK);
            memoFile.write(text);
            memoFile.write(new byte[] {0x1A, 0x1A});
            // The text plus its two end bytes is rounded up to whole blocks: 600 bytes of text
            // take (602 + 511) / 512 = 2 blocks, and the next free block moves on by 2.
            long blocks = (text.length + 2 + MEMO_BLOCK - 1) / MEMO_BLOCK;
            memoFile.setLength((block + blocks) * MEMO_BLOCK);
            memoFile.seek(0);
            memoFile.write(toLittleEndian(block + blocks, 4));
            // Clearing the entry keeps a later write from storing the same text again.
            put(i, Long.toString(block), true);
            memos[i] = null;
        }
    }

    // Record count and date of last update
    private void writeHeader() throws IOException {
        Calendar now = Calendar.getInstance();
        file.seek(1);
        // Bytes 1 to 3 hold the year less 1900, the month from 1 and the day; count, header length
        // and record length follow at 4, 8 and 10, where open() reads them.
        file.write(new byte[] {(byte) (now.get(Calendar.YEAR) - 1900), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH)});
        file.write(toLittleEndian(count, 4));
        file.write(toLittleEndian(headerLength, 2));
        file.write(toLittleEndian(recordLength, 2));
    }

    private static File memoPath(String path) {
        String base = path.toLowerCase().endsWith(".dbf") ? path.substring(0, path.length() - 4) : path;
        return new File(base + ".dbt");
    }

    private static long littleEndian(byte[] b, int offset, int n) {
        long v = 0;
        // Builds from the highest byte down, so bytes 01 02 at the offset give 0x0201 = 513.
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }

    private static byte[] toLittleEndian(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }
}
