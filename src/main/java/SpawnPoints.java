/**
 * Shared registry of monster spawn points for one map, reached through getInstance. Each point is
 * one row of pointData: reset allocates the tables, addPoint records a map cell, bindTrigger fills
 * type, name and movement values from a record table, and loadSprites loads one sprite per type
 * and then computes each point's left and right walk limits from the map grid. createMonster
 * builds an actor from a row, and placeMonster links an actor into entities at that row's
 * position. refreshSprites and releaseSprites reattach or drop sprite data for placed entities.
 */
public final class SpawnPoints {
    private int initialCapacity;

    public int count;

    public FollowerChain[] entities;

    private static SpawnPoints instance;

    public int loadedMapId;

    private int nameCount;

    private Sprite[] sprites;

    private String[] names;

    /**
     * Rows in pointData and slots in entities; it doubles in addPoint and is kept by reset, while
     * names stays at initialCapacity.
     */
    private int capacity = 40;

    /**
     * One row per point with 13 int columns: 1 and 2 are x and y in units of 2048 per tile, 3 and
     * 4 are the left and right limits, 5 is the type (-1 when unbound), 6 the roam mode, 7 the
     * speed, 8 the scan range in tiles, 9 the marker id, 10 an index into names, 11 the type code,
     * and 12 the rank (-1 when unbound).
     */
    public int[][] pointData;

    /**
     * Leaves pointData and names null, so reset must run before addPoint or bindTrigger.
     */
    public SpawnPoints() {
        this.initialCapacity = 40;
        this.count = 0;
        this.pointData = null;
        this.entities = new FollowerChain[this.initialCapacity];
        this.sprites = null;
        this.nameCount = 0;
        this.loadedMapId = -1;
    }

    public final void placeMonster(int index, Actor actor) {
        if (index > this.count - 1)
            return;
        // Here the speed is column 7 shifted left by 7, so 3 becomes 384; createMonster uses the
        // unshifted value.
        actor.moveSpeed = this.pointData[index][7] << 7;
        FollowerChain link = new FollowerChain(actor);
        link.owner.posX = this.pointData[index][1];
        link.owner.posY = this.pointData[index][2];
        this.entities[index] = link;
    }

    /**
     * Returns the index of name in names and appends it when absent, so repeated names share one
     * index.
     */
    private int indexOfName(String name) {
        boolean isNew = true;
        int i = 0;
        for (int n = 0; n < this.nameCount; n++) {
            if (this.names[n].equals(name)) {
                isNew = false;
                i = n;
                break;
            }
        }
        if (isNew) {
            i = this.nameCount;
            this.names[this.nameCount] = name;
            this.nameCount++;
        }
        return i;
    }

    public final void addPoint(int mapRow, int mapCol, int kind) {
        (new StringBuffer()).append("添加点").append(mapRow).append(",").append(mapCol).append("  initId")
                .append(kind).toString();
        // When the table is full, capacity doubles and columns 1 to 5, 9 and 12 of every row are
        // copied into the new table; entities is copied whole.
        if (this.count >= this.capacity) {
            this.capacity <<= 1;
            int[][] newData = new int[this.capacity][13];
            for (int i = 0; i < this.pointData.length; i++) {
                newData[i][1] = this.pointData[i][1];
                newData[i][2] = this.pointData[i][2];
                newData[i][3] = this.pointData[i][3];
                newData[i][4] = this.pointData[i][4];
                newData[i][9] = this.pointData[i][9];
                newData[i][5] = this.pointData[i][5];
                newData[i][12] = this.pointData[i][12];
            }
            this.pointData = newData;
            FollowerChain[] newEntities = new FollowerChain[this.capacity];
            System.arraycopy(this.entities, 0, newEntities, 0, this.entities.length);
            this.entities = newEntities;
        }
        (new StringBuffer()).append("添加出怪点:").append(this.count).toString();
        // x is the cell's horizontal centre and y sits 128 units above the bottom of the cell; for
        // mapCol 3, x is 3*2048+1024 = 7168.
        this.pointData[this.count][1] = (mapCol << 11) + 1024;
        this.pointData[this.count][2] = (mapRow << 11) + 1920;
        this.pointData[this.count][9] = kind;
        this.pointData[this.count][5] = -1;
        this.pointData[this.count][12] = -1;
        this.count++;
    }

