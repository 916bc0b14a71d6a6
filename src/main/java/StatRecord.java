import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StatRecord extends TableRecord {
    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public byte kindE;
    public byte kindF;
    private int valueG;
    private int valueH;

    public StatRecord(DataInputStream dis) {
        super(dis);
    }


    public final void load(DataInputStream dis) throws IOException {
        kindE = GameUtil.readByte(dis);
        valueD = GameUtil.readInt(dis);
        valueA = GameUtil.readInt(dis);
        valueC = GameUtil.readInt(dis);
        valueB = GameUtil.readInt(dis);
        kindF = GameUtil.readByte(dis);
        valueG = GameUtil.readInt(dis);
        valueH = GameUtil.readInt(dis);
    }

    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeByte(dos, kindE);
        GameUtil.writeInt(dos, valueD);
        GameUtil.writeInt(dos, valueA);
        GameUtil.writeInt(dos, valueC);
        GameUtil.writeInt(dos, valueB);
        GameUtil.writeByte(dos, kindF);
        GameUtil.writeInt(dos, valueG);
        GameUtil.writeInt(dos, valueH);
    }
}
