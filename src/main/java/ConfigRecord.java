/*
 * Holds one table row whose fields are read from and written to a data stream through GameUtil's
 * counted readers and plain writers. load and save walk the fields in one fixed order, and that
 * order is the stream layout, so a field added or moved must change both methods together. The two
 * id lists arrive as text: load keeps that text and also parses it into int arrays, while save
 * writes the kept text back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConfigRecord extends TableRecord {
    public String name;
    public short spriteId;
    public short spritePack;

    public int[] taskIds;      //由taskIdText解析出的数组
    public int[] lineIds;      //由lineIdText解析出的数组
    public byte shop;
    public int valueH;
    private int fieldL;
    private int fieldM;
    private int fieldN;
    private int fieldO;
    public byte flagB;
    public int valueI;
    private int fieldP;
    private int fieldQ;
    public byte flagC;
    public int valueJ;


    /**
     * Raw text behind taskIds and lineIds; save writes these strings, so changes made only to the
     * parsed arrays are not written out.
     */
    private String taskIdText;
    private String lineIdText;

    public ConfigRecord(DataInputStream dis) {
        super(dis);
    }


    /**
     * Reads in stream order, which differs from declaration order: fieldN and fieldO come after
     * valueI, and fieldP and fieldQ come after valueJ.
     */
    public final void load(DataInputStream dis) throws IOException {

        name = GameUtil.readStringCounted(dis);
        spriteId = GameUtil.readShortCounted(dis);
        spritePack = GameUtil.readShortCounted(dis);
        taskIdText = GameUtil.readStringCounted(dis);
        taskIds = GameUtil.parseIntArray(taskIdText);
        lineIdText = GameUtil.readStringCounted(dis);
        lineIds = GameUtil.parseIntArray(lineIdText);
        shop = GameUtil.readByteCounted(dis);
        valueH = GameUtil.readIntCounted(dis);
        fieldL = GameUtil.readIntCounted(dis);
        fieldM = GameUtil.readIntCounted(dis);
        flagB = GameUtil.readByteCounted(dis);
        valueI = GameUtil.readIntCounted(dis);
        fieldN = GameUtil.readIntCounted(dis);
        fieldO = GameUtil.readIntCounted(dis);
        flagC = GameUtil.readByteCounted(dis);
        valueJ = GameUtil.readIntCounted(dis);
        fieldP = GameUtil.readIntCounted(dis);
        fieldQ = GameUtil.readIntCounted(dis);
    }

    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeString(dos, name);
        GameUtil.writeShortValue(dos, spriteId);
        GameUtil.writeShortValue(dos, spritePack);
        GameUtil.writeString(dos, taskIdText);
        GameUtil.writeString(dos, lineIdText);

        GameUtil.writeByteValue(dos, shop);
        GameUtil.writeIntValue(dos, valueH);
        GameUtil.writeIntValue(dos, fieldL);
        GameUtil.writeIntValue(dos, fieldM);

        GameUtil.writeByteValue(dos, flagB);
        GameUtil.writeIntValue(dos, valueI);
        GameUtil.writeIntValue(dos, fieldN);
        GameUtil.writeIntValue(dos, fieldO);

        GameUtil.writeByteValue(dos, flagC);
        GameUtil.writeIntValue(dos, valueJ);
        GameUtil.writeIntValue(dos, fieldP);
        GameUtil.writeIntValue(dos, fieldQ);
    }
}
