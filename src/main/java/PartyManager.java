/*
 * Keeps the party, at most six Card members held in a Vector, beside a Hashtable that finds cards
 * by record id and a byte array of per-id flags. The index is not tied to the party: reset
 * rebuilds it before emptying the party, and loadMembers reuses indexed cards for ids read from a
 * stream and adds new cards to it. loadFlags reads the flags; removeIds sets them and
 * removeFromStream clears them. remove, removeFromStream and updateMembers end by calling
 * updateBadges on the EntityManager.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class PartyManager {

    private static PartyManager instance;
    private Vector members;
    /**
     * Bit n sits in byte n >> 3 at position n & 7; the array stays null until loadFlags runs.
     */
    private byte[] flags;
    /**
     * Number of bytes in flags, as read from the stream; zero makes isFlagSet return false for
     * every index.
     */
    private int flagCount;
    /**
     * Maps a record id Integer to its Card, and may still hold cards that have left the party,
     * which lets loadMembers reuse them.
     */
    Hashtable byId;
    public int[] ids;

    public PartyManager() {
        this.members = new Vector(6);
        this.byId = new Hashtable(50);
    }

    // This appends one member to the party and initializes its values.
    public final void add(Card m) {
        // add does not check hasRoom itself, so the limit of six holds only when the caller checks
        // first.
        this.members.addElement(m);
        m.setState((byte) 2);
        byte slotCount;
        // A count of zero or less leaves values as it was, so a card with no objectives can keep a
        // null values array.
        if ((slotCount = m.record.objectiveCount) > 0) {
            m.values = new short[slotCount];
        }
        m.initValues();
        m.refresh();
    }

    // This rebuilds the index and empties the party.
    public final void reset() {
        // The index is rebuilt from the members present at this point, so they stay findable by id
        // after the party is emptied.
        rebuildIndex();
        this.members = new Vector(6);
    }

    // This rebuilds the Hashtable that finds a member by its record id.
    public final void rebuildIndex() {
        this.byId.clear();
        int size;
        if ((size = this.members.size()) > 0) {
            for (int i = 0; i < size; i++) {
                Card m = (Card) this.members.elementAt(i);
                this.byId.put(m.record.getRecordIdObject(), m);
            }
        }
    }

    // This removes the members with the given ids and sets their flags.
    public final void removeIds(int[] ids) {
        int size = this.members.size();
        if (ids != null) {
            int count = ids.length;
            for (int i = 0; i < size; i++) {
                Card member;
                int memberId = (member = (Card) this.members.elementAt(i)).record.getRecordId();
                for (int j = 0; j < count; j++) {
                    if (memberId == ids[j]) {
                        // Example: with members 4, 9 and 12 and ids {9}, card 9 is removed at i 1,
                        // i drops to 0 and size to 2, and the next pass reads card 12 at index 1.
                        remove(member);
                        // the following members moved down by one
                        i--;
                        size--;
                        break;
                    }
                }
            }
            // Every given id gets its flag set, including ids that matched no member, so flags
            // must already be loaded and large enough for each id.
            for (int i = 0; i < count; i++) {
                PartyManager.getInstance().setFlag(ids[i], true);
            }
        }
    }

    // This reads the flag bitfield: its byte count, then the bytes.
    public final void loadFlags(DataInputStream in) {
        try {
            // On an IOException the trace is printed and flags keeps the bytes read so far, with
            // the rest left at zero.
            this.flagCount = GameUtil.readShortCounted(in);
            this.flags = new byte[this.flagCount];
            for (int i = 0; i < this.flagCount; i++) {
                this.flags[i] = GameUtil.readByteCounted(in);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static PartyManager getInstance() {
        if (instance == null) {
            instance = new PartyManager();
        }
        return instance;
    }

    // This returns the members as an array, or null when the party is empty.
    public final Card[] toArray() {
        int size;
        if ((size = this.members.size()) > 0) {
            Card[] result = new Card[size];
            this.members.copyInto(result);
            return result;
        } else {
            return null;
        }
    }

    public final int size() {
        return this.members.size();
    }

    // This tests one bit of the flag bitfield.
    public final boolean isFlagSet(int index) {
        // Example: index 13 checks byte 1, bit 5; an index at or beyond flags.length * 8 throws.
        if (this.flagCount > 0 && this.flags != null && (this.flags[index >> 3] >> (index & 7) & 1) == 1) {
            return true;
        }
        return false;
    }

    // This replaces the party with the members read from the stream, reusing indexed members where possible.
    public final void loadMembers(DataInputStream in) {
        // Reset before anything is read, so it stays -1 even when reading fails.
        SpawnPoints.getInstance().loadedMapId = -1;
        int size;
        if ((size = this.members.size()) > 0) {
            for (int i = 0; i < size; i++) {
                Card member;
                (member = (Card) this.members.elementAt(i)).setState((byte) 1);
                if (!member.loaded) {
                    member.release();
                }
            }
        }
        this.members = new Vector(6);
        // An IOException ends reading silently and keeps the members added so far.
        try {
            byte count;
            // The count is a signed byte, so zero or a negative value leaves the party empty.
            if ((count = GameUtil.readByteCounted(in)) > 0) {
                for (int i = 0; i < count; i++) {
                    Card member;
                    int key = GameUtil.readIntCounted(in);
                    // A card already in the index reads its new data over its current state;
                    // otherwise a new card is built from the key, loaded and indexed under its
                    // record id.
                    if ((member = (Card) this.byId.get(new Integer(key))) != null) {
                        member.load(in);
                    }  else  {
                        member = new Card(key);
                        member.load(in);
                        this.byId.put(member.record.getRecordIdObject(), member);
                    }
                    this.members.addElement(member);
                }
            }
        } catch (IOException ignored) {
        }
    }

    // This removes one member from the party and updates the placed objects.
    public final void remove(Card member) {
        // Only the first occurrence is removed; a card that is not in the party leaves the party
        // unchanged, but badges are still updated.
        this.members.removeElement(member);
        EntityManager.getInstance().updateBadges();
    }

    // This reads a list of ids and clears their flags, resetting the indexed members they belong to.
    public final void removeFromStream(DataInputStream dis) {
        // Any exception, including one from an id past the end of the flag array, prints its trace
        // and skips the rest of the list.
        try {
            short count = GameUtil.readShortCounted(dis);
            boolean dirty = false;
            for (short i = 0; i < count; i++) {
                int id = GameUtil.readIntCounted(dis);
                // Ids whose flag is already clear are skipped, so a repeated id is handled only
                // once.
                if (isFlagSet(id)) {
                    setFlag(id, false);
                    Card member;
                    // The card is looked up in the index rather than the party, so cards that have
                    // left the party are also set back to state 1.
                    if ((member = (Card) this.byId.get(new Integer(id))) != null) {
                        member.setState((byte)1);
                        member.refresh();
                        dirty = true;
                    }
                }
            }
            // Badges are refreshed once at the end, and only if some card was changed.
            if (dirty) {
                EntityManager.getInstance().updateBadges();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // This sets or clears one bit of the flag bitfield.
    public final void setFlag(int index, boolean set) {
        int byteIndex = index >> 3;
        int bitPos = index & 7;
        if (set) {
            // Example: index 10 ORs mask 4 into byte 1; clearing ANDs with the inverted mask,
            // which leaves the other bits of that byte unchanged.
            this.flags[byteIndex] |= (1 << bitPos);
        } else {
            this.flags[byteIndex] &= ~(1 << bitPos);
        }
    }

    // This raises the counters tied to the given ids when energy allows, recounts the counters
    // tied to hotbar items, then refreshes every member.
    public final void updateMembers(InventoryItem[] hotbar, int[] ids) {
        int size = this.members.size();
        for (int i = 0; i < size; i++) {
            Card m = (Card) this.members.elementAt(i);
            // Counters rise only while the player has energy, and only when ids is given.
            if (ids != null && PlayerState.getInstance().hasEnergy()) {
                for (int j = 0; j < ids.length; j++) {
                    if (m.values != null) {
                        for (int k = 0; k < m.values.length; k++) {
                            // A slot counts only if its kind is 2 and its id equals the given id;
                            // its objective id must also equal GameUtil.energyCost, and for
                            // positions 3 and up the objective id is always 0.
                            if (m.kinds[k] == 2 && ids[j] == m.ids[k]) {
                                short slot = 0;
                                switch (k) {
                                    case 0:
                                        slot = m.record.objective1Id;
                                        break;
                                    case 1:
                                        slot = m.record.objective2Id;
                                        break;
                                    case 2:
                                        slot = m.record.objective3Id;
                                        break;
                                }
                                if (slot == GameUtil.energyCost) {
                                    // Example: a value of 4 with limit 5 becomes 5; a further
                                    // match makes it 6, which is set back to 5. The break stops at
                                    // the first matching slot for each id.
                                    m.values[k]++;
                                    if (m.values[k] > m.limits[k]) {
                                        m.values[k] = m.limits[k];
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (m.values != null && hotbar != null) {
                // Marks slots already filled from the hotbar, so a second copy of the same item
                // does not count them again.
                boolean[] matched = new boolean[m.values.length];
                for (int k = 0; k < matched.length; k++) {
                    matched[k] = false;
                }
                Inventory inventory = Inventory.getInstance();
                for (int j = 0; j < hotbar.length; j++) {
                    // A null hotbar entry clears all values and ends the scan, so entries after it
                    // are not counted.
                    if (hotbar[j] == null) {
                        m.clearValues();
                        break;
                    }
                    int itemId = hotbar[j].getTemplateId();
                    for (int k = 0; k < m.values.length; k++) {
                        if (matched[k]) {
                            if (itemId == m.ids[k]) {
                                break;
                            }
                        } else if (m.kinds[k] < 2 && itemId == m.ids[k]) {
                            m.values[k] = (short) inventory.countMatching(m.kinds[k] == 0, itemId);
                            matched[k] = true;
                            break;
                        }
                    }
                }
            }
            m.refresh();
        }
        // Badges are updated once, after every member has been refreshed.
        EntityManager.getInstance().updateBadges();
    }

    // This tells whether the party has room for another member.
    public final boolean hasRoom() {
        return this.members.size() < 6;
    }
}
