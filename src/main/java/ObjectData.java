/*
 * Item definition record that is read from and written to a data stream as a fixed sequence of
 * counted fields. load and save walk the fields in the same order, so saving a loaded record
 * writes the same sequence back. Reordering, adding or removing a field in one method needs the
 * same change in the other; otherwise every following field is read from the wrong position.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ObjectData extends TableRecord {
    public byte kind;
    public byte level;
    public byte effectCount;
    public short effectValue;
    public int price;
    public short iconFrame;
    public byte rarity;
    public byte armor;
    public int cooldown;
    public short stackLimit;
    public int hpBonus;
    public int atkBonus;
    public int defBonus;
    public byte flagsByte;
    public String name;
    public String description;
    public byte slot;
    public byte effectType;
    /**
     * Only read and written here, so save writes back exactly what load read and keeps the layout
     * intact.
     */
    private int reserved;

    public ObjectData(DataInputStream dis) {
        super(dis);
    }

    public final void load(DataInputStream in)
            throws IOException {
        // The name is stored first and the description last; each numeric field uses a byte, short
        // or int reader whose width must match the writer used for it in save.
        this.name = GameUtil.readStringCounted(in);
        this.slot = GameUtil.readByteCounted(in);
        this.effectValue = GameUtil.readShortCounted(in);

        this.effectType = GameUtil.readByteCounted(in);
        this.iconFrame = GameUtil.readShortCounted(in);
        this.armor = GameUtil.readByteCounted(in);
        this.price = GameUtil.readIntCounted(in);
        this.effectCount = GameUtil.readByteCounted(in);
        this.rarity = GameUtil.readByteCounted(in);
        this.kind = GameUtil.readByteCounted(in);
        this.level = GameUtil.readByteCounted(in);
        this.stackLimit = GameUtil.readShortCounted(in);
        this.reserved = GameUtil.readIntCounted(in);
        this.hpBonus = GameUtil.readIntCounted(in);

        this.atkBonus = GameUtil.readIntCounted(in);
        this.cooldown = GameUtil.readIntCounted(in);
        this.flagsByte = GameUtil.readByteCounted(in);
        this.defBonus = GameUtil.readIntCounted(in);
        this.description = GameUtil.readStringCounted(in);
    }

    public final void save(DataOutputStream out)
            throws IOException {
        GameUtil.writeString(out, this.name);
        GameUtil.writeByteValue(out, this.slot);
        GameUtil.writeShortValue(out, this.effectValue);

        GameUtil.writeByteValue(out, this.effectType);
        GameUtil.writeShortValue(out, this.iconFrame);
        GameUtil.writeByteValue(out, this.armor);
        GameUtil.writeIntValue(out, this.price);
        GameUtil.writeByteValue(out, this.effectCount);
        GameUtil.writeByteValue(out, this.rarity);
        GameUtil.writeByteValue(out, this.kind);
        GameUtil.writeByteValue(out, this.level);
        GameUtil.writeShortValue(out, this.stackLimit);

        GameUtil.writeIntValue(out, this.reserved);
        GameUtil.writeIntValue(out, this.hpBonus);

        GameUtil.writeIntValue(out, this.atkBonus);
        GameUtil.writeIntValue(out, this.cooldown);
        GameUtil.writeByteValue(out, this.flagsByte);
        GameUtil.writeIntValue(out, this.defBonus);
        GameUtil.writeString(out, this.description);
    }
}