    public final void reset() {
        this.count = 0;
        this.nameCount = 0;
        // Fresh rows get -1 in columns 5 and 12, so points that were never bound are skipped by
        // loadSprites and computeEdges.
        this.pointData = new int[this.capacity][13];
        for (int i = 0; i < this.pointData.length; i++) {
            this.pointData[i][5] = -1;
            this.pointData[i][12] = -1;
        }
        this.entities = new FollowerChain[this.capacity];
        this.names = new String[this.initialCapacity];
        this.sprites = null;
        this.loadedMapId = -1;
    }

    public final Actor createMonster(int index) {
        Actor actor;
        if (index > this.count - 1)
            return null;
        // The type is read through the shared instance; when sprites are in use, sprites must
        // already hold that type from loadSprites.
        int enemyType = getInstance().pointData[index][5];
        if ((GameUtil.viewMode == 0 && GameUtil.spritesEnabled) || GameUtil.forceSprites) {
            actor = new Actor(this.sprites[enemyType], (byte)this.pointData[index][11]);
        } else {
            actor = new Actor((byte)0);
        }
        actor.moveSpeed = this.pointData[index][7];
        actor.roamMode = (byte)this.pointData[index][6];
        actor.label = this.names[this.pointData[index][10]];
        actor.typeCode = (byte)this.pointData[index][11];
        return actor;
    }

    public static SpawnPoints getInstance() {
        if (instance == null)
            instance = new SpawnPoints();
        return instance;
    }

    public final void loadSprites() {
        SpawnPoints mgr = this;
        // 50 slots indexed by type or rank id; computeEdges accepts only types 0 to 49.
        mgr.sprites = new Sprite[50];
        for (int i = 0; i < mgr.count; i++) {
            int spriteId = mgr.pointData[i][5];
            int subId = mgr.pointData[i][12];
            if (spriteId != -1) {
                // A positive rank loads enemy<rank>.spk and builds the type's .spr sprite by
                // copying from it; otherwise the type loads its own .spk file. The null checks
                // load each id at most once per call.
                if (subId > 0) {
                    if (mgr.sprites[subId] == null)
                        mgr.sprites[subId] = new Sprite((new StringBuffer()).append("enemy").append(subId).append(".spk").toString());
                    if (mgr.sprites[spriteId] == null) {
                        mgr.sprites[spriteId] = new Sprite(
                                (new StringBuffer()).append("enemy").append(spriteId).append(".spr").toString());
                        mgr.sprites[spriteId].copyFrom(mgr.sprites[subId]);
                    }
                } else {
                    if (mgr.sprites[spriteId] == null)
                        mgr.sprites[spriteId] = new Sprite((new StringBuffer()).append("enemy").append(spriteId).append(".spk").toString());
                }
            }
        }
        // Runs after loading because it needs each type's frame rectangle.
        mgr.computeEdges();
    }

    public final void bindTrigger(ItemRecord monsterRec) {
        byte monsterId = monsterRec.markerId;
        RecordTable table = SlotStore.getInstance().getSlot((byte)2);
        for (int i = 0; i < this.count; i++) {
            int[] entry = this.pointData[i];
            // Only the first point whose marker matches is bound; the method returns at once, so
            // later points with the same marker keep type -1.
            if (monsterId == entry[9]) {
                CharacterRecord monsterData = (CharacterRecord)table.loadRecord(monsterRec.templateId, true);
                entry[5] = monsterData.kind;
                entry[12] = monsterData.rank;
                entry[11] = 0;
                entry[10] = indexOfName(monsterData.name);
                entry[10] = indexOfName(monsterData.name);
                // The item's posY, height and width become the roam mode, the speed and the scan
                // range.
                entry[6] = monsterRec.posY;
                entry[7] = monsterRec.height;
                entry[8] = monsterRec.width;
                monsterData.release(true);
                return;
            }
        }
        table.clearCache();
    }

