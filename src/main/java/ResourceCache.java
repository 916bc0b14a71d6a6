/*
 * Tracks which resource files have a copy in the record store, serves them by name, and rebuilds
 * that index during an update. The constructor loads the stored index and compares its version
 * with the one bundled in the app, and getInstance() always hands out the same cache.
 * writeHeader() puts the known version in an outgoing stream. updateFromStream() then registers
 * the announced downloads and builds the new index. finishEntry() passes each incoming chunk to
 * its task and saves the index once the last task completes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Keeps downloaded resources in the record store.
 */
public final class ResourceCache {

    private static ResourceCache instance = null;
    private Hashtable resourceNames;
    private Hashtable pendingEntries;
    // Version of the cached resources
    private int version;
    // Set true once an update has started
    private boolean inUpdate;
    // Set true while entries of an update are still pending.
    // The resource index is written to the record store once none are left.
    private boolean needsFlush;
    // New resource index, written when the update has finished
    private byte[] newIndex = null;

    public ResourceCache() {
        try {
            DataInputStream storedIndex = GameUtil
                    .openRecordStream("wtresid");
            version = -1;
            if (storedIndex != null) {
                int flag = GameUtil.readIntCounted(storedIndex);
                int secondaryFlag = GameUtil.readIntCounted(storedIndex);
                // The stored index is read only when it starts with the ints 2 and 30. Otherwise
                // version stays -1 and no names load, as if nothing were cached.
                if (flag == 2 && secondaryFlag == 30) {
                    version = GameUtil.readIntCounted(storedIndex);
                    int resCount = GameUtil.readIntCounted(storedIndex);
                    resourceNames = new Hashtable(
                            resCount + (resCount >> 1));
                    for (int i = 0; i < resCount; i++) {
                        String fname = GameUtil.readStringField(storedIndex);
                        resourceNames.put(fname, fname);
                    }
                }
            }
            DataInputStream resTimeStream = GameUtil
                    .openResourceRaw("/res/res_time.dat");
            int resTime = GameUtil.readIntCounted(resTimeStream);
            resTimeStream.close();
            if (version == -1) {
                version = resTime;
            } else {
                // A bundled version newer than the cached one discards the name table, so
                // openResource() returns null for every name until an update rebuilds it.
                if (resTime > version) {
                    version = resTime;
                    resourceNames = null;
                }
            }

        } catch (Exception ioe) {

            ioe.printStackTrace();

        }
        inUpdate = false;
    }

    public static ResourceCache getInstance() {

        if (instance == null) {
            instance = new ResourceCache();
        }

        return instance;

    }

    /**
     * Reads from the record named "wt" plus the file name, and only for names listed in the index.
     * An unlisted name or a failed read gives null.
     */
    public final DataInputStream openResource(String filename) {

        if (resourceNames != null && resourceNames.containsKey(filename)) {
            byte[] data;

            data = GameUtil.accessRecordStore(true,
                    null, "wt" + filename);

            // Loading from the record store failed
            if (data == null) {
                return null;
            }

            return GameUtil.toDataStream(data);
        }

        return null;

    }

    public final boolean isUpdating() {
        return inUpdate;
    }

    public final boolean isFlushPending() {
        return needsFlush;
    }

    /**
     * After this, isFlushPending() reports true until an update finishes or announces nothing.
     */
    public final void writeHeader(DataOutputStream out) throws IOException {

        GameUtil.writeIntValue(out, 0);

        GameUtil.writeIntValue(out, version);

        needsFlush = true;

    }

    /**
     * Reads the entry id, gives the rest of the chunk to the matching task, and drops the task
     * once it reports completion. When none are left, the new index is saved. The Integer read
     * here must equal the task's getId() key.
     */
    public final void finishEntry(DataInputStream chunk)
            throws IOException {
        Integer key = new Integer(
                GameUtil.readIntCounted(chunk));
        DownloadTask task = (DownloadTask) pendingEntries
                .get(key);
        if (task.readChunk(chunk)) {
            pendingEntries.remove(key);
            if (pendingEntries.size() == 0) {
                if (newIndex != null)
                    GameUtil.accessRecordStore(false,
                            newIndex, "wtresid");
                needsFlush = false;
            }
        }
    }

