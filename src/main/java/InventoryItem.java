/*
 * Abstract base for items kept in the inventory, built either empty or from a DataInputStream
 * through the subclass's readFrom. It fixes a few rules: category and movability from kind, and
 * activity from state. It gives single-unit charge defaults that subclasses may override. Its
 * static helpers pass info-panel scrolling, painting and overflow checks to the shared
 * GameUtil.infoPanel.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class InventoryItem extends AnimationPlayer {
    public static final int[] palette = new int[]{6710886, 4625975, 27852, 10289865, 11755290, 13304065};
    public byte kind;
    public byte slot;
    public byte size;
    public short requiredLevel;
    public byte level;
    public byte tier;
    public byte state;
    public byte container;
    public boolean visible;
    public CountdownTimer timer;
    public boolean enabled = true;
    public int cooldown;
    public int cooldownMax;

    /**
     * readFrom runs inside this constructor, before the subclass's field initializers and
     * constructor body run; any exception is printed and swallowed, so the item still exists with
     * whatever was read.
     */
    public InventoryItem(DataInputStream stream, int kind) {
        this.visible = true;
        this.kind = (byte) kind;

        try {
            this.readFrom(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InventoryItem() {
        this.visible = true;
    }

    /**
     * Default for items that hold no charges: nothing is added, and getCharge and getMaxCharge
     * report 1.
     */
    public int addCharge(int amount) {
        return 0;
    }

    public static void scrollInfo(boolean down) {
        GameUtil.infoPanel.scroll(down);
    }

    public Actor getHud() {
        return null;
    }

    public abstract void draw(Graphics g, int x, int y);

    public abstract void drawShadow(Graphics g, int x, int y);

    public static void paintInfo(Graphics g) {
        GameUtil.infoPanel.paint(g);
    }

    /**
     * Kinds 0 to 3 give category 3, kind 5 gives 2, kinds 6 to 8 give 4; kind 4 and any other
     * value give 0.
     */
    public final byte getCategory() {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 3;
            case 4:
            default:
                return 0;
            case 5:
                return 2;
            case 6:
            case 7:
            case 8:
                return 4;
        }
    }

    public abstract int getCurrentFrame();

    public abstract byte getDepth();

    public abstract int getInstanceId();

    public int getMaxCharge() {
        return 1;
    }

    public abstract String getName();

    public int getGrade() {
        return 0;
    }

    public abstract int getScore();

    public int getCharge() {
        return 1;
    }

    public void setCharge(int count) {
    }

    public abstract int getTemplateId();

    public final byte getKind() {
        return this.kind;
    }

    public abstract void showSummary(int x, int y, int z);

    public abstract void fillInfo(int[] info);

    public boolean isBusy() {
        return false;
    }

    /**
     * Only state 2 counts as inactive.
     */
    public final boolean isActive() {
        return this.state == 2 ? false : true;
    }

    public final boolean isEquipment() {
        return this instanceof EquipmentItem;
    }

    /**
     * Kind 5 is the only kind that cannot be moved.
     */
    public final boolean isMovable() {
        switch (this.kind) {
            case 5:
                return false;
            default:
                return true;
        }
    }

    protected abstract void readFrom(DataInputStream stream) throws IOException;

    public static boolean infoOverflows() {
        return GameUtil.infoPanel.hasOverflow();
    }

    public abstract void release();

    public void onTick(int value) {
    }

    public int getPriority(int index) {
        return 0;
    }
}
