/**
 * Picks and launches a disaster each turn as a singleton. rollDisaster draws a weighted type from
 * the seeded generator, and forces it to 0 unless at least two squads each have a unit whose state
 * is not 8 and battleTurn has reached minRound. It then builds GameUtil.currentUnit from a stored
 * template if needed, and for types 1 to 4 aims at a random squad unit and calls spawnShells.
 * spawnShells appends shells to the unit's shots array and places each one through
 * computePosition. computePosition keeps its chosen base X in the baseX field, so later shells
 * share the first shell's range. Shell positions are fixed-point, map units shifted left by 7
 * bits.
 */
public final class DisasterManager {

    public static final int[] initialCounts = new int[]{5000, 0, 0, 0, 0};
    public static final int[] defaultWeights = new int[]{3800, 300, 300, 300, 300};
    // 各天灾类型的抽取权重
    public static int[] weightTable = new int[]{3800, 300, 300, 300, 300};
    // 天灾部队的等级
    public short level = 5;
    // 当前天灾类型；0无
    public byte kind = 2;
    /**
     * Upper bound of the roll; the weight table also sums to 5000 (3800 + 4 * 300), so a roll that
     * walks past every weight yields type 0.
     */
    private static int maxRoll = 5000;
    // 已过去多少轮次后才开始产生天灾事件
    private static int minRound = 3;
    /**
     * Base X in map units, chosen when computePosition gets index 0 and reused for later indices
     * and by spawnShells when it places the first shell.
     */
    private int baseX = 0;
    private static DisasterManager instance;

    private DisasterManager() {
    }

    /**
     * Adds count shells after any shots the unit already has. For example, with 5 existing and
     * count 3, startIndex is 5, shotTotal becomes 8, and a larger array is allocated only if the
     * old one is shorter than 8.
     */
    public final void spawnShells(BattleUnit unit, int count, byte projectileType,
            byte flyMode, byte itemKind, int rangeX, int rangeY, int spacing,
            int velX, int velZ, int bulletGroup, int trailId, int startX) {
        int startIndex = 0;
        if (unit.shots == null) {
            unit.shots = new Shell[count];
            unit.shotTotal = count;
        } else {
            startIndex = unit.shotTotal;
            unit.shotTotal += count;
            if (unit.shotTotal > unit.shots.length) {
                Shell[] grown = new Shell[unit.shotTotal];
                System.arraycopy(unit.shots, 0, grown, 0, unit.shots.length);
                unit.shots = grown;
            }
        }
        boolean hasTrail = false;
        String extraInfo = null;
        // A negative trailId leaves hasTrail false; every call in rollDisaster passes -1.
        if (trailId >= 0) {
            hasTrail = true;
            unit.trailIdA = (short) trailId;
            unit.updateTrails();
        }

        switch (flyMode) {
            default:
                break;
            case 1:
                // i - startIndex restarts at 0 for each call, so the first new shell makes
                // computePosition choose a new baseX.
                for (int i = startIndex; i < unit.shotTotal; i++) {
                    extraInfo = new StringBuffer().append("2.randomStart:").append(startX).toString();
                    computePosition(GameUtil.spawnPos, (byte) 1, rangeX, rangeY, i - startIndex, spacing, startX);
                    Shell shell = Shell.launch(unit, bulletGroup, GameUtil.spawnPos[0], GameUtil.spawnPos[1], velX, 2560, 0, hasTrail, unit.trailIdA, unit.trailIdB, 0, false, false, 0);
                    unit.shots[i] = shell;
                    shell.setState((byte) 0);
                    shell.kind = 1;
                    shell.homingMode = 3;
                    // Shells take the unit's subExplosion, or its main explosion when typeCode is
                    // 6.
                    if (unit.typeCode != 6) {
                        shell.explosion = unit.subExplosion;
                    } else {
                        shell.explosion = unit.explosion;
                    }
                }
                break;
            case 2:
                // Item shells carry a weapon stack built from the item id that getItemId maps from
                // itemKind.
                unit.mode = 2;
                unit.weapon = Inventory.getInstance().createStack(getItemId(itemKind), 0);

                for (int i = startIndex; i < unit.shotTotal; i++) {
                    computePosition(GameUtil.spawnPos, (byte) 1, rangeX, rangeY, i - startIndex, spacing, startX);
                    unit.shots[i] = Shell.launchItem(unit, GameUtil.bulletModelSprite, GameUtil.spawnPos[0], GameUtil.spawnPos[1], velX, 2560, 0, hasTrail, unit.trailIdB, unit.weapon, false, 0);
                    Shell shell = unit.shots[i];
                    shell.kind = 5;
                    shell.locked = true;
                    shell.homingMode = 3;
                    // When the group's sequence transform is 0, the shell uses the rocket sprite
                    // with three parts from groups bulletGroup to bulletGroup + 2; otherwise it
                    // uses one part on the bullet model.
                    if (GameUtil.bulletSprite.getSequenceTransform(bulletGroup) == 0) {
                        shell.init(GameUtil.rocketSprite, 0);
                        shell.setPartSprite(0, GameUtil.bulletSprite, bulletGroup);
                        shell.setPartSprite(1, GameUtil.bulletSprite, bulletGroup + 1);
                        shell.setPartSprite(2, GameUtil.bulletSprite, bulletGroup + 2);
                    } else {
                        shell.init(GameUtil.bulletModelSprite, 0);
                        shell.setPartSprite(0, GameUtil.bulletSprite, bulletGroup);
                    }
                }
                break;
        }

        // On a fresh batch the first shell is moved to the middle of the range, 10 units up: baseX
        // 300 and rangeX 200 give 300 * 128 + 200 * 64 = 51200, which is X 400 in map units, and
        // -1280 is -10.
        if (startIndex == 0) {
            unit.shots[0].posX = (baseX << 7) + (rangeX << 7 >> 1);
            unit.shots[0].exactX = unit.shots[0].posX;
            unit.shots[0].posY = -1280;
            unit.shots[0].exactY = unit.shots[0].posY;
        }

    }

