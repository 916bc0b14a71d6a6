import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A table record stored as label, frontImage, backImage. Save writes the fields in load order, so
 * reordering either method corrupts stored records.
 */
public final class ItemData extends TableRecord {

    public ItemData(DataInputStream dis) {
        super(dis);
    }

    // This reads the label and the two numbers of the record.
    public final void load(DataInputStream dis) throws IOException {
        label = GameUtil.readStringCounted(dis);
        frontImage = GameUtil.readShortCounted(dis);
        backImage = GameUtil.readShortCounted(dis);
    }

    // This writes the fields back in the same order.
    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeString(dos, label);
        GameUtil.writeShortValue(dos, frontImage);
        GameUtil.writeShortValue(dos, backImage);
    }

    public short frontImage;
    private String label;
    public short backImage;
}
