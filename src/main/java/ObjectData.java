import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ObjectData extends TableRecord {
    public byte kind;
    public byte level;
    public byte group;
    public short damage;
    public int price;
    public short speed;
    public byte rarity;
    public byte armor;
    public int cooldown;
    public short range;
    public int hpBonus;
    public int atkBonus;
    public int defBonus;
    public byte flagsByte;
    public String name;
    public String description;
    public byte slot;
    public byte tier;
    private int reserved;

    public ObjectData(DataInputStream dis) {
        super(dis);
    }

    public final void load(DataInputStream in)
            throws IOException {
        this.name = GameUtil.readString(in);
        this.slot = GameUtil.readByte(in);
        this.damage = GameUtil.readShort(in);

        this.tier = GameUtil.readByte(in);
        this.speed = GameUtil.readShort(in);
        this.armor = GameUtil.readByte(in);
        this.price = GameUtil.readInt(in);
        this.group = GameUtil.readByte(in);
        this.rarity = GameUtil.readByte(in);
        this.kind = GameUtil.readByte(in);
        this.level = GameUtil.readByte(in);
        this.range = GameUtil.readShort(in);
        this.reserved = GameUtil.readInt(in);
        this.hpBonus = GameUtil.readInt(in);

        this.atkBonus = GameUtil.readInt(in);
        this.cooldown = GameUtil.readInt(in);
        this.flagsByte = GameUtil.readByte(in);
        this.defBonus = GameUtil.readInt(in);
        this.description = GameUtil.readString(in);
    }

    public final void save(DataOutputStream out)
            throws IOException {
        GameUtil.writeString(out, this.name);
        GameUtil.writeByte(out, this.slot);
        GameUtil.writeShort(out, this.damage);

        GameUtil.writeByte(out, this.tier);
        GameUtil.writeShort(out, this.speed);
        GameUtil.writeByte(out, this.armor);
        GameUtil.writeInt(out, this.price);
        GameUtil.writeByte(out, this.group);
        GameUtil.writeByte(out, this.rarity);
        GameUtil.writeByte(out, this.kind);
        GameUtil.writeByte(out, this.level);
        GameUtil.writeShort(out, this.range);

        GameUtil.writeInt(out, this.reserved);
        GameUtil.writeInt(out, this.hpBonus);

        GameUtil.writeInt(out, this.atkBonus);
        GameUtil.writeInt(out, this.cooldown);
        GameUtil.writeByte(out, this.flagsByte);
        GameUtil.writeInt(out, this.defBonus);
        GameUtil.writeString(out, this.description);
    }
}
