/*
 * Keeps the current map's placed objects in one Building array. loadObjects builds the array from
 * placement ids: each row is read from table 5 and, by its category, either bound as a spawn
 * trigger or turned into a Building from a table 3 or table 9 record. loadSprites then gives each
 * object its sprite. The remaining methods walk the same array to reset objects, refresh badges,
 * drop sprite data or tick them. After reset the array is null, so loadObjects must run again
 * before findByIndex or tickAll are used.
 */
import java.util.Vector;

public final class EntityManager {

    private static EntityManager instance;
    /**
     * Null until loadObjects runs, and null again after reset; loadObjects stores only the objects
     * it built, so it leaves no null slots.
     */
    Building[] buildings;

    private EntityManager() {
    }

    // This resets and drops every placed object, then rebuilds the party index.
    public final void reset() {
        if (buildings != null) {
            for (int i = 0; i < buildings.length; i++) {
                if (buildings[i] != null) buildings[i].reset();
            }
        }
        buildings = null;
        PartyManager.getInstance().rebuildIndex();
    }

    public static EntityManager getInstance() {
        if (instance == null) instance = new EntityManager();
        return instance;
    }

    // This finds the stage object whose record carries the given index.
    public final Building findByIndex(int idx) {
        // Returns the first match in array order, or null when no stage object's record has a
        // targetMapId equal to idx.
        for (int i = 0; i < buildings.length; i++) {
            if (buildings[i] == null) continue;
            if (!buildings[i].isFromStage()) continue;
            SettingsRecord record = (SettingsRecord) buildings[i].getRecord();
            if (record.targetMapId == idx) return buildings[i];
        }
        return null;
    }

    // This turns the given placement rows into live objects built from their table records.
    public final void loadObjects(int[] objectIds) {
        if (objectIds == null) return;
        // The final count is not known up front, because rows with subcategory 0 and trigger rows
        // produce no object; 20 is only the starting capacity.
        Vector list = new Vector(20);
        for (int i = 0; i < objectIds.length; i++) {
            // The entry is fetched from table 5 with the flag true, and it is released at the end
            // of the row whatever its category.
            ItemRecord obj = (ItemRecord) SlotStore.getInstance().getEntry(
                    (byte) 5, objectIds[i], true);
            if (obj.subcategory != 0) {
                byte cat = obj.category;
                SpawnPoints spawnPoints = SpawnPoints.getInstance();
                switch (cat) {
                    case 0: // registered as a trigger, not placed
                    case 3:
                        SpawnPoints.getInstance().bindTrigger(obj);
                        break;
                    case 1: {
                        // Category 1 builds from the table 3 record named by templateId; that
                        // record's sprite id and sprite pack go into x and y for loadSprites to
                        // read.
                        ConfigRecord rec = (ConfigRecord) SlotStore.getInstance().getEntry(
                                (byte) 3, obj.templateId, false);
                        Building enemy = new Building(rec);
                        enemy.id = rec.getRecordId();
                        enemy.typeCode = cat;
                        enemy.setTheme(obj.markerId);
                        enemy.x = rec.spriteId;
                        enemy.y = rec.spritePack;
                        enemy.label = rec.name;
                        list.addElement(enemy);
                        // Every spawn point whose column 9 equals this row's marker gets column 11
                        // set to the category, which is 1 here; all matching points are marked,
                        // not just the first.
                        for (int a = 0; a < spawnPoints.count; a++) {
                            if (spawnPoints.pointData[a][9] == obj.markerId) {
                                spawnPoints.pointData[a][11] = cat;
                            }
                        }
                        break;
                    }
                    case 2: {
                        SettingsRecord rec = (SettingsRecord) SlotStore.getInstance()
                                .getEntry((byte) 9, obj.templateId, false);
                        Building prop = new Building(rec);
                        prop.id = rec.getRecordId();
                        prop.typeCode = cat;
                        prop.setTheme(obj.markerId);
                        // x of -1 and y of 0 carry no sprite numbers; as in category 1, spawn
                        // points that share the marker get column 11 set to 1.
                        prop.x = -1;
                        prop.y = 0;
                        list.addElement(prop);
                        for (int a = 0; a < spawnPoints.count; a++) {
                            if (spawnPoints.pointData[a][9] == obj.markerId) {
                                spawnPoints.pointData[a][11] = 1;
                            }
                        }
                        break;
                    }
                }
            }
            obj.release(true);
        }
        // The array has exactly as many slots as objects built, for example 3 when 5 rows give 2
        // triggers and 3 objects.
        buildings = new Building[list.size()];
        list.copyInto(buildings);
    }

