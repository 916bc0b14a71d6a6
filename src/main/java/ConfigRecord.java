import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConfigRecord extends TableRecord {
    public String name;
    public short valueF;
    public short valueG;

    public int[] listE;      //由textR解析出的数组
    public int[] listD;      //由textS解析出的数组
    public byte flagA;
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


    private String textR;
    private String textS;

    public ConfigRecord(DataInputStream dis) {
        super(dis);
    }


    public final void load(DataInputStream dis) throws IOException {

        name = GameUtil.readStringCounted(dis);
        valueF = GameUtil.readShortCounted(dis);
        valueG = GameUtil.readShortCounted(dis);
        textR = GameUtil.readStringCounted(dis);
        listE = GameUtil.parseIntArray(textR);
        textS = GameUtil.readStringCounted(dis);
        listD = GameUtil.parseIntArray(textS);
        flagA = GameUtil.readByteCounted(dis);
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
        GameUtil.writeShortValue(dos, valueF);
        GameUtil.writeShortValue(dos, valueG);
        GameUtil.writeString(dos, textR);
        GameUtil.writeString(dos, textS);

        GameUtil.writeByteValue(dos, flagA);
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
