/*
 * Stream-backed table of shorts with an id and flags; read and write use the same order: id,
 * flags, count, then count values.
 */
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
            this.id = GameUtil.readIntCounted(dis);
            this.flags = GameUtil.readShortCounted(dis);
            this.count = GameUtil.readIntCounted(dis);
            this.values = new short[this.count];

            for (int i = 0; i < this.count; i++) {
                this.values[i] = GameUtil.readShortCounted(dis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void write(DataOutputStream dos) {
        try {
            GameUtil.writeIntValue(dos, this.id);
            GameUtil.writeShortValue(dos, this.flags);
            GameUtil.writeIntValue(dos, this.count);

            // Writes count entries rather than values.length, so values must hold at least count
            // entries.
            for (int i = 0; i < this.count; i++) {
                GameUtil.writeShortValue(dos, this.values[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
