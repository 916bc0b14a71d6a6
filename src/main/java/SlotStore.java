import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

// Shared holder of the record tables, one per table id from 1 to 15
public final class SlotStore {

    private Hashtable pendingChunks;
    /**
     * Slot 0 stays empty, so only table ids 1 to 15 are valid. pendingMask keeps one bit per table
     * id.
     */
    private RecordTable[] tables = new RecordTable[16];
    private int pendingMask;
    private static SlotStore instance = null;
    private boolean active;

    public SlotStore() {
        for (int idx = 1; idx < 16; idx++) {
            tables[idx] = new RecordTable(idx, GameUtil.tableNames[idx],
                    GameUtil.tableCacheSizes[idx]);
        }
        active = false;
    }

    // This returns the single shared instance.
    public static SlotStore getInstance() {
        if (instance == null) instance = new SlotStore();
        return instance;
    }

    // This asks the table with the given id for one record.
    public final TableRecord getEntry(byte tableId, int index, boolean uncounted) {
        return tables[tableId].loadRecord(index, uncounted);
    }

    // This returns the table for a table id in case a caller needs direct access.
    public final RecordTable getSlot(byte tableId) {
        return tables[tableId];
    }

    // This reports whether table updates are still awaited after the versions were sent.
    public final boolean isActive() { return active; }

    // This writes the version of every table and starts waiting for updates.
    public final void writeVersions(DataOutputStream out) throws IOException {
        // The count is sent first, then an id and version pair for each of the 15 tables.
        GameUtil.writeIntValue(out, 15);
        for (int idx = 1; idx < 16; idx++) {
            GameUtil.writeIntValue(out, idx);
            GameUtil.writeIntValue(out, tables[idx].getVersion());
        }
        active = true;
        pendingMask = 0;
        pendingChunks = new Hashtable(24);
    }

    // This reads the new versions of the tables that will be updated; with none, the wait ends.
    public final void readVersions(DataInputStream in) throws IOException {
        int count = GameUtil.readIntCounted(in);
        for (int idx = 0; idx < count; idx++) {
            int tableId = GameUtil.readIntCounted(in);
            int version = GameUtil.readIntCounted(in);
            // The version is stored before the table data arrives. An id above 15 throws here.
            tables[tableId].setVersion(version);
            pendingMask |= (1 << tableId);
        }
        // When the reply names no tables, the wait ends at once.
        if (pendingMask == 0) {
            active = false;
            pendingChunks = null;
        }
    }

    // This collects one piece of a table's data; once it is complete, the table is updated from it.
    public final void loadChunk(DataInputStream in) throws IOException {
        int tableId = GameUtil.readIntCounted(in);
        // Valid only while active, because pendingChunks is null otherwise.
        byte[] buf = (byte[]) pendingChunks.get(new Integer(tableId));
        int totalLen = GameUtil.readIntCounted(in);
        boolean hadBuf;
        if (buf == null) {
            buf = new byte[totalLen];
            hadBuf = false;
        } else {
            // A chunk whose total length differs from the buffered one is ignored.
            if (buf.length != totalLen) return;
            hadBuf = true;
        }
        int offset = GameUtil.readIntCounted(in);
        int size = GameUtil.readIntCounted(in);
        in.readFully(buf, offset, size);
        // Completion is decided by the chunk that ends at totalLen, not by counting received
        // bytes. For example, with totalLen 1000, chunks (0, 600) and (600, 400) complete on the
        // second. A single full chunk is never stored.
        if (offset + size == totalLen) {
            tables[tableId].updateRecords(GameUtil.toDataStream(buf));
            pendingMask &= ~(1 << tableId);
            if (pendingMask == 0) {
                active = false;
                pendingChunks = null;
            }
            if (hadBuf) {
                // Once the last pending table is done, pendingChunks is already null, so nothing
                // is removed.
                if (pendingChunks != null) pendingChunks.remove(new Integer(tableId));
            }
        } else {
            if (!hadBuf) pendingChunks.put(new Integer(tableId), buf);
        }
    }
}