    public static DisasterManager getInstance() {
        if (instance == null) {
            instance = new DisasterManager();
        }

        return instance;
    }

    /**
     * Kinds 0 to 7 map to items 90 to 97 and kinds 9 to 12 to items 98 to 101; kind 8 and any
     * other value give 0.
     */
    public static int getItemId(byte kind) {
        int itemId = 0;
        switch (kind) {
            default:
                break;
            case 0:
                itemId = 90;
                break;
            case 1:
                itemId = 91;
                break;
            case 2:
                itemId = 92;
                break;
            case 3:
                itemId = 93;
                break;
            case 4:
                itemId = 94;
                break;
            case 5:
                itemId = 95;
                break;
            case 6:
                itemId = 96;
                break;
            case 7:
                itemId = 97;
                break;
            case 9:
                itemId = 98;
                break;
            case 10:
                itemId = 99;
                break;
            case 11:
                itemId = 100;
                break;
            case 12:
                itemId = 101;
        }

        return itemId;
    }

    private void computePosition(int[] outPos, byte mode, int rangeX, int rangeY, int index, int spacing, int startX) {
        String str = null;
        // Captured before a negative startX is replaced by the default bound, so -1 both asks for
        // a random base and sets the lower bound to 100 or 20 depending on wind.
        boolean randomStart = startX < 0;
        switch (mode) {
            default:
                break;
            case 0:
                if (index == 0) {
                    // Negative wind uses a lower bound of 100 and an upper bound of map width * 16
                    // - 20 - rangeX; otherwise the bounds are 20 and map width * 16 - 100 -
                    // rangeX.
                    if (GameUtil.windPower < 0) {
                        int minX = 100;
                        if (startX < 0) {
                            startX = minX;
                        }

                        // For a 64-wide map and rangeX 200 the upper bound is 1024 - 20 - 200 =
                        // 804.
                        int maxX = (GameUtil.gameMap.mapWidth << 4) - 20 - rangeX;
                        str = new StringBuffer().append("产生随机数1:").append(GameUtil.getSeed()).toString();
                        baseX = GameUtil.seededRandom(startX, maxX);
                    } else {
                        int minX = 20;
                        if (startX < 0) {
                            startX = minX;
                        }

                        if (randomStart) {
                            int maxX = (GameUtil.gameMap.mapWidth << 4) - 100 - rangeX;
                            str = new StringBuffer().append("产生随机数2:").append(GameUtil.getSeed()).toString();
                            baseX = GameUtil.seededRandom(startX, maxX);
                        } else {
                            baseX = startX;
                        }
                    }
                }

                // Mode 0 lines shells up on the ground: X is the scaled base plus index * spacing,
                // already in fixed-point.
                outPos[0] = (baseX << 7) + index * spacing;
                outPos[1] = 0;
                break;
            case 1:
                // Mode 1 picks baseX only for index 0, and in both wind cases keeps a non-negative
                // startX as the exact base.
                if (index == 0) {
                    if (GameUtil.windPower < 0) {
                        int minX = 100;
                        if (startX < 0) {
                            startX = minX;
                        }

                        if (randomStart) {
                            int maxX = (GameUtil.gameMap.mapWidth << 4) - 20 - rangeX;
                            str = new StringBuffer().append("产生随机数3:").append(GameUtil.getSeed()).toString();
                            baseX = GameUtil.seededRandom(startX, maxX);
                        } else {
                            baseX = startX;
                        }
                    } else {
                        int minX = 20;
                        if (startX < 0) {
                            startX = minX;
                        }

                        if (randomStart) {
                            int maxX = (GameUtil.gameMap.mapWidth << 4) - 100 - rangeX;
                            str = new StringBuffer().append("产生随机数4:").append(GameUtil.getSeed()).toString();
                            baseX = GameUtil.seededRandom(startX, maxX);
                        } else {
                            baseX = startX;
                        }
                    }
                }

                str = new StringBuffer().append("随机范围:").append(baseX).append("~").append(baseX + rangeX).toString();
                str = new StringBuffer().append("产生随机数5:").append(GameUtil.getSeed()).toString();
                // Each shell gets its own X drawn in [baseX, baseX + rangeX] and a Y up to rangeY
                // above 0, both shifted into fixed-point.
                outPos[0] = GameUtil.seededRandom(baseX, baseX + rangeX) << 7;
                str = new StringBuffer().append("随机结果:").append(outPos[0] >> 7).toString();
                str = new StringBuffer().append("产生随机数6:").append(GameUtil.getSeed()).toString();
                outPos[1] = -(GameUtil.seededRandom(0, rangeY) << 7);
                break;
            case 2:
                if (GameUtil.windPower < 0) {
                    int minX = 100;
                    if (startX < 0) {
                        startX = minX;
                    }

                    str = new StringBuffer().append("产生随机数7:").append(GameUtil.getSeed()).toString();
                    outPos[0] = GameUtil.seededRandom(startX, 20) << 7;
                } else {
                    int minX = 20;
                    if (startX < 0) {
                        startX = minX;
                    }

                    str = new StringBuffer().append("产生随机数8:").append(GameUtil.getSeed()).toString();
                    outPos[0] = GameUtil.seededRandom(startX, 100) << 7;
                }

                str = new StringBuffer().append("产生随机数9:").append(GameUtil.getSeed()).toString();
                outPos[1] = -(GameUtil.seededRandom(0, rangeY) << 7);
        }

    }

