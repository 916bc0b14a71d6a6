/*
 * Holds one stat row read from and written to a data stream through GameUtil, with load and save
 * handling the fields in one matching order that defines the stream layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StatRecord extends TableRecord {
    public int baseValue;
    public int primaryValue;
    public int secondaryValue;
    public int itemId;
    public byte itemKind;
    public byte itemGrade;
    private int valueG;
    private int valueH;

    public StatRecord(DataInputStream dis) {
        super(dis);
    }


    /**
     * The stream starts with itemKind and itemId and reads secondaryValue before primaryValue,
     * unlike the declaration order; save must mirror it.
     */
    public final void load(DataInputStream dis) throws IOException {
        itemKind = GameUtil.readByteCounted(dis);
        itemId = GameUtil.readIntCounted(dis);
        baseValue = GameUtil.readIntCounted(dis);
        secondaryValue = GameUtil.readIntCounted(dis);
        primaryValue = GameUtil.readIntCounted(dis);
        itemGrade = GameUtil.readByteCounted(dis);
        valueG = GameUtil.readIntCounted(dis);
        valueH = GameUtil.readIntCounted(dis);
    }

    /**
     * Writes exactly the sequence load reads, so a record saved here loads back unchanged.
     */
    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeByteValue(dos, itemKind);
        GameUtil.writeIntValue(dos, itemId);
        GameUtil.writeIntValue(dos, baseValue);
        GameUtil.writeIntValue(dos, secondaryValue);
        GameUtil.writeIntValue(dos, primaryValue);
        GameUtil.writeByteValue(dos, itemGrade);
        GameUtil.writeIntValue(dos, valueG);
        GameUtil.writeIntValue(dos, valueH);
    }
}
