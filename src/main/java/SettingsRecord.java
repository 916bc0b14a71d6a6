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

	@Override
	public final void load(final DataInputStream in) throws IOException {
		this.score = GameUtil.readInt(in);
		this.kind = GameUtil.readByte(in);
		this.label = GameUtil.readString(in);
	}

	@Override
	public final void save(final DataOutputStream out) throws IOException {
		GameUtil.writeInt(out, this.score);
		GameUtil.writeByte(out, this.kind);
		GameUtil.writeString(out, this.label);
	}
}
