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

    public short mapId;

    public byte theme;

    public byte headerA;

    public byte extVersion;

    public byte version;

    public LevelRecord(DataInputStream inputStream) {
        super(inputStream);
    }

    public final void load(DataInputStream inputStream) throws IOException {
        titleName = GameUtil.readStringCounted(inputStream);
        headerId = GameUtil.readShortCounted(inputStream);
        headerCount = GameUtil.readIntCounted(inputStream);
        headerA = GameUtil.readByteCounted(inputStream);
        headerB = GameUtil.readByteCounted(inputStream);
        headerC = GameUtil.readIntCounted(inputStream);
        headerFlag = GameUtil.readByteCounted(inputStream);
        headerD = GameUtil.readShortCounted(inputStream);
        subtitleName = GameUtil.readStringCounted(inputStream);
        headerE = GameUtil.readShortCounted(inputStream);
        noteName = GameUtil.readStringCounted(inputStream);
        captionName = GameUtil.readStringCounted(inputStream);
        version = GameUtil.readByteCounted(inputStream);
        if (version >= 1) {
            tier1Flag = GameUtil.readByteCounted(inputStream);
            tier1Id = GameUtil.readShortCounted(inputStream);
            tier1X = GameUtil.readIntCounted(inputStream);
            tier1Y = GameUtil.readIntCounted(inputStream);
            tier1Mode = GameUtil.readShortCounted(inputStream);
            tier1Delay = GameUtil.readIntCounted(inputStream);
            tier1Speed = GameUtil.readIntCounted(inputStream);
            tier1Name = GameUtil.readStringCounted(inputStream);
            tier1Level = GameUtil.readShortCounted(inputStream);
            tier1Tail = GameUtil.readByteCounted(inputStream);
        }
        if (version >= 2) {
            tier2Flag = GameUtil.readByteCounted(inputStream);
            tier2Id = GameUtil.readShortCounted(inputStream);
            tier2X = GameUtil.readIntCounted(inputStream);
            tier2Y = GameUtil.readIntCounted(inputStream);
            tier2Mode = GameUtil.readShortCounted(inputStream);
            tier2Delay = GameUtil.readIntCounted(inputStream);
            tier2Speed = GameUtil.readIntCounted(inputStream);
            tier2Name = GameUtil.readStringCounted(inputStream);
            tier2Level = GameUtil.readShortCounted(inputStream);
            tier2Tail = GameUtil.readByteCounted(inputStream);
        }
        if (version >= 3) {
            tier3Flag = GameUtil.readByteCounted(inputStream);
            tier3Id = GameUtil.readShortCounted(inputStream);
            tier3X = GameUtil.readIntCounted(inputStream);
            tier3Y = GameUtil.readIntCounted(inputStream);
            tier3Mode = GameUtil.readShortCounted(inputStream);
            tier3Delay = GameUtil.readIntCounted(inputStream);
            tier3Speed = GameUtil.readIntCounted(inputStream);
            tier3Name = GameUtil.readStringCounted(inputStream);
            tier3Level = GameUtil.readShortCounted(inputStream);
            tier3Tail = GameUtil.readByteCounted(inputStream);
        }
        footerName = GameUtil.readStringCounted(inputStream);
        mapId = GameUtil.readShortCounted(inputStream);
        theme = GameUtil.readByteCounted(inputStream);
        mapHeight = GameUtil.readIntCounted(inputStream);
        mapWidth = GameUtil.readIntCounted(inputStream);
        extVersion = GameUtil.readByteCounted(inputStream);
        if (extVersion >= 1) {
            ext1Flag = GameUtil.readByteCounted(inputStream);
            ext1Count = GameUtil.readIntCounted(inputStream);
            ext1Kind = GameUtil.readShortCounted(inputStream);
            ext1Level = GameUtil.readIntCounted(inputStream);
            ext1A = GameUtil.readIntCounted(inputStream);
            ext1B = GameUtil.readIntCounted(inputStream);
            ext1Name = GameUtil.readStringCounted(inputStream);
        }
        if (extVersion >= 2) {
            ext2Flag = GameUtil.readByteCounted(inputStream);
            ext2Count = GameUtil.readIntCounted(inputStream);
            ext2Kind = GameUtil.readShortCounted(inputStream);
            ext2Level = GameUtil.readIntCounted(inputStream);
            ext2A = GameUtil.readIntCounted(inputStream);
            ext2B = GameUtil.readIntCounted(inputStream);
            ext2Name = GameUtil.readStringCounted(inputStream);
        }
        if (extVersion >= 3) {
            ext3Flag = GameUtil.readByteCounted(inputStream);
            ext3Count = GameUtil.readIntCounted(inputStream);
            ext3Kind = GameUtil.readShortCounted(inputStream);
            ext3Level = GameUtil.readIntCounted(inputStream);
            ext3A = GameUtil.readIntCounted(inputStream);
            ext3B = GameUtil.readIntCounted(inputStream);
            ext3Name = GameUtil.readStringCounted(inputStream);
        }
        trailerFlag = GameUtil.readByteCounted(inputStream);
    }

    public final void save(DataOutputStream outputStream) throws IOException {
        GameUtil.writeString(outputStream, titleName);
        GameUtil.writeShortValue(outputStream, headerId);
        GameUtil.writeIntValue(outputStream, headerCount);
        GameUtil.writeByteValue(outputStream, headerA);
        GameUtil.writeByteValue(outputStream, headerB);
        GameUtil.writeIntValue(outputStream, headerC);
        GameUtil.writeByteValue(outputStream, headerFlag);
        GameUtil.writeShortValue(outputStream, headerD);
        GameUtil.writeString(outputStream, subtitleName);
        GameUtil.writeShortValue(outputStream, headerE);
        GameUtil.writeString(outputStream, noteName);
        GameUtil.writeString(outputStream, captionName);
        GameUtil.writeByteValue(outputStream, version);
        if (version >= 1) {
            GameUtil.writeByteValue(outputStream, tier1Flag);
            GameUtil.writeShortValue(outputStream, tier1Id);
            GameUtil.writeIntValue(outputStream, tier1X);
            GameUtil.writeIntValue(outputStream, tier1Y);
            GameUtil.writeShortValue(outputStream, tier1Mode);
            GameUtil.writeIntValue(outputStream, tier1Delay);
            GameUtil.writeIntValue(outputStream, tier1Speed);
            GameUtil.writeString(outputStream, tier1Name);
            GameUtil.writeShortValue(outputStream, tier1Level);
            GameUtil.writeByteValue(outputStream, tier1Tail);
        }
        if (version >= 2) {
            GameUtil.writeByteValue(outputStream, tier2Flag);
            GameUtil.writeShortValue(outputStream, tier2Id);
            GameUtil.writeIntValue(outputStream, tier2X);
            GameUtil.writeIntValue(outputStream, tier2Y);
            GameUtil.writeShortValue(outputStream, tier2Mode);
            GameUtil.writeIntValue(outputStream, tier2Delay);
            GameUtil.writeIntValue(outputStream, tier2Speed);
            GameUtil.writeString(outputStream, tier2Name);
            GameUtil.writeShortValue(outputStream, tier2Level);
            GameUtil.writeByteValue(outputStream, tier2Tail);
        }
        if (version >= 3) {
            GameUtil.writeByteValue(outputStream, tier3Flag);
            GameUtil.writeShortValue(outputStream, tier3Id);
            GameUtil.writeIntValue(outputStream, tier3X);
            GameUtil.writeIntValue(outputStream, tier3Y);
            GameUtil.writeShortValue(outputStream, tier3Mode);
            GameUtil.writeIntValue(outputStream, tier3Delay);
            GameUtil.writeIntValue(outputStream, tier3Speed);
            GameUtil.writeString(outputStream, tier3Name);
            GameUtil.writeShortValue(outputStream, tier3Level);
            GameUtil.writeByteValue(outputStream, tier3Tail);
        }
        GameUtil.writeString(outputStream, footerName);
        GameUtil.writeShortValue(outputStream, mapId);
        GameUtil.writeByteValue(outputStream, theme);
        GameUtil.writeIntValue(outputStream, mapHeight);
        GameUtil.writeIntValue(outputStream, mapWidth);
        GameUtil.writeByteValue(outputStream, extVersion);
        if (extVersion >= 1) {
            GameUtil.writeByteValue(outputStream, ext1Flag);
            GameUtil.writeIntValue(outputStream, ext1Count);
            GameUtil.writeShortValue(outputStream, ext1Kind);
            GameUtil.writeIntValue(outputStream, ext1Level);
            GameUtil.writeIntValue(outputStream, ext1A);
            GameUtil.writeIntValue(outputStream, ext1B);
            GameUtil.writeString(outputStream, ext1Name);
        }
        if (extVersion >= 2) {
            GameUtil.writeByteValue(outputStream, ext2Flag);
            GameUtil.writeIntValue(outputStream, ext2Count);
            GameUtil.writeShortValue(outputStream, ext2Kind);
            GameUtil.writeIntValue(outputStream, ext2Level);
            GameUtil.writeIntValue(outputStream, ext2A);
            GameUtil.writeIntValue(outputStream, ext2B);
            GameUtil.writeString(outputStream, ext2Name);
        }
        if (extVersion >= 3) {
            GameUtil.writeByteValue(outputStream, ext3Flag);
            GameUtil.writeIntValue(outputStream, ext3Count);
            GameUtil.writeShortValue(outputStream, ext3Kind);
            GameUtil.writeIntValue(outputStream, ext3Level);
            GameUtil.writeIntValue(outputStream, ext3A);
            GameUtil.writeIntValue(outputStream, ext3B);
            GameUtil.writeString(outputStream, ext3Name);
        }
        GameUtil.writeByteValue(outputStream, trailerFlag);
    }
}
