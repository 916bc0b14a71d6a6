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
        kindE = GameUtil.readByteCounted(dis);
        valueD = GameUtil.readIntCounted(dis);
        valueA = GameUtil.readIntCounted(dis);
        valueC = GameUtil.readIntCounted(dis);
        valueB = GameUtil.readIntCounted(dis);
        kindF = GameUtil.readByteCounted(dis);
        valueG = GameUtil.readIntCounted(dis);
        valueH = GameUtil.readIntCounted(dis);
    }

    public final void save(DataOutputStream dos) throws IOException {
        GameUtil.writeByteValue(dos, kindE);
        GameUtil.writeIntValue(dos, valueD);
        GameUtil.writeIntValue(dos, valueA);
        GameUtil.writeIntValue(dos, valueC);
        GameUtil.writeIntValue(dos, valueB);
        GameUtil.writeByteValue(dos, kindF);
        GameUtil.writeIntValue(dos, valueG);
        GameUtil.writeIntValue(dos, valueH);
    }
}
