/*
 * Holds one table row of a target map id, a kind byte and a label, moved between binary streams by
 * load and save in the same order of int, byte, then string; changing one order without the other
 * misreads every later field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsRecord extends TableRecord {
	public int targetMapId;
	private byte kind;
	private String label;

	public SettingsRecord(final DataInputStream in) {
		super(in);
	}

	public final void load(final DataInputStream in) throws IOException {
		this.targetMapId = GameUtil.readIntCounted(in);
		this.kind = GameUtil.readByteCounted(in);
		this.label = GameUtil.readStringCounted(in);
	}

	public final void save(final DataOutputStream out) throws IOException {
		GameUtil.writeIntValue(out, this.targetMapId);
		GameUtil.writeByteValue(out, this.kind);
		GameUtil.writeString(out, this.label);
	}
}
