import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelRecord extends TableRecord {
    public int mapWidth;

    public int mapHeight;

    private byte headerFlag;

    public int ext1Level;

    public short ext1Kind;

    private int ext1A;

    private int ext1B;

    public byte ext1Flag;

    public int ext1Count;

    public int ext2Level;

    public short ext2Kind;

    private int ext2A;

    private int ext2B;

    public byte ext2Flag;

    public int ext2Count;

    public int ext3Level;

    public short ext3Kind;

    private int ext3A;

    private int ext3B;

    public byte ext3Flag;

    public int ext3Count;

    private short tier1Mode;

    public short tier1Id;

    public short tier1Level;

    private byte tier1Tail;

    public int tier1X;

    public int tier1Y;

    public int tier1Speed;

    public byte tier1Flag;

    public int tier1Delay;

    private short tier2Mode;

    public short tier2Id;

    public short tier2Level;

    private byte tier2Tail;

    public int tier2X;

    public int tier2Y;

    public int tier2Speed;

    public byte tier2Flag;

    public int tier2Delay;

    private short tier3Mode;

    public short tier3Id;

    public short tier3Level;

    private byte tier3Tail;

    public int tier3X;

    public int tier3Y;

    public int tier3Speed;

    public byte tier3Flag;

    public int tier3Delay;

    public byte trailerFlag;

    public short headerId;

    private short headerD;

    private int headerC;

    private byte headerB;

    public int headerCount;

    public short headerE;

    public String ext1Name;

    public String ext2Name;

    public String ext3Name;

    public String tier1Name;

    public String tier2Name;

    public String tier3Name;

    public String titleName;

    public String subtitleName;

    public String footerName;

    public String captionName;

    public String noteName;

    public short footerId;

    public byte footerFlag;

    public byte headerA;

    public byte extVersion;

    public byte version;

    public LevelRecord(DataInputStream inputStream) {
        super(inputStream);
    }

    public final void load(DataInputStream inputStream) throws IOException {
        titleName = GameUtil.readString(inputStream);
        headerId = GameUtil.readShort(inputStream);
        headerCount = GameUtil.readInt(inputStream);
        headerA = GameUtil.readByte(inputStream);
        headerB = GameUtil.readByte(inputStream);
        headerC = GameUtil.readInt(inputStream);
        headerFlag = GameUtil.readByte(inputStream);
        headerD = GameUtil.readShort(inputStream);
        subtitleName = GameUtil.readString(inputStream);
        headerE = GameUtil.readShort(inputStream);
        noteName = GameUtil.readString(inputStream);
        captionName = GameUtil.readString(inputStream);
        version = GameUtil.readByte(inputStream);
        if (version >= 1) {
            tier1Flag = GameUtil.readByte(inputStream);
            tier1Id = GameUtil.readShort(inputStream);
            tier1X = GameUtil.readInt(inputStream);
            tier1Y = GameUtil.readInt(inputStream);
            tier1Mode = GameUtil.readShort(inputStream);
            tier1Delay = GameUtil.readInt(inputStream);
            tier1Speed = GameUtil.readInt(inputStream);
            tier1Name = GameUtil.readString(inputStream);
            tier1Level = GameUtil.readShort(inputStream);
            tier1Tail = GameUtil.readByte(inputStream);
        }
        if (version >= 2) {
            tier2Flag = GameUtil.readByte(inputStream);
            tier2Id = GameUtil.readShort(inputStream);
            tier2X = GameUtil.readInt(inputStream);
            tier2Y = GameUtil.readInt(inputStream);
            tier2Mode = GameUtil.readShort(inputStream);
            tier2Delay = GameUtil.readInt(inputStream);
            tier2Speed = GameUtil.readInt(inputStream);
            tier2Name = GameUtil.readString(inputStream);
            tier2Level = GameUtil.readShort(inputStream);
            tier2Tail = GameUtil.readByte(inputStream);
        }
        if (version >= 3) {
            tier3Flag = GameUtil.readByte(inputStream);
            tier3Id = GameUtil.readShort(inputStream);
            tier3X = GameUtil.readInt(inputStream);
            tier3Y = GameUtil.readInt(inputStream);
            tier3Mode = GameUtil.readShort(inputStream);
            tier3Delay = GameUtil.readInt(inputStream);
            tier3Speed = GameUtil.readInt(inputStream);
            tier3Name = GameUtil.readString(inputStream);
            tier3Level = GameUtil.readShort(inputStream);
            tier3Tail = GameUtil.readByte(inputStream);
        }
        footerName = GameUtil.readString(inputStream);
        footerId = GameUtil.readShort(inputStream);
        footerFlag = GameUtil.readByte(inputStream);
        mapHeight = GameUtil.readInt(inputStream);
        mapWidth = GameUtil.readInt(inputStream);
        extVersion = GameUtil.readByte(inputStream);
        if (extVersion >= 1) {
            ext1Flag = GameUtil.readByte(inputStream);
            ext1Count = GameUtil.readInt(inputStream);
            ext1Kind = GameUtil.readShort(inputStream);
            ext1Level = GameUtil.readInt(inputStream);
            ext1A = GameUtil.readInt(inputStream);
            ext1B = GameUtil.readInt(inputStream);
            ext1Name = GameUtil.readString(inputStream);
        }
        if (extVersion >= 2) {
            ext2Flag = GameUtil.readByte(inputStream);
            ext2Count = GameUtil.readInt(inputStream);
            ext2Kind = GameUtil.readShort(inputStream);
            ext2Level = GameUtil.readInt(inputStream);
            ext2A = GameUtil.readInt(inputStream);
            ext2B = GameUtil.readInt(inputStream);
            ext2Name = GameUtil.readString(inputStream);
        }
        if (extVersion >= 3) {
            ext3Flag = GameUtil.readByte(inputStream);
            ext3Count = GameUtil.readInt(inputStream);
            ext3Kind = GameUtil.readShort(inputStream);
            ext3Level = GameUtil.readInt(inputStream);
            ext3A = GameUtil.readInt(inputStream);
            ext3B = GameUtil.readInt(inputStream);
            ext3Name = GameUtil.readString(inputStream);
        }
        trailerFlag = GameUtil.readByte(inputStream);
    }

    public final void save(DataOutputStream outputStream) throws IOException {
        GameUtil.writeString(outputStream, titleName);
        GameUtil.writeShort(outputStream, headerId);
        GameUtil.writeInt(outputStream, headerCount);
        GameUtil.writeByte(outputStream, headerA);
        GameUtil.writeByte(outputStream, headerB);
        GameUtil.writeInt(outputStream, headerC);
        GameUtil.writeByte(outputStream, headerFlag);
        GameUtil.writeShort(outputStream, headerD);
        GameUtil.writeString(outputStream, subtitleName);
        GameUtil.writeShort(outputStream, headerE);
        GameUtil.writeString(outputStream, noteName);
        GameUtil.writeString(outputStream, captionName);
        GameUtil.writeByte(outputStream, version);
        if (version >= 1) {
            GameUtil.writeByte(outputStream, tier1Flag);
            GameUtil.writeShort(outputStream, tier1Id);
            GameUtil.writeInt(outputStream, tier1X);
            GameUtil.writeInt(outputStream, tier1Y);
            GameUtil.writeShort(outputStream, tier1Mode);
            GameUtil.writeInt(outputStream, tier1Delay);
            GameUtil.writeInt(outputStream, tier1Speed);
            GameUtil.writeString(outputStream, tier1Name);
            GameUtil.writeShort(outputStream, tier1Level);
            GameUtil.writeByte(outputStream, tier1Tail);
        }
        if (version >= 2) {
            GameUtil.writeByte(outputStream, tier2Flag);
            GameUtil.writeShort(outputStream, tier2Id);
            GameUtil.writeInt(outputStream, tier2X);
            GameUtil.writeInt(outputStream, tier2Y);
            GameUtil.writeShort(outputStream, tier2Mode);
            GameUtil.writeInt(outputStream, tier2Delay);
            GameUtil.writeInt(outputStream, tier2Speed);
            GameUtil.writeString(outputStream, tier2Name);
            GameUtil.writeShort(outputStream, tier2Level);
            GameUtil.writeByte(outputStream, tier2Tail);
        }
        if (version >= 3) {
            GameUtil.writeByte(outputStream, tier3Flag);
            GameUtil.writeShort(outputStream, tier3Id);
            GameUtil.writeInt(outputStream, tier3X);
            GameUtil.writeInt(outputStream, tier3Y);
            GameUtil.writeShort(outputStream, tier3Mode);
            GameUtil.writeInt(outputStream, tier3Delay);
            GameUtil.writeInt(outputStream, tier3Speed);
            GameUtil.writeString(outputStream, tier3Name);
            GameUtil.writeShort(outputStream, tier3Level);
            GameUtil.writeByte(outputStream, tier3Tail);
        }
        GameUtil.writeString(outputStream, footerName);
        GameUtil.writeShort(outputStream, footerId);
        GameUtil.writeByte(outputStream, footerFlag);
        GameUtil.writeInt(outputStream, mapHeight);
        GameUtil.writeInt(outputStream, mapWidth);
        GameUtil.writeByte(outputStream, extVersion);
        if (extVersion >= 1) {
            GameUtil.writeByte(outputStream, ext1Flag);
            GameUtil.writeInt(outputStream, ext1Count);
            GameUtil.writeShort(outputStream, ext1Kind);
            GameUtil.writeInt(outputStream, ext1Level);
            GameUtil.writeInt(outputStream, ext1A);
            GameUtil.writeInt(outputStream, ext1B);
            GameUtil.writeString(outputStream, ext1Name);
        }
        if (extVersion >= 2) {
            GameUtil.writeByte(outputStream, ext2Flag);
            GameUtil.writeInt(outputStream, ext2Count);
            GameUtil.writeShort(outputStream, ext2Kind);
            GameUtil.writeInt(outputStream, ext2Level);
            GameUtil.writeInt(outputStream, ext2A);
            GameUtil.writeInt(outputStream, ext2B);
            GameUtil.writeString(outputStream, ext2Name);
        }
        if (extVersion >= 3) {
            GameUtil.writeByte(outputStream, ext3Flag);
            GameUtil.writeInt(outputStream, ext3Count);
            GameUtil.writeShort(outputStream, ext3Kind);
            GameUtil.writeInt(outputStream, ext3Level);
            GameUtil.writeInt(outputStream, ext3A);
            GameUtil.writeInt(outputStream, ext3B);
            GameUtil.writeString(outputStream, ext3Name);
        }
        GameUtil.writeByte(outputStream, trailerFlag);
    }
}
