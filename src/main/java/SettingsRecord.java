import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsRecord extends TableRecord {
	public int score;
	private byte kind;
	private String label;

	public SettingsRecord(final DataInputStream in) {
		super(in);
	}

	public final void load(final DataInputStream in) throws IOException {
		this.score = GameUtil.readIntCounted(in);
		this.kind = GameUtil.readByteCounted(in);
		this.label = GameUtil.readStringCounted(in);
	}

	public final void save(final DataOutputStream out) throws IOException {
		GameUtil.writeIntValue(out, this.score);
		GameUtil.writeByteValue(out, this.kind);
		GameUtil.writeString(out, this.label);
	}
}
