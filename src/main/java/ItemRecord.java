/*
 * Holds one table row: load() reads its twelve fields from a stream and save() writes them back in
 * the same fixed order. The two sequences must stay in step, so adding or moving a field means
 * changing both.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A table 5 row: an object placed on a map marker (a monster spawn, an NPC or a door) and its template.
 */
public final class ItemRecord extends TableRecord {

    public int templateId;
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
    public byte markerId;
    public byte posY;
    public short height;

    /**
     * Sets no field itself; the fields get values only through load().
     */
    public ItemRecord(DataInputStream src) {

        super(src);

    }

    /**
     * Each counted read takes the next field in stream order. The sequence mirrors save(), and any
     * shift would give every later field the wrong value.
     */
    public final void load(DataInputStream dis) throws IOException {

        this.label = GameUtil.readStringCounted(dis);
        this.cost = GameUtil.readShortCounted(dis);
        this.markerId = GameUtil.readByteCounted(dis);
        this.category = GameUtil.readByteCounted(dis);
        this.templateId = GameUtil.readIntCounted(dis);
        this.subcategory = GameUtil.readByteCounted(dis);
        this.tier = GameUtil.readByteCounted(dis);
        this.height = GameUtil.readShortCounted(dis);
        this.width = GameUtil.readShortCounted(dis);
        this.posY = GameUtil.readByteCounted(dis);
        this.duration = GameUtil.readIntCounted(dis);
        this.rank = GameUtil.readByteCounted(dis);

    }

	    /**
	     * Writes the fields in load()'s order with writers of the matching type, e.g. cost as a
	     * short and templateId and duration as ints.
	     */
	    public final void save(DataOutputStream out) throws IOException {
	        GameUtil.writeString(out, this.label);
	        GameUtil.writeShortValue(out, this.cost);
	        GameUtil.writeByteValue(out, this.markerId);
	        GameUtil.writeByteValue(out, this.category);
	        GameUtil.writeIntValue(out, this.templateId);
	        GameUtil.writeByteValue(out, this.subcategory);
	        GameUtil.writeByteValue(out, this.tier);
	        GameUtil.writeShortValue(out, this.height);
	        GameUtil.writeShortValue(out, this.width);
	        GameUtil.writeByteValue(out, this.posY);
	        GameUtil.writeIntValue(out, this.duration);
	        GameUtil.writeByteValue(out, this.rank);
	    }
	}
