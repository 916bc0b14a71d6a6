import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConfigData extends TableRecord {

	public byte version;
	public String[] labels;
	public short[] levels;
	public String title;
	private short[] table;

	public ConfigData(DataInputStream parcel) {
		super(parcel);
	}

	public final short getValue(int levelIndex, int channelIndex) {
		return table[(levelIndex << 2) + channelIndex];
	}

	public final void load(DataInputStream in) throws IOException {
		version = GameUtil.readByteCounted(in);
		labels = new String[5];
		for (int k = 0; k < labels.length; k++)
			labels[k] = GameUtil.readStringCounted(in);
		levels = new short[5];
		for (int i1 = 0; i1 < levels.length; i1++)
			levels[i1] = GameUtil.readShortCounted(in);
		table = new short[20];
		for (int j1 = 0; j1 < table.length; j1++)
			table[j1] = GameUtil.readShortCounted(in);
		title = GameUtil.readStringCounted(in);
	}

	public final void save(DataOutputStream out) throws IOException {
		GameUtil.writeByteValue(out, version);
		for (int i = 0; i < labels.length; i++)
			GameUtil.writeString(out, labels[i]);
		for (int j = 0; j < levels.length; j++)
			GameUtil.writeShortValue(out, levels[j]);
		for (int k = 0; k < table.length; k++)
			GameUtil.writeShortValue(out, table[k]);
		GameUtil.writeString(out, title);
	}
}
