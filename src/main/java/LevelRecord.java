/*
 * Holds one level's table record and moves it to and from a stream field by field. load and save
 * share one fixed order: a header of names and numbers, up to three objective blocks chosen by
 * objectiveCount, a footer with map, theme and rewards, up to three extra blocks chosen by
 * extVersion, and a closing flag byte. Any change to the order or to a field's type in one method
 * must be made in the other, or saved records will not read back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelRecord extends TableRecord {
    public int goldReward;

    public int expReward;

    /**
     * Private header values like this one are used only by load and save, which carry them through
     * unchanged.
     */
    private byte headerFlag;

    /**
     * The ext1 fields form the first extra block, present only when extVersion is at least 1; its
     * stream order is flag, count, kind, level, A, B, name.
     */
    public int ext1Level;

    public short ext1Kind;

    private int ext1A;

    private int ext1B;

    public byte ext1Flag;

    public int ext1Count;

    /**
     * Second extra block, present when extVersion is at least 2, in the same layout as the first.
     */
    public int ext2Level;

    public short ext2Kind;

    private int ext2A;

    private int ext2B;

    public byte ext2Flag;

    public int ext2Count;

    /**
     * Third extra block, present when extVersion is at least 3.
     */
    public int ext3Level;

    public short ext3Kind;

    private int ext3A;

    private int ext3B;

    public byte ext3Flag;

    public int ext3Count;

    /**
     * The objective1 fields form the first objective block, present when objectiveCount is at
     * least 1; its stream order is kind, id, target id, count, mode, delay, speed, name, level,
     * tail, which differs from the declaration order here.
     */
    private short objective1Mode;

    public short objective1Id;

    public short objective1Level;

    private byte objective1Tail;

    public int objective1TargetId;

    public int objective1Count;

    public int objective1Speed;

    public byte objective1Kind;

    public int objective1Delay;

    /**
     * Second objective block, read and written when objectiveCount is at least 2.
     */
    private short objective2Mode;

    public short objective2Id;

    public short objective2Level;

    private byte objective2Tail;

    public int objective2TargetId;

    public int objective2Count;

    public int objective2Speed;

    public byte objective2Kind;

    public int objective2Delay;

    /**
     * Third objective block, present when objectiveCount is at least 3.
     */
    private short objective3Mode;

    public short objective3Id;

    public short objective3Level;

    private byte objective3Tail;

    public int objective3TargetId;

    public int objective3Count;

    public int objective3Speed;

    public byte objective3Kind;

    public int objective3Delay;

    /**
     * Final byte of the record, after whichever extra blocks are present.
     */
    public byte trailerFlag;

    /**
     * Second value in the stream, a short right after titleName.
     */
    public short minLevel;

    private short headerD;

    private int headerC;

    private byte headerB;

    public int headerCount;

    public short headerE;

    public String ext1Name;

    public String ext2Name;

    public String ext3Name;

    public String objective1Name;

    public String objective2Name;

    public String objective3Name;

    /**
     * First value in the stream.
     */
    public String titleName;

    public String subtitleName;

    public String footerName;

    public String captionName;

    public String noteName;

    /**
     * mapId, theme, expReward and goldReward follow footerName in that order.
     */
    public short mapId;

    public byte theme;

    public byte headerA;

    /**
     * Number of extra blocks after the rewards; values above 3 still give only three blocks.
     */
    public byte extVersion;

    /**
     * Number of objective blocks after captionName; as a signed byte, a stored value of 128 or
     * more reads as negative so no block is read, and values above 3 give only three.
     */
    public byte objectiveCount;

    public LevelRecord(DataInputStream inputStream) {
        super(inputStream);
    }

    /**
     * Reads every field through a GameUtil counted reader in stream order. If a reader throws,
     * fields assigned before it keep their new values and later fields keep their old ones.
     */
    public final void load(DataInputStream inputStream) throws IOException {
        titleName = GameUtil.readStringCounted(inputStream);
        minLevel = GameUtil.readShortCounted(inputStream);
        headerCount = GameUtil.readIntCounted(inputStream);
        headerA = GameUtil.readByteCounted(inputStream);
        headerB = GameUtil.readByteCounted(inputStream);
        headerC = GameUtil.readIntCounted(inputStream);
        headerFlag = GameUtil.readByteCounted(inputStream);
        headerD = GameUtil.readShortCounted(inputStream);
        subtitleName = GameUtil.readStringCounted(inputStream);
        headerE = GameUtil.readShortCounted(inputStream);
        // noteName comes before captionName in the stream.
        noteName = GameUtil.readStringCounted(inputStream);
        captionName = GameUtil.readStringCounted(inputStream);
        // objectiveCount must be read before the blocks because it decides how many follow; with
        // 2, blocks one and two are read and the objective3 fields keep whatever they held before.
        objectiveCount = GameUtil.readByteCounted(inputStream);
        if (objectiveCount >= 1) {
            objective1Kind = GameUtil.readByteCounted(inputStream);
            objective1Id = GameUtil.readShortCounted(inputStream);
            objective1TargetId = GameUtil.readIntCounted(inputStream);
            objective1Count = GameUtil.readIntCounted(inputStream);
            objective1Mode = GameUtil.readShortCounted(inputStream);
            objective1Delay = GameUtil.readIntCounted(inputStream);
            objective1Speed = GameUtil.readIntCounted(inputStream);
            objective1Name = GameUtil.readStringCounted(inputStream);
            objective1Level = GameUtil.readShortCounted(inputStream);
            objective1Tail = GameUtil.readByteCounted(inputStream);
        }
        if (objectiveCount >= 2) {
            objective2Kind = GameUtil.readByteCounted(inputStream);
            objective2Id = GameUtil.readShortCounted(inputStream);
            objective2TargetId = GameUtil.readIntCounted(inputStream);
            objective2Count = GameUtil.readIntCounted(inputStream);
            objective2Mode = GameUtil.readShortCounted(inputStream);
            objective2Delay = GameUtil.readIntCounted(inputStream);
            objective2Speed = GameUtil.readIntCounted(inputStream);
            objective2Name = GameUtil.readStringCounted(inputStream);
            objective2Level = GameUtil.readShortCounted(inputStream);
            objective2Tail = GameUtil.readByteCounted(inputStream);
        }
        if (objectiveCount >= 3) {
            objective3Kind = GameUtil.readByteCounted(inputStream);
            objective3Id = GameUtil.readShortCounted(inputStream);
            objective3TargetId = GameUtil.readIntCounted(inputStream);
            objective3Count = GameUtil.readIntCounted(inputStream);
            objective3Mode = GameUtil.readShortCounted(inputStream);
            objective3Delay = GameUtil.readIntCounted(inputStream);
            objective3Speed = GameUtil.readIntCounted(inputStream);
            objective3Name = GameUtil.readStringCounted(inputStream);
            objective3Level = GameUtil.readShortCounted(inputStream);
            objective3Tail = GameUtil.readByteCounted(inputStream);
        }
        // footerName opens the section after the objective blocks and is read whatever
        // objectiveCount is.
        footerName = GameUtil.readStringCounted(inputStream);
        mapId = GameUtil.readShortCounted(inputStream);
        theme = GameUtil.readByteCounted(inputStream);
        expReward = GameUtil.readIntCounted(inputStream);
        goldReward = GameUtil.readIntCounted(inputStream);
        // extVersion gates the extra blocks in the same way; with 1, only the ext1 fields are read
        // and the next byte is trailerFlag.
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

    /**
     * Mirrors load with GameUtil writers, writing the same fields and types in the same order so
     * the output lines up with what load expects.
     */
    public final void save(DataOutputStream outputStream) throws IOException {
        GameUtil.writeString(outputStream, titleName);
        GameUtil.writeShortValue(outputStream, minLevel);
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
        // Only as many objective blocks as objectiveCount allows are written, so fields of higher
        // blocks are dropped even when they are set.
        GameUtil.writeByteValue(outputStream, objectiveCount);
        if (objectiveCount >= 1) {
            GameUtil.writeByteValue(outputStream, objective1Kind);
            GameUtil.writeShortValue(outputStream, objective1Id);
            GameUtil.writeIntValue(outputStream, objective1TargetId);
            GameUtil.writeIntValue(outputStream, objective1Count);
            GameUtil.writeShortValue(outputStream, objective1Mode);
            GameUtil.writeIntValue(outputStream, objective1Delay);
            GameUtil.writeIntValue(outputStream, objective1Speed);
            GameUtil.writeString(outputStream, objective1Name);
            GameUtil.writeShortValue(outputStream, objective1Level);
            GameUtil.writeByteValue(outputStream, objective1Tail);
        }
        if (objectiveCount >= 2) {
            GameUtil.writeByteValue(outputStream, objective2Kind);
            GameUtil.writeShortValue(outputStream, objective2Id);
            GameUtil.writeIntValue(outputStream, objective2TargetId);
            GameUtil.writeIntValue(outputStream, objective2Count);
            GameUtil.writeShortValue(outputStream, objective2Mode);
            GameUtil.writeIntValue(outputStream, objective2Delay);
            GameUtil.writeIntValue(outputStream, objective2Speed);
            GameUtil.writeString(outputStream, objective2Name);
            GameUtil.writeShortValue(outputStream, objective2Level);
            GameUtil.writeByteValue(outputStream, objective2Tail);
        }
        if (objectiveCount >= 3) {
            GameUtil.writeByteValue(outputStream, objective3Kind);
            GameUtil.writeShortValue(outputStream, objective3Id);
            GameUtil.writeIntValue(outputStream, objective3TargetId);
            GameUtil.writeIntValue(outputStream, objective3Count);
            GameUtil.writeShortValue(outputStream, objective3Mode);
            GameUtil.writeIntValue(outputStream, objective3Delay);
            GameUtil.writeIntValue(outputStream, objective3Speed);
            GameUtil.writeString(outputStream, objective3Name);
            GameUtil.writeShortValue(outputStream, objective3Level);
            GameUtil.writeByteValue(outputStream, objective3Tail);
        }
        GameUtil.writeString(outputStream, footerName);
        GameUtil.writeShortValue(outputStream, mapId);
        GameUtil.writeByteValue(outputStream, theme);
        GameUtil.writeIntValue(outputStream, expReward);
        GameUtil.writeIntValue(outputStream, goldReward);
        // The extra blocks follow extVersion the same way; with extVersion 1, any ext2 or ext3
        // values are not written.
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
        // Written last because load reads this byte after the extra blocks.
        GameUtil.writeByteValue(outputStream, trailerFlag);
    }
}
