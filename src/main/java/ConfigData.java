/*
 * Reads and writes one fixed-layout table row through the GameUtil counted readers and writers: a
 * byte, five labels, five icon ids, a 20-entry short table and a title. save writes the fields in
 * the same order load reads them, so a saved row loads back unchanged.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConfigData extends TableRecord {

	public byte statIndex;
	public String[] labels;
	public short[] iconIds;
	public String title;
	private short[] table;

	public ConfigData(DataInputStream parcel) {
		super(parcel);
	}

	/**
	 * The table is row-major with 4 columns. For example, level 2 and channel 3 give (2 << 2) + 3
	 * = 11. Only levels 0..4 and channels 0..3 fall inside the 20 entries.
	 */
	public final short getValue(int levelIndex, int channelIndex) {
		return table[(levelIndex << 2) + channelIndex];
	}

	public final void load(DataInputStream in) throws IOException {
		statIndex = GameUtil.readByteCounted(in);
		labels = new String[5];
		for (int k = 0; k < labels.length; k++)
			labels[k] = GameUtil.readStringCounted(in);
		iconIds = new short[5];
		for (int i = 0; i < iconIds.length; i++)
			iconIds[i] = GameUtil.readShortCounted(in);
		table = new short[20];
		for (int j = 0; j < table.length; j++)
			table[j] = GameUtil.readShortCounted(in);
		title = GameUtil.readStringCounted(in);
	}

	public final void save(DataOutputStream out) throws IOException {
		GameUtil.writeByteValue(out, statIndex);
		for (int i = 0; i < labels.length; i++)
			GameUtil.writeString(out, labels[i]);
		for (int j = 0; j < iconIds.length; j++)
			GameUtil.writeShortValue(out, iconIds[j]);
		for (int k = 0; k < table.length; k++)
			GameUtil.writeShortValue(out, table[k]);
		GameUtil.writeString(out, title);
	}
}
