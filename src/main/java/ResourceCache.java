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
    private byte[] cachedData = null;

    public ResourceCache() {
        try {
            DataInputStream resCache = GameUtil
                    .openRecordStream("wtresid");
            version = -1;
            if (resCache != null) {
                int id = GameUtil.readIntCounted(resCache);
                int count = GameUtil.readIntCounted(resCache);
                if (id == 2 && count == 30) {
                    version = GameUtil.readIntCounted(resCache);
                    int resCount = GameUtil.readIntCounted(resCache);
                    resourceNames = new Hashtable(
                            resCount + (resCount >> 1));
                    for (int i = 0; i < resCount; i++) {
                        String fname = GameUtil.readStringField(resCache);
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

    public final void writeHeader(DataOutputStream out) throws IOException {

        GameUtil.writeIntValue(out, 0);

        GameUtil.writeIntValue(out, version);

        needsFlush = true;

    }

    public final void finishEntry(DataInputStream chunk)
            throws IOException {
        Integer key = new Integer(
                GameUtil.readIntCounted(chunk));
        DownloadTask task = (DownloadTask) pendingEntries
                .get(key);
        if (task.readChunk(chunk)) {
            pendingEntries.remove(key);
            if (pendingEntries.size() == 0) {
                if (cachedData != null)
                    GameUtil.accessRecordStore(false,
                            cachedData, "wtresid");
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

        if (resourceNames == null)
            resourceNames = new Hashtable(
                    count + (count >> 1));

        pendingEntries = new Hashtable(count
                + (count >> 1));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream largeBuffer = new DataOutputStream(bos);
        GameUtil.writeIntValue(largeBuffer, 2);
        GameUtil.writeIntValue(largeBuffer, 30);

        byte[] newBuffer;
        // Copy the stored resource index into the buffer
        if ((newBuffer = GameUtil.accessRecordStore(true, null,
                "wtresid")) != null) {
            DataInputStream in = GameUtil.toDataStream(newBuffer);
            int id = GameUtil.readIntCounted(in);
            int count2 = GameUtil.readIntCounted(in);

            if (id == 2 && count2 == 30) {
                count2 = GameUtil.readIntCounted(in);
                int count3 = GameUtil.readIntCounted(in);
                GameUtil.writeIntValue(largeBuffer, count2);
                GameUtil.writeIntValue(largeBuffer, count3);
                for (int i = 0; i < count3; i++) {
                    String fname = GameUtil.readStringField(in);
                    // the names a newer bundle dropped (constructor) stay out, as they are out of the count
                    if (resourceNames.containsKey(fname))
                        GameUtil.writeStringAlt(largeBuffer, fname);
                }
            } else {
                GameUtil.writeIntValue(largeBuffer, 0);
                GameUtil.writeIntValue(largeBuffer, 0);
            }
        } else {

            GameUtil.writeIntValue(largeBuffer, 0);
            GameUtil.writeIntValue(largeBuffer, 0);

        }

        // Register the new resources
        for (int i = 0; i < count; i++) {
            DownloadTask mrt = new DownloadTask(stream);
            mrt.requestChunk();
            pendingEntries.put(mrt.getId(), mrt);

            String fname = mrt.getFileName();
            if (!resourceNames.containsKey(fname)) {
                resourceNames.put(fname, fname);
                // Append the name to the new index
                GameUtil.writeStringAlt(largeBuffer, fname);
            }
        }

        int newVersion = GameUtil.readIntCounted(stream);
        stream.close();
        if (version == newVersion)
            return;
        version = newVersion;

        cachedData = bos.toByteArray();
        largeBuffer.close();

        if (cachedData == null)
            return;

        int count3 = resourceNames.size();
        cachedData[8] = (byte) version;
        cachedData[9] = (byte) ((version >>> 8) & 0xFF);
        cachedData[10] = (byte) ((version >>> 16) & 0xFF);
        cachedData[11] = (byte) ((version & 0xFF000000) >> 24);
        cachedData[12] = (byte) count3;
        cachedData[13] = (byte) ((count3 >>> 8) & 0xFF);
        cachedData[14] = (byte) ((count3 >>> 16) & 0xFF);
        cachedData[15] = (byte) ((count3 & 0xFF000000) >> 24);
    }
}