    /**
     * Draws a 1-based index over squadTotal and walks squads A, B and C in order. With counts 3, 2
     * and 4, a draw of 5 becomes index 4, which falls in B as squadB[1]. Positions are shifted
     * back from fixed-point to map units.
     */
    private static void computeUnitPos(int[] outPos, int unitId) {
        int unitIndex = GameUtil.seededRandom(1, GameUtil.squadTotal);
        // A draw of 0 leaves outPos untouched, so the caller reads whatever GameUtil.spawnPos
        // already held.
        if (unitIndex > 0) {
            --unitIndex;
            if (unitIndex < GameUtil.squadACount) {
                outPos[0] = GameUtil.squadA[unitIndex].posX >> 7;
                outPos[1] = GameUtil.squadA[unitIndex].posY >> 7;
            } else if (unitIndex < GameUtil.squadACount + GameUtil.squadBCount) {
                outPos[0] = GameUtil.squadB[unitIndex - GameUtil.squadACount].posX >> 7;
                outPos[1] = GameUtil.squadB[unitIndex - GameUtil.squadACount].posY >> 7;
            } else if (unitIndex < GameUtil.squadACount + GameUtil.squadBCount + GameUtil.squadCCount) {
                outPos[0] = GameUtil.squadC[unitIndex - GameUtil.squadACount - GameUtil.squadBCount].posX >> 7;
                outPos[1] = GameUtil.squadC[unitIndex - GameUtil.squadACount - GameUtil.squadBCount].posY >> 7;
            }

            // The target X is moved 100 to the left and held at 0 or more.
            outPos[0] -= 100;
            if (outPos[0] < 0) {
                outPos[0] = 0;
            }
        }

    }

