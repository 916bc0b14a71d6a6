/*
 * Holds the player's character data as one shared instance: attributes, computed stats,
 * currencies, win record, energy, countdown timers, ten upgrade slots and a six-item shop.
 * loadState reads the server record in a fixed order, then the shop and slots, and finishes with
 * recalculateStats(7) and refreshOwned. recalculateStats combines slot stats, attribute points,
 * level and equipped items into the stats array read by getComputedStat and getBonusValue. Buying,
 * clearing slots and refunding points re-run parts of it. tickTimers advances the main, short and
 * extra countdowns and sends a server request when one of them ends.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PlayerState {
    public int itemCount;
    public int skillCount;
    public RecordData[] items;
    public RecordData[] skills;
    public int attackBonus;
    public int guardBonus;
    public int strengthPoints;
    public int endurancePoints;
    public int vitalityPoints;

    short dexterity;

    short defense;

    /**
     * Set by refreshOwned when any of the first slotCount slots is empty.
     */
    boolean emptySlotFlag;
    short mapId;

    int startX;
    int startY;
    short stackLimit;
    int winCount;
    int lossCount;
    int gold;
    int drawCount;
    int supplies;
    /**
     * Wins in hundredths of a percent, from 0 to 10000; see computeWinRate.
     */
    int winRate;

    int energy;
    int hp;
    short remainingPoints;
    short agility;
    short strength;
    int speedStat;
    int levelExp;
    /**
     * Number of usable slots: level / 5, capped at 10, set by updateSlotCount.
     */
    private int slotCount;
    int exp;
    /**
     * Energy before the last adjustEnergy call, so hasEnergy still reports true on the call that
     * drains it.
     */
    int previousEnergy;
    int reserve;
    /**
     * loadState writes hair, face and shield values into this profile; level, side and shieldValue
     * are read back from it.
     */
    BattleUnit profile;
    private static PlayerState instance = null;
    private int hourMark;
    /**
     * Greater than zero while extraTimer runs; tickTimers sets it back to 0 when that timer
     * reaches zero.
     */
    byte hasExtraTimer;
    CountdownTimer extraTimer;
    int maxValue;
    /**
     * adjustEnergy and loadState keep this at or below maxValue - reserve.
     */
    int recoverable;
    /**
     * 2 to 5 mark the current short-timer stage; -1 means 7200 or more has elapsed and shortTimer
     * is no longer ticked.
     */
    byte timerState;
    CountdownTimer shortTimer;
    private CountdownTimer mainTimer;
    /**
     * All ten slots feed baseStats, but only the first slotCount count for owned and
     * emptySlotFlag.
     */
    private UpgradeEntry[] slots;
    private UpgradeEntry[] shopItems;
    CountdownTimer cooldown;
    /**
     * equipBonus has 17 entries summed from equipped items; stats and baseStats have 32 entries
     * each.
     */
    private short[] equipBonus;
    private short[] stats;
    private short[] baseStats;
    private boolean[] owned;
    private int lifeBonus;

    public PlayerState() {
        owned = new boolean[6];
        emptySlotFlag = false;
        itemCount = 0;
        skillCount = 0;
        profile = null;
        slots = new UpgradeEntry[10];
        shopItems = new UpgradeEntry[6];
        skills = new RecordData[GameUtil.recordLimit];
        items = new RecordData[GameUtil.slotLimit];
    }

    /**
     * Caps the total at 99999999, the largest eight-digit value.
     */
    public final void addSupplies(int amount) {
        supplies += amount;
        if (supplies > 99999999) {
            supplies = 99999999;
        }
    }

    public final void addGold(int amount) {
        gold += amount;
        if (gold > 99999999) {
            gold = 99999999;
        }
    }

    /**
     * Stores the shop's own UpgradeEntry object in the first empty slot and charges its price. It
     * then reruns the equipment and slot parts of recalculateStats, where bit 2 can add bit 4, and
     * refreshes owned.
     */
    public final void buyItem(int index) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                slots[slot] = shopItems[index];
                break;
            }
        }

        gold -= shopItems[index].getPrice();
        recalculateStats(3);
        refreshOwned();
    }

    /**
     * Adding only happens while recoverable is below maxValue - reserve. Energy rises by the full
     * amount and only recoverable is capped. Example: max 100, reserve 20, recoverable 70, add 15
     * gives energy +15 and recoverable 85, capped to 80. Subtracting floors energy at 0, and
     * reaching 0 by either path calls removeClosedEntries.
     */
    public final void adjustEnergy(boolean add, int amount) {
        previousEnergy = energy;
        if (add) {
            if (recoverable < maxValue - reserve) {
                energy += amount;
                recoverable += amount;
                if (recoverable > maxValue - reserve) {
                    recoverable = maxValue - reserve;
                }
            }
        } else {
            energy -= amount;
            if (energy < 0) {
                energy = 0;
            }
        }

        if (energy == 0) {
            GameCanvas.getInstance().removeClosedEntries();
        }

    }

    public final void addHp(boolean add, int value) {
        hp += value;
        // stats[11] is the hp cap built by recalculateStats; hp is never lowered here.
        short cap = stats[11];
        if (hp > cap) {
            hp = cap;
        }

        GameCanvas.getInstance().gameScreen.refresh();
    }

    /**
     * Moves up to points from strength (0), endurance (1) or vitality (2) back to remainingPoints.
     * Asking for at least what was spent refunds all of it. Example: strengthPoints 4 and points 6
     * give remainingPoints +4 and strength 0. Any other attribute value changes nothing, but the
     * stats are still recalculated with bits 1 and 4.
     */
    public final void refundAttributePoints(int attribute, int points) {
        switch (attribute) {
            case 0:
                if (strengthPoints > points) {
                    strengthPoints -= points;
                    remainingPoints += points;
                } else {
                    remainingPoints += strengthPoints;
                    strengthPoints = 0;
                }
                break;
            case 1:
                if (endurancePoints > points) {
                    endurancePoints -= points;
                    remainingPoints += points;
                } else {
                    remainingPoints += endurancePoints;
                    endurancePoints = 0;
                }
                break;
            case 2:
                if (vitalityPoints > points) {
                    vitalityPoints -= points;
                    remainingPoints += points;
                } else {
                    remainingPoints += vitalityPoints;
                    vitalityPoints = 0;
                }
        }

        recalculateStats(5);
    }

    public final void removeItem(int id) {
        boolean found = false;
        if (items != null && itemCount > 0) {
            // entries after the matching one are shifted down by one
            for (int i = 0; i < itemCount; ++i) {
                if (found) {
                    items[i - 1] = items[i];
                } else if (items[i].id == id) {
                    found = true;
                }
            }

            // With no match nothing moves. After a match only the count drops, and the old last
            // entry stays in the array past itemCount.
            if (found) {
                --itemCount;
            }
        }

    }

    public final void removeSkill(int id) {
        boolean found = false;
        if (skills != null && skillCount > 0) {
            // entries after the matching one are shifted down by one
            for (int i = 0; i < skillCount; ++i) {
                if (found) {
                    skills[i - 1] = skills[i];
                } else if (skills[i].id == id) {
                    found = true;
                }
            }

            if (found) {
                --skillCount;
            }
        }

    }

    public final void loseGold(int amount) {
        gold -= amount;
        if (gold < 0) {
            gold = 0;
        }

    }

    /**
     * Reads must follow the server record exactly, field by field. profile is stored first because
     * updateSlotCount reads its level.
     */
    public final void loadState(DataInputStream reader, BattleUnit profile) throws IOException {
        this.profile = profile;
        updateSlotCount();
        strength = GameUtil.readShortCounted(reader);
        agility = GameUtil.readShortCounted(reader);
        defense = GameUtil.readShortCounted(reader);
        dexterity = GameUtil.readShortCounted(reader);
        // The profile's hair and face mirror the strength and agility just read.
        profile.hairStyle = strength;
        ((Actor) profile).faceStyle = agility;
        exp = GameUtil.readIntCounted(reader);
        levelExp = GameUtil.readIntCounted(reader);
        vitalityPoints = GameUtil.readShortCounted(reader);
        strengthPoints = GameUtil.readShortCounted(reader);
        endurancePoints = GameUtil.readShortCounted(reader);
        remainingPoints = GameUtil.readShortCounted(reader);
        // These two shorts are read only to keep the stream aligned; the int at the end of the win
        // record is read for the same reason.
        GameUtil.readShortCounted(reader);
        GameUtil.readShortCounted(reader);
        mapId = GameUtil.readShortCounted(reader);
        GameUtil.baseTime = GameUtil.readIntCounted(reader);
        startX = GameUtil.readShortCounted(reader);
        startY = GameUtil.readShortCounted(reader);
        gold = GameUtil.readIntCounted(reader);
        supplies = GameUtil.readIntCounted(reader);
        speedStat = GameUtil.readIntCounted(reader);
        hp = GameUtil.readIntCounted(reader);
        stackLimit = GameUtil.readShortCounted(reader);
        winCount = GameUtil.readIntCounted(reader);
        lossCount = GameUtil.readIntCounted(reader);
        drawCount = GameUtil.readIntCounted(reader);
        GameUtil.readIntCounted(reader);
        winRate = computeWinRate(winCount, lossCount, drawCount);
        profile.shieldValue = GameUtil.readShortCounted(reader);
        hasExtraTimer = GameUtil.readByteCounted(reader);
        int c;
        // The timer value is present in the stream only when the preceding flag byte is positive.
        if (hasExtraTimer > 0) {
            c = GameUtil.readIntCounted(reader);
            extraTimer = new CountdownTimer(c, false, true);
        }

        maxValue = GameUtil.readShortCounted(reader);
        reserve = GameUtil.readShortCounted(reader);
        energy = GameUtil.readShortCounted(reader);
        recoverable = GameUtil.readShortCounted(reader);
        // Example: maxValue 100, reserve 30, recoverable 85 is clamped to 70.
        if (recoverable > maxValue - reserve) {
            recoverable = maxValue - reserve;
        }

        startMainTimer(GameUtil.readIntCounted(reader));
        GameUtil.extraFlag = GameUtil.readByteCounted(reader);
        GameUtil.dataBytes[0] = GameUtil.readByteCounted(reader);
        GameUtil.dataBytes[1] = GameUtil.readByteCounted(reader);
        GameUtil.dataBytes[2] = GameUtil.readByteCounted(reader);
        GameUtil.dataBytes[3] = GameUtil.readByteCounted(reader);
        GameUtil.dataBytes[4] = GameUtil.readByteCounted(reader);
        GameUtil.dataBytes[5] = GameUtil.readByteCounted(reader);
        Inventory inventory = Inventory.getInstance();
        byte count = GameUtil.readByteCounted(reader);

        for (int idx = 0; idx < count; ++idx) {
            InventoryItem entry;
            (entry = Inventory.readItem(reader)).container = 2;
            inventory.putItem(entry);
        }

        this.loadShop(reader);
        try {
            // A definition id of 0 marks an empty slot and has no level byte after it. An
            // exception is only printed, so the slots not yet read keep their old contents before
            // the full recalculation below.
            for (int j = 0; j < 10; ++j) {
                if ((c = GameUtil.readIntCounted(reader)) != 0) {
                    byte lvl = GameUtil.readByteCounted(reader);
                    slots[j] = new UpgradeEntry(c, lvl);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        recalculateStats(7);
        refreshOwned();
    }

    /**
     * Returns -1 when the list is empty or no entry has the id.
     */
    public final int indexOfItem(int id) {
        if (items != null && itemCount > 0) {
            int i = 0;

            while (i < itemCount) {
                if (items[i].id == id) {
                    return i;
                }

                ++i;
            }

            return -1;
        } else {
            return -1;
        }
    }

    public final int indexOfSkill(int id) {
        if (skills != null && skillCount > 0) {
            int i = 0;

            while (i < skillCount) {
                if (skills[i].id == id) {
                    return i;
                }

                ++i;
            }

            return -1;
        } else {
            return -1;
        }
    }

    public static PlayerState getInstance() {
        if (instance == null) {
            instance = new PlayerState();
        }

        return instance;
    }

    public final int getPlayerLevel() {
        return profile.level;
    }

    /**
     * Stable partition into a new array: entries with level 0 or above come first in their
     * original order, then those with negative levels. Only the first count entries are read, and
     * a count of zero or less gives null. Example: levels [3, -1, 0, -2] become [3, 0, -1, -2].
     */
    public static RecordData[] partitionItems(RecordData[] items, int count) {
        if (count <= 0) {
            return null;
        } else {
            RecordData[] sorted = new RecordData[count];
            int out = 0;

            int idx;
            for (idx = 0; idx < count; ++idx) {
                if (items[idx].level >= 0) {
                    sorted[out] = items[idx];
                    ++out;
                }
            }

            for (idx = 0; idx < count; ++idx) {
                if (items[idx].level < 0) {
                    sorted[out] = items[idx];
                    ++out;
                }
            }

            return sorted;
        }
    }

    /**
     * Indices 0 to 7 give the equipment bonus divided by 10 with integer division (25 gives 2).
     * Indices 8 to 16 give slot plus equipment, and 17 and above give only the slot value.
     */
    public final int getBonusValue(int index) {
        if (index >= 0 && index <= 7) {
            return equipBonus[index] / 10;
        } else {
            return index < 17 ? baseStats[index] + equipBonus[index] : baseStats[index];
        }
    }

    public final short getComputedStat(int index) {
        return stats[index];
    }

    public final int getBaseStat(int index) {
        return baseStats[index];
    }

    public final boolean hasEmptySlot() {
        return emptySlotFlag;
    }

    public final int getMaxPool() {
        return profile.shieldValue;
    }

    /**
     * Charges one gold per three missing hp, rounded up and capped at the current gold, and
     * nothing when GameUtil.isLowLevel holds. Example: cap 100 and hp 90 give diff 10, so 10 / 3 =
     * 3 plus 1 for the remainder, which is 4.
     */
    public final int getRecoverCost() {
        if (GameUtil.isLowLevel()) {
            return 0;
        } else {
            int diff;
            int cost = (diff = stats[11] - hp) / 3;
            if (diff % 3 > 0) {
                ++cost;
            }

            if (cost > getInstance().gold) {
                cost = getInstance().gold;
            }

            return cost;
        }
    }

    public final int getGender() {
        return profile.side;
    }

    public final CountdownTimer getCooldown() {
        return cooldown;
    }

    public final UpgradeEntry getShopItem(int index) {
        return shopItems[index];
    }

    /**
     * An offer is buyable when no usable slot already holds it and its price fits within gold.
     */
    public final boolean canBuy(int index) {
        return !owned[index] && shopItems[index].getPrice() <= gold;
    }

    public final boolean isAvailable(int index) {
        return !owned[index];
    }

    public final UpgradeEntry getSlot(int index) {
        return slots[index];
    }

    public final int getSlotCount() {
        return slotCount;
    }

    public final void startExtraTimer(int i) {
        hasExtraTimer = 1;
        extraTimer = new CountdownTimer(i, false, true);
    }

    // WorldScreen calls it when the server accepts a portal entry (0x8144); no source says what it changes on the player
    public final void enterPortal(int index) {
    }

    /**
     * Reads a cooldown int, then six pairs of a definition-id int and a level byte. An exception
     * is only printed, and any offers not yet read keep their previous values.
     */
    public final void loadShop(DataInputStream dis) {
        try {
            int cooldownMs = GameUtil.readIntCounted(dis);
            cooldown = new CountdownTimer(cooldownMs, false, true);

            for (int idx = 0; idx < 6; ++idx) {
                int defId = GameUtil.readIntCounted(dis);
                byte lvl = GameUtil.readByteCounted(dis);
                shopItems[idx] = new UpgradeEntry(defId, lvl);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean hasEnergy() {
        return energy > 0 || previousEnergy > 0;
    }

    public final boolean hasItem(int id) {
        if (items != null && itemCount > 0) {
            int i = 0;

            while (i < itemCount) {
                if (items[i].id == id) {
                    return true;
                }

                ++i;
            }

            return false;
        } else {
            return false;
        }
    }

    public final boolean hasSkill(int id) {
        if (skills != null && skillCount > 0) {
            int i = 0;

            while (i < skillCount) {
                if (skills[i].id == id) {
                    return true;
                }

                ++i;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the slot is already empty, so no recalculation happens then.
     */
    public final void clearSlot(int index) {
        if (slots[index] != null) {
            slots[index] = null;
            refreshOwned();
            recalculateStats(3);
        }

    }

    public final void startNewSession() {
        mainTimer = new CountdownTimer(0, true, true);
        updateTimerState(mainTimer.remainingMillis);
        updateHourMark(mainTimer.remainingMillis);
    }

    public final void resetState() {
        slots = new UpgradeEntry[10];
        shopItems = new UpgradeEntry[6];
        skills = new RecordData[GameUtil.recordLimit];
        items = new RecordData[GameUtil.slotLimit];
        skillCount = 0;
        itemCount = 0;
    }

    /**
     * The cast applies before the division. Example: 7500 gives 2.
     */
    private void updateHourMark(long elapsed) {
        hourMark = (int) elapsed / 3600;
    }

    /**
     * Example: 3 wins, 1 loss and 0 draws give 30000 / 4 = 7500, i.e. 75.00%. wins * 10000 stays
     * within int only up to 214748 wins.
     */
    public static int computeWinRate(int wins, int losses, int draws) {
        int rate = 0;
        if (wins + losses + draws > 0) {
            rate = wins * 10000 / (wins + losses + draws);
        }
        return rate;
    }

    /**
     * Example: level 23 gives 4, and level 60 gives 12, capped to 10.
     */
    public final void updateSlotCount() {
        slotCount = profile.level / 5;
        slotCount = slotCount > 10 ? 10 : slotCount;
    }

    /**
     * Picks the stage from elapsed and sets shortTimer to what remains of it. The stages last 300,
     * 900, 2400 and 3600 and end at 300, 1200, 3600 and 7200. Example: elapsed 500 is stage 3 with
     * 900 - 200 = 700 left. At 7200 or more, shortTimer is left unchanged.
     */
    private void updateTimerState(long elapsed) {
        if (elapsed < 300L) {
            timerState = 2;
            shortTimer = new CountdownTimer((int) (300L - elapsed), false, true);
        } else if (elapsed < 1200L) {
            timerState = 3;
            shortTimer = new CountdownTimer((int) (900L - (elapsed - 300L)), false, true);
        } else if (elapsed < 3600L) {
            timerState = 4;
            shortTimer = new CountdownTimer((int) (2400L - (elapsed - 300L - 900L)), false, true);
        } else if (elapsed < 7200L) {
            timerState = 5;
            shortTimer = new CountdownTimer((int) (3600L - (elapsed - 300L - 900L - 2400L)), false, true);
        } else {
            timerState = -1;
        }

    }

    public final void startMainTimer(int i) {
        mainTimer = new CountdownTimer(i, true, true);
        updateTimerState(i);
        updateHourMark(i);
    }

    /**
     * Only restarts a timer that is already running; otherwise it does nothing.
     */
    public final void refreshExtraTimer(int i) {
        if (hasExtraTimer > 0) {
            extraTimer = new CountdownTimer(i, false, true);
        }

    }

    /**
     * Ignored unless GameUtil.statsEnabled is set. Outcome 1 counts a win, 2 a loss and 3 a draw;
     * any other value only recomputes the rate.
     */
    public final void recordOutcome(byte outcome) {
        if (GameUtil.statsEnabled) {
            switch (outcome) {
                case 1:
                    ++winCount;
                    break;
                case 2:
                    ++lossCount;
                    break;
                case 3:
                    ++drawCount;
            }

            winRate = computeWinRate(winCount, lossCount, drawCount);
        }
    }

    public final void tickTimers() {
        // mainTimer is ticked without a null check, so startMainTimer or startNewSession must have
        // run first.
        mainTimer.tick();
        if (timerState != -1) {
            shortTimer.tick();
            // When a stage runs out, request 1034 is sent and the next stage is chosen from
            // mainTimer's millis divided by 1000.
            if (shortTimer.remainingMillis == 0L) {
                Network.sendRequest(1034);
                updateTimerState(mainTimer.remainingMillis / 1000L);
            }
        }

        if (hasExtraTimer > 0) {
            extraTimer.tick();
            // When the extra timer runs out, request 1035 is sent and the timer stops being
            // ticked.
            if (extraTimer.remainingMillis == 0L) {
                Network.sendRequest(1035);
                hasExtraTimer = 0;
            }
        }

        // Each time mainTimer reaches the next multiple of 600000 while recoverable is below its
        // cap, hourMark advances and request 1036 is sent. While recoverable is at its cap, the
        // step waits.
        if (mainTimer.remainingMillis >= (hourMark + 1) * 600000 && recoverable < maxValue - reserve) {
            ++hourMark;
            Network.sendRequest(1036);
        }

    }

    // bit 1: equipment bonuses, bit 2: slot stats, bit 4: derived bonuses
    public final void recalculateStats(int parts) {
        // Slot stats are rebuilt from zero, so a slot cleared since the last call stops counting.
        // A slot whose applyStats returns true also forces the derived bonuses.
        if ((parts & 2) != 0) {
            baseStats = new short[32];
            boolean slotChanged = false;

            int idx;
            for (idx = 0; idx < slots.length; ++idx) {
                if (slots[idx] != null && slots[idx].applyStats(baseStats)) {
                    slotChanged = true;
                }
            }

            if (slotChanged) {
                parts |= 4;
            }
        }

        short lvl;
        short[] bonus;
        if ((parts & 4) != 0) {
            lvl = profile.level;
            // Example: level 10, vitalityPoints 5 and baseStats[17] 3 give 192 + 16 + 80 = 288.
            // Attack and guard start at 48 and weight level by 2.
            lifeBonus = 192 + ((vitalityPoints + baseStats[17]) << 1) + lvl * 8;
            attackBonus = 48 + ((strengthPoints + baseStats[18]) << 1) + lvl * 2;
            guardBonus = 48 + ((endurancePoints + baseStats[19]) << 1) + lvl * 2;
        }

        // stats is rebuilt on every call, but baseStats, equipBonus and the three bonuses keep
        // their last values when their bit is clear. The first call therefore needs all three
        // bits, which is why loadState passes 7.
        stats = new short[32];

        int i;
        for (i = 17; i < 32; ++i) {
            stats[i] = baseStats[i];
        }

        // Only 17 to 19 add attribute points; 20 to 27 are overwritten below with base plus
        // equipment.
        stats[17] += vitalityPoints;
        stats[18] += strengthPoints;
        stats[19] += endurancePoints;
        if ((parts & 1) != 0) {
            Inventory inventory = Inventory.getInstance();
            equipBonus = new short[17];

            for (i = 0; i < 4; ++i) {
                EquipmentItem equip;
                // Only the four items in container 2 that pass meetsRequirements(3) add to
                // equipBonus.
                if ((equip = (EquipmentItem) inventory.getItem(2, i)) != null && equip.meetsRequirements(3)) {
                    bonus = equip.getStats();

                    for (int j = 0; j < 17; ++j) {
                        equipBonus[j] += bonus[j];
                    }
                }
            }
        }

        // Indices 0 to 7 keep the slot value alone, while 20 to 27 hold slot plus equipment for
        // the same stat.
        for (i = 0; i <= 7; ++i) {
            stats[i] = baseStats[i];
            stats[i + 20] = (short) (baseStats[i] + equipBonus[i]);
        }

        for (i = 8; i < 17; ++i) {
            stats[i] = (short) (baseStats[i] + equipBonus[i]);
        }

        // hp is clamped whenever its cap drops. stats[8] and stats[12] take the attack and guard
        // bonuses, and 13 and 14 get fixed additions of 500 and 3.
        stats[11] += lifeBonus;
        if (hp > stats[11]) {
            hp = stats[11];
        }

        stats[8] += attackBonus;
        stats[12] += guardBonus;
        stats[13] += 500;
        stats[14] += 3;
        GameCanvas.getInstance().gameScreen.refresh();
    }

    /**
     * An offer counts as owned when a usable slot matches both its definition id and its level.
     * Slots beyond slotCount are ignored for both owned and emptySlotFlag.
     */
    public final void refreshOwned() {
        emptySlotFlag = false;
        owned = new boolean[6];

        for (int i = 0; i < slotCount; ++i) {
            if (slots[i] != null) {
                for (int j = 0; j < shopItems.length; ++j) {
                    if (this.slots[i].getDefinitionId() == shopItems[j].getDefinitionId() && slots[i].getLevel() == shopItems[j].getLevel()) {
                        owned[j] = true;
                        break;
                    }
                }
            } else {
                emptySlotFlag = true;
            }
        }

    }
}
