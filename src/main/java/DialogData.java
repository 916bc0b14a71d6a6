import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A table record stored as title, lineIndex, lineCount, footer. Load and save must keep this exact
 * field order, or saved records read back shifted.
 */
public final class DialogData extends TableRecord {

    public DialogData(DataInputStream dis) {
        super(dis);
    }

    // This reads the title, the two numbers and the footer.
    public final void load(DataInputStream dis) throws IOException {
        title = GameUtil.readStringCounted(dis);
        lineIndex = GameUtil.readIntCounted(dis);
        lineCount = GameUtil.readIntCounted(dis);
        footer = GameUtil.readStringCounted(dis);
    }

    // This writes the fields back in the same order.
    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeString(dos, title);
        GameUtil.writeIntValue(dos, lineIndex);
        GameUtil.writeIntValue(dos, lineCount);
        GameUtil.writeString(dos, footer);
    }

    public String title;
    public int lineIndex;
    public int lineCount;
    private String footer;
}
