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

        name = GameUtil.readString(dis);
        valueF = GameUtil.readShort(dis);
        valueG = GameUtil.readShort(dis);
        textR = GameUtil.readString(dis);
        listE = GameUtil.parseIntArray(textR);
        textS = GameUtil.readString(dis);
        listD = GameUtil.parseIntArray(textS);
        flagA = GameUtil.readByte(dis);
        valueH = GameUtil.readInt(dis);
        fieldL = GameUtil.readInt(dis);
        fieldM = GameUtil.readInt(dis);
        flagB = GameUtil.readByte(dis);
        valueI = GameUtil.readInt(dis);
        fieldN = GameUtil.readInt(dis);
        fieldO = GameUtil.readInt(dis);
        flagC = GameUtil.readByte(dis);
        valueJ = GameUtil.readInt(dis);
        fieldP = GameUtil.readInt(dis);
        fieldQ = GameUtil.readInt(dis);
    }

    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeString(dos, name);
        GameUtil.writeShort(dos, valueF);
        GameUtil.writeShort(dos, valueG);
        GameUtil.writeString(dos, textR);
        GameUtil.writeString(dos, textS);

        GameUtil.writeByte(dos, flagA);
        GameUtil.writeInt(dos, valueH);
        GameUtil.writeInt(dos, fieldL);
        GameUtil.writeInt(dos, fieldM);

        GameUtil.writeByte(dos, flagB);
        GameUtil.writeInt(dos, valueI);
        GameUtil.writeInt(dos, fieldN);
        GameUtil.writeInt(dos, fieldO);

        GameUtil.writeByte(dos, flagC);
        GameUtil.writeInt(dos, valueJ);
        GameUtil.writeInt(dos, fieldP);
        GameUtil.writeInt(dos, fieldQ);
    }
}
