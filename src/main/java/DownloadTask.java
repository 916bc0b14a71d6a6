/*
 * Downloads one resource in chunks over Network. The constructor reads its id, name and size;
 * requestChunk asks for bytes from the current offset; readChunk appends each matching reply and
 * then either requests the next chunk or saves the whole buffer to a record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DownloadTask {
    private byte[] buffer;

    private int totalSize;

    private int id;

    private boolean finished;

    private String fileName;

    private int received;

    /**
     * If reading fails, the error is only printed and totalSize stays 0, so the buffer is empty.
     */
    public DownloadTask(DataInputStream inputStream) {
        try {
            this.id = GameUtil.readIntCounted(inputStream);
            this.fileName = GameUtil.readStringField(inputStream);
            this.totalSize = GameUtil.readIntCounted(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.finished = false;
        this.received = 0;
        this.buffer = new byte[this.totalSize];
    }

    public final Integer getId() {
        return new Integer(this.id);
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final void requestChunk() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteStream);
        try {
            GameUtil.writeIntValue(dos, this.id);
            GameUtil.writeIntValue(dos, this.received);
            Network.send(LoginScreen.RESOURCE_CHUNK, byteStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean readChunk(DataInputStream inputStream) throws IOException {
        // A reply is used only when its first int is 0 and its offset equals received; when the
        // first test fails the offset is not read, and an unmatched reply just returns the current
        // state.
        if (GameUtil.readIntCounted(inputStream) == 0 &&
                this.received == GameUtil.readIntCounted(inputStream)) {
            short chunkLength = GameUtil.readShortCounted(inputStream);
            inputStream.read(this.buffer, this.received, chunkLength);
            this.received += chunkLength;
            if (this.received >= this.totalSize) {
                GameUtil.accessRecordStore(false, this.buffer, (new StringBuffer()).append("wt").append(this.fileName).toString());
                this.finished = true;
            } else {
                requestChunk();
            }
        }
        return this.finished;
    }
}
