/*
 * Holds one item's attributes, decoded in a fixed field order from a binary stream through
 * GameUtil's counted readers.
 */
import java.io.DataInputStream;

public final class ItemInfo {
    public int id = -1;
    public int extra;
    public String label;
    public String iconName;
    public short power;
    public String description;
    public short cost;
    public String title;
    public short rank;
    public String subtitle;

    /**
     * The stream carries no field tags, so reads must keep this exact sequence; on any exception
     * the trace is printed, fields already read keep their new values and the rest keep their old
     * ones (id stays -1 on a fresh object).
     */
    public final void read(DataInputStream dis) {
        try {
            this.id = GameUtil.readIntCounted(dis);
            this.label = GameUtil.readStringField(dis);
            this.iconName = GameUtil.readStringCounted(dis);
            this.power = GameUtil.readShortCounted(dis);
            this.description = GameUtil.readStringCounted(dis);
            this.cost = GameUtil.readShortCounted(dis);
            this.title = GameUtil.readStringCounted(dis);
            this.rank = GameUtil.readShortCounted(dis);
            this.subtitle = GameUtil.readStringField(dis);
            this.extra = GameUtil.readIntCounted(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