    // This gives each placed object its sprite: stage objects share the door sprite, the others use
    // npc sprites for positive numbers and enemy sprites for negative ones, y naming a shared sprite pack.
    public final void loadSprites() {
        if (buildings == null) return;
        // Both caches exist only for this call, so each pack or sprite file loads once per call
        // and is shared by every object that uses the same number. The numbers index the caches
        // directly, so positive numbers must stay below 30 and negative ones above -50.
        Sprite[] npcSprites = new Sprite[30];
        Sprite[] enemySprites = new Sprite[50];
        Sprite doorSpr = new Sprite("door.spk");

        for (int i = 0; i < buildings.length; i++) {
            int spriteNo = buildings[i].x;
            int packNo = buildings[i].y;
            if (buildings[i].isFromStage()) {
                buildings[i].init(doorSpr, 0, true);
            } else {
                // Example: x 7 and y 3 load npc3.spk into slot 3 and npc7.spr into slot 7, and the
                // latter takes the pack's frame images; a later object with x 7 reuses slot 7.
                if (packNo > 0) {
                    if (npcSprites[packNo] == null) {
                        npcSprites[packNo] = new Sprite("npc" + packNo + ".spk");
                    }
                    if (npcSprites[spriteNo] == null) {
                        npcSprites[spriteNo] = new Sprite("npc" + spriteNo + ".spr");
                        npcSprites[spriteNo].setImages(npcSprites[packNo].frameImages);
                    }
                    buildings[i].init(npcSprites[spriteNo], 0, true);
                } else if (packNo < 0) {
                    if (enemySprites[-packNo] == null) {
                        enemySprites[-packNo] = new Sprite("enemy" + (-packNo) + ".spk");
                    }
                    if (enemySprites[-spriteNo] == null) {
                        enemySprites[-spriteNo] = new Sprite("enemy" + (-spriteNo) + ".spr");
                        enemySprites[-spriteNo].setImages(enemySprites[-packNo].frameImages);
                    }
                    buildings[i].init(enemySprites[-spriteNo], 0, true);
                } else if (spriteNo > 0) {
                    if (npcSprites[spriteNo] == null) {
                        npcSprites[spriteNo] = new Sprite("npc" + spriteNo + ".spk");
                    }
                    buildings[i].init(npcSprites[spriteNo], 0, true);
                } else {
                    if (enemySprites[-spriteNo] == null) {
                        enemySprites[-spriteNo] = new Sprite("enemy" + (-spriteNo) + ".spk");
                    }
                    buildings[i].init(enemySprites[-spriteNo], 0, true);
                }
                // The low bit of a random value, shifted up by one, gives each object a transform
                // of either 0 or 2.
                buildings[i].setTransform((byte) ((GameUtil.nextRandom() & 1) << 1));
            }
        }
    }

    // This updates the badge type of every placed object.
    public final void updateBadges() {
        if (buildings != null) {
            for (int i = 0; i < buildings.length; i++) {
                if (buildings[i] != null) buildings[i].updateBadgeType();
            }
        }
    }

    // This drops the sprite data of every placed object.
    public final void releaseSprites() {
        if (buildings != null) {
            for (int i = 0; i < buildings.length; i++) {
                if (buildings[i] != null) buildings[i].spriteData = null;
            }
        }
    }

    // This advances every placed object by one tick.
    public final void tickAll() {
        if (buildings != null) {
            for (int i = 0; i < buildings.length; i++) {
                buildings[i].tick();
            }
        }
    }
}
