/*
 * Persists small fixed-layout records in four record stores named 0 to 3. The static tables give
 * each store's record count and field byte sizes, and field offsets and record sizes are derived
 * from them. createStores fills new stores with default records, and resetRecords rewrites them.
 * Reads and writes open the store, touch one field of one record and close it again, storing
 * integers big-endian in the field's width. RMS record IDs start at 1, so record index r is ID r +
 * 1.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
    private static final byte[] recordCounts;

    private static final byte[] fieldCounts;

    private static final byte[][] fieldSizes;

    private static final byte[] recordSizes;

    private static final byte[][] fieldOffsets;

    static {
        recordCounts = new byte[4];
        fieldCounts = new byte[4];
        fieldSizes = new byte[4][];
        // Store 0 has two one-byte fields and store 1 has four; store 2 has one four-byte field in
        // each of three records; store 3 has one one-byte field.
        byte[] fields = defineLayout(0, 2, 1);
        fields[0] = 1;
        fields[1] = 1;
        fields = defineLayout(1, 4, 1);
        fields[0] = 1;
        fields[1] = 1;
        fields[2] = 1;
        fields[3] = 1;
        fields = defineLayout(2, 1, 3);
        fields[0] = 4;
        defineLayout(3, 1, 1)[0] = 1;
        recordSizes = new byte[4];
        fieldOffsets = new byte[4][];
        // Offsets are running sums of field sizes, e.g. store 1 gets 0, 1, 2, 3 and record size 4.
        // The assignment after the inner loop also covers one-field stores, where that loop never
        // runs.
        for (int i = 0; i < 4; i++) {
            fieldOffsets[i] = new byte[fieldCounts[i]];
            for (int j = 1; j < fieldCounts[i]; j++) {
                fieldOffsets[i][j] = (byte)(fieldOffsets[i][j - 1] + fieldSizes[i][j - 1]);
                if (j == fieldCounts[i] - 1) recordSizes[i] = (byte)(fieldOffsets[i][j] + fieldSizes[i][j]);
            }
            recordSizes[i] = (byte)(fieldOffsets[i][fieldCounts[i] - 1] + fieldSizes[i][fieldCounts[i] - 1]);
        }
    }

    /**
     * Returns the new size array so the caller can fill in each field's byte count.
     */
    private static byte[] defineLayout(int storeIndex, int fieldCount, int recordCount) {
        fieldCounts[storeIndex] = (byte) fieldCount;
        recordCounts[storeIndex] = (byte) recordCount;
        return fieldSizes[storeIndex] = new byte[fieldCount];
    }

    /**
     * Records start zeroed; only store 0 sets its first field to 1.
     */
    private static void initRecord(int storeIndex, byte[] data) {
        switch (storeIndex) {
            case 0:
                data[0] = 1;
                return;
        }
    }

    public static boolean createStores() {
        // listRecordStores returns null only when the suite has no stores, so creation happens
        // only when none exist, and false is returned otherwise.
        if (RecordStore.listRecordStores() != null) return false;
        RecordStore rs = null;
        try {
            for (int s = 0; s < 4; s++) {
                rs = RecordStore.openRecordStore(Integer.toString(s), true);
                for (int r = 0; r < recordCounts[s]; r++) {
                    byte[] data = new byte[recordSizes[s]];
                    initRecord(s, data);
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ignored) {
            closeStore(rs);
        }
        return true;
    }

    public static void resetRecords(int storeIndex) {
        RecordStore rs = null;
        try {
            // The store must already exist, since it is opened without creation.
            rs = RecordStore.openRecordStore(Integer.toString(storeIndex), false);
            for (int r = 0; r < recordCounts[storeIndex]; r++) {
                byte[] data = new byte[recordSizes[storeIndex]];
                initRecord(storeIndex, data);
                rs.setRecord(r + 1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ignored) {
            closeStore(rs);
        }
    }

    private static byte[] readField(int storeIndex, int recordIndex, int fieldIndex) {
        byte[] value = new byte[fieldSizes[storeIndex][fieldIndex]];
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(Integer.toString(storeIndex), false);
            byte[] data = rs.getRecord(recordIndex + 1);
            rs.closeRecordStore();
            System.arraycopy(data, fieldOffsets[storeIndex][fieldIndex], value, 0, value.length);
        } catch (Exception e) {
            // On any failure the zero-filled array is returned, so readInt yields 0.
            closeStore(rs);
        }
        return value;
    }

    public static int readInt(int storeIndex, int recordIndex, int fieldIndex) {
        byte[] bytes = readField(storeIndex, recordIndex, fieldIndex);
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            // Big-endian: the bytes 00 00 01 2C give 300.
            value |= (0xFF & bytes[i]) << 8 * (bytes.length - 1 - i);
        }
        return value;
    }

    public static boolean readFlag(int storeIndex, int recordIndex, int fieldIndex) {
        // Only an exact 1 counts as set.
        return readInt(storeIndex, recordIndex, fieldIndex) == 1;
    }

    private static void writeField(int storeIndex, int recordIndex, int fieldIndex, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(Integer.toString(storeIndex), false);
            // Read-modify-write keeps the record's other fields unchanged.
            byte[] record = rs.getRecord(recordIndex + 1);
            System.arraycopy(data, 0, record, fieldOffsets[storeIndex][fieldIndex], fieldSizes[storeIndex][fieldIndex]);
            rs.setRecord(recordIndex + 1, record, 0, record.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            closeStore(rs);
        }
    }

    public static void writeInt(int storeIndex, int recordIndex, int fieldIndex, int value) {
        byte[] data = new byte[fieldSizes[storeIndex][fieldIndex]];
        for (int i = data.length - 1; i >= 0; i--) {
            // Keeps only the low bytes that fit: 300 written into a one-byte field stores 2C,
            // which reads back as 44.
            data[data.length - 1 - i] = (byte)(value >>> 8 * i);
        }
        writeField(storeIndex, recordIndex, fieldIndex, data);
    }

    private static void closeStore(RecordStore rs) {
        try {
            // Exceptions are ignored, including the one raised when the store is null.
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