    public final void rollDisaster() {
        String str = null;
        // The roll is drawn on every call, before any check that may force the type to 0.
        int roll = GameUtil.seededRandom(0, maxRoll);

        SceneActor[] units = null;
        int unitCount = 0;
        int teamsAlive = 0;

        // Counts squads that still have at least one unit not in state 8; the inner break stops
        // after the first such unit, so each squad adds at most 1.
        for (int j = 0; j < 3; j++) {
            switch (j) {
                case 0:
                    unitCount = GameUtil.squadACount;
                    units = GameUtil.squadA;
                    break;
                case 1:
                    unitCount = GameUtil.squadBCount;
                    units = GameUtil.squadB;
                    break;
                case 2:
                    unitCount = GameUtil.squadCCount;
                    units = GameUtil.squadC;
            }

            for (int n = 0; n < unitCount; n++) {
                if (((BattleUnit) units[n]).state != 8) {
                    ++teamsAlive;
                    break;
                }
            }
        }

        byte selected;
        if (teamsAlive > 1) {
            // 按权重抽取天灾类型，超出权重总和时为0
            int index = 0;
            // Walks the weights, subtracting each from the roll: 4000 is not below 3800, leaving
            // 200, which is below 300 and so selects type 1.
            while (true) {
                if (index >= weightTable.length) {
                    selected = 0;
                    break;
                }
                if (roll < weightTable[index]) {
                    selected = (byte) index;
                    break;
                }

                roll -= weightTable[index];
                index++;
            }
        } else {
            selected = 0;
        }

        kind = selected;
        str = new StringBuffer().append("天灾类型:").append(kind).toString();
        // Before minRound turns no disaster happens, but the type is still rolled and stored
        // first.
        if (GameUtil.battleTurn < minRound) {
            kind = 0;
        }

        byte type = kind;
        // The disaster unit is built once from the slot-store template at level; the template is
        // released after its data is copied in.
        if (GameUtil.currentUnit == null) {
            GameUtil.currentUnit = new BattleUnit((byte) 6);
            EnemyTemplate template = (EnemyTemplate) SlotStore.getInstance().getEntry((byte) 1, 1, true);
            GameUtil.currentUnit.initFromTemplate(template, level);
            template.release(true);
        }

        switch (type) {
            default:
                break;
            case 1: {
                // Type 1 equips the unit's first equipment as its only skill slot before the
                // shells are launched.
                EquipmentItem equip = GameUtil.currentUnit.selectEquip(0);
                GameUtil.currentUnit.skillSlots = new EquipmentItem[1];
                GameUtil.currentUnit.skillSlots[0] = equip;
                GameUtil.currentUnit.equip(equip, true);
                computeUnitPos(GameUtil.spawnPos, 200);
                int baseX = GameUtil.spawnPos[0];
                // The spread grows with the target's height: Y 400 gives step 20 and spread 60.
                int step = GameUtil.spawnPos[1] / 20;
                int spread = step * 3;
                int speedX;
                int startX;
                // Near the left edge (X below 100) shells start to the right and fly left; near
                // the right edge they start to the left and fly right. Elsewhere wind decides,
                // with windPower 0 or less counting as leftward. The start is clamped to the map.
                if (baseX < 100) {
                    speedX = -384;
                    startX = baseX + spread;
                    if (startX > (GameUtil.gameMap.mapWidth << 4) - 1) {
                        startX = (GameUtil.gameMap.mapWidth << 4) - 1;
                    }
                } else if (baseX > (GameUtil.gameMap.mapWidth << 4) - 200) {
                    speedX = 384;
                    startX = baseX - spread;
                    if (startX < 0) {
                        startX = 0;
                    }
                } else if (GameUtil.windPower <= 0) {
                    speedX = -384;
                    startX = baseX + spread;
                    if (startX > (GameUtil.gameMap.mapWidth << 4) - 1) {
                        startX = (GameUtil.gameMap.mapWidth << 4) - 1;
                    }
                } else {
                    speedX = 384;
                    startX = baseX - spread;
                    if (startX < 0) {
                        startX = 0;
                    }
                }

                spawnShells(GameUtil.currentUnit, 5, (byte) 1, (byte) 1, (byte) 0, 200, 100, 0, speedX, 2560, 102, -1, startX);
                // Leftward shells get transform 2; the loop covers every shot the unit holds, not
                // only the five just added.
                if (speedX < 0) {
                    for (int n = 0; n < GameUtil.currentUnit.shotTotal; ++n) {
                        GameUtil.currentUnit.shots[n].setTransform((byte) 2);
                    }
                }

                equip.release();
                break;
            }
            case 2: {
                str = new StringBuffer().append("产生随机数10:").append(GameUtil.getSeed()).toString();
                // Type 2 launches 2 to 5 item shells of kind 12 (item 101) around the target.
                int count = GameUtil.seededRandom(2, 5);
                computeUnitPos(GameUtil.spawnPos, 200);
                int startX = GameUtil.spawnPos[0];
                spawnShells(GameUtil.currentUnit, count, (byte) 1, (byte) 2, (byte) 12, 200, 100, 6400, 0, 2560, 105, -1, startX);
                Shell[] shells;
                if ((shells = GameUtil.currentUnit.shots) != null) {
                    for (int n = 0; n < shells.length; ++n) {
                        if (shells[n] != null) {
                            str = new StringBuffer().append("产生随机数11:").append(GameUtil.getSeed()).toString();
                            // Shift binds looser than +, so the range is (level + 10) * 2 to
                            // (level + 20) * 4: level 5 gives 30 to 100.
                            shells[n].weaponSpec.effectValue =
                                    (short) (GameUtil.seededRandom(GameUtil.currentUnit.level + 10 << 1, GameUtil.currentUnit.level + 20 << 2));
                        }
                    }
                }
                break;
            }
            case 3: {
                computeUnitPos(GameUtil.spawnPos, 200);
                int startX = GameUtil.spawnPos[0];
                // Type 3 uses a wider, taller area (300 by 500) and eight shells of item kind 3.
                spawnShells(GameUtil.currentUnit, 8, (byte) 1, (byte) 2, (byte) 3, 300, 500, 6400, 0, 2560, 103, -1, startX);
                break;
            }
            case 4: {
                computeUnitPos(GameUtil.spawnPos, 200);
                int startX = GameUtil.spawnPos[0];
                // Type 4 launches five item-kind-0 shells over the same 200 by 100 area as type 1.
                spawnShells(GameUtil.currentUnit, 5, (byte) 1, (byte) 2, (byte) 0, 200, 100, 6400, 0, 2560, 104, -1, startX);
                break;
            }
        }

        if (GameUtil.currentUnit != null) {
            GameUtil.currentUnit.displayOffset = -10;
        }

    }
}
