/*
 * A table record carrying a single name string: load reads it with GameUtil.readStringCounted and
 * save writes it with GameUtil.writeString, so the two must stay matched.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedRecord extends TableRecord {
    public String name;

    public NamedRecord(DataInputStream dataInputStream) {
        super(dataInputStream);
    }

    public final void load(DataInputStream dataInputStream) throws IOException {
        name = GameUtil.readStringCounted(dataInputStream);
    }

    public final void save(DataOutputStream dataOutputStream) throws IOException {
        GameUtil.writeString(dataOutputStream, name);
    }
}
