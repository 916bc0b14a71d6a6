/*
 * One upgrade at a given level, backed by a ConfigData definition from SlotStore category 13. It
 * supplies the price, adds the level's values to a stat array, draws the level's icon and builds a
 * description by substituting values into the definition's title text.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradeEntry {
    private int price;
    private short level;
    private ConfigData definition;

    public UpgradeEntry(int definitionId, int level) {
        this.level = (short) level;
        this.definition =
                (ConfigData) SlotStore.getInstance().getEntry((byte) 13, definitionId, true);
        // The price grows linearly: level 0 costs 400, level 2 costs 1200.
        this.price = (this.level + 1) * 400;
    }

    public final boolean applyStats(short[] targetStats) {
        // Value 0 for this level is always added at statIndex; value 1 goes to the next stat only
        // when positive. Returns true when statIndex is 17, 18 or 19.
        short v = this.definition.getValue(this.level, 0);

        byte statIndex;
        targetStats[statIndex = this.definition.statIndex] += v;

        if ((v = this.definition.getValue(this.level, 1)) > 0) {
            targetStats[this.definition.statIndex + 1] += v;
        }

        if (statIndex >= 17 && statIndex <= 19) {
            return true;
        } else {
            return false;
        }
    }

    public final void draw(Graphics g, int x, int y, boolean isHighlighted) {
        GameUtil.iconSprite.drawImage(g, x, y,
                this.definition.iconIds[this.level], 20);

        if (isHighlighted) {
            // Highlighted entries get releaseFrame drawn over the icon at the same point.
            GameUtil.iconSprite.releaseFrame(g, x, y, 20);
        }
    }

    public final int getPrice() {
        return this.price;
    }

    // 'x' is replaced by the next level value, 'y' by the next base stat
    public final String getDescription() {
        char[] strChars = (this.definition.title).toCharArray();
        String valStr = "";
        int valPtr = 0;
        int statPtr = 0;

        // Example: the title "ATK +x" with getValue(level, 0) = 5 gives "ATK +5", and a second 'x'
        // would use value 1. Every 'x' or 'y' letter in the title is replaced, including those
        // inside words.
        for (int i = 0; i < strChars.length; i++) {
            switch (strChars[i]) {
                case 'x':
                    valStr =
                            new StringBuffer().append(valStr).append(
                                    this.definition.getValue(this.level,
                                            valPtr)).toString();

                    valPtr++;
                    break;
                case 'y':
                    valStr =
                            new StringBuffer().append(valStr).append(
                                    PlayerState.getInstance().getBaseStat(
                                            this.definition.statIndex +
                                                    statPtr)).toString();
                    statPtr++;
                    break;
                default:
                    valStr =
                            new StringBuffer().append(valStr)
                                    .append(strChars[i]).toString();

            }
        }
        return valStr;
    }

    public final int getDefinitionId() {
        return this.definition.getRecordId();
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getName() {
        return this.definition.labels[this.level];
    }

}
