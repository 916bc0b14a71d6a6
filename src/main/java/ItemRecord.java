import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Database row for item details.
 */
public final class ItemRecord extends TableRecord {

    public int value;
    // Main item category
    public byte category;
    // Sub category: depends on main type.
    public byte subcategory;
    public short width;
    private int duration;
    private String label;
    private short cost;
    private byte rank;
    private byte tier;
    public byte posX;
    public byte posY;
    public short height;

    public ItemRecord(DataInputStream src) {

        super(src);

    }

    public final void load(DataInputStream dis) throws IOException {

        this.label = GameUtil.readString(dis);
        this.cost = GameUtil.readShort(dis);
        this.posX = GameUtil.readByte(dis);
        this.category = GameUtil.readByte(dis);
        this.value = GameUtil.readInt(dis);
        this.subcategory = GameUtil.readByte(dis);
        this.tier = GameUtil.readByte(dis);
        this.height = GameUtil.readShort(dis);
        this.width = GameUtil.readShort(dis);
        this.posY = GameUtil.readByte(dis);
        this.duration = GameUtil.readInt(dis);
        this.rank = GameUtil.readByte(dis);

    }

	    public final void save(DataOutputStream out) throws IOException {
	        GameUtil.writeString(out, this.label);
	        GameUtil.writeShort(out, this.cost);
	        GameUtil.writeByte(out, this.posX);
	        GameUtil.writeByte(out, this.category);
	        GameUtil.writeInt(out, this.value);
	        GameUtil.writeByte(out, this.subcategory);
	        GameUtil.writeByte(out, this.tier);
	        GameUtil.writeShort(out, this.height);
	        GameUtil.writeShort(out, this.width);
	        GameUtil.writeByte(out, this.posY);
	        GameUtil.writeInt(out, this.duration);
	        GameUtil.writeByte(out, this.rank);
	    }
	}
