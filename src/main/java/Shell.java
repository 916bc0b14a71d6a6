/*
 * Simulates one fired projectile on the tile map, from launch through flight to its explosion
 * animation. The static launch and launchItem factories, and spawnSubShells for split shells, set
 * a start position in 1/128-pixel units, copy combat values from the firing BattleUnit and pick a
 * sprite action; tick then advances the shell by one frame. In state 0 tick runs eight substeps,
 * each testing enemy shields, units, terrain and, for interceptors, the chased shell, reacting to
 * the result and calling move; the last substep also steers, splits or seeks and applies gravity
 * and wind. A nonzero state plays the explosion action, during which tick destroys tiles, damages
 * units or lands the owner, and move sets done when the animation ends. Shells share the static
 * sideHits and edgeHits arrays, GameUtil.scratch and the global shellSerial counter, and split
 * shells are appended to the owner's shots array.
 */
import javax.microedition.lcdui.Graphics;

public final class Shell extends SceneActor
{
    /**
     * A flight tick is split into 1 << SUBSTEP_SHIFT substeps, each adding velocity >>
     * SUBSTEP_SHIFT to the position, so velX = 1000 moves 125 per substep and 1000 per tick, while
     * any remainder below 8 is dropped on every substep. The same shift is passed to the GameUtil
     * path helpers and used by kind 6 terrain collision to undo exactly one substep.
     */
    private static int SUBSTEP_SHIFT = 3;  // 1<<3 = 8 子步
    /**
     * Selects behaviour in the switches below: 2 and 4 split into sub-shells while falling, 3 and
     * 5 can seek the nearest enemy unit, 6 carries its hidden owner and lands it, 7 bounces off
     * terrain and is drawn as a disc, 8 drops extra shells through DisasterManager when it
     * explodes, and 9 chases enemy shells. Every constructor starts it at 1.
     */
    public byte kind;
    /**
     * Nonzero state entered on impact: setState(v) shows sprite action v - 1, and tick treats
     * states 1 to 18 as the explosion animation. The item constructor maps weapon.type to 10 to
     * 18, while launch and spawnSubShells overwrite it with the owner's explosion or subExplosion
     * value.
     */
    public int explosion;
    /**
     * Set when the shell has finished: its explosion animation ended, it left the map, it met a
     * removing tile or a type 0 shield, it split, or it detonated an intercepted shell.
     * Interceptors also drop a target whose done flag is set.
     */
    public boolean done;
    /**
     * Half-width, in 1/128-pixel units, of the square window used by findTarget and by interceptor
     * acquisition; the weapon-group constructor copies it from owner.trackRange and kind 9 resets
     * it to 12800, i.e. 100 pixels.
     */
    public int range;
    /**
     * Flight ticks, counted at the last substep of each tick. Kinds 2 and 4 reset it on every
     * rising tick (velY < 0), so a split waits until it has climbed back to 3, which is the fourth
     * falling tick; kinds 3 and 5 only need it to be at least 1 before searching.
     */
    private int flightSteps;
    /**
     * Also passed as the shell count to DisasterManager.spawnShells when a kind 8 shell explodes;
     * with zero, spawnSubShells creates nothing yet still marks the main shell done.
     */
    public int burstCount;   // 分裂数量
    /**
     * Next slot of trailPositions to write; tick stores the current position there and wraps the
     * index to 0 at trailLength, so after a write the slot just before it holds the newest sample.
     */
    private int trailIndex;
    /**
     * Sequence of GameUtil.phantomSprite drawn at each trail sample; only the weapon-group
     * constructor sets it, so item shells use sequence 0.
     */
    private short trailSequence;
    /**
     * Ring buffer of trailLength [x, y] pairs of past positions; allocated only when a trail is
     * requested, and every reader and writer is guarded by hasTrail.
     */
    private int[][] trailPositions;
    /**
     * Scratch [row, col] list filled by GameMap.collectRightHits or collectLeftHits during a kind
     * 7 terrain check; being static it is shared by every shell and its contents only hold until
     * the next such call.
     */
    private static int[][] sideHits = new int[4][2];
    /**
     * Counterpart of sideHits for collectFloorHits and collectCeilingHits, likewise shared by all
     * shells.
     */
    private static int[][] edgeHits = new int[4][2];
    /**
     * True once a target was chosen by findTarget or by interceptor acquisition; while set,
     * collideTerrain handles tile type 9 differently and kinds 3 and 5 stop searching.
     */
    boolean hasTarget;
    private byte trailLength;
    /**
     * Either a BattleUnit chosen by findTarget for kinds 3 and 5, or an enemy Shell chosen for
     * kind 9; code casts it to the type its kind implies, and interceptor acquisition reads it on
     * the owner's other shots so two interceptors never pick the same shell.
     */
    private SceneActor target;
    /**
     * Heading in degrees. setState(0) recomputes it from the velocity to pick one of the 18°
     * sprite actions, and kind 9 steering adds its turn to it and rebuilds the velocity from it.
     */
    private int angle;
    /**
     * Speed used to rebuild an interceptor's velocity as homingSpeed * cos(angle) >> 7; set from
     * the shell speed on acquisition, at least 20, and then replaced each tick by the steering
     * speed of about 0 to 30.
     */
    private int homingSpeed;
    private BattleUnit owner;
    /**
     * Index into owner.muzzles and owner.skillSlots for the slot that fired; item shells store -1,
     * which keeps damageNearby from reading skill knockback. Sub-shells inherit it.
     */
    public byte ownerSlot;
    /**
     * Copied from the owner's scatter by launch: the largest pixel jitter applied to each
     * sub-shell position, and half the width of the strip that a kind 8 explosion passes to
     * DisasterManager.
     */
    private int scatter;
    /**
     * Damage dealt to an enemy shield projectile this shell meets; launch copies it from the owner
     * and sub-shells use 1.
     */
    private byte shieldDamage;
    public boolean active2;
    /**
     * When true the shield scan in tick is skipped, exactly as for engaged.
     */
    public boolean locked;
    /**
     * False until the first collideTerrain call sets it; kind 6 reads the prior value to tell the
     * first check, where a blocked shell is put back at the owner's recorded position, from later
     * checks, where it only undoes one substep.
     */
    private boolean terrainChecked;
    public int wallHits;
    /**
     * Set by launch when the owner has buff 22 and inherited by sub-shells. Inside an enemy shield
     * such a shell sets engaged and carries on without damaging the shield or being stopped by it.
     */
    public boolean pierce;
    /**
     * Set at the first shield encounter; from then on tick skips the shield scan for the rest of
     * the flight, so a shell meets at most one shield. Sub-shells inherit it.
     */
    public boolean engaged;
    /**
     * Enables splitting for kinds 2 and 4 and the target search for kinds 3 and 5; kind 5 clears
     * it when its target is destroyed.
     */
    public boolean tracking;
    /**
     * When false, the unit scans for kinds 1 to 4, 8, 9 and kind 5 weapon types 0 to 7 and 14 skip
     * units of the owner's team; the scan for weapon types 9 to 12 and 25 ignores it. Every
     * constructor starts it true.
     */
    private boolean friendlyFire;
    /**
     * Movement mode: 3 and 4 switch off gravity and wind, 1 and 2 let GameUtil.updateShellSway or
     * updateShellPath adjust the shell every substep, and 0 is plain ballistic flight. Kinds 3, 5
     * and 9 switch to 3 when they have a target and back to 0 when it is lost or the shell is
     * reflected.
     */
    public int homingMode;
    private int serial;
    /**
     * Added to exactX by move to form posX (offsetY likewise for posY), so a nonzero offset shifts
     * where the shell is drawn and collides without changing exactX.
     */
    public int offsetX;
    public int offsetY;
    /**
     * When false, damageNearby leaves units on the owner's team untouched; every constructor
     * starts it true.
     */
    private boolean checkTeammates;
    /**
     * False until the shell is tested against its owner while outside the owner's box; until then
     * collideVehicle never reports the owner as hit, so a shell starting inside its firer does not
     * explode at once.
     */
    private boolean leftOwner;
    /**
     * Whether a trail is recorded and drawn; move clears it once the explosion animation starts.
     */
    private boolean hasTrail;
    /**
     * Chooses the even or odd part of the trail sequence for each segment; it flips after every
     * segment drawn and is kept between frames.
     */
    private boolean drawToggle;
    /**
     * Item descriptor for kind 5 shells: its type chooses the explosion state in the item
     * constructor, which units tick tests, and the damage rule in damageNearby. Shells from launch
     * leave it unset.
     */
    public ItemStack weaponSpec;
    /**
     * Outcome of the current substep: 0 nothing, 1 explode, 2 remove, 3 reverse both velocity
     * components, 4 reverse velX only. Shield, unit, terrain and interceptor checks run in that
     * order, each only while it is still 0.
     */
    private byte hitResult;
    /**
     * Copied from the owner's equipType; for kinds 1 to 4, 8 and 9 damageNearby applies no hit
     * bonus for -1, a bonus for 0 to 7, and no damage at all for any other value.
     */
    private byte damageType;
    /**
     * Index of the current substep within a flight tick, 0 to 7. move saves prevX and prevY at 0,
     * does the per-tick work at 7 and increments it; a kind 7 bounce sets it to 8 so tick stops
     * moving the shell for the rest of that tick.
     */
    public int substep;
    public boolean rising;
    public int swing;
    /**
     * Trajectory position in 1/128-pixel units, so exactX >> 7 is the pixel, accumulated by move;
     * after each substep posX equals exactX plus offsetX.
     */
    public int exactX;
    public int exactY;
    /**
     * Builds an item shell around a caller-supplied sprite at the given start point. prevX and
     * prevY start at the owner's position until move first overwrites them, and the impact state
     * starts as the owner's explosion and is replaced for the weapon types listed below.
     */
    private Shell(BattleUnit tank, Sprite bodySprite, int x, int y, int vx, int vy, int dir, boolean withTrail, int trailLen, ItemStack weapon)
    {
        super(bodySprite, 0);
        done = false;
        kind = 1;
        explosion = 1;
        active2 = true;
        exactX = 0;
        locked = false;
        trailPositions = null;
        terrainChecked = false;
        offsetY = 0;
        wallHits = 0;
        engaged = false;
        trailLength = 0;
        shieldDamage = 0;
        pierce = false;
        tracking = false;
        hasTrail = false;
        homingMode = 0;
        homingSpeed = 0;
        friendlyFire = true;
        target = null;
        owner = null;
        trailSequence = 0;
        trailIndex = 0;
        checkTeammates = true;
        leftOwner = false;
        hasTarget = false;
        burstCount = 0;
        drawToggle = true;
        flightSteps = 0;
        offsetX = 0;
        exactY = 0;
        range = 0;
        angle = 0;
        damageType = 0;
        substep = 0;
        hitResult = 0;
        // Only the bullet-model sprite gets part 0 set, always to bulletSprite entry 85; any other
        // body sprite is used as passed.
        if (bodySprite == GameUtil.bulletModelSprite)
        {
            setPartSprite(0, GameUtil.bulletSprite, 85);
        }
        owner = tank;
        exactX = x;
        exactY = y;
        posX = exactX;
        posY = exactY;
        prevX = owner.posX;
        prevY = owner.posY;
        velX = vx;
        velY = vy;
        angle = dir;
        hasTrail = withTrail;
        trailLength = (byte)trailLen;
        explosion = tank.explosion;
        if (withTrail)
        {
            trailPositions = new int[trailLen][2];
        }
        weaponSpec = weapon;
        // Types 0 to 7 map to states 10 to 17 and types 9 to 14 and 25 all map to 18; any other
        // type keeps the owner's value. Example: weapon.type 3 gives explosion 13, so an impact
        // calls setState(13) and shows action 12.
        switch (weapon.type)
        {
            case 0: 
                explosion = 10;
                break;
            case 1: 
                explosion = 11;
                break;
            case 2: 
                explosion = 12;
                break;
            case 3: 
                explosion = 13;
                break;
            case 4: 
                explosion = 14;
                break;
            case 5: 
                explosion = 15;
                break;
            case 6: 
                explosion = 16;
                break;
            case 7: 
                explosion = 17;
                break;
            case 9: 
                explosion = 18;
                break;
            case 10: 
                explosion = 18;
                break;
            case 11: 
                explosion = 18;
                break;
            case 12: 
                explosion = 18;
                break;
            case 25: 
                explosion = 18;
                break;
            case 13: 
                explosion = 18;
                break;
            case 14: 
                explosion = 18;
                break;
        }
        // State 0 is flight; setState(0) also chooses the sprite action matching the initial
        // velocity.
        setState((byte)0);
    }
    /**
     * Creates a shell with the same default field values as the other constructors but sets no
     * sprite, owner or position.
     */
    public Shell()
    {
        this.done = false;
        this.kind = 1;
        this.explosion = 1;
        this.active2 = true;
        this.exactX = 0;
        this.locked = false;
        this.trailPositions = null;
        this.terrainChecked = false;
        this.offsetY = 0;
        this.wallHits = 0;
        this.engaged = false;
        this.trailLength = 0;
        this.shieldDamage = 0;
        this.pierce = false;
        this.tracking = false;
        this.hasTrail = false;
        this.homingMode = 0;
        this.homingSpeed = 0;
        this.friendlyFire = true;
        this.target = null;
        this.owner = null;
        this.trailSequence = 0;
        this.trailIndex = 0;
        this.checkTeammates = true;
        this.leftOwner = false;
        this.hasTarget = false;
        this.burstCount = 0;
        this.drawToggle = true;
        this.flightSteps = 0;
        this.offsetX = 0;
        this.exactY = 0;
        this.range = 0;
        this.angle = 0;
        this.damageType = 0;
        this.substep = 0;
        this.hitResult = 0;
    }
    /**
     * Builds a weapon shell for launch and spawnSubShells. The sprite layout depends on
     * bulletSprite's transform for weaponGroup, range comes from owner.trackRange, trailSprite
     * picks the phantom sequence for the trail, and homingMode is taken as given.
     */
    private Shell(BattleUnit owner, int weaponGroup, int x, int y, int vx, int vy, int angle, boolean withTrail, int trailSprite, int trailLen, int homingMode, boolean active2)
    {
        done = false;
        kind = 1;
        explosion = 1;
        this.active2 = true;
        exactX = 0;
        locked = false;
        trailPositions = null;
        terrainChecked = false;
        offsetY = 0;
        wallHits = 0;
        engaged = false;
        trailLength = 0;
        shieldDamage = 0;
        pierce = false;
        tracking = false;
        hasTrail = false;
        this.homingMode = 0;
        homingSpeed = 0;
        friendlyFire = true;
        target = null;
        this.owner = null;

        trailSequence = 0;
        trailIndex = 0;
        checkTeammates = true;
        leftOwner = false;
        hasTarget = false;
        burstCount = 0;
        drawToggle = true;
        flightSteps = 0;
        offsetX = 0;
        exactY = 0;
        range = 0;
        this.angle = 0;
        damageType = 0;
        substep = 0;
        hitResult = 0;

        // A zero transform gives a three-part rocket using bulletSprite entries weaponGroup to
        // weaponGroup + 2; any other value gives the bullet model with a single part.
        if (GameUtil.bulletSprite.getSequenceTransform(weaponGroup) == 0)
        {
            init(GameUtil.rocketSprite, 0);
            setPartSprite(0, GameUtil.bulletSprite, weaponGroup);
            setPartSprite(1, GameUtil.bulletSprite, weaponGroup + 1);
            setPartSprite(2, GameUtil.bulletSprite, weaponGroup + 2);
        }
        else
        {
            init(GameUtil.bulletModelSprite, 0, true);
            setPartSprite(0, GameUtil.bulletSprite, weaponGroup);
        }

        this.owner = owner;
        range = owner.trackRange;
        exactX = x;
        exactY = y;
        posX = exactX;
        posY = exactY;
        // prevX and prevY start at the firing unit, not at the launch point; move overwrites them
        // on the first substep.
        prevX = this.owner.posX;
        prevY = this.owner.posY;
        this.velX = vx;
        velY = vy;
        this.angle = angle;
        hasTrail = withTrail;
        trailLength = (byte) trailLen;
        this.homingMode = homingMode;
        this.active2 = active2;
        trailSequence = (short) trailSprite;

        if (withTrail)
        {
            trailPositions = new int[trailLen][2];
        }

        setState((byte)0);
    }
    /**
     * Compares two direction vectors in the same quadrant and returns true when a is turned
     * further than b in the direction from +x toward +y; vectors in different quadrants always
     * give false. The squared y share of each vector is compared, since within one quadrant it
     * grows with the angle in quadrants 1 and 3 and shrinks in 2 and 4.
     */
    private static boolean isBetterAngle(int ax, int ay, int bx, int by)
    {
        int q1 = 0;
        int q2 = 0;
        // Same split as quadrant(): zero x counts with negative x and zero y with negative y, so
        // each vector falls into exactly one of 1 to 4.
        if (ax > 0 && ay > 0)
        {
            q1 = 1;
        }
        else if (ax <= 0 && ay > 0)
        {
            q1 = 2;
        }
        else if (ax <= 0 && ay <= 0)
        {
            q1 = 3;
        }
        else if (ax > 0 && ay <= 0)
        {
            q1 = 4;
        }
        if (bx > 0 && by > 0)
        {
            q2 = 1;
        }
        else if (bx <= 0 && by > 0)
        {
            q2 = 2;
        }
        else if (bx <= 0 && by <= 0)
        {
            q2 = 3;
        }
        else if (bx > 0 && by <= 0)
        {
            q2 = 4;
        }
        if (q1 == q2)
        {
            // mag is |v|² / 128, so ay*ay / mag approximates 128·sin² of the angle. Example: a =
            // (128, 256) gives mag 625 and 65536 / 625 = 104, b = (256, 128) gives 16384 / 625 =
            // 26, so in quadrant 1 a is the steeper and the result is true. The floor of 1 keeps
            // vectors shorter than about 11 units from dividing by zero.
            int mag1 = (ax * ax + ay * ay) >> 7;
            int mag2 = (bx * bx + by * by) >> 7;
            if (mag1 == 0)
            {
                mag1 = 1;
            }
            if (mag2 == 0)
            {
                mag2 = 1;
            }
            switch (q1)
            {
                case 1: 
                    return ay * ay / mag1 > by * by / mag2;
                case 2: 
                    return ay * ay / mag1 < by * by / mag2;
                case 3: 
                    return ay * ay / mag1 > by * by / mag2;
                case 4: 
                    return ay * ay / mag1 < by * by / mag2;
            }
        }
        return false;
    }
    /**
     * Creates a weapon shell for a unit, stamping it with the next global serial. With adjustStart
     * the start point moves to the unit's muzzle for unit types 0, 3, 5, 6 and 7; other types, or
     * adjustStart false, use startX and startY as given. The shell then copies explosion,
     * shieldDamage, scatter and equipType from the unit.
     */
    public static Shell launch(BattleUnit tank, int weaponGroup, int startX, int startY, int vx, int vy, int angle, boolean hasTrail, int trailSprite, int trailLength, int homingMode, boolean active2, boolean adjustStart, int ownerSlot)
    {
        GameUtil.shellSerial++;
        new StringBuffer().append(tank.label).append("在").append(startX >> 7).append(",").append(startY >> 7).append("创建炮弹").append(GameUtil.shellSerial).toString();
        // 根据单位类型把发射位置调整到炮口
        if (adjustStart)
        {
            switch (tank.unitType)
            {
                case 0: 
                case 3: 
                case 7: 
                    // Muzzle point: the pixel offset of muzzles[ownerSlot] added to the unit's
                    // pixel position, so ownerSlot must be a valid index here. Example: offset
                    // (12, -4) on a unit at pixel (100, 50) gives startX = 112 << 7 = 14336 and
                    // startY = 46 << 7 = 5888; any sub-pixel part of the unit's position is
                    // dropped.
                    tank.getPartOffset(tank.muzzles[ownerSlot], GameUtil.scratch);
                    int muzzleX = GameUtil.scratch[0] + (tank.posX >> 7);
                    int muzzleY = GameUtil.scratch[1] + (tank.posY >> 7);
                    startX = muzzleX << 7;
                    startY = muzzleY << 7;
                    break;
                case 5: 
                case 6: 
                    // 沿发射角度偏移
                    tank.getOffsets(0, 1, GameUtil.scratch);
                    int t5MuzzleX = GameUtil.scratch[0] + (tank.posX >> 7);
                    int t5MuzzleY = GameUtil.scratch[1] + (tank.posY >> 7);
                    // Types 5 and 6 start from the offset returned by getOffsets(0, 1) and are
                    // then pushed 20 * cos(angle) >> 7 and 20 * sin(angle) >> 7 further along the
                    // firing angle.
                    startX = (t5MuzzleX << 7) + (20 * GameUtil.cos(angle) >> 7);
                    startY = (t5MuzzleY << 7) + (20 * GameUtil.sin(angle) >> 7);
                    break;
            }
        }
        Shell shell = new Shell(tank, weaponGroup, startX, startY, vx, vy, angle, hasTrail, trailSprite, trailLength, homingMode, active2);
        shell.serial = GameUtil.shellSerial;
        shell.explosion = tank.explosion;
        shell.shieldDamage = tank.shieldDamage;
        shell.scatter = tank.scatter;
        shell.damageType = tank.equipType;
        shell.ownerSlot = (byte)ownerSlot;
        // Buff 22 makes the shell pass through enemy shields, as described at pierce.
        if (tank.hasBuff((byte) 22))
        {
            shell.pierce = true;
        }
        return shell;
    }
    /**
     * Creates an item shell from a weapon descriptor, with sprite, trail and item supplied by the
     * caller. Start adjustment only exists for unit type 5 (angle push) and type 0 (muzzle), and
     * ownerSlot is used for the muzzle lookup only, since the shell itself stores -1.
     */
    public static Shell launchItem(BattleUnit tank, Sprite bodySprite, int x, int y, int vx, int vy, int angle, boolean hasTrail, int trailLength, ItemStack weapon, boolean adjustStart, int ownerSlot)
    {
        GameUtil.shellSerial++;
        if (adjustStart)
        {
            if (tank.unitType == 5)
            {
                // 沿发射角度偏移
                tank.getOffsets(0, 1, GameUtil.scratch);
                int t5MuzzleX = GameUtil.scratch[0] + (tank.posX >> 7);
                int t5MuzzleY = GameUtil.scratch[1] + (tank.posY >> 7);
                x = (t5MuzzleX << 7) + (20 * GameUtil.cos(angle) >> 7);
                y = (t5MuzzleY << 7) + (20 * GameUtil.sin(angle) >> 7);
            }
            else if (tank.unitType == 0)
            {
                // 从第 ownerSlot 个炮口发射
                tank.getPartOffset(tank.muzzles[ownerSlot], GameUtil.scratch);
                int bossMuzzleX = GameUtil.scratch[0] + (tank.posX >> 7);
                int bossMuzzleY = GameUtil.scratch[1] + (tank.posY >> 7);
                x = bossMuzzleX << 7;
                y = bossMuzzleY << 7;
            }
        }
        new StringBuffer().append(tank.label).append("在").append(x >> 7).append(",").append(y >> 7).append("创建道具炮弹").append(GameUtil.shellSerial).toString();
        Shell item = new Shell(tank, bodySprite, x, y, vx, vy, angle, hasTrail, trailLength, weapon);
        item.serial = GameUtil.shellSerial;
        // -1 keeps damageNearby from reading skill knockback for item shells.
        item.ownerSlot = -1;
        return item;
    }
    /**
     * Marks tiles inside the blast circle through gameMap.hitTile. The radius is the absolute x
     * offset of part 0 of the current frame, in pixels, and tiles are 16 pixels square. For each
     * row of the circle's bounding box it walks inward from both ends until each side has found a
     * tile whose centre lies within the radius, then hits every tile between the two, inclusive.
     */
    private void destroyTerrain()
    {
        getPartOffset(0, GameUtil.scratch);
        int radius = GameUtil.abs(GameUtil.scratch[0]); // 爆炸半径（像素单位）
        // 计算爆炸所影响的地图块的范围
        int firstCol = (posX >> 7) - radius >> 4;
        int firstRow = (posY >> 7) - radius >> 4;
        int widthTiles = ((posX >> 7) + radius >> 4) - firstCol + 1; //地图块宽度
        int heightTiles = ((posY >> 7) + radius >> 4) - firstRow + 1; //地图块高度
        int leftCol = 0;
        int rightCol = 0;
        boolean leftFound = false;
        boolean rightFound = false;
        for (int ty = 0; ty < heightTiles; ty++)
        {
            // 每一行从左右两端向中间寻找落在圆内的地图块
            for (int k = 0; k <= (widthTiles >> 1); k++)
            {
                // k runs up to half the width, enough for the two walkers to meet. Rows above the
                // map or more than one row past it end the walk; the test before hitTile filters
                // rows and columns again so only grid cells are hit.
                if (firstRow + ty < 0 || firstRow + ty > GameUtil.gameMap.mapRows)
                {
                    break;
                }
                if (!leftFound)
                {
                    leftCol = firstCol + k;
                    if (leftCol >= 0 && leftCol < GameUtil.gameMap.mapWidth)
                    {
                        // Tile centres are at (col·16 + 8, row·16 + 8) pixels. Continuing the
                        // example for row 6: column 5 has centre (88, 104), dx = -12, dy = 4, and
                        // 144 + 16 = 160 ≤ 400, so the left end is found at k = 0.
                        int dx = (leftCol << 4) + 8 - (posX >> 7);
                        int dy = (firstRow + ty << 4) + 8 - (posY >> 7);
                        if (dx * dx + dy * dy <= radius * radius)
                        {
                            leftFound = true;
                        }
                    }
                }
                if (!rightFound)
                {
                    // The right walker starts at the last column of the box, firstCol + widthTiles
                    // - 1, and moves left by k. In the example column 7 (centre x 120) gives 400 +
                    // 16 > 400, so at k = 1 column 6 becomes the right end and columns 5 and 6 are
                    // hit.
                    rightCol = firstCol + widthTiles;
                    rightCol = rightCol - k;
                    rightCol = rightCol - 1;
                    if (rightCol >= 0 && rightCol < GameUtil.gameMap.mapWidth)
                    {
                        int dx = (rightCol << 4) + 8 - (posX >> 7);
                        int dy = (firstRow + ty << 4) + 8 - (posY >> 7);
                        if (dx * dx + dy * dy <= radius * radius)
                        {
                            rightFound = true;
                        }
                    }
                }
                if (!leftFound || !rightFound)
                {
                    continue;
                }
                for (int tx = 0; tx < rightCol - leftCol + 1; tx++)
                {
                    if (firstRow + ty >= 0 && firstRow + ty < GameUtil.gameMap.mapRows && leftCol + tx >= 0 && leftCol + tx < GameUtil.gameMap.mapWidth)
                    {
                        int mapRow = firstRow + ty;
                        int mapCol = leftCol + tx;
                        GameUtil.gameMap.hitTile(mapRow, mapCol);
                        new StringBuffer().append("地图块").append(mapRow).append(",").append(mapCol).append("变更为").append(GameUtil.gameMap.mapGrid[mapRow][mapCol]).toString();
                    }
                }
                // Reset both flags and leave the k loop so the next row starts a fresh search.
                leftFound = false;
                rightFound = false;
                break;
            }
        }
    }
    /**
     * Replaces this shell with burstCount sub-shells: it reads the current speed and heading,
     * makes sure the owner has the skill of ownerSlot equipped, plays effect 31 at the position
     * and marks this shell done. Each sub-shell flies at one sixteenth of the speed from a
     * randomly jittered point, uses the owner's sub-bullet sprite, trail B settings and
     * subExplosion, inherits tracking, range, pierce, engaged and ownerSlot, and is appended to
     * owner.shots, which must have room for it.
     */
    private void spawnSubShells()
    {
        int mainSpeed = GameUtil.sqrt(velX * velX + velY * velY);
        int mainAngle = GameUtil.angleFromVector(mainSpeed, true, velX, velY);

        int angleStep = burstCount > 1 ? 0 / (burstCount - 1) : 0;
        // Switches the owner to the skill in this shell's slot, with the flag true, before any
        // sub-shell reads the owner's values.
        if (owner.equipped != owner.skillSlots[ownerSlot])
        {
            owner.equip(owner.skillSlots[ownerSlot], true);
        }
        int currAngle = mainAngle;
        // angleFromVector can return a negative heading; adding 360 brings it into 0 to 359 for
        // cos and sin.
        if (mainAngle < 0)
        {
            currAngle += 360;
        }
        EffectPool.create((byte)31, null, (byte)-1, posX, posY, null, 0, 1, (byte)1);
        done = true; // 标记主炮弹已完成
        for (int i = 0; i < burstCount; i++)
        {
            // Example: a main speed of 1600 gives each sub-shell 100, turned into components by
            // cos and sin with >> 10.
            int subSpeed = mainSpeed >> 4;
            new StringBuffer().append("产生随机数26:").append(GameUtil.getSeed()).toString();
            // X jitter is drawn before Y from the seeded generator, each in -scatter to scatter
            // pixels; changing the number or order of these draws shifts every later seeded value.
            // Example: scatter 10 and a jitter of -3 put the sub-shell at posX - 384.
            int jitterX = GameUtil.seededRandom(-scatter, scatter);
            new StringBuffer().append("产生随机数27:").append(GameUtil.getSeed()).toString();
            int jitterY = GameUtil.seededRandom(-scatter, scatter);
            int subX = posX + (jitterX << 7);
            int subY = posY + (jitterY << 7);

            GameUtil.shellSerial++;
            new StringBuffer().append(owner.label).append("在").append(subX >> 7).append(",").append(subY >> 7).append("创建子炮弹").append(GameUtil.shellSerial).toString();
            // The last two arguments give homing mode 0 and active2 false; the range taken from
            // owner.trackRange is overwritten with this shell's range below.
            Shell sub = new Shell(owner, owner.subBulletGroup, subX, subY, subSpeed * GameUtil.cos(currAngle) >> 10, subSpeed * GameUtil.sin(currAngle) >> 10, currAngle, owner.hasTrailB, owner.trailIdB, owner.trailLengthB, 0, false);
            sub.serial = GameUtil.shellSerial;
            sub.explosion = owner.subExplosion;
            sub.shieldDamage = 1;
            sub.damageType = owner.equipType;
            sub.ownerSlot = ownerSlot;

            // Re-selects the flight action after construction; the constructor has already done so
            // once.
            sub.setState((byte)0);

            // Kind 2 gives each sub-shell an even chance of becoming kind 3, a seeker, or kind 1;
            // kind 4 gives kind 1, and other kinds leave the default of 1.
            switch (kind)
            {
                case 2: 
                    sub.kind = (GameUtil.nextRandom() & 1) == 0 ? (byte)3 : (byte)1;
                    break;
                case 4: 
                    sub.kind = 1;
                    break;
            }
            sub.tracking = tracking;
            sub.range = range;
            sub.pierce = pierce;
            sub.engaged = engaged;

            // 将新子弹加入到玩家的子弹列表中
            owner.shots[owner.shotTotal] = sub;
            owner.shotTotal++;
            currAngle += angleStep;
            if (currAngle >= 360)
            {
                currAngle -= 360;
            }
        }
    }
    /**
     * Draws at the given camera offset, exactly as draw does.
     */
    public final void drawInView(Graphics g, int camX, int camY)
    {
        draw(g, camX, camY);
    }
    /**
     * Draws the trail and then the body, converting 1/128-pixel positions to screen pixels by >> 7
     * minus the camera. Nothing is drawn while updateOnScreen reports the shell off screen.
     */
    public final void draw(Graphics g, int camX, int camY)
    {
        if (!updateOnScreen())
        {
            return;
        }
        if (hasTrail)
        {
            // Segments run from newest to oldest, k = 1 being the slot just before trailIndex.
            // Example: trailLength 5 and trailIndex 1 read slots 0, 4, 3, 2, wrapping a negative
            // index by adding trailLength. Only trailLength - 1 samples are drawn, and segment k
            // uses part 2(k - 1) or 2(k - 1) + 1 of the trail sequence.
            for (int k = 1; k <= (trailLength - 1); k++)
            {
                int idx = trailIndex - k;
                if (idx < 0)
                {
                    idx = trailLength + idx;
                }
                int rx = (trailPositions[idx][0] >> 7) - camX;
                int ry = (trailPositions[idx][1] >> 7) - camY;
                if (drawToggle)
                {
                    GameUtil.phantomSprite.drawSequencePart(g, rx, ry, trailSequence, (k - 1) << 1, 0);
                }
                else
                {
                    GameUtil.phantomSprite.drawSequencePart(g, rx, ry, trailSequence, ((k - 1) << 1) + 1, 0);
                }
                drawToggle = !drawToggle;
            }
        }
        // Kind 7 is drawn as a filled black 10-pixel disc instead of the sprite; fillArc takes the
        // top-left corner of its bounding box, so the disc's centre lies 5 pixels right of and
        // below the shell position.
        if (kind != 7)
        {
            drawAt(g, (posX >> 7) - camX, (posY >> 7) - camY);
        }
        else
        {
            int centerX = (posX >> 7) - camX;
            int centerY = (posY >> 7) - camY;
            int gd = 10;
            g.setColor(0, 0, 0);
            g.fillArc(centerX, centerY, gd, gd, 0, 360);
        }
    }
    /**
     * Picks the nearest live, visible enemy unit for a seeking shell and aims at it. Squads 0 to 2
     * are scanned, skipping the one whose index equals owner.team; a unit qualifies when its
     * hit-box point lies within range on both axes, and the nearest by straight-line distance
     * wins. On success hasTarget is set and the velocity is replaced by one of magnitude 200
     * pointing at the target.
     */
    private void findTarget()
    {
        int count = 0;
        SceneActor[] units = null;
        int minDist = 0;
        for (int i = 0; i < 3; i++)
        {
            switch (i)
            {
                case 0: 
                    count = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                case 1: 
                    count = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                case 2: 
                    count = GameUtil.squadCCount;
                    units = GameUtil.squadC;
                    break;
            }
            if (i == owner.team)
            {
                continue;
            }
            for (int j = 0; j < count; j++)
            {
                BattleUnit tank = (BattleUnit)units[j];
                tank.getHitBox(GameUtil.scratch);
                int ux = GameUtil.scratch[0];
                int uy = GameUtil.scratch[1];
                // State 8 is treated throughout as destroyed, and hidden units are ignored too.
                // The range test is a square window, not a circle.
                if (tank.state != 8 && !tank.hidden && GameUtil.abs(ux - posX) < range && GameUtil.abs(uy - posY) < range)
                {
                    if (target == null)
                    {
                        target = tank;
                        // Distance is taken in whole pixels and scaled back by << 7. Example:
                        // offsets of 384 and 512 units are 3 and 4 pixels, giving sqrt(25) << 7 =
                        // 640.
                        int dx = GameUtil.abs(ux - posX) >> 7;
                        int dy = GameUtil.abs(uy - posY) >> 7;
                        minDist = GameUtil.sqrt(dx * dx + dy * dy) << 7;
                    }
                    else
                    {
                        int dx = GameUtil.abs(ux - posX) >> 7;
                        int dy = GameUtil.abs(uy - posY) >> 7;
                        int dist = GameUtil.sqrt(dx * dx + dy * dy) << 7;
                        if (dist < minDist)
                        {
                            minDist = dist;
                            target = tank;
                        }
                    }
                }
            }
        }
        if (target != null)
        {
            hasTarget = true;
            ((BattleUnit)target).getHitBox(GameUtil.scratch);
            int dir = GameUtil.angleFromVector(minDist, true, GameUtil.scratch[0] - posX, GameUtil.scratch[1] - posY);
            // New velocity: 200 * cos(dir) >> 10 and 200 * sin(dir) >> 10. It is not recomputed
            // afterwards, and the seeking kinds then switch to homing mode 3, which keeps gravity
            // and wind off.
            velX = (200 * GameUtil.cos(dir)) >> 10;
            velY = (200 * GameUtil.sin(dir)) >> 10;
        }
    }
    /**
     * Quadrant 1 to 4 with the same boundaries as isBetterAngle; the zero vector counts as
     * quadrant 3, and the final branch covers x > 0 with y ≤ 0.
     */
    private static byte quadrant(int x, int y)
    {
        if (x > 0 && y > 0)
        {
            return 1;
        }
        else if (x <= 0 && y > 0)
        {
            return 2;
        }
        else if (x <= 0 && y <= 0)
        {
            return 3;
        }
        else
        {
            return 4;
        }
    }
    /**
     * Fixed 10 by 10 pixel box (1280 units) centred on the position: box[0] and box[1] are the
     * top-left corner and box[2] and box[3] the width and height, all in 1/128-pixel units.
     */
    public final void getBounds(int[] box)
    {
        box[0] = posX - 640;
        box[1] = posY - 640;
        box[2] = 1280;
        box[3] = 1280;
    }
    /**
     * Tests the current position against the map and returns 0 for no hit, 1 for impact, 2 to
     * remove the shell and 4 to reverse horizontal motion; kind 7 may change the velocity itself.
     * Tile indices are posX >> 11, i.e. pixel >> 4 with 16-pixel tiles; positions above, left or
     * right of the grid read as tile 0, while one in column range but below the last row returns 2
     * at once.
     */
    private byte collideTerrain(GameMap map)
    {
        int tileY = posY >> 11;
        int tileX = posX >> 11;
        boolean savedAlternate = terrainChecked;
        // The previous value is kept for kind 6 before recording that a check has now run.
        terrainChecked = true;
        byte tileType;
        if (tileY >= 0 && tileX >= 0 && tileX < map.mapWidth)
        {
            if (tileY >= map.mapRows)
            {
                return 2;
            }
            tileType = map.mapGrid[tileY][tileX];
        }
        else
        {
            tileType = 0;
        }
        // Tile type 9: a shell with a target is removed unless it is in row 0 moving down, where
        // the tile counts as empty; a shell without a target treats it as empty in row 0 and is
        // removed elsewhere, except kind 6, which goes on to its own scan where 9 blocks.
        if (tileType == 9)
        {
            if (hasTarget)
            {
                if (tileY != 0 || tileX < 0 && tileX >= map.mapWidth || velY <= 0)
                {
                    done = true;
                    return 2;
                }
                tileType = 0;
            }
            else if (tileY == 0 && (tileX >= 0 || tileX < map.mapWidth))
            {
                tileType = 0;
            }
            else if (kind != 6)
            {
                done = true;
                return 2;
            }
        }
        switch (this.kind)
        {
            case 6: 
            {
                // Kind 6 tests a square of side h, h being scratch[3] of the owner's hit box,
                // centred on the shell against every tile it overlaps. Example: h = 2048 (16
                // pixels) centred at x = 10240 spans 9216 to 11264, so columns 4 and 5.
                boolean hitHorizontalEdge = false;
                boolean restoreOwnerX = false;
                this.owner.getHitBox(GameUtil.scratch);
                int top = this.posY - (GameUtil.scratch[3] >> 1) >> 11;
                int left = this.posX - (GameUtil.scratch[3] >> 1) >> 11;
                int widthTiles = (this.posX - (GameUtil.scratch[3] >> 1) + GameUtil.scratch[3] >> 11) - left + 1;
                int heightTiles = (this.posY - (GameUtil.scratch[3] >> 1) + GameUtil.scratch[3] >> 11) - top + 1;
                for (int ix = 0; ix < widthTiles; ix++)
                {
                    for (int iy = 0; iy < heightTiles; iy++)
                    {
                        // Tiles on the outer ring of the map (row ≤ 0, row ≥ mapRows, column ≤ 0
                        // or ≥ mapWidth - 1) are never treated as solid; touching the left ring
                        // while moving left, or the right ring while moving right, flags a side
                        // hit instead.
                        if (top + iy <= 0 || top + iy >= GameUtil.gameMap.mapRows || left + ix <= 0 || left + ix >= GameUtil.gameMap.mapWidth - 1)
                        {
                            if (left + ix <= 0 && this.velX < 0 || left + ix >= GameUtil.gameMap.mapWidth - 1 && this.velX > 0)
                            {
                                if (!savedAlternate)
                                {
                                    restoreOwnerX = true;
                                }
                                hitHorizontalEdge = true;
                            }
                            continue;
                        }
                        switch (GameUtil.gameMap.mapGrid[top + iy][left + ix])
                        {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                                // Any solid tile stops the shell: after the first check it steps
                                // back one substep of velocity, and on the very first check it is
                                // placed at the owner's recorded position raised by h. It then
                                // reports an impact.
                                if (savedAlternate)
                                {
                                    exactX -= velX >> SUBSTEP_SHIFT;
                                    exactY -= velY >> SUBSTEP_SHIFT;
                                    posX = exactX;
                                    posY = exactY;
                                }
                                else
                                {
                                    exactX = owner.recordX;
                                    exactY = owner.recordY - GameUtil.scratch[3];
                                    posX = exactX;
                                    posY = exactY;
                                }
                                return 1;
                        }
                    }
                }
                // A side hit returns 4 so tick reverses velX; if it happened on the first check
                // the shell is also moved back to the owner's recorded position.
                if (hitHorizontalEdge)
                {
                    if (restoreOwnerX)
                    {
                        exactX = owner.recordX;
                        exactY = owner.recordY - GameUtil.scratch[3];
                        posX = exactX;
                        posY = exactY;
                    }
                    return 4; // 碰到地图左右边界
                }
                break;
            }
            // Kind 7 bounces instead of exploding: outside the map sideways or below it returns 2,
            // and otherwise the result is 0, even after a bounce.
            case 7: 
                if (posX >= 0 && posX <= map.mapWidth << 11)
                {
                    if (posY > map.mapRows << 11)
                    {
                        return 2;
                    }
                    getBounds(GameUtil.scratch);
                    int topTile = 0;
                    int bottomTile = 0;
                    // Only walls the shell moves toward are collected: right or left side by the
                    // sign of velX, floor or ceiling by the sign of velY. The returned counts say
                    // how many entries of sideHits and edgeHits are valid.
                    if (velX > 0)
                    {
                        topTile = GameUtil.gameMap.collectRightHits(this, sideHits);
                    }
                    else if (velX < 0)
                    {
                        topTile = GameUtil.gameMap.collectLeftHits(this, sideHits);
                    }
                    if (velY > 0)
                    {
                        bottomTile = GameUtil.gameMap.collectFloorHits(this, edgeHits);
                    }
                    else if (velY < 0)
                    {
                        bottomTile = GameUtil.gameMap.collectCeilingHits(this, edgeHits);
                    }
                    int count = 0;
                    // angles aliases GameUtil.scratch, so the box getBounds wrote there is
                    // overwritten from here on.
                    int[] angles = GameUtil.scratch;
                    if (topTile != 0 || bottomTile != 0)
                    {
                        GameUtil.bounceCount++;
                        new StringBuffer().append("第").append(GameUtil.bounceCount).append("次").toString();
                        // Moves the shell by one substep of its velocity through the map before
                        // the bounce is worked out.
                        GameUtil.gameMap.moveActor(this, velX >> SUBSTEP_SHIFT, velY >> SUBSTEP_SHIFT);
                        // Each touched wall adds a surface normal in degrees. Sides: tile types 2
                        // and 5 to 8 give 180 when moving right and 0 when moving left; type 3
                        // gives 225 only when moving right and type 4 gives 315 only when moving
                        // left. Floors and ceilings below give 270 when moving down and 90 when
                        // moving up, with types 3 and 4 giving 225 and 315 only when moving down.
                        for (int i = 0; i < topTile; i++)
                        {
                            switch (GameUtil.gameMap.mapGrid[sideHits[i][0]][sideHits[i][1]])
                            {
                                case 5: 
                                case 6: 
                                case 7: 
                                case 8: 
                                    if (velX > 0)
                                    {
                                        angles[count++] = 180;
                                    }
                                    else
                                    {
                                        angles[count++] = 0;
                                    }
                                    break;
                                case 2: 
                                    if (velX > 0)
                                    {
                                        angles[count++] = 180;
                                    }
                                    else
                                    {
                                        angles[count++] = 0;
                                    }
                                    break;
                                case 3: 
                                    if (velX > 0)
                                    {
                                        angles[count++] = 225;
                                    }
                                    break;
                                case 4: 
                                    if (velX < 0)
                                    {
                                        angles[count++] = 315;
                                    }
                                    break;
                            }
                        }
                        for (int i = 0; i < bottomTile; i++)
                        {
                            switch (GameUtil.gameMap.mapGrid[edgeHits[i][0]][edgeHits[i][1]])
                            {
                                case 5: 
                                case 6: 
                                case 7: 
                                case 8: 
                                    if (velY > 0)
                                    {
                                        angles[count++] = 270;
                                    }
                                    else
                                    {
                                        angles[count++] = 90;
                                    }
                                    break;
                                case 2: 
                                    if (velY > 0)
                                    {
                                        angles[count++] = 270;
                                    }
                                    else
                                    {
                                        angles[count++] = 90;
                                    }
                                    break;
                                case 3: 
                                    if (velY > 0)
                                    {
                                        angles[count++] = 225;
                                    }
                                    break;
                                case 4: 
                                    if (velY > 0)
                                    {
                                        angles[count++] = 315;
                                    }
                                    break;
                            }
                        }
                        if (count > 0)
                        {
                            // Removes repeated normals so several tiles of one wall count once: a
                            // duplicate is overwritten by the last entry, the count shrinks, and i
                            // is decremented so the same slot is checked again. Example: [180,
                            // 270, 180] becomes [180, 270].
                            for (int i = 0; i < count; i++)
                            {
                                int j = i + 1;
                                while (j < count)
                                {
                                    if (angles[i] == angles[j])
                                    {
                                        new StringBuffer().append("删除角度:").append(angles[j]).toString();
                                        count--;
                                        angles[j] = angles[count];
                                        i--;
                                        break;
                                    }
                                    j++;
                                }
                            }
                            // The normals are summed as vectors, each component scaled by 128 *
                            // cos >> 14, and angT is the direction of the sum; any exception from
                            // angleFromVector leaves angT at 0.
                            int angT = 0;
                            int sumX = 0;
                            int sumY = 0;
                            for (int i = 0; i < count; i++)
                            {
                                int d = angles[i];
                                sumX += 128 * GameUtil.cos(d) >> 14;
                                sumY += 128 * GameUtil.sin(d) >> 14;
                            }
                            try
                            {
                                angT = GameUtil.angleFromVector(GameUtil.sqrt(sumX * sumX + sumY * sumY), true, sumX, sumY);
                            }
                            catch (Exception e)
                            {
                            }
                            int len = GameUtil.sqrt(velX * velX + velY * velY);
                            int elA = GameUtil.angleFromVector(len, true, velX, velY);
                            // Both angles are folded toward 0 to 360 before comparing; a negative
                            // value becomes 360 minus its magnitude mod 360.
                            if (elA > 360)
                            {
                                elA %= 360;
                            }
                            else if (elA < 0)
                            {
                                elA = 360 - (-elA % 360);
                            }
                            if (angT > 360)
                            {
                                angT %= 360;
                            }
                            else if (angT < 0)
                            {
                                angT = 360 - (-angT % 360);
                            }
                            // Only a velocity more than 90° from the combined normal is reflected:
                            // angT + (angT - (elA - 180)) mirrors the heading about the normal and
                            // keeps the speed len. Example: moving down at elA = 90 onto a floor
                            // with angT = 270 gives 630, which is 270 up to a full turn; elA = 45
                            // gives 675, which is 315. Setting substep to 8 stops further movement
                            // in this tick.
                            if (GameUtil.abs(angT - elA) > 90)
                            {
                                angT = angT + (angT - (elA - 180));
                                velX = (len * GameUtil.cos(angT)) >> 14;
                                velY = (len * GameUtil.sin(angT)) >> 14;
                                substep = 1 << SUBSTEP_SHIFT;
                            }
                            return 0;
                        }
                        return 0;
                    }
                    return 0;
                }
                else
                {
                    return 2;
                }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 8: 
            case 9: 
                // Ordinary kinds: leaving the map sideways or through the bottom removes the
                // shell, and solid tile types 1, 2 and 5 to 8 cause an impact.
                if (posX < 0 || posX > map.mapWidth << 11)
                {
                    return 2;
                }
                if (posY > map.mapRows << 11)
                {
                    return 2;
                }
                switch (tileType)
                {
                    default: 
                        return 0;
                    case 1: 
                    case 2: 
                    case 5: 
                    case 6: 
                    case 7: 
                    case 8: 
                        return 1;
                    case 4: 
                        // Types 4 and 3 are half tiles split along the diagonal where local x +
                        // local y = 2048, one tile width: type 4 is solid in the half nearer the
                        // tile's origin corner, type 3 in the far half, both including the
                        // diagonal. Example: local (500, 1000) sums to 1500, a hit in a type 4
                        // tile and a miss in a type 3 tile.
                        if (posX - (tileX << 11) + (posY - (tileY << 11)) <= 2048)
                        {
                            return 1;
                        }
                        return 0;
                    case 0: 
                        return 0;
                    case 3: 
                        if (posX - (tileX << 11) + (posY - (tileY << 11)) >= 2048)
                        {
                            return 1;
                        }
                        return 0;
                }
        }
        return 0;
    }
    /**
     * Returns 1 when the shell lies strictly inside the unit's bounds rectangle, otherwise 0;
     * destroyed (state 8) or hidden units never count. The owner is exempt until the shell has
     * once been found outside it, which sets leftOwner.
     */
    private byte collideVehicle(BattleUnit v)
    {
        if (v.state == 8 || v.hidden)
        {
            return 0;
        } // 已摧毁或隐藏时不检测
        // getBoundsRect(0, 1) gives pixel offsets from the unit, converted here to 1/128-pixel
        // units by << 7.
        v.getBoundsRect(0, 1, GameUtil.scratch2);
        // 判断炮弹是否在碰撞框内
        if (posX > v.posX + (GameUtil.scratch2[0] << 7) && posX < v.posX + (GameUtil.scratch2[0] << 7) + (GameUtil.scratch2[2] << 7) && posY > v.posY + (GameUtil.scratch2[1] << 7) && posY < v.posY + (GameUtil.scratch2[1] << 7) + (GameUtil.scratch2[3] << 7))
        {
            if (owner != v || leftOwner)
            {
                return 1; // 返回 坦克碰撞
            }
            else
            {
                return 0;
            }
        }
        if (!leftOwner && owner == v)
        {
            leftOwner = true;
        }
        return 0;
    }
    /**
     * Applies an explosion of the given radius, in 1/128-pixel units, to every unit in squads 0 to
     * 2 whose collision box the circle reaches, the owner's team included unless checkTeammates is
     * false. Each unit reached is turned by its side of the blast, damaged according to kind and
     * damage type, and pushed into state 27 when buff 23 or the firing skill provides a knockback.
     */
    private void damageNearby(int radius)
    {
        int count = 0;
        SceneActor[] units = null;
        new StringBuffer().append("炮弹").append(serial).append("对全体玩家进行检测").toString();
        for (int slot = 0; slot < 3; slot++)
        {
            switch (slot)
            {
                case 0: 
                    count = GameUtil.squadACount;
                    new StringBuffer().append("1队玩家共").append(count).append("人").toString();
                    units = GameUtil.squadA;
                    break;
                case 1: 
                    count = GameUtil.squadBCount;
                    new StringBuffer().append("2队玩家共").append(count).append("人").toString();
                    units = GameUtil.squadB;
                    break;
                case 2: 
                    count = GameUtil.squadCCount;
                    new StringBuffer().append("3队玩家共").append(count).append("人").toString();
                    units = GameUtil.squadC;
                    break;
                default: 
                    break;
            }
            for (int i = 0; i < count; i++)
            {
                BattleUnit target = (BattleUnit)units[i];
                if (!checkTeammates && owner.team == target.team)
                {
                    new StringBuffer().append(target.label).append("没有进行检测").append("  isHitTeammateOnBurst:").append(checkTeammates).append("  creater.team:").append(owner.team).append("  player.team").append(target.team).toString();
                }
                else
                {
                    target.getCollisionBox(GameUtil.scratch);
                    new StringBuffer().append("检测").append(target.label).append("是否受爆炸影响(").append(target.posX).append(",").append(target.posY).append(")").toString();
                    // Destroyed units are skipped, and the circle test is done in whole pixels.
                    if (target.state == 8 || !GameUtil.circleHitsRect(posX >> 7, posY >> 7, radius >> 7, GameUtil.scratch[0] >> 7, GameUtil.scratch[1] >> 7, GameUtil.scratch[2] >> 7, GameUtil.scratch[3] >> 7))
                    {
                        if (target.state != 8)
                        {
                            new StringBuffer().append(target.label).append("不在爆炸范围内").toString();
                        }
                        else
                        {
                            new StringBuffer().append(target.label).append("已经死亡,不再受爆炸影响").toString();
                        }
                        continue;
                    }
                    // Except for unit type 3, a unit right of the blast gets facing 1 and one left
                    // of it facing 0; on the same x, velX > 0 picks 1.
                    if (target.unitType != 3)
                    {
                        if (target.posX > posX)
                        {
                            target.facing = 1;
                        }
                        else if (target.posX >= posX && velX > 0)
                        {
                            target.facing = 1;
                        }
                        else
                        {
                            target.facing = 0;
                        }
                    }
                    GameUtil.hitCount++;
                    new StringBuffer().append(owner.label).append("的炮弹").append(serial).append("(").append(posX).append(",").append(posY).append(")").append(" 伤害玩家").append(target.label).append("(").append(target.posX).append(",").append(target.posY).append(")  r:").toString();
                    target.getBoundsRect(0, 1, GameUtil.scratch);
                    int boxX = target.posX + (GameUtil.scratch[0] << 7);
                    int boxY = target.posY + (GameUtil.scratch[1] << 7);
                    int boxW = GameUtil.scratch[2] << 7;
                    int boxH = GameUtil.scratch[3] << 7;
                    // hitValue is the damage scale passed to calcDamage, 128 at most. A shell
                    // inside the unit's bounds rectangle gives 128; otherwise it stays 128 up to
                    // half the blast range R and then falls as 160 - 64·dist/R, reaching 96 at R.
                    // Example: R = 2560 and dist = 1920 give 128 - (122880 - 81920) / 2560 = 112.
                    int hitValue;
                    // 炮弹不在碰撞框内时按距离衰减
                    if (!GameUtil.inRect(posX, posY, boxX, boxY, boxW, boxH))
                    {
                        int blastRange = GameUtil.abs(getPartOffset(0, GameUtil.scratch)[0]) << 7;
                        target.getOffsets(0, 1, GameUtil.scratch);
                        int dx = target.posX - posX >> 3;
                        int dy = target.posY + (GameUtil.scratch[1] << 7) - posY >> 3;
                        // R is taken from part 0 of this shell's current frame, like the radius in
                        // tick. The offsets are divided by 8 before squaring and the root
                        // multiplied by 8, making the squared sum 64 times smaller; dist runs to
                        // the unit's posX and to posY plus the y offset from getOffsets(0, 1).
                        int dist = GameUtil.sqrt(dx * dx + dy * dy) << 3;
                        if (blastRange > 0 && dist > blastRange >> 1)
                        {
                            hitValue = 128 - ((dist << 6) - (blastRange << 5)) / blastRange;
                        }
                        else
                        {
                            hitValue = 128;
                        }
                    }
                    else
                    {
                        hitValue = 128;
                    }
                    switch (kind)
                    {
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 8: 
                        case 9: 
                            // Damage type -1 gets no hit bonus, 0 to 7 get getHitBonus with false,
                            // and any other value deals no damage.
                            switch (damageType)
                            {
                                case -1: 
                                    target.onAttacked(BattleUnit.calcDamage(owner, target, this, hitValue), (short)damageType, 0, owner, BattleUnit.rollCrit(owner));
                                    break;
                                case 0: 
                                case 1: 
                                case 2: 
                                case 3: 
                                case 4: 
                                case 5: 
                                case 6: 
                                case 7: 
                                    target.onAttacked(BattleUnit.calcDamage(owner, target, this, hitValue), (short)damageType, BattleUnit.getHitBonus(owner, target, false), owner, BattleUnit.rollCrit(owner));
                                    break;
                                default: 
                                    break;
                            }
                            break;
                        case 5: 
                            // Kind 5 damage follows the item: types 0 to 7 use calcDamage with
                            // getHitBonus(..., true), 11 and 12 deal effectValue directly, 25
                            // deals effectValue/128 of maxHp, and 14 calls onAttacked with 0
                            // damage. Example for 25: maxHp 1000 and effectValue 32 give 32000 >>
                            // 7 = 250.
                            switch (weaponSpec.type)
                            {
                                case 0: 
                                case 1: 
                                case 2: 
                                case 3: 
                                case 4: 
                                case 5: 
                                case 6: 
                                case 7: 
                                    target.onAttacked(BattleUnit.calcDamage(owner, target, this, hitValue), weaponSpec.type, BattleUnit.getHitBonus(owner, target, true), owner, BattleUnit.rollCrit(owner));
                                    break;
                                case 12: 
                                case 11: 
                                    target.onAttacked(weaponSpec.effectValue, weaponSpec.type, 0, owner, false);
                                    break;
                                case 25: 
                                    target.onAttacked((target.maxHp * weaponSpec.effectValue) >> 7, weaponSpec.type, 0, owner, false);
                                    break;
                                case 14: 
                                    target.onAttacked(0, weaponSpec.type, 0, owner, false);
                                    break;
                                default: 
                                    break;
                            }
                            break;
                        default: 
                            break;
                    }
                    // Knockback is skipped for unit type 3 and for units the hit has just
                    // destroyed.
                    if (target.unitType == 3)
                    {
                        new StringBuffer().append(target.label).append("是BOSS").toString();
                        continue;
                    }
                    if (target.state == 8)
                    {
                        new StringBuffer().append(target.label).append("已经死亡").toString();
                        continue;
                    }
                    short knockbackPower = 0;
                    // Skill knockback needs skillSlots and a slot index, so item shells with
                    // ownerSlot -1 have none. Buff 23 takes priority and uses entry [2] of the
                    // buff as the push length.
                    if (owner.skillSlots != null && ownerSlot >= 0)
                    {
                        knockbackPower = owner.skillSlots[ownerSlot].staticEntry.knockback;
                    }
                    if (owner.hasBuff((byte) 23))
                    {
                        target.maxSteps = (byte) owner.findBuff((byte) 23)[2];
                        target.setState((byte) 27);
                        new StringBuffer().append(target.label).append("(").append(target.posX).append(",").append(target.posY).append(")").append(":被击退").append(target.maxSteps).append(" (1)").toString();
                    }
                    else if (knockbackPower > 0)
                    {
                        target.maxSteps = (byte)knockbackPower;
                        target.setState((byte) 27);
                        new StringBuffer().append(target.label).append("(").append(target.posX).append(",").append(target.posY).append(")").append(":被击退").append(target.maxSteps).append(" (2)").toString();
                    }
                }
            }
        }
    }
    /**
     * Does nothing for shells, so the calls in tick have no effect here.
     */
    public final void setDirection(byte b)
    {
    }
    /**
     * State 0 is flight: sprites with more than one action show the action for the current
     * heading, one per 18° sector, while single-action sprites show action 0. Any other v starts
     * the explosion with action v - 1, and a kind 8 shell also asks DisasterManager to drop shells
     * over a strip around it.
     */
    public final void setState(byte v)
    {
        if (v == 0)
        {
            if (getActionCount() > 1)
            {
                int curSlotIdx = getActionIndex();
                // The frame index is saved so the animation continues at the same frame after the
                // action changes.
                short savedTemplate = frameIndex;
                int len = GameUtil.sqrt(velX * velX + velY * velY);
                if (len != 0)
                {
                    angle = GameUtil.angleFromVector(len, true, velX, velY);
                }
                // Action i covers headings from 18i - 9 up to 18i + 9; if the current action still
                // fits, nothing changes.
                if (angle < 18 * (curSlotIdx + 1) - 9 && angle >= 18 * curSlotIdx - 9)
                {
                    return;
                }
                else
                {
                    // Adding 9 centres the sectors before dividing by 18. Example: heading 100
                    // becomes 109, action 6 (99 to 117); heading 355 becomes 364, wrapped to 4,
                    // action 0.
                    angle += 9;
                    if (angle >= 360)
                    {
                        angle -= 360;
                    }
                    else if (angle < 0)
                    {
                        angle += 360;
                    }
                    setAction(angle / 18);
                    setFrameIndex(savedTemplate);
                }
            }
            else if (v != state)
            {
                // Single-action sprites only call setAction(0) when not already in the flight
                // state.
                setAction(v);
            }
        }
        else
        {
            setAction(v - 1);
            switch (kind)
            {
                case 8: 
                    // The strip is 2·scatter pixels wide and starts scatter pixels left of the
                    // shell, clamped to the map at 16 pixels per tile. Example: a 40-tile map is
                    // 640 pixels wide; a shell at x 620 with scatter 50 would start at 570, which
                    // exceeds 540 and is clamped to 540.
                    int randomStart = (posX >> 7) - scatter;
                    if (randomStart < 0)
                    {
                        randomStart = 0;
                    }
                    if (randomStart + (scatter << 1) > GameUtil.gameMap.mapWidth << 4)
                    {
                        randomStart = (GameUtil.gameMap.mapWidth << 4) - (scatter << 1);
                    }
                    new StringBuffer().append("1.randomStart:").append(randomStart).toString();
                    DisasterManager.getInstance().spawnShells(owner, burstCount, (byte)1, (byte)1, (byte) 0, scatter << 1, 50, 6400, 0, 2560, owner.subBulletGroup, owner.trailIdB, randomStart);
                    break;
            }
        }
        state = v;
    }
    /**
     * Advances the shell by one frame. It first records the position into the trail buffer; in
     * flight it then runs the eight substeps, and in states 1 to 18 it applies the explosion's
     * effects and advances its animation.
     */
    public final void tick()
    {
        if (hasTrail)
        {
            trailPositions[trailIndex][0] = posX;
            trailPositions[trailIndex][1] = posY;
            trailIndex++;
            if (trailIndex >= trailLength)
            {
                trailIndex = 0;
            }
        }
        switch (state)
        {
            case 0: 
                substep = 0;
                // Each substep checks in a fixed order: enemy shields, units, terrain, then an
                // interceptor's target; later checks only run while nothing was hit, and move
                // comes last so the next substep tests the new position.
                for (int step = 0; step < 1 << SUBSTEP_SHIFT; step++)
                {
                    // 检测护盾
                    byte shieldResult;
                    // The labelled block yields shieldResult: 2 for a type 0 shield, which removes
                    // this shell, 3 for a type 1 shield, which reflects it, and 0 when no shield
                    // applies or the shell pierces.
                    shieldCheck:
                    {
                        if (!engaged && !locked)
                        {
                            for (int shieldIndex = 0; shieldIndex < GameUtil.projectileCount; shieldIndex++)
                            {
                                // A shield counts when its owner is on another team, this shell's
                                // owner has a team of 0 or more, and the squared pixel distance is
                                // below the shield radius squared. Example: with radius 30, an
                                // offset of (29, 0) gives 841 < 900 and is caught, while (30, 0)
                                // is not.
                                if (((BattleUnit) GameUtil.projectiles[shieldIndex].owner).team != owner.team && owner.team >= 0 && GameUtil.abs(((posX >> 7) - (GameUtil.projectiles[shieldIndex].posX >> 7)) * ((posX >> 7) - (GameUtil.projectiles[shieldIndex].posX >> 7)) + ((posY >> 7) - (GameUtil.projectiles[shieldIndex].posY >> 7)) * ((posY >> 7) - (GameUtil.projectiles[shieldIndex].posY >> 7))) < GameUtil.projectiles[shieldIndex].radius * GameUtil.projectiles[shieldIndex].radius)
                                {
                                    // A piercing shell sets engaged and stops scanning, so it
                                    // passes this shield and every later one.
                                    if (pierce)
                                    {
                                        engaged = true;
                                        break;
                                    }
                                    // Both handled shield types take shieldDamage and set engaged;
                                    // any other type is passed over and the scan continues.
                                    switch (GameUtil.projectiles[shieldIndex].type)
                                    {
                                        case 0: 
                                            GameUtil.damageProjectile(shieldIndex, shieldDamage);
                                            EffectPool.create((byte)30, null, (byte)0, posX, posY, null, 0, 1, (byte)1);
                                            engaged = true;
                                            shieldResult = 2;
                                            break shieldCheck;
                                        case 1: 
                                            GameUtil.damageProjectile(shieldIndex, shieldDamage);
                                            engaged = true;
                                            shieldResult = 3;
                                            break shieldCheck;
                                        default: 
                                            break;
                                    }
                                }
                            }
                        }
                        shieldResult = 0;
                    }
                    hitResult = shieldResult;
                    // 检测玩家
                    if (hitResult == 0)
                    {
                        // Kinds 6 and 7, and kind 5 with unlisted weapon types, skip the unit
                        // test. hitResult is overwritten for every unit tested, so only a 1 ends
                        // the scan early.
                        int count = 0;
                        SceneActor[] units = null;
                        switch (kind)
                        {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 8: 
                            case 9: 
                                hitResult = 0;
                                for (int slot = 0; slot < 3; slot++)
                                {
                                    switch (slot)
                                    {
                                        case 0: 
                                            count = GameUtil.squadACount;
                                            units = GameUtil.squadA;
                                            break;
                                        case 1: 
                                            count = GameUtil.squadBCount;
                                            units = GameUtil.squadB;
                                            break;
                                        case 2: 
                                            count = GameUtil.squadCCount;
                                            units = GameUtil.squadC;
                                            break;
                                        default: 
                                            break;
                                    }
                                    for (int idx = 0; idx < count; idx++)
                                    {
                                        BattleUnit player = (BattleUnit)units[idx];
                                        if (friendlyFire || !friendlyFire && player.team != owner.team)
                                        {
                                            hitResult = collideVehicle(player);
                                        }
                                        if (hitResult == 1)
                                        {
                                            break;
                                        }
                                    }
                                    if (hitResult == 1)
                                    {
                                        break;
                                    }
                                }
                                break;
                            case 5: 
                                switch (weaponSpec.type)
                                {
                                    case 0: 
                                    case 1: 
                                    case 2: 
                                    case 3: 
                                    case 4: 
                                    case 5: 
                                    case 6: 
                                    case 7: 
                                    case 14: 
                                        hitResult = 0;
                                        for (int slot = 0; slot < 3; slot++)
                                        {
                                            switch (slot)
                                            {
                                                case 0: 
                                                    count = GameUtil.squadACount;
                                                    units = GameUtil.squadA;
                                                    break;
                                                case 1: 
                                                    count = GameUtil.squadBCount;
                                                    units = GameUtil.squadB;
                                                    break;
                                                case 2: 
                                                    count = GameUtil.squadCCount;
                                                    units = GameUtil.squadC;
                                                    break;
                                                default: 
                                                    break;
                                            }
                                            for (int idx = 0; idx < count; idx++)
                                            {
                                                BattleUnit player = (BattleUnit)units[idx];
                                                if (friendlyFire || !friendlyFire && player.team != owner.team)
                                                {
                                                    hitResult = collideVehicle(player);
                                                }
                                                if (hitResult == 1)
                                                {
                                                    break;
                                                }
                                            }
                                            if (hitResult == 1)
                                            {
                                                break;
                                            }
                                        }
                                        break;
                                    // Weapon types 9 to 12 and 25 test every unit regardless of
                                    // friendlyFire.
                                    case 9: 
                                    case 10: 
                                    case 11: 
                                    case 12: 
                                    case 25: 
                                        hitResult = 0;
                                        for (int slot = 0; slot < 3; slot++)
                                        {
                                            switch (slot)
                                            {
                                                case 0: 
                                                    count = GameUtil.squadACount;
                                                    units = GameUtil.squadA;
                                                    break;
                                                case 1: 
                                                    count = GameUtil.squadBCount;
                                                    units = GameUtil.squadB;
                                                    break;
                                                case 2: 
                                                    count = GameUtil.squadCCount;
                                                    units = GameUtil.squadC;
                                                    break;
                                                default: 
                                                    break;
                                            }
                                            for (int idx = 0; idx < count; idx++)
                                            {
                                                hitResult = collideVehicle((BattleUnit)units[idx]);
                                                if (hitResult == 1)
                                                {
                                                    break;
                                                }
                                            }
                                            if (hitResult == 1)
                                            {
                                                break;
                                            }
                                        }
                                        break;
                                    default: 
                                        break;
                                }
                                break;
                            default: 
                                break;
                        }
                    }
                    // Terrain is tested only when no shield or unit was hit.
                    if (hitResult == 0)
                    {
                        hitResult = collideTerrain(GameUtil.gameMap);
                    }
                    // 拦截炮弹接近目标炮弹时将其引爆
                    if (hitResult == 0 && kind == 9 && target != null)
                    {
                        // An interceptor within 10 pixels of the chased shell, squared distance
                        // under 100, starts that shell's explosion and removes itself. Example: 6
                        // and 7 pixels away gives 36 + 49 = 85, close enough.
                        int dx = target.posX - posX >> 7;
                        int dy = target.posY - posY >> 7;
                        if (dx * dx + dy * dy < 100)
                        {
                            ((Shell)target).setDirection(GameUtil.hitEvent);
                            ((Shell)target).setState((byte)((Shell)target).explosion);
                            hitResult = 2;
                            new StringBuffer().append("炮弹").append(((Shell)target).serial).append("被炮弹").append(serial).append("引爆").toString();
                        }
                    }
                    // A kind 6 shell is not simply removed: it returns to where this tick started
                    // and explodes, so the owner is later landed there.
                    if (hitResult == 2 && kind == 6)
                    {
                        posX = prevX;
                        posY = prevY;
                        hitResult = 1;
                    }
                    // Reaction: 1 starts the explosion state, 2 sets done, 3 reverses both
                    // velocity components and turns a kind 3 seeker into kind 1 and homing mode 3
                    // off, 4 reverses only velX.
                    switch (hitResult)
                    {
                        case 1: 
                            setDirection(GameUtil.hitEvent);
                            setState((byte)this.explosion);
                            break;
                        case 2: 
                            done = true;
                            break;
                        case 3: 
                            velX = -velX;
                            velY = -velY;
                            if (kind == 3)
                            {
                                kind = 1;
                            }
                            if (homingMode == 3)
                            {
                                homingMode = 0;
                            }
                            break;
                        case 4: 
                            velX = -velX;
                            break;
                        default: 
                            break;
                    }
                    // Once the explosion state has begun the remaining substeps are skipped.
                    if (this == null || state != 0)
                    {
                        return;
                    }
                    // A kind 7 bounce sets substep to 8, which stops further moves for the rest of
                    // this tick.
                    if (substep < 1 << SUBSTEP_SHIFT)
                    {
                        move();
                    }
                }
                return;
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
                // The explosion effects run on every tick in which getBoundsPart() is positive;
                // move runs afterwards in all cases to advance the animation.
                int numHits = getBoundsPart();
                if (numHits > 0)
                {
                    Shell shell = this;
                    new StringBuffer().append("炮弹").append(shell.serial).append("在").append(shell.posX >> 7).append(",").append(shell.posY >> 7).append("点爆炸(").append(shell.posX).append(",").append(shell.posY).append(")").toString();
                    new StringBuffer().append("炮弹类型:").append(shell.kind).toString();
                    GameUtil.explosionCount++;
                    shell.getPartOffset(0, GameUtil.scratch);
                    // Blast radius in pixels, the absolute x offset of part 0 of the current
                    // frame; damageNearby receives it in 1/128-pixel units.
                    int radius = GameUtil.abs(GameUtil.scratch[0]);
                    new StringBuffer().append("爆炸半径:").append(radius).toString();
                    // Kinds 1 to 4 and 9 destroy terrain and damage units, kind 5 follows its
                    // weapon type, kind 6 lands the owner; kind 8, whose shells were requested in
                    // setState, does neither here.
                    switch (kind)
                    {
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 9: 
                            destroyTerrain();
                            damageNearby(radius << 7);
                            break;
                        case 5: 
                            switch (weaponSpec.type)
                            {
                                case 0: 
                                case 1: 
                                case 2: 
                                case 3: 
                                case 4: 
                                case 5: 
                                case 6: 
                                case 7: 
                                    damageNearby(radius << 7);
                                    break;
                                // Types 9 and 10 deal no direct damage; they add a Projectile
                                // effect at the blast point, built with the item's level and 0 or
                                // 1 as its second argument.
                                case 9: 
                                {
                                    Projectile effect = new Projectile(GameUtil.defSprite, (byte)0, (byte)1, shell.owner, shell.posX, shell.posY, shell.weaponSpec.level);
                                    GameUtil.addEffect(effect);
                                    break;
                                }
                                case 10: 
                                {
                                    Projectile effect = new Projectile(GameUtil.defSprite, (byte)1, (byte)1, shell.owner, shell.posX, shell.posY, shell.weaponSpec.level);
                                    GameUtil.addEffect(effect);
                                    break;
                                }
                                case 25: 
                                    damageNearby(radius << 7);
                                    break;
                                case 14: 
                                case 11: 
                                case 12: 
                                    damageNearby(radius << 7);
                                    break;
                            }
                            break;

                        case 6: 
                            // 将所有者放到炮弹落点
                            owner.getHitBox(GameUtil.scratch);
                            // The owner is moved to the landing point at y = posY + h/2, h being
                            // its hit-box height, unhidden, and put into state 8 when its hp is 0
                            // or state 2 otherwise.
                            owner.moveTo(shell.posX, shell.posY - (GameUtil.scratch[3] >> 1) + GameUtil.scratch[3], true);
                            if (owner.getHp() == 0)
                            {
                                owner.setState((byte) 8);
                            }
                            else
                            {
                                owner.setState((byte) 2);
                            }
                            owner.hidden = false;
                            break;
                    }
                }
                move();
                break;
            default: 
                break;
        }
    }
    /**
     * Advances the shell by one substep in flight, or by one animation frame while exploding.
     */
    private void move()
    {
        switch (state)
        {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
                // Once exploding the trail is no longer recorded or drawn, and done is set when
                // advanceFrame reports the end of the animation.
                hasTrail = false;
                if (advanceFrame())
                {
                    done = true;
                }
                break;
            case 0: 
                // prevX and prevY keep the position at the start of the tick, where a kind 6 shell
                // returns if it leaves the map.
                if (substep == 0)
                {
                    prevX = posX;
                    prevY = posY;
                }
                // Substeps 0 to 6 only move; substep 7 moves too and then does the per-tick work,
                // so velocity changes made there take effect from the next tick.
                if (substep != (1 << SUBSTEP_SHIFT) - 1)
                {
                    exactX = exactX + (velX >> SUBSTEP_SHIFT);
                    exactY = exactY + (velY >> SUBSTEP_SHIFT);
                }
                else // 最后一个子步：处理追踪、分裂和重力
                {
                    exactX = exactX + (velX >> SUBSTEP_SHIFT);
                    exactY = exactY + (velY >> SUBSTEP_SHIFT);
                    // Refreshes the sprite action from the current velocity before stepX and stepY
                    // record it.
                    setState((byte)0);
                    stepX = velX;
                    stepY = velY;
                    switch (kind)
                    {
                        case 9: 
                            if (!hasTarget)
                            {
                                int enemyCount = 0;
                                SceneActor[] enemies = null;
                                // Interceptor acquisition scans the enemy squads' shots and takes
                                // the first in-flight, non-interceptor shell inside a 100-pixel
                                // square window that no shot of the owner already chases; the
                                // first match wins, not the nearest.
                                range = 12800; // 100*(1<<7)
                                for (int slot = 0; slot < 3; slot++)
                                {
                                    switch (slot)
                                    {
                                        case 0: 
                                            enemyCount = GameUtil.squadACount;
                                            enemies = GameUtil.squadA;
                                            break;
                                        case 1: 
                                            enemyCount = GameUtil.squadBCount;
                                            enemies = GameUtil.squadB;
                                            break;
                                        case 2: 
                                            enemyCount = GameUtil.squadCCount;
                                            enemies = GameUtil.squadC;
                                            break;
                                    }
                                    if (slot == owner.team)
                                    {
                                        continue;
                                    }
                                    for (int i = 0; i < enemyCount; i++)
                                    {
                                        BattleUnit enemy = (BattleUnit)enemies[i];
                                        for (int shellIdx = 0; shellIdx < enemy.shotTotal; shellIdx++)
                                        {
                                            Shell enemyShell = enemy.shots[shellIdx];
                                            int shellX = enemyShell.posX;
                                            int shellY = enemyShell.posY;
                                            boolean isFree = true;
                                            for (int k = 0; k < owner.shotTotal; k++)
                                            {
                                                if (owner.shots[k].target == enemyShell)
                                                {
                                                    isFree = false;
                                                    break;
                                                }
                                            }
                                            if (!isFree || enemyShell.state != 0 || enemyShell.kind == 9 || GameUtil.abs(shellX - posX) >= range || GameUtil.abs(shellY - posY) >= range)
                                            {
                                                continue;
                                            }
                                            target = enemyShell;
                                            hasTarget = true;
                                            new StringBuffer().append(owner.label).append("炮弹").append(serial).append("跟踪").append(enemyShell.owner.label).append("炮弹").append(enemyShell.serial).toString();
                                            break;
                                        }
                                        if (hasTarget)
                                        {
                                            break;
                                        }
                                    }
                                    if (hasTarget)
                                    {
                                        break;
                                    }
                                }
                                // With a target the interceptor switches to homing mode 3, keeping
                                // its current heading and a speed of shell speed >> 7, at least
                                // 20.
                                if (hasTarget) // 设置追踪速度
                                {
                                    int vx = this.velX;
                                    int vy = velY;
                                    int shellSpeedSq = vx * vx + vy * vy;
                                    homingMode = 3;
                                    int shellSpeed = GameUtil.sqrt(shellSpeedSq);
                                    homingSpeed = shellSpeed >> 7;
                                    if (homingSpeed < 20)
                                    {
                                        homingSpeed = 20;
                                    }
                                    angle = (short)GameUtil.angleFromVector(shellSpeed, true, vx, vy);
                                }
                            }
                            else if (target.state != 0 || ((Shell)target).done)
                            {
                                // An interceptor whose target is exploding or finished drops it
                                // and returns to ballistic flight.
                                homingMode = 0;
                                target = null;
                                hasTarget = false;
                            }
                            // Steering toward the target runs every tick, including the tick it
                            // was acquired.
                            if (hasTarget)
                            {
                                // 向目标转向，每步最多转 turnLimit 度
                                int turnLimit = 30;
                                int targetVecX = target.posX - posX;
                                int targetVecY = target.posY - posY;
                                int currVecX = velX;
                                int currVecY = velY;
                                byte targetQ = quadrant(targetVecX, targetVecY);
                                byte currQ = quadrant(currVecX, currVecY);
                                short cos30 = GameUtil.cos(30);
                                long targetDistSq = (long) targetVecX * targetVecX + (long) targetVecY * targetVecY;
                                long currSpeedSq = (long) currVecX * currVecX + (long) currVecY * currVecY;
                                long diffSq = (long) (targetVecX - currVecX) * (targetVecX - currVecX) + (long) (targetVecY - currVecY) * (targetVecY - currVecY);
                                // Lengths are computed as sqrt(x / 16) * 4, which equals sqrt(x)
                                // while keeping the value passed to sqrt 16 times smaller; a zero
                                // length becomes 1 so the division below cannot be by zero.
                                long targetLen = GameUtil.sqrt((int)(targetDistSq >> 4)) << 2;
                                long currLen = GameUtil.sqrt((int)(currSpeedSq >> 4)) << 2;
                                if (targetLen == 0L)
                                {
                                    targetLen = 1L;
                                }
                                if (currLen == 0L)
                                {
                                    currLen = 1L;
                                }
                                // Law of cosines: (|t|² + |v|² - |t - v|²) / (2|t||v|) is the
                                // cosine between the target direction and the velocity, scaled
                                // here by 128. Example: perpendicular vectors give 0, aligned ones
                                // about 128.
                                int cosAngle = (int)((targetDistSq + currSpeedSq - diffSq << 7) / (2L * targetLen * currLen));
                                // Steering speed falls with the angle off target: 30 when aligned
                                // (cosAngle 128), 15 at right angles, 0 when facing directly away.
                                int newSpeed = 30 * (cosAngle + 128) >> 8;
                                // turnLimit starts at 30 degrees; when cosAngle << 7 exceeds
                                // cos(30) it is recomputed from cosAngle with angleFromVector.
                                if (cosAngle << 7 > cos30)
                                {
                                    turnLimit = 90 - GameUtil.angleFromVector(256, true, cosAngle, GameUtil.sqrt((256 << 8) - cosAngle * cosAngle));
                                }
                                // Turn and speed travel in one int, turn << 16 in the upper half
                                // and speed in the lower. Example: turnLimit 30 and speed 20 give
                                // -(30 << 16) | 20 = 0xFFE20014, which unpacks by >> 16 to -30 and
                                // by & 0xffff to 20. The speed must stay within 0 to 65535.
                                int packedTurn; // 高16位为转角，低16位为速度
                                // Sign of the turn: in the same quadrant, isBetterAngle tells
                                // whether the target is further along than the velocity, giving a
                                // positive turn, or not, giving a negative one.
                                if (targetQ == currQ)
                                {
                                    if (!isBetterAngle(targetVecX, targetVecY, currVecX, currVecY))
                                    {
                                        packedTurn = -(turnLimit << 16) | newSpeed;
                                    }
                                    else
                                    {
                                        packedTurn = (turnLimit << 16) | newSpeed;
                                    }
                                }
                                else if (GameUtil.abs(targetQ - currQ) == 2)
                                {
                                    // In opposite quadrants the target is compared with the
                                    // reversed velocity, which gives the opposite sign.
                                    if (isBetterAngle(targetVecX, targetVecY, -currVecX, -currVecY))
                                    {
                                        packedTurn = -(turnLimit << 16) | newSpeed;
                                    }
                                    else
                                    {
                                        packedTurn = (turnLimit << 16) | newSpeed;
                                    }
                                }
                                else
                                {
                                    // In adjacent quadrants the turn is negative when the
                                    // velocity's quadrant is the one after the target's (2 after
                                    // 1, 3 after 2, 4 after 3, 1 after 4) and positive otherwise.
                                    switch (targetQ)
                                    {
                                        case 1: 
                                            if (currQ == 2)
                                            {
                                                packedTurn = -(turnLimit << 16) | newSpeed;
                                            }
                                            else
                                            {
                                                packedTurn = (turnLimit << 16) | newSpeed;
                                            }
                                            break;
                                        case 2: 
                                            if (currQ == 3)
                                            {
                                                packedTurn = -(turnLimit << 16) | newSpeed;
                                            }
                                            else
                                            {
                                                packedTurn = (turnLimit << 16) | newSpeed;
                                            }
                                            break;
                                        case 3: 
                                            if (currQ == 4)
                                            {
                                                packedTurn = -(turnLimit << 16) | newSpeed;
                                            }
                                            else
                                            {
                                                packedTurn = (turnLimit << 16) | newSpeed;
                                            }
                                            break;
                                        case 4: 
                                            if (currQ == 1)
                                            {
                                                packedTurn = -(turnLimit << 16) | newSpeed;
                                            }
                                            else
                                            {
                                                packedTurn = (turnLimit << 16) | newSpeed;
                                            }
                                            break;
                                        default: 
                                            packedTurn = 0;
                                            break;
                                    }
                                }
                                int turn = packedTurn >> 16;
                                homingSpeed = packedTurn & 0xffff;
                                // The heading is wrapped back toward 0 to 360 before the velocity
                                // is rebuilt as homingSpeed * cos >> 7 and homingSpeed * sin >> 7.
                                angle = angle + turn;
                                if (angle < 0)
                                {
                                    angle = 360 + angle;
                                }
                                else if (angle > 360)
                                {
                                    angle -= 360;
                                }
                                velX = (homingSpeed * GameUtil.cos(angle)) >> 7;
                                velY = (homingSpeed * GameUtil.sin(angle)) >> 7;
                            }

                            break;
                        // Kind 6 carries its owner: the owner is kept at the shell's position,
                        // hidden and in state 3, until the explosion lands it.
                        case 6: 
                            owner.posX = this.posX;
                            owner.posY = this.posY;
                            owner.hidden = true;
                            owner.setState((byte) 3);
                            break;
                        // Kinds 2 and 4 split once the shell is falling and flightSteps has
                        // reached 3 since it last rose; spawnSubShells sets done.
                        case 2: 
                            if (velY < 0)
                            {
                                flightSteps = 0;
                            }
                            if (tracking && velY > 0 && flightSteps >= 3)
                            {
                                spawnSubShells();
                            }
                            break;
                        case 4: 
                            if (velY < 0)
                            {
                                flightSteps = 0;
                            }
                            if (tracking && velY > 0 && flightSteps >= 3)
                            {
                                spawnSubShells();
                            }
                            break;
                        // Kind 3 falls back to an ordinary shell when its target is destroyed;
                        // otherwise, while falling and after its first tick, it searches each tick
                        // until findTarget succeeds and then flies in homing mode 3 on the
                        // velocity findTarget gave it.
                        case 3: 
                            if (target != null && target.state == 8)
                            {
                                // 目标死亡，退化为普通炮弹
                                kind = 1;
                                homingMode = 0;
                                break;
                            }
                            if (tracking && !hasTarget && velY > 0 && flightSteps >= 1)
                            {
                                findTarget();
                            }
                            if (hasTarget)
                            {
                                homingMode = 3;
                            }
                            break;
                        // Kind 5 seeks like kind 3 but only while tracking is set, and on a
                        // destroyed target it stops tracking instead of changing kind.
                        case 5: 
                            if (tracking)
                            {
                                if (target != null && target.state == 8)
                                {
                                    // 目标死亡，停止跟踪
                                    tracking = false;
                                    homingMode = 0;
                                    break;
                                }
                                if (tracking && !hasTarget && velY > 0 && flightSteps >= 1)
                                {
                                    findTarget();
                                }
                                if (hasTarget)
                                {
                                    homingMode = 3;
                                }
                            }
                            break;
                    }
                    // Gravity and wind are added once per tick, except in homing modes 3 and 4.
                    switch (homingMode)
                    {
                        case 3: 
                        case 4: 
                            break;
                        default: 
                            velY += GameUtil.gravity;
                            velX += GameUtil.windPower;
                            break;
                    }
                    flightSteps++;
                }
                // Path modes 1 and 2 are applied on every substep, with 1280 and the substep shift
                // passed to the GameUtil helper.
                if (homingMode == 1)
                {
                    GameUtil.updateShellSway(1280, this, SUBSTEP_SHIFT);
                }
                else if (homingMode == 2)
                {
                    GameUtil.updateShellPath(1280, this, SUBSTEP_SHIFT);
                }

                // 应用偏移量
                posX = exactX + offsetX;
                posY = exactY + offsetY;

                // The sprite animation advances once per tick, on the first substep.
                if (substep == 0)
                {
                    nextFrame();

                }
                substep++;
                return;
            default: 
                break;
        }
    }
}