    /**
     * For each typed point, scans map columns to the left and then to the right of its cell, at
     * most column 8 plus 1 tiles each way, and stores the limits in columns 3 and 4. Example: cell
     * column 5, range 2, offsetPoints[2] of 16 and nothing blocking give a left limit of
     * (5-3+1)*2048 + 8*128 = 7168 and a right limit of (5+3)*2048 - 128 - 8*128 = 15232.
     */
    private void computeEdges() {
        for (int i = 0; i < this.count; i++) {
            int typeId = this.pointData[i][5];
            if (typeId >= 0 && typeId < 50) {
                this.sprites[typeId].getFrameRect(0, 0, GameUtil.offsetPoints);
                int tileX = this.pointData[i][2] >> 11;
                int tileY = this.pointData[i][1] >> 11;
                int half = this.pointData[i][8];
                int[] edges = GameUtil.edgePoints;
                int[] rect = GameUtil.offsetPoints;
                int startRow = tileX;
                int bound = half + 2;

                edges[0] = -1;
                edges[2] = -1;

                for (int delta = 1; delta < bound; delta++) {
                    int checkX = tileY - delta;
                    // Grid values 3 and 4 move the tracked row by +1 or -1; values 2 and 5 to 9 in
                    // this row, or 0 and 9 in the next row, end the scan at this column.
                    switch (GameUtil.gameMap.mapGrid[tileX][checkX]) {
                    case 3:
                        tileX++;
                        break;
                    case 4:
                        tileX--;
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        edges[0] = ((tileY - delta + 1) << 11) - 128 + 128 + (rect[2] >> 1 << 7);
                        edges[1] = ((tileX + 1) << 11) - 128;
                    }
                    switch (GameUtil.gameMap.mapGrid[tileX + 1][checkX]) {
                    case 3:
                        tileX++;
                        break;
                    case 0:
                    case 9:
                        edges[0] = ((tileY - delta + 1) << 11) - 128 + 128 + (rect[2] >> 1 << 7);
                        edges[1] = ((tileX + 1) << 11) - 128;
                        break;
                    }
                    if (edges[0] != -1) {
                        break;
                    }
                    if (delta == bound - 1) {
                        edges[0] = ((tileY - delta + 1) << 11) - 128 + 128 + (rect[2] >> 1 << 7);
                        edges[1] = ((tileX + 1) << 11) - 128;
                    }
                }

                // The right scan restarts from the point's own row, and in that row the 3 and 4
                // shifts are the reverse of the left scan's.
                tileX = startRow;
                for (int delta = 1; delta < bound; delta++) {
                    int checkX = tileY + delta;
                    switch (GameUtil.gameMap.mapGrid[tileX][checkX]) {
                    case 3:
                        tileX--;
                        break;
                    case 4:
                        tileX++;
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        edges[2] = ((tileY + delta) << 11) - (128 + (rect[2] >> 1 << 7));
                        edges[3] = ((tileX + 1) << 11) - 128;
                    }
                    switch (GameUtil.gameMap.mapGrid[tileX + 1][checkX]) {
                    case 4:
                        tileX++;
                        break;
                    case 0:
                    case 9:
                        edges[2] = ((tileY + delta) << 11) - (128 + (rect[2] >> 1 << 7));
                        edges[3] = ((tileX + 1) << 11) - 128;
                        break;
                    }
                    if (edges[2] != -1) {
                        break;
                    }
                    if (delta == bound - 1) {
                        edges[2] = ((tileY + delta) << 11) - (128 + (rect[2] >> 1 << 7));
                        edges[3] = ((tileX + 1) << 11) - 128;
                    }
                }

                // Only the column limits are kept; the row values in edgePoints 1 and 3 are not
                // stored.
                this.pointData[i][3] = GameUtil.edgePoints[0];
                this.pointData[i][4] = GameUtil.edgePoints[2];
            }
        }
    }

    public final boolean isActive(int index) {
        if (this.entities[index] != null)
            return true;
        return false;
    }

    public final void refreshSprites() {
        for (int i = 0; i < this.entities.length; i++) {
            if (this.entities[i] != null) {
                // Re-initialises each placed entity with its type's sprite and reapplies its
                // current state, so the sprites must be loaded again after releaseSprites.
                this.entities[i].owner.init(this.sprites[this.pointData[i][5]], 0, true);
                this.entities[i].owner.setState(this.entities[i].owner.state);
            }
        }
    }

    public final void releaseSprites() {
        // Drops the sprite table and each placed entity's sprite data; refreshSprites can restore
        // them once loadSprites has rebuilt the table.
        this.sprites = null;
        for (int i = 0; i < this.entities.length; i++) {
            if (this.entities[i] != null)
                this.entities[i].owner.spriteData = null;
        }
    }
}
