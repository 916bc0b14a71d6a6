import java.io.DataInputStream;
import java.io.IOException;

// A quest (task) built from one table 8 record (LevelRecord). NPCs (Building) offer it, the quest log
// (PartyManager) keeps it once taken. Each objective k (up to 3, record.objectiveCount) is a kind
// (0 = equipment items in the bag, 1 = stack items in the bag, 2 = monsters killed), a target id and
// a count to reach; values[k] holds the progress, counted from the inventory or from the kills.
public final class Card {
    // The quest record (table 8): its objective fields are the objectives, mapId/theme the NPC that takes it back,
    // minLevel the level it needs.
    public LevelRecord record;

    // Progress of each objective (null while the quest is not taken).
    public short[] values;

    // Target of each objective: an item id (kinds 0/1) or a monster id (kind 2).
    public int[] ids;

    // Kind of each objective: 0 equipment count, 1 stack item count, 2 kill count.
    public byte[] kinds;

    // Count each objective must reach.
    public short[] limits;

    // True while an NPC on the map offers this quest.
    public boolean assigned;

    // True while the record is held by the NPC that built the card rather than by the card itself.
    public boolean loaded;

    // 1 = not taken, 2 = taken (in the quest log).
    private byte state;

    // 0 unavailable, 1 available, 2 in progress, 3 completable, 4 already done.
    private byte status;

    // This builds the quest an NPC offers, on a record the NPC holds.
    public Card(LevelRecord record) {
        // The NPC holds the record, so loaded starts true and release() leaves the record alone
        // while an NPC still offers the quest.
        this.record = record;
        this.loaded = true;
        this.state = 1;
        buildObjectives();
    }

    // This builds a quest of the quest log from its record id; the card holds the record.
    public Card(int key) {
        this.record = (LevelRecord) SlotStore.getInstance().getEntry((byte) 8, key, false);
        this.loaded = false;
        this.state = 1;
        buildObjectives();
    }

    // This reads the objectives from the record's objective fields.
    private void buildObjectives() {
        int count = record.objectiveCount;
        // The record has only three sets of objective fields, so any count above 3 is cut to 3.
        if (count > 3) {
            count = 3;
        }
        // With no objectives, ids, kinds and limits stay null; isComplete() then counts the quest
        // as complete, and prepare() and setState() leave values null.
        if (count <= 0) {
            return;
        }
        ids = new int[count];
        kinds = new byte[count];
        limits = new short[count];
        for (int k = 0; k < count; k++) {
            switch (k) {
                case 0:
                    kinds[k] = record.objective1Kind;
                    ids[k] = record.objective1TargetId;
                    limits[k] = (short) record.objective1Count;
                    break;
                case 1:
                    kinds[k] = record.objective2Kind;
                    ids[k] = record.objective2TargetId;
                    limits[k] = (short) record.objective2Count;
                    break;
                case 2:
                    kinds[k] = record.objective3Kind;
                    ids[k] = record.objective3TargetId;
                    limits[k] = (short) record.objective3Count;
                    break;
            }
        }
    }

    // This recomputes the status: for a taken quest from its progress, otherwise from the completed
    // quest flags and the player's level.
    public final void refresh() {
        // A taken quest is rated only by its progress, so it never reads as done (4) or too high a
        // level (0) while it is in the log.
        if (state == 2) {
            status = (byte) (isComplete() ? 3 : 2);
        } else if (PartyManager.getInstance().isFlagSet(record.getRecordId())) {
            status = 4;
        } else if (PlayerState.getInstance().getPlayerLevel() < record.minLevel) {
            status = 0;
        } else {
            status = 1;
        }
    }

    // This tells whether every objective has reached its count.
    private boolean isComplete() {
        if (values == null || limits == null) {
            return true;
        }
        // The loop stops at the shorter array; it has no objective that can fail once both are
        // null.
        for (int k = 0; k < values.length && k < limits.length; k++) {
            if (values[k] < limits[k]) {
                return false;
            }
        }
        return true;
    }

    public final int getStatus() {
        return status;
    }

    // This readies an offered quest for the NPC menu: it counts what the bag already holds.
    public final void prepare() {
        if (values == null && ids != null) {
            values = new short[ids.length];
        }
        initValues();
    }

    // The NPC that offered this quest is gone: the record goes with it unless the quest log keeps the card.
    public final void dispose() {
        assigned = false;
        loaded = false;
        // A taken quest keeps its record, because the quest log still holds the card.
        if (state != 2) {
            release();
        }
    }

    // This drops the card from the quest index and frees its record, unless an NPC still offers it.
    public final void release() {
        // While an NPC still offers the quest, the record goes back to that NPC and the card stays
        // in the quest index.
        if (assigned) {
            loaded = true;
            return;
        }
        PartyManager.getInstance().byId.remove(record.getRecordIdObject());
        record.release(false);
    }

    // 1 = back to not taken (progress dropped), 2 = taken.
    public final void setState(byte state) {
        this.state = state;
        if (state == 1) {
            values = null;
        } else if (state == 2 && values == null && ids != null) {
            values = new short[ids.length];
        }
    }

    // This starts the progress of a newly taken quest: no kills yet, the items already in the bag.
    public final void initValues() {
        if (values == null) {
            return;
        }
        for (int k = 0; k < values.length; k++) {
            // Only the kill counters start at 0 here; clearValues() then counts the item
            // objectives from the bag.
            if (kinds[k] == 2) {
                values[k] = 0;
            }
        }
        clearValues();
    }

    // This recounts the item objectives from the inventory (the kill counters stay).
    public final void clearValues() {
        if (values == null) {
            return;
        }
        Inventory inventory = Inventory.getInstance();
        for (int k = 0; k < values.length; k++) {
            if (kinds[k] < 2) {
                int count = inventory.countMatching(kinds[k] == 0, ids[k]);
                // Progress is capped at the objective's count. For example, 7 matching items for a
                // count of 5 read as 5/5.
                if (count > limits[k]) {
                    count = limits[k];
                }
                values[k] = (short) count;
            }
        }
    }

    // This reads the progress of a taken quest: a count, then one short per objective.
    public final void load(DataInputStream in) throws IOException {
        state = 2;
        // Every short is read even when there are no objectives, so the stream is always consumed
        // to the end. Shorts past ids.length are dropped, and missing ones leave a 0.
        int count = GameUtil.readByteCounted(in);
        short[] read = new short[count];
        for (int k = 0; k < count; k++) {
            read[k] = GameUtil.readShortCounted(in);
        }
        if (ids != null) {
            values = new short[ids.length];
            for (int k = 0; k < values.length && k < count; k++) {
                values[k] = read[k];
            }
            // The item objectives are recounted from the bag, so only the kill counters keep the
            // values read from the stream.
            clearValues();
        } else {
            values = null;
        }
        // state is 2 here, so the status comes out as 2 or 3.
        refresh();
    }
}
