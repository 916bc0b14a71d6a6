/*
 * Reads and writes one stage record field by field, using the counted GameUtil readers and the
 * matching writers. load and save run through the same sequence with the same width for each field
 * (byte, short, int or string), so any field added to one must be added to the other at the same
 * place. Seventeen stat values are kept in the stats array and filled out of index order. The stat
 * layout is kept both as its source text and as parsed ints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StageData extends TableRecord {

    public StageData(DataInputStream dis) {
        super(dis);
    }

    // This reads the stage record fields in their stored order.
    public final void load(DataInputStream dis) throws IOException {
        // A new array is made on each load, and all 17 slots, 0 to 16, are assigned below, so no
        // slot keeps a value from an earlier load.
        stats = new short[17];
        nameText = GameUtil.readStringCounted(dis);
        kind = GameUtil.readByteCounted(dis);
        gender = GameUtil.readByteCounted(dis);
        // The text is parsed into statLayouts and also kept as it was read, because save writes
        // the text, not the parsed array.
        statLayouts = GameUtil.parseIntArray(statLayoutText = GameUtil.readStringCounted(dis));
        bindState = GameUtil.readByteCounted(dis);
        reqLevel = GameUtil.readShortCounted(dis);
        flagB = GameUtil.readByteCounted(dis);
        reqVitality = GameUtil.readShortCounted(dis);
        reqStrength = GameUtil.readShortCounted(dis);
        boundsA = GameUtil.readShortCounted(dis);
        reqEndurance = GameUtil.readShortCounted(dis);
        // Slots 15 and 16 come here in the stream, well before slots 0 to 14; it is the stream
        // order, not the index, that decides where each value is read.
        stats[15] = GameUtil.readShortCounted(dis);
        stats[16] = GameUtil.readShortCounted(dis);
        bgIndex = GameUtil.readShortCounted(dis);
        fgIndex = GameUtil.readShortCounted(dis);
        musicId = GameUtil.readShortCounted(dis);
        ambientId = GameUtil.readShortCounted(dis);
        mode = GameUtil.readByteCounted(dis);
        colCount = GameUtil.readByteCounted(dis);
        iconFrame = GameUtil.readShortCounted(dis);
        durability = GameUtil.readShortCounted(dis);
        tileSize = GameUtil.readShortCounted(dis);
        // Slot 10 is stored as a single byte and widened into the short array; save writes it back
        // as a byte, so its value must fit in a byte.
        stats[10] = GameUtil.readByteCounted(dis);
        gravity = GameUtil.readShortCounted(dis);
        stats[8] = GameUtil.readShortCounted(dis);
        score = GameUtil.readShortCounted(dis);
        hazardLevel = GameUtil.readByteCounted(dis);
        volume = GameUtil.readShortCounted(dis);
        rowCount = GameUtil.readByteCounted(dis);
        speedA = GameUtil.readByteCounted(dis);
        extra = GameUtil.readShortCounted(dis);
        maxPower = GameUtil.readByteCounted(dis);
        tier = GameUtil.readByteCounted(dis);
        flagA = GameUtil.readByteCounted(dis);
        exitMode = GameUtil.readByteCounted(dis);
        cooldownGroup = GameUtil.readShortCounted(dis);
        timer = GameUtil.readByteCounted(dis);
        stats[9] = GameUtil.readShortCounted(dis);
        stats[12] = GameUtil.readShortCounted(dis);
        stats[11] = GameUtil.readShortCounted(dis);
        stats[13] = GameUtil.readShortCounted(dis);
        // Slot 14 is also stored at byte width, like slot 10.
        stats[14] = GameUtil.readByteCounted(dis);
        // Slots 0 to 7 follow one another in index order at this point of the stream.
        stats[0] = GameUtil.readShortCounted(dis);
        stats[1] = GameUtil.readShortCounted(dis);
        stats[2] = GameUtil.readShortCounted(dis);
        stats[3] = GameUtil.readShortCounted(dis);
        stats[4] = GameUtil.readShortCounted(dis);
        stats[5] = GameUtil.readShortCounted(dis);
        stats[6] = GameUtil.readShortCounted(dis);
        stats[7] = GameUtil.readShortCounted(dis);
        // cooldown and seed are the only fields read at int width.
        cooldown = GameUtil.readIntCounted(dis);
        flagC = GameUtil.readByteCounted(dis);
        seed = GameUtil.readIntCounted(dis);
        // The description comes last, so a width mismatch in any earlier field also misreads this
        // one.
        descText = GameUtil.readStringCounted(dis);
    }

    // This writes the fields back in the same order.
    public final void save(DataOutputStream dos) throws IOException {
        // Each field is written in the order and width it was read, so a record loaded and saved
        // without changes writes its fields back unchanged.
        GameUtil.writeString(dos, nameText);
        GameUtil.writeByteValue(dos, kind);
        GameUtil.writeByteValue(dos, gender);
        // The stored text is written, so changes made only to statLayouts are not saved.
        GameUtil.writeString(dos, statLayoutText);
        GameUtil.writeByteValue(dos, bindState);
        GameUtil.writeShortValue(dos, reqLevel);
        GameUtil.writeByteValue(dos, flagB);
        GameUtil.writeShortValue(dos, reqVitality);
        GameUtil.writeShortValue(dos, reqStrength);
        GameUtil.writeShortValue(dos, boundsA);
        GameUtil.writeShortValue(dos, reqEndurance);
        GameUtil.writeShortValue(dos, stats[15]);
        GameUtil.writeShortValue(dos, stats[16]);
        GameUtil.writeShortValue(dos, bgIndex);
        GameUtil.writeShortValue(dos, fgIndex);
        GameUtil.writeShortValue(dos, musicId);
        GameUtil.writeShortValue(dos, ambientId);
        GameUtil.writeByteValue(dos, mode);
        GameUtil.writeByteValue(dos, colCount);
        GameUtil.writeShortValue(dos, iconFrame);
        GameUtil.writeShortValue(dos, durability);
        GameUtil.writeShortValue(dos, tileSize);
        // Slot 10 is written at byte width to match load; slot 14 below is handled the same way.
        GameUtil.writeByteValue(dos, stats[10]);
        GameUtil.writeShortValue(dos, gravity);
        GameUtil.writeShortValue(dos, stats[8]);
        GameUtil.writeShortValue(dos, score);
        GameUtil.writeByteValue(dos, hazardLevel);
        GameUtil.writeShortValue(dos, volume);
        GameUtil.writeByteValue(dos, rowCount);
        GameUtil.writeByteValue(dos, speedA);
        GameUtil.writeShortValue(dos, extra);
        GameUtil.writeByteValue(dos, maxPower);
        GameUtil.writeByteValue(dos, tier);
        GameUtil.writeByteValue(dos, flagA);
        GameUtil.writeByteValue(dos, exitMode);
        GameUtil.writeShortValue(dos, cooldownGroup);
        GameUtil.writeByteValue(dos, timer);
        GameUtil.writeShortValue(dos, stats[9]);
        GameUtil.writeShortValue(dos, stats[12]);
        GameUtil.writeShortValue(dos, stats[11]);
        GameUtil.writeShortValue(dos, stats[13]);
        GameUtil.writeByteValue(dos, stats[14]);
        GameUtil.writeShortValue(dos, stats[0]);
        GameUtil.writeShortValue(dos, stats[1]);
        GameUtil.writeShortValue(dos, stats[2]);
        GameUtil.writeShortValue(dos, stats[3]);
        GameUtil.writeShortValue(dos, stats[4]);
        GameUtil.writeShortValue(dos, stats[5]);
        GameUtil.writeShortValue(dos, stats[6]);
        GameUtil.writeShortValue(dos, stats[7]);
        GameUtil.writeIntValue(dos, cooldown);
        GameUtil.writeByteValue(dos, flagC);
        GameUtil.writeIntValue(dos, seed);
        GameUtil.writeString(dos, descText);
    }

    public byte kind;
    public byte gender;
    public int[] statLayouts;
    public String nameText;
    public byte bindState;
    public short reqLevel;
    public short gravity;
    /** 击退帧数 (Shell 爆炸后设置目标的 maxSteps); 表中无此列, 恒为 0 */
    public short knockback;
    public int seed;
    public byte mode;
    public short reqStrength;
    public short musicId;
    public short bgIndex;
    public short score;
    /**
     * Indexed 0 to 16, and filled by load in stream order rather than index order.
     */
    public short[] stats;
    public short iconFrame;
    public short durability;
    public byte hazardLevel;
    public short cooldownGroup;
    public byte rowCount;
    public short fgIndex;
    public byte colCount;
    public short reqVitality;
    /**
     * Raw source of statLayouts, kept so that save can write it back.
     */
    private String statLayoutText;
    public short tileSize;
    public byte timer;
    public short boundsA;
    public String descText;
    public int cooldown;
    public short reqEndurance;
    private byte flagA;
    private byte flagB;
    public byte flagC;
    public short ambientId;
    public byte exitMode;
    public short volume;
    public byte maxPower;
    public byte tier;
    public byte speedA;
    public short extra;
}
