/*
 * Serves the records of one data table, reading each either from the record store named "wtst"
 * plus the table type or from the table's resource file, and caching what it loads. The
 * constructor reads the store's header and its index of record ids and absolute positions, then
 * the resource header, and drops the store's index when the resource carries a newer version.
 * loadRecord tries the cache, then the store's index, then the resource's per-id offset index.
 * updateRecords merges incoming records into the cache, pulls every other known record into it,
 * and rewrites the store from the cache.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordTable {

    public RecordTable(int tableType, String path, int cacheSize) {
        cacheCapacity = cacheSize;
        cacheTable = new Hashtable(cacheCapacity + (cacheCapacity >> 1));
        uncountedIds = new Vector(20);
        recordPositions = null;
        this.path = new StringBuffer().append(path).append(".tb").toString();
        tableId = (byte)tableType;
        // Any exception is swallowed, leaving the fields as far as they had been set.
        try {
            DataInputStream dataInputStream;
            if ((dataInputStream=GameUtil.openRecordStream(new StringBuffer().append("wtst").append(tableType).toString())) != null) {
                int flag = GameUtil.readIntCounted(dataInputStream);
                int secondaryFlag = GameUtil.readIntCounted(dataInputStream);
                // The store is used only when its first two header ints are 2 and 30, the values
                // updateRecords writes.
                if (flag == 2 && secondaryFlag == 30) {
                    recordVersion = GameUtil.readIntCounted(dataInputStream);
                    recordCount = GameUtil.readIntCounted(dataInputStream);
                    recordIds = new int[recordCount];
                    recordPositions = new Hashtable(recordCount + (recordCount >> 1));
                    for (int index = 0; index < recordCount; index++) {
                        int recordId = GameUtil.readIntCounted(dataInputStream);
                        recordIds[index] = recordId;
                        // Each index entry is a record id followed by its byte position, counted
                        // from the start of the store.
                        recordPositions.put(new Integer(recordId), new Integer(GameUtil.readIntCounted(dataInputStream)));
                    }
                } else {
                    recordVersion = -1;
                    recordCount = 0;
                    recordIds = null;
                }
            } else {
                recordVersion = -1;
                recordCount = 0;
                recordIds = null;
            }
            dataInputStream = GameUtil.openResourceFrom("/res/",this.path);
            indexSize = GameUtil.readIntCounted(dataInputStream);
            int fileTableId = GameUtil.readIntCounted(dataInputStream);
            if (tableId != fileTableId) {
                new StringBuffer().append("table id:").append(tableId).append(" load error.").toString();
            }
            // Version -1 means there is no usable store, so the resource's version is taken. A
            // newer resource version discards the store's index, and every record then comes from
            // the resource.
            if (recordVersion == -1) {
                recordVersion = GameUtil.readIntCounted(dataInputStream);
            } else {
                int version = GameUtil.readIntCounted(dataInputStream);
                if (version > recordVersion) {
                    recordVersion = version;
                    recordCount = 0;
                    recordIds = null;
                    recordPositions = null;
                }
            }
            GameUtil.readIntCounted(dataInputStream);
            dataInputStream.close();
        } catch (Exception exception) {
        }
    }

    public final void setVersion(int version) {
        recordVersion = version;
    }

    public final void clearCache() {
        cacheTable.clear();
    }

    public final TableRecord loadRecord(int recordId, boolean uncounted) {
        TableRecord record;
        // A cached record is returned as is, and it is not added to uncountedIds even when
        // uncounted is true.
        if ((record = (TableRecord)cacheTable.get(new Integer(recordId))) != null) {
            return record;
        }
        Integer position = null;
        if (recordPositions != null) {
            position = (Integer)recordPositions.get(new Integer(recordId));
        }
        DataInputStream dataInputStream = null;
        try {
            if (position != null) {
                dataInputStream = GameUtil.openRecordStream(new StringBuffer().append("wtst").append(tableId).toString());
                // The store position is absolute, so it is skipped straight from the start of the
                // stream.
                dataInputStream.skip(position.intValue());
            } else {
                dataInputStream = GameUtil.openResourceFrom("/res/",path);
                // Skips the 16-byte header and one 4-byte index entry per lower id. For id 3 that
                // is 28 bytes; the offset is read, then skipped from byte 32 onward.
                dataInputStream.skip(16 + (recordId << 2));
                int positionOffset = GameUtil.readIntCounted(dataInputStream);
                // An offset of -1 marks a deleted record: null is returned and nothing is cached.
                if (positionOffset == -1) {
                    new StringBuffer().append("table id:").append(tableId).append("  record id:").append(recordId).append("  is deleted.").toString();
                    dataInputStream.close();
                    return null;
                }
                dataInputStream.skip(positionOffset);
            }
            if ((record = TableRecord.create(tableId, dataInputStream, recordId, uncounted)) == null) {
                dataInputStream.close();
                return null;
            }
            // A full cache is emptied and its capacity raised by a quarter, for example from 8 to
            // 10, before the new record goes in. With a capacity below 4 the increase is 0.
            if (cacheTable.size() >= cacheCapacity) {
                cacheCapacity += cacheCapacity >> 2;
                cacheTable.clear();
                cacheTable = new Hashtable(cacheCapacity + (cacheCapacity >> 1));
            }
            cacheTable.put(new Integer(recordId), record);
            dataInputStream.close();
        } catch (Exception exception) {
            new StringBuffer().append("load record error.. table type: ").append(tableId).append(", record recordID: ").append(recordId).append(". path: ").append(position != null ? new StringBuffer().append("RMS:wtst").append(tableId).toString() : path).toString();
            exception.printStackTrace();
            try {
                dataInputStream.close();
            } catch (Exception closeException) {
            }
        }
        // Each uncounted load records the id once in uncountedIds, which removeRecord clears along
        // with the cached copy.
        if (uncounted && record != null) {
            Integer integer = record.getRecordIdObject();
            if (!uncountedIds.contains(integer)) {
                uncountedIds.addElement(integer);
            }
        }
        return record;
    }

    public final int getVersion() {
        return recordVersion;
    }

    public final void removeRecord(Integer integer) {
        uncountedIds.removeElement(integer);
        cacheTable.remove(integer);
    }

    public final TableRecord reloadRecord(int recordId) {
        Integer integer = new Integer(recordId);
        // Dropping the cached copy makes loadRecord read the stored one again, and the reload also
        // marks it uncounted.
        if (cacheTable.containsKey(integer)) {
            cacheTable.remove(integer);
        }
        return loadRecord(recordId, true);
    }

    public final void updateRecords(DataInputStream dataInputStream) {
        try {
            // The input holds a count, then for each record its id and its data in the form
            // TableRecord.create reads.
            cacheTable.clear();
            int count = GameUtil.readIntCounted(dataInputStream);
            for (int index = 0; index < count; index++) {
                int recordId = GameUtil.readIntCounted(dataInputStream);
                // Ids already in the store's index are already in recordIds. Any other id is
                // appended and counted.
                if ((recordPositions == null ? false : recordPositions.containsKey(new Integer(recordId)))) {
                    TableRecord record;
                    if ((record = (TableRecord)cacheTable.get(new Integer(recordId))) == null) {
                        TableRecord newRecord = TableRecord.create(tableId, dataInputStream, recordId, true);
                        cacheTable.put(new Integer(recordId), newRecord);
                    } else {
                        record.load(dataInputStream);
                    }
                } else {
                    recordIds = GameUtil.appendInt(recordIds, recordId);
                    recordCount++;
                    TableRecord newRecord = TableRecord.create(tableId, dataInputStream, recordId, true);
                    cacheTable.put(new Integer(recordId), newRecord);
                }
            }
            dataInputStream.close();
            // the updated records are held nowhere but the cache until the table is saved: room for all of them
            cacheCapacity += recordCount;
            // Every record not just received is pulled into the cache from its old place while the
            // old positions still apply, since the store is rewritten below.
            for (int index = 0; index < recordCount; index++) {
                int recordId = recordIds[index];
                if (!cacheTable.containsKey(new Integer(recordId))) {
                    loadRecord(recordId, true);
                }
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            GameUtil.writeIntValue(dataOutputStream, 2);
            GameUtil.writeIntValue(dataOutputStream, 30);
            GameUtil.writeIntValue(dataOutputStream, recordVersion);
            GameUtil.writeIntValue(dataOutputStream, recordCount);
            // Records start after the 16-byte header and an 8-byte index entry per record. With 3
            // records the first sits at 40, and each next one at the previous position plus that
            // record's stored size.
            int nextPosition = 16 + (recordCount << 3);
            Hashtable positions = new Hashtable(recordCount + (recordCount >> 1));
            for (int index = 0; index < recordCount; index++) {
                int recordId = recordIds[index];
                GameUtil.writeIntValue(dataOutputStream, recordId);
                GameUtil.writeIntValue(dataOutputStream, nextPosition);
                positions.put(new Integer(recordId), new Integer(nextPosition));
                TableRecord record = loadRecord(recordId, true);
                nextPosition += record.getStoredSize();
            }
            for (int index = 0; index < recordCount; index++) {
                // Records are saved in recordIds order, the same order in which their positions
                // were summed.
                TableRecord record = loadRecord(recordIds[index], true);
                record.save(dataOutputStream);
            }
            // the new offsets hold once the store is rewritten; a failed write may have deleted it: the jar's records then
            recordPositions = GameUtil.accessRecordStore(false, byteArrayOutputStream.toByteArray(), new StringBuffer().append("wtst").append(tableId).toString()) != null ? positions : null;
            dataOutputStream.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    private byte tableId;
    private int recordCount;
    // the ids the file's index holds: 0 to indexSize - 1
    int indexSize;
    private int recordVersion;
    /**
     * Ids held in the store, in store order, of which recordCount are used.
     */
    private int[] recordIds = null;
    private Hashtable recordPositions;
    private Hashtable cacheTable;
    private int cacheCapacity;
    private String path;
    private Vector uncountedIds;
}
