import java.io.DataInputStream;

public final class ItemRecord2 {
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

    public final void read(DataInputStream dis) {
        try {
            this.id = GameUtil.readInt(dis);
            this.label = GameUtil.readText(dis);
            this.iconName = GameUtil.readString(dis);
            this.power = GameUtil.readShort(dis);
            this.description = GameUtil.readString(dis);
            this.cost = GameUtil.readShort(dis);
            this.title = GameUtil.readString(dis);
            this.rank = GameUtil.readShort(dis);
            this.subtitle = GameUtil.readText(dis);
            this.extra = GameUtil.readInt(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
