/*
 * Table record holding one string, read by load with GameUtil.readStringField and written by save
 * with GameUtil.writeStringAlt.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextRecord extends TableRecord {
    public String value;

    public TextRecord(DataInputStream dis) {
        super(dis);
    }

    public final void load(DataInputStream inp) throws IOException {
        this.value = GameUtil.readStringField(inp);
    }

    public final void save(DataOutputStream out) throws IOException {
        GameUtil.writeStringAlt(out, this.value);
    }
}