    public final void updateFromStream(DataInputStream stream)
            throws IOException {

        int count = GameUtil.readIntCounted(stream);
        if (count == 0) {
            needsFlush = false;
            return;
        }

        inUpdate = true;

        // If a newer bundle discarded the table, a fresh one starts here. No stored name then
        // passes the copy filter below, so the index lists only the new downloads.
        if (resourceNames == null)
            resourceNames = new Hashtable(
                    count + (count >> 1));

        pendingEntries = new Hashtable(count
                + (count >> 1));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(bos);
        // Starts with the same two ints the constructor checks. The version and count copied after
        // them are overwritten at the end when the version changes.
        GameUtil.writeIntValue(indexOut, 2);
        GameUtil.writeIntValue(indexOut, 30);

        byte[] storedIndex;
        // Copy the stored resource index into the buffer
        if ((storedIndex = GameUtil.accessRecordStore(true, null,
                "wtresid")) != null) {
            DataInputStream in = GameUtil.toDataStream(storedIndex);
            int flag = GameUtil.readIntCounted(in);
            int headerValue = GameUtil.readIntCounted(in);

            if (flag == 2 && headerValue == 30) {
                headerValue = GameUtil.readIntCounted(in);
                int nameCount = GameUtil.readIntCounted(in);
                GameUtil.writeIntValue(indexOut, headerValue);
                GameUtil.writeIntValue(indexOut, nameCount);
                for (int i = 0; i < nameCount; i++) {
                    String fname = GameUtil.readStringField(in);
                    // the names a newer bundle dropped (constructor) stay out, as they are out of the count
                    if (resourceNames.containsKey(fname))
                        GameUtil.writeStringAlt(indexOut, fname);
                }
            } else {
                GameUtil.writeIntValue(indexOut, 0);
                GameUtil.writeIntValue(indexOut, 0);
            }
        } else {

            GameUtil.writeIntValue(indexOut, 0);
            GameUtil.writeIntValue(indexOut, 0);

        }

        // Register the new resources
        for (int i = 0; i < count; i++) {
            // Each announced entry becomes a task whose requestChunk() is called at once, keyed by
            // id for finishEntry(). Names new to the table are added to the index.
            DownloadTask task = new DownloadTask(stream);
            task.requestChunk();
            pendingEntries.put(task.getId(), task);

            String fname = task.getFileName();
            if (!resourceNames.containsKey(fname)) {
                resourceNames.put(fname, fname);
                // Append the name to the new index
                GameUtil.writeStringAlt(indexOut, fname);
            }
        }

        int newVersion = GameUtil.readIntCounted(stream);
        stream.close();
        // If the version is the same, newIndex is not rebuilt, and finishEntry() saves whatever it
        // held before.
        if (version == newVersion)
            return;
        version = newVersion;

        newIndex = bos.toByteArray();
        indexOut.close();

        if (newIndex == null)
            return;

        // Writes the version into bytes 8–11 and the total name count into bytes 12–15, low byte
        // first; e.g. version 0x0102 gives 0x02, 0x01, 0, 0.
        int nameCount = resourceNames.size();
        newIndex[8] = (byte) version;
        newIndex[9] = (byte) ((version >>> 8) & 0xFF);
        newIndex[10] = (byte) ((version >>> 16) & 0xFF);
        newIndex[11] = (byte) ((version & 0xFF000000) >> 24);
        newIndex[12] = (byte) nameCount;
        newIndex[13] = (byte) ((nameCount >>> 8) & 0xFF);
        newIndex[14] = (byte) ((nameCount >>> 16) & 0xFF);
        newIndex[15] = (byte) ((nameCount & 0xFF000000) >> 24);
    }
}
