import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ShortTable {
    public int id;
    public short flags;
    public int count;
    public short[] values;

    public ShortTable() {
        this.id = 0;
        this.flags = 0;
        this.count = 0;
    }

    public final void read(DataInputStream dis) {
        try {
            this.id = GameUtil.readInt(dis);
            this.flags = GameUtil.readShort(dis);
            this.count = GameUtil.readInt(dis);
            this.values = new short[this.count];

            for (int i = 0; i < this.count; i++) {
                this.values[i] = GameUtil.readShort(dis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void write(DataOutputStream dos) {
        try {
            GameUtil.writeInt(dos, this.id);
            GameUtil.writeShort(dos, this.flags);
            GameUtil.writeInt(dos, this.count);

            for (int i = 0; i < this.count; i++) {
                GameUtil.writeShort(dos, this.values[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
