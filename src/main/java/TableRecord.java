/*
 * Base type for records read from binary static tables, each subclass decoding its own fields in
 * load and writing them in save. create builds the subclass matching a table id and, if load
 * succeeded, stamps it with the table id, the byte count consumed and the caller's record id. The
 * constructor sets recordId to -1 when load throws, which makes create return null. refCount
 * counts holders: create increments it unless uncounted, and release decrements it and, at zero or
 * below, removes the record from its table's slot in the SlotStore singleton.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class TableRecord {
    private short storedSize;
    protected int recordId;       // 记录ID
    private byte refCount;        // 引用计数
    private byte tableId;         // 所属表ID

    /**
     * load runs inside the superclass constructor, before any subclass field initializers, so such
     * initializers would overwrite values that load assigned.
     */
    public TableRecord(DataInputStream dis) {
        try {
            this.load(dis);
            this.recordId = 0;  // 标记有效
        } catch (Exception e) {
            this.recordId = -1;  // 标记无效
        }
    }

    public final int getStoredSize() {
        return this.storedSize;
    }

    public static TableRecord create(byte tableId, DataInputStream dis, int recordId, boolean uncounted) {
        TableRecord record = null;
        // The byte counter is started before construction and stopped after it, so storedSize is
        // the number of bytes this record's load consumed.
        GameUtil.startByteCounter();
        (new StringBuffer()).append("load static table id:").append(tableId).append(" record id:").append(recordId).append(".").toString();

        // Only table ids 1 to 15 map to a subclass; the check below dereferences record, so other
        // ids must not be passed.
        switch (tableId) {
            case 1:
                record = new EnemyTemplate(dis);
                break;
            case 2:
                record = new CharacterRecord(dis);
                break;
            case 3:
                record = new ConfigRecord(dis);
                break;
            case 4:
                record = new StageData(dis);
                break;
            case 5:
                record = new ItemRecord(dis);
                break;
            case 6:
                record = new ConfigEntry(dis);
                break;
            case 7:
                record = new ObjectData(dis);
                break;
            case 8:
                record = new LevelRecord(dis);
                break;
            case 9:
                record = new SettingsRecord(dis);
                break;
            case 10:
                record = new DialogData(dis);
                break;
            case 11:
                record = new StatRecord(dis);
                break;
            case 12:
                record = new ItemData(dis);
                break;
            case 13:
                record = new ConfigData(dis);
                break;
            case 14:
                record = new NamedRecord(dis);
                break;
            case 15:
                record = new TextRecord(dis);
        }

        if (record.recordId == -1) {
            (new StringBuffer()).append("table id:").append(tableId).append(" record id:").append(recordId).append(" is null.").toString();
            return null;
        } else {
            record.tableId = tableId;
            record.storedSize = (short) GameUtil.stopByteCounter();
            // Replaces the 0 validity marker set by the constructor with the caller's id.
            record.recordId = recordId;

            // 更新引用计数
            if (!uncounted) {
                ++record.refCount;
            }

            return record;
        }
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final Integer getRecordIdObject() {
        return new Integer(this.recordId);
    }

    public abstract void load(DataInputStream in) throws IOException;

    /**
     * With uncounted true the count is left alone but the zero check still runs, so a record
     * created uncounted (count 0) is removed on its first release.
     */
    public final void release(boolean uncounted) {
        // 减少引用计数
        if (!uncounted) {
            --this.refCount;
        }

        // 引用计数为0时释放
        if (this.refCount <= 0) {
            SlotStore.getInstance().getSlot(this.tableId).removeRecord(new Integer(this.recordId));
        }
    }

    public abstract void save(DataOutputStream out) throws IOException;
}
