import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DialogData extends TableRecord {

    public DialogData(DataInputStream dis) {
        super(dis);
    }

    // This reads the title, the two numbers and the footer.
    public final void load(DataInputStream dis) throws IOException {
        title = Engine.readString(dis);
        lineIndex = Engine.readInt(dis);
        lineCount = Engine.readInt(dis);
        footer = Engine.readString(dis);
    }

    // This writes the fields back in the same order.
    public final void save(DataOutputStream dos) throws IOException {
        Engine.writeString(dos, title);
        Engine.writeInt(dos, lineIndex);
        Engine.writeInt(dos, lineCount);
        Engine.writeString(dos, footer);
    }

    public String title;
    public int lineIndex;
    public int lineCount;
    private String footer;
}
