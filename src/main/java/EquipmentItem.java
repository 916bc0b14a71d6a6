/*
 * Turns a template record from SlotStore table 4 into an equipment instance, or restores one from
 * a saved stream, and keeps its per-item values in a 17-slot short array indexed by stat number.
 * The template constructor can roll grade, stat layout, durability and stat bonuses from a seed
 * carried in the caller's attributes array. Requirement checks read PlayerState, and fillInfo,
 * showSummary and showComparison turn the stats into coloured text lines. fillInfo and showSummary
 * share GameUtil.infoPanel: each initialises the panel before appendInfo writes to it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class EquipmentItem extends InventoryItem{

    /**
     * Labels indexed like the stats array, read from text table 15 entries 10 to 26 when the class
     * is first loaded, so that table must already be readable by then. Labels 0 to 7 are used bare
     * because appendInfo adds its own suffix. Labels 8 to 14 end in ":" and labels 15 and 16 end
     * in "+", so a value can be appended directly.
     */
    private static String statLabels[] = new String[]{
        ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 10, true)).value, ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 11, true)).value, ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 12, true)).value, ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 13, true)).value, ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 14, true)).value, 
        ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 15, true)).value, ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 16, true)).value, ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 17, true)).value, (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 18, true)).value).append(":").toString(), (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 19, true)).value).append(":").toString(), 
        (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 20, true)).value).append(":").toString(), (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 21, true)).value).append(":").toString(), (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 22, true)).value).append(":").toString(), (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 23, true)).value).append(":").toString(), (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 24, true)).value).append(":").toString(), 
        (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 25, true)).value).append("+").toString(), (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 26, true)).value).append("+").toString()
    };

    /**
     * In attributes, element 0 is the grade, element 1 the layout index (either may be -1 to ask
     * for a roll) and element 2 the seed, where nonzero turns on rolling. The last seed reached is
     * written back into element 2.
     */
    public EquipmentItem(int templateId, int attributes[]) {
        // -1 means the item holds no battle slot, as restore also sets.
        slotIndex = -1;
        staticEntry = (StageData) SlotStore.getInstance().getEntry((byte) 4, templateId, false);
        if (staticEntry == null) {
            // debug message, built but never shown
            (new StringBuffer()).append("create equip error at static table ID:").append(templateId).append(".  !!!!!!!!!!!!!!!!!!!!").toString();
            // With no template the object is left unfilled: stats stays null and the template is
            // null, so later calls that read them will fail.
            return;
        }
        state = staticEntry.bindState;
        if (staticEntry.cooldown != -1) {
            timer = new CountdownTimer(staticEntry.cooldown, false, false);
        }
        kind = staticEntry.kind;
        requiredLevel = staticEntry.reqLevel;
        if (isWeapon()) {
            basePower = (byte) staticEntry.stats[10];
            sizeClass = staticEntry.rowCount;
            rarity = staticEntry.exitMode;
            maxPower = staticEntry.maxPower;
            size = staticEntry.timer;
            // Template column values outside these eight leave isRanged at its default false.
            switch (staticEntry.colCount) {
                case 1: // '\001'
                case 5: // '\005'
                case 6: // '\006'
                case 8: // '\b'
                    isRanged = false;
                    break;

                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 9: // '\t'
                    isRanged = true;
                    break;

            }
            stats = new short[17];
        } else {
            stats = new short[17];
        }
        reqVitality = staticEntry.reqVitality;
        reqStrength = staticEntry.reqStrength;
        reqEndurance = staticEntry.reqEndurance;
        durability = staticEntry.durability;
        grade = 0;
        int layoutIndex = 0;
        boolean randomized = false;
        int seed = 0;
        // Only a third element gives a rolled maximum durability.
        if (attributes != null && attributes.length > 2) {
            if ((seed = attributes[2]) != 0) {
                randomized = true;
            }
            short baseDurability = staticEntry.durability;
            // The bounds are the base plus or minus one eighth: a base of 80 gives spread 10 and
            // bounds 70 and 90.
            int spread = baseDurability >> 3;
            maxDurability = (short) GameUtil.wrapRange(seed, baseDurability - spread, baseDurability + spread);
        } else {
            maxDurability = staticEntry.durability;
        }
        durability = maxDurability;
        if (attributes != null) {
            if (attributes.length > 0) {
                // A -1 grade without a seed leaves the grade at 0.
                if (attributes[0] == -1) {
                    if (randomized) {
                        // random grade roll out of 1000
                        int roll = (seed = GameUtil.nextSeedValue(seed)) % 1000;
                        // Weapons top out at grade 4: rolls 0–4 give 4, 5–29 give 3, 30–179 give
                        // 2, 180–399 give 1, and the rest give 0. Other items can also reach grade
                        // 5, on rolls 0–1.
                        if (isWeapon()) {
                            if (roll < 5) {
                                grade = 4;
                            } else if (roll < 30) {
                                grade = 3;
                            } else if (roll < 180) {
                                grade = 2;
                            } else if (roll < 400) {
                                grade = 1;
                            }
                        } else if (roll < 2) {
                            grade = 5;
                        } else if (roll < 8) {
                            grade = 4;
                        } else if (roll < 30) {
                            grade = 3;
                        } else if (roll < 180) {
                            grade = 2;
                        } else if (roll < 400) {
                            grade = 1;
                        }
                    }
                } else {
                    grade = (byte) attributes[0];
                }
            }
            if (attributes.length > 1) {
                if (attributes[1] == -1) {
                    if (randomized) {
                        // The seed advances here only when a layout is rolled, so the later stat
                        // rolls depend on whether this step ran.
                        layoutIndex = (seed = GameUtil.nextSeedValue(seed)) % staticEntry.statLayouts.length;
                    }
                } else {
                    layoutIndex = attributes[1];
                }
            }
        }
        // The layout packs up to six 5-bit stat indices. Grade g reads slots 0 to g, so a higher
        // grade unlocks more stats.
        int layout = staticEntry.statLayouts[layoutIndex];
        primaryStatSlot = -1;
        for (int slot = 0; slot <= grade; slot++) {
            // each slot holds a 5-bit stat index, 31 marks an empty slot
            int shift = slot * 5;
            // For example, a layout whose slot 0 holds 8 and slot 1 holds 10 at grade 1 gives
            // stats 8 and 10. Any index other than 31 must be below 17.
            byte statIndex = (byte) ((31 << shift & layout) >> shift);
            switch (statIndex) {
                case 10:
                    if (isWeapon()) {
                        // Weapons keep a flat 1 here, and getTotalPower adds basePower to it.
                        stats[statIndex] = 1;
                        break;
                    }
                    stats[statIndex] = staticEntry.stats[statIndex];
                    break;
                case 31:
                    break;
                default:
                    {
                        short baseValue = staticEntry.stats[statIndex];
                        short value;
                        if (randomized) {
                            seed = GameUtil.nextSeedValue(seed);
                            // The bonus is base times grade/16 to base times (grade+1)/16. With
                            // base 40 and grade 2, the bounds are 640>>7=5 and 960>>7=7, giving 45
                            // to 47.
                            value = (short) (baseValue + GameUtil.wrapRange(seed, staticEntry.stats[statIndex] * (grade << 3) >> 7, staticEntry.stats[statIndex] * (grade + 1 << 3) >> 7));
                        } else {
                            // With no seed, the low bound is used, so base 40 at grade 2 gives 45.
                            value = (short) (baseValue + (staticEntry.stats[statIndex] * (grade << 3) >> 7));
                        }
                        stats[statIndex] = value;
                        if (statIndex >= 0 && statIndex <= 7) {
                            // When several indices from 0 to 7 appear, the last one read wins.
                            primaryStatSlot = statIndex;
                        }
                        break;
                    }
            }
        }
        if (randomized) {
            // Storing the seed lets the caller continue the same random sequence for the next
            // item.
            attributes[2] = seed;
        }
        StringBuffer buffer = new StringBuffer().append("\u6839\u636e\u9759\u6001\u8868\u521b\u9020\u6b66\u5668:");
        buffer.append(staticEntry.nameText).append("\u6210\u529f").toString();
    }

    /**
     * slotIndex is set after super returns, so it ends at -1 whatever the stream holds.
     */
    public EquipmentItem(DataInputStream stream, int kind) {
        super(stream, kind);
        slotIndex = -1;
    }

    /**
     * Field order must match the writer: template id, instance id, required level, a count of
     * (index, value) stat pairs, grade, vitality, strength and endurance requirements, max and
     * current durability, then, for weapons only, size class, rarity and size.
     */
    protected final void readFrom(DataInputStream stream) throws IOException {
        int id = GameUtil.readIntCounted(stream);
        primaryStatSlot = -1;
        staticEntry = (StageData) SlotStore.getInstance().getEntry((byte) 4, id, false);
        instanceId = GameUtil.readIntCounted(stream);
        requiredLevel = GameUtil.readShortCounted(stream);
        boolean isWeapon = false;
        // Only kinds 0–3 and 6–8 get a stats array. Kinds 6–8 also take basePower from the
        // template, as the template constructor does.
        switch (kind) {
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                stats = new short[17];
                basePower = (byte) staticEntry.stats[10];
                isWeapon = true;
                break;
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                stats = new short[17];
                break;
        }
        byte statCount = GameUtil.readByteCounted(stream);
        for (int i = 0; i < statCount; i++) {
            byte index = GameUtil.readByteCounted(stream);
            stats[index] = GameUtil.readShortCounted(stream);
            if (index >= 0 && index <= 7) {
                primaryStatSlot = index;
            }
        }

        grade = GameUtil.readByteCounted(stream);
        reqVitality = GameUtil.readShortCounted(stream);
        reqStrength = GameUtil.readShortCounted(stream);
        reqEndurance = GameUtil.readShortCounted(stream);
        maxDurability = GameUtil.readShortCounted(stream);
        durability = GameUtil.readShortCounted(stream);
        if (isWeapon) {
            sizeClass = GameUtil.readByteCounted(stream);
            rarity = GameUtil.readByteCounted(stream);
            // maxPower always comes from the template and is never stored in the stream.
            maxPower = staticEntry.maxPower;
            size = GameUtil.readByteCounted(stream);
        }

        switch (staticEntry.colCount) {
            case 1: // '\001'
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
                isRanged = false;
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
                isRanged = true;
                break;

        }
    }

    public final void release() {
        staticEntry.release(false);
    }

    public final boolean isUsable() {
        return meetsRequirements(3);
    }

    public final boolean meetsRequirements(int checkFlags) {
        boolean canUse = true;
        PlayerState ps = PlayerState.getInstance();
        // Flag 1 checks level, computed stats 17, 18 and 19 against vitality, strength and
        // endurance, and gender. Template gender 2 accepts either gender.
        if ((checkFlags & 1) != 0 && !(canUse = ps.getPlayerLevel() >= requiredLevel && ps.getComputedStat(17) >= reqVitality && ps.getComputedStat(18) >= reqStrength && ps.getComputedStat(19) >= reqEndurance && (staticEntry.gender == ps.getGender() || staticEntry.gender == 2))) {
            return false;
        }
        if ((checkFlags & 2) != 0 && !(canUse = durability > 0)) {
            return false;
        }
        // Flag 4 is checked last, so assigning rather than returning gives the same result. A
        // flags value of 0 always yields true.
        if ((checkFlags & 4) != 0) {
			canUse = (level == 0);
        }
        return canUse;
    }

    public final void repair() {
        durability = maxDurability;
    }

    // Back to the out-of-battle state: no battle slot, not selected.
    public final void restore() {
        slotIndex = -1;
        isSelected = false;
    }

    public final int getSlot() {
        return staticEntry.bgIndex;
    }

    public final int getPower() {
        return stats[8];
    }

    // Damage used in balanced battles: the template's base damage, without this item's grade and rolls.
    public final int getBalanceDamage() {
        return staticEntry.stats[8];
    }

    public final boolean hasRecipe() {
        if (kind == 3 && staticEntry.ambientId != -1) {
            return true;
        }
        return false;
    }

    public final byte getDepth() {
        return staticEntry.hazardLevel;
    }

    /**
     * The reason is ignored. State 2 is the value that makes appendInfo show the text 33 line.
     */
    public final void bind(byte reason) {
        state = 2;
    }

    public final boolean isTwoHanded() {
        if (staticEntry.hazardLevel == 2) {
            return true;
        }
        return false;
    }

    public final int getTotalPower() {
        // With basePower 5 and stats[10] equal to 1, a weapon reports 6. Other items report
        // stats[10] alone.
        return isWeapon() ? basePower + stats[10] : stats[10];
    }

    public final int getMaxPower() {
        return maxPower + stats[10];
    }

    public final int getInstanceId() {
        return instanceId;
    }

    public final int getSellPrice() {
        // The multiplier is 6 for kind 6 melee, 7 for kind 7, 5 for kind 8, and 4 for everything
        // else including kind 6 ranged. For example, stats[8]=40, baseTime-requiredLevel=10 and
        // kind 7 give 40+70+5=115.
        short basePrice = stats[8];
        int gameDays = GameUtil.baseTime - requiredLevel;
        byte ageMultiplier;
        switch (kind) {
            case 6: // '\006'
                if (!isRanged) {
                    ageMultiplier = 6;
                    break;
                }
                // ranged items fall through to the default rate
            default:
                ageMultiplier = 4;
                break;

            case 7: // '\007'
                ageMultiplier = 7;
                break;

            case 8: // '\b'
                ageMultiplier = 5;
                break;
        }
        return basePrice + gameDays * ageMultiplier + (basePrice >> 3);
    }

    /**
     * Modes 3 and 4 quarter the value, or take 3/8 of it when sizeClass is 3. Mode 5 halves it.
     * Columns 2, 4 and 8 then quarter it, or take 3/8 if an earlier step already changed it. For
     * example, 64 in mode 5 with column 2 gives 32, then (32+16)>>2=12.
     */
    public final int scaleByType(int baseValue) {
        boolean halved = false;
        switch (staticEntry.mode) {
            default:
                break;

            case 3: // '\003'
            case 4: // '\004'
                baseValue = sizeClass != 3 ? baseValue >> 2 : baseValue + (baseValue >> 1) >> 2;
                halved = true;
                break;

            case 5: // '\005'
                baseValue >>= 1;
                halved = true;
                break;
        }
        switch (staticEntry.colCount) {
            case 1: // '\001'
            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            default:
                break;

            case 2: // '\002'
            case 4: // '\004'
            case 8: // '\b'
                baseValue = halved ? baseValue + (baseValue >> 1) >> 2 : baseValue >> 2;
                break;
        }
        return baseValue;
    }

    public final short getStat(int statIndex) {
        return stats[statIndex];
    }

    public final int getStatValue(int statIndex) {
        if (statIndex == 10) {
            return getTotalPower();
        }
        return stats[statIndex];
    }

    /**
     * This returns the item's own array, so writes by callers change the item.
     */
    public final short[] getStats() {
        return stats;
    }

    public final String getName() {
        return staticEntry.nameText;
    }

    public final boolean isWeapon() {
        return kind >= 6 && kind <= 8;
    }

    public final boolean bindsOnEquip() {
        // Only items of grade 3 or higher in state 1 report binding on equip.
        return grade < 3 ? false : state == 1;
    }

    public final int getWeight() {
        return staticEntry.boundsA;
    }

    public final int getRepairCost() {
        // The cost grows with the square of grade+1 and with the missing share of durability.
        // Level 10, grade 1, durability 50 of 100 gives 10*4*10*50/100=200. Full durability costs
        // 0, and maxDurability must be nonzero.
        return requiredLevel * (grade + 1) * (grade + 1) * 10 * (maxDurability - durability) / maxDurability;
    }

    /**
     * Both panels always get the same number of lines so their rows line up. Requirement rows
     * appear only when either item has that requirement. Red marks a requirement the player
     * misses, and 0xc8c0c marks the larger of two differing stats.
     */
    public static void showComparison(EquipmentItem itemA, EquipmentItem itemB, TextPanel panelA, TextPanel panelB) {
        PlayerState ps = PlayerState.getInstance();
        StageData sdA = itemA.staticEntry;
        StageData sdB = itemB.staticEntry;
        panelA.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 31, true)).value).append(":").append(itemA.requiredLevel).toString(), ps.getPlayerLevel() < itemA.requiredLevel ? 0xff0000 : 0);
        panelB.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 31, true)).value).append(":").append(itemB.requiredLevel).toString(), ps.getPlayerLevel() < itemB.requiredLevel ? 0xff0000 : 0);
        if (itemA.reqStrength != 0 || itemB.reqStrength != 0) {
            short playerStr = ps.getComputedStat(18);
            panelA.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 34, true)).value).append(":").append(itemA.reqStrength).toString(), playerStr < itemA.reqStrength ? 0xff0000 : 0);
            panelB.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 34, true)).value).append(":").append(itemB.reqStrength).toString(), playerStr < itemB.reqStrength ? 0xff0000 : 0);
        }
        if (itemA.reqEndurance != 0 || itemB.reqEndurance != 0) {
            short playerEndurance = ps.getComputedStat(19);
            panelA.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 35, true)).value).append(":").append(itemA.reqEndurance).toString(), playerEndurance < itemA.reqEndurance ? 0xff0000 : 0);
            panelB.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 35, true)).value).append(":").append(itemB.reqEndurance).toString(), playerEndurance < itemB.reqEndurance ? 0xff0000 : 0);
        }
        if (itemA.reqVitality != 0 || itemB.reqVitality != 0) {
            short playerVitality = ps.getComputedStat(17);
            panelA.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 36, true)).value).append(":").append(itemA.reqVitality).toString(), playerVitality < itemA.reqVitality ? 0xff0000 : 0);
            panelB.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 36, true)).value).append(":").append(itemB.reqVitality).toString(), playerVitality < itemB.reqVitality ? 0xff0000 : 0);
        }
        panelA.addLine(GameUtil.tierNames[sdA.gender], sdA.gender == 2 ? 0 : ps.getGender() == sdA.gender ? 0 : 0xff0000);
        panelB.addLine(GameUtil.tierNames[sdB.gender], sdB.gender == 2 ? 0 : ps.getGender() == sdB.gender ? 0 : 0xff0000);
        // Stat 10 goes through getStatValue, so weapons compare including basePower.
        for (int statIdx = 0; statIdx < 17; statIdx++) {
            int valA = itemA.getStatValue(statIdx);
            int valB = itemB.getStatValue(statIdx);
            if (valA == 0 && valB == 0) {
                continue;
            }
            if (valA > valB) {
                panelA.addLine((new StringBuffer()).append(statLabels[statIdx]).append(valA).toString(), 0xc8c0c);
                panelB.addLine((new StringBuffer()).append(statLabels[statIdx]).append(valB).toString(), 0);
                continue;
            }
            if (valA < valB) {
                panelA.addLine((new StringBuffer()).append(statLabels[statIdx]).append(valA).toString(), 0);
                panelB.addLine((new StringBuffer()).append(statLabels[statIdx]).append(valB).toString(), 0xc8c0c);
            } else {
                panelA.addLine((new StringBuffer()).append(statLabels[statIdx]).append(valA).toString(), 0);
                panelB.addLine((new StringBuffer()).append(statLabels[statIdx]).append(valB).toString(), 0);
            }
        }

    }

    /**
     * asTooltip selects a compact form with comma-joined fragments and template-based level text.
     * The full form lists every requirement with a red colour where the player falls short, plus
     * durability and the description. Both forms then list the ordered stats and the stats from 0
     * to 7.
     */
    private void appendInfo(boolean asTooltip) {
        byte statOrder[];
        if (asTooltip) {
            String nameText = (new StringBuffer()).append(staticEntry.nameText).append(",").toString();
            GameUtil.infoPanel.addLine(nameText, InventoryItem.palette[grade]);
            if (isWeapon()) {
                // Weapons report failures one at a time. Unmet requirements hide the level line,
                // while zero durability or a nonzero level only add a red line before it.
                if (!meetsRequirements(1)) {
                    GameUtil.infoPanel.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 27, true)).value).append(",").toString(), 0xff0000);
                    String kindLabel = GameUtil.unitNames[kind];
                    GameUtil.infoPanel.addLine(kindLabel, 0);
                } else {
                    if (durability <= 0) {
                        GameUtil.infoPanel.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 28, true)).value).append(",").toString(), 0xff0000);
                    } else if (!meetsRequirements(4)) {
                        GameUtil.infoPanel.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 29, true)).value).append(level).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 30, true)).value).append(",").toString(), 0xff0000);
                    }
                    // The tooltip shows the template's reqLevel, while the full view shows this
                    // item's requiredLevel, which a stream can set differently.
                    String raceInfo = (new StringBuffer()).append(GameUtil.unitNames[kind]).append(",").append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 31, true)).value).append(":").append(staticEntry.reqLevel).toString();
                    GameUtil.infoPanel.addLine(raceInfo, 0);
                }
            } else if (!meetsRequirements(3)) {
                GameUtil.infoPanel.addLine((new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 32, true)).value).append(",").toString(), 0xff0000);
                String kindLabel = GameUtil.unitNames[kind];
                GameUtil.infoPanel.addLine(kindLabel, 0);
            } else {
                String raceInfo = (new StringBuffer()).append(GameUtil.unitNames[kind]).append(",").append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 31, true)).value).append(":").append(staticEntry.reqLevel).toString();
                GameUtil.infoPanel.addLine(raceInfo, 0);
            }
        } else {
            PlayerState ps = PlayerState.getInstance();
            String levelLine = (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 31, true)).value).append(":").append(requiredLevel).toString();
            GameUtil.infoPanel.addLine(levelLine, ps.getPlayerLevel() >= requiredLevel ? 0 : 0xff0000);
            if (state == 2) {
                GameUtil.infoPanel.addLine(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 33, true)).value, 0);
            }
            if (reqStrength > 0) {
                String strRequirement = (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 34, true)).value).append(":").append(reqStrength).toString();
                GameUtil.infoPanel.addLine(strRequirement, ps.getComputedStat(18) >= reqStrength ? 0 : 0xff0000);
            }
            if (reqEndurance > 0) {
                String enduranceRequirement = (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 35, true)).value).append(":").append(reqEndurance).toString();
                GameUtil.infoPanel.addLine(enduranceRequirement, ps.getComputedStat(19) >= reqEndurance ? 0 : 0xff0000);
            }
            if (reqVitality > 0) {
                String vitalityRequirement = (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 36, true)).value).append(":").append(reqVitality).toString();
                GameUtil.infoPanel.addLine(vitalityRequirement, ps.getComputedStat(17) >= reqVitality ? 0 : 0xff0000);
            }
            if (!isWeapon()) {
                String genderLabel = GameUtil.tierNames[staticEntry.gender];
                GameUtil.infoPanel.addLine(genderLabel, staticEntry.gender == 2 ? 0 : ps.getGender() == staticEntry.gender ? 0 : 0xff0000);
            }
            String durLabel = (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 37, true)).value).append(":").append(durability).append("/").append(maxDurability).toString();
            GameUtil.infoPanel.addLine(durLabel, durability == 0 ? 0xff0000 : 0);
        }
        // Weapons list only stats 8, 9, 10, 15 and 16. Other items also list 11 to 14 in their own
        // order.
        if (isWeapon()) {
            statOrder = advancedStatOrder;
        } else {
            statOrder = basicStatOrder;
        }
        for (int i = 0; i < statOrder.length; i++) {
            String statValue;
            switch (statOrder[i]) {
                case 10:
                    if (isWeapon()) {
                        // Weapons show basePower, or maxPower once basePower exceeds 9, followed
                        // by "+n" when stats[10] is nonzero, as in "5+2".
                        short plusValue = basePower > 9 ? maxPower : basePower;
                        statValue = stats[statOrder[i]] != 0 ? (new StringBuffer()).append(plusValue).append("+").append(stats[statOrder[i]]).toString() : (new StringBuffer()).append(plusValue).append("").toString();
                    } else {
                        int enhValue = getTotalPower();
                        statValue = enhValue == 0 ? null : (new StringBuffer()).append(enhValue).append("").toString();
                    }
                    break;

                case 15:
                case 16:
                    if (isWeapon() && stats[statOrder[i]] != 0) {
                        // Weapon values 15 and 16 are stored in tenths of a percent, so 255 shows
                        // as 25%, capped at 100.
                        int displayed = stats[statOrder[i]] / 10;
                        if (displayed > 100) {
                            displayed = 100;
                        }
                        statValue = (new StringBuffer()).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 39, true)).value).append(displayed).append("%").toString();
                    } else {
                        statValue = stats[statOrder[i]] == 0 ? null : (new StringBuffer()).append(stats[statOrder[i]]).append("").toString();
                    }
                    break;

                default:
                    statValue = stats[statOrder[i]] == 0 ? null : (new StringBuffer()).append(stats[statOrder[i]]).append("").toString();
                    break;
            }
            if (statValue == null) {
                continue;
            }
            String prefix = asTooltip ? "," : "";
            String displayLine = (new StringBuffer()).append(prefix).append(statLabels[statOrder[i]]).toString();
			displayLine = (new StringBuffer()).append(displayLine).append(statValue).toString();
            GameUtil.infoPanel.addLine(displayLine, 0);
        }

        // This runs as a loop over indices 0 to 7. Values are in tenths of a percent and capped at
        // 100: 250 shows "+25%", and -50 shows "-5%" because only positive values get a "+".
        byte elementIndex = 0;
        do {
            if (elementIndex > 7) {
                break;
            }
            short statVal = stats[elementIndex];
            if (statVal != 0) {
                String statLine = asTooltip ? "," : "";
                // Non-weapons add text 38 after the label.
                statLine = (new StringBuffer()).append(statLine).append(isWeapon() ? statLabels[elementIndex] : (new StringBuffer()).append(statLabels[elementIndex]).append(((TextRecord) SlotStore.getInstance().getEntry((byte) 15, 38, true)).value).toString()).toString();
                if (statVal > 0) {
                    statLine = (new StringBuffer()).append(statLine).append("+").toString();
                }
                int pctValue = statVal / 10;
                statLine = (new StringBuffer()).append(statLine).append(pctValue > 100 ? 100 : pctValue).append("%").toString();
                GameUtil.infoPanel.addLine(statLine, 0);
            }
            elementIndex++;
        } while (true);
        if (!asTooltip) {
            GameUtil.infoPanel.addLine(staticEntry.descText, 0);
        }
    }

    /**
     * The panel is created lazily and shared. Initialising it before appendInfo clears the layout
     * for the multi-line form.
     */
    public final void fillInfo(int nodeIds[]) {
        if (GameUtil.infoPanel == null) {
            GameUtil.infoPanel = new TextPanel();
        }
        GameUtil.infoPanel.initMultiLine(nodeIds, false);
        appendInfo(false);
    }

    public final void showSummary(int distance, int duration, int speed) {
        if (GameUtil.infoPanel == null) {
            GameUtil.infoPanel = new TextPanel();
        }
        GameUtil.infoPanel.initSingleLine(distance, duration, speed);
        appendInfo(true);
    }

    public final void drawShadow(Graphics g, int screenX, int screenY) {
        // Anchor 20 is Graphics.TOP|LEFT. This is the bare icon without the overlays that draw
        // adds.
        GameUtil.iconSprite.drawImage(g, screenX, screenY, staticEntry.iconFrame, 20);
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        GameUtil.iconSprite.drawImage(g, screenX, screenY, staticEntry.iconFrame, 20);
        // The dark marker covers items that fail the requirement or durability checks.
        if (!meetsRequirements(3)) {
            GameUtil.blackMarker.draw(g, screenX, screenY, 20);
        }
        if (timer != null) {
            // Anchor 40 is BOTTOM|RIGHT, so this cooldown badge ends at the icon's 16,16 corner.
            GameUtil.uiSprite.drawImage(g, screenX + 16, screenY + 16, 42, 40);
        }
    }

    public final Actor getHud() {
        // Only kind 3 yields an Actor. Template gender 0 picks the boy sprite, and any other value
        // picks the girl sprite.
        if (kind == 3) {
            Actor hud = new Actor(staticEntry.gender == 0 ? GameUtil.playerBoySprite : GameUtil.playerGirlSprite, (byte) 5);
            hud.applyTemplate(this);
            hud.setRoamMode(0);
            return hud;
        } else {
            return null;
        }
    }

    public final int getScore() {
        int score;
        switch (staticEntry.hazardLevel) {
            case 0: // '\0'
                // Hazard level 0 scales the template seed down by ten. Every other level returns
                // it unchanged.
                score = staticEntry.seed / 10;
                break;

            case 1: // '\001'
                score = staticEntry.seed;
                break;

            case 2: // '\002'
                score = staticEntry.seed;
                break;

            default:
                score = staticEntry.seed;
                break;
        }
        return score;
    }

    public final StageData getTable() {
        return staticEntry;
    }

    public final int getCurrentFrame() {
        return staticEntry.seed;
    }

    public final int getGrade() {
        return grade;
    }

    public final int getTemplateId() {
        return staticEntry.getRecordId();
    }
 
    /**
     * Display orders used by appendInfo, as indices into stats and statLabels.
     */
    private static final byte basicStatOrder[] = {
        12, 11, 8, 9, 10, 13, 14, 15, 16
    };
    private static final byte advancedStatOrder[] = {
        8, 9, 10, 15, 16
    };
    private short reqStrength;
    private byte basePower;
    public boolean isRanged;
    private short stats[];
    private short reqEndurance;
    public int instanceId;
    /**
     * This holds the last stat index from 0 to 7 found with a value, or -1 if none was found.
     */
    public byte primaryStatSlot;
    public byte slotIndex;
    private short reqVitality;
    public boolean isSelected = false;
    public byte sizeClass;
    public byte rarity;
    public byte grade;
    private short maxPower;
    StageData staticEntry;
    /**
     * This is the current durability, which ranges from 0 up to maxDurability. repair restores it
     * to the maximum, and a value of 0 fails check flag 2.
     */
    public short durability;
    private short maxDurability;


}
