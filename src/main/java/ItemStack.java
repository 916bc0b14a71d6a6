/*
 * Represents a stack of one item kind in the inventory. The constructor or readFrom fetches the
 * template record by id from SlotStore table 7 and copies most per-stack values from it: effect
 * values, weight, type, size, buff kind, duration and stack limit. addCharge, consume and
 * setCharge change the count, and addCharge caps it at maxCount. Drawing, naming, scoring and the
 * info panel text read the template directly, so they need a template that was found.
 * removeFromBag splits part of the stack into another slot through Inventory.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 物品实体 - 管理物品数量与属性
 */
public final class ItemStack extends InventoryItem {
    
    //| 物品配置数据
    ObjectData template;
    
    //| 当前数量
    private int count;
    
    //| 数量上限
    private int maxCount;
    
    //| 附加属性1
    public short effectValue;
    
    //| 附加属性2
    public short effectCount;
    
    //| 附加属性3
    public int weight;
    
    //| 物品类型
    public byte type;

    //| 效果参数 (buff kind, turns)
    public int buffKind;
    public int duration;

    public boolean equipped;

    /**
     * 创建新物品实例
     * @param itemId 物品ID
     * @param count 初始数量
     */
    public ItemStack(int itemId, int count) {
        kind = 5;  //| 标记为物品类型
        template = (ObjectData) SlotStore.getInstance().getEntry((byte) 7, itemId, false);
        
        // An id that is not in table 7 leaves template null and every copied field at its default,
        // so methods that read the template would throw on this stack.
        if (template == null) {
            new StringBuffer().append("create item error at static table ID:").append(itemId).append(".  !!!!!!!!!!!!!!!!!!!!").toString();
            return;
        }
        
        //| 创建冷却计时器
        if (template.cooldown != -1) {
            // A cooldown of -1 means no timer is created; any other value starts a timer of that
            // length with both flags false.
            timer = new CountdownTimer(template.cooldown, false, false);
        }
        
        //| 复制属性
        this.effectValue = template.effectValue;
        this.weight = template.price;
        this.type = template.effectType;
        this.effectCount = template.effectCount;
        this.size = template.kind;
        this.buffKind = template.hpBonus;
        this.duration = template.atkBonus;
        this.maxCount = template.stackLimit;
        
        // A stack limit of 0 in the template means the stack uses the player-wide limit from
        // PlayerState.
        if (this.maxCount == 0) {
            this.maxCount = PlayerState.getInstance().stackLimit;
        }
        
        this.count = count;  //| 设置数量
        // state comes from the template's armor field, and fillInfo adds string 107 when it equals
        // 2.
        this.state = template.armor;
    }

    public ItemStack(DataInputStream stream, int kind) {
        super(stream, kind);
    }

    /**
     * 增加数量，超过上限的部分被截去
     * @param amount 增加量
     * @return 超出上限的数量，未超出时为0
     */
    public final int addCharge(int amount) {
        // Example: with count 8, maxCount 10 and amount 5, count becomes 13 and ret is 3, so count
        // is set back to 10 and 3 is returned. A negative amount only lowers count.
        this.count += amount;
        int ret = this.count - this.maxCount;
        if (ret > 0) {
            this.count = this.maxCount;
            return ret;
        }
        return 0;
    }

    public final void draw(Graphics g, int x, int y) {
        // The icon uses the template's frame with anchor 20. The count is overlaid 16 pixels right
        // and down, and only when it is positive.
        GameUtil.iconSprite.drawImage(g, x, y, this.template.iconFrame, 20);
        if (this.count > 0) {
            GameUtil.drawNumber(g, GameCanvas.getInstance().numberWhiteSprites, this.count, x + 16, y + 16, 0, 40);
        }
    }

    public final void drawShadow(Graphics g, int x, int y) {
        draw(g, x, y);
    }

    public final int getCurrentFrame() {
        return this.template.defBonus;
    }

    public final byte getDepth() {
        return this.template.flagsByte;
    }

    public final int getInstanceId() {
        return this.template.getRecordId();
    }

    public final int getMaxCharge() {
        return this.maxCount;
    }

    public final String getName() {
        return this.template.name;
    }

    public final int getScore() {
        int result;
        // Flag 0 divides defBonus by 10 with integer division, so 25 gives 2. Every other flag
        // value returns defBonus unchanged.
        switch (this.template.flagsByte) {
            case 0:
                result = this.template.defBonus / 10;
                break;
            case 1:
                result = this.template.defBonus;
                break;
            case 2:
                result = this.template.defBonus;
                break;
            default:
                result = this.template.defBonus;
        }
        return result;
    }

    public final int getCharge() {
        return this.count;
    }

    public final int getTemplateId() {
        return this.template.getRecordId();
    }

    public final void showSummary(int mode, int x, int y) {
        // All stacks share one info panel, created on first use. The title line adds string 106
        // and the count only when more than one item is held.
        if (GameUtil.infoPanel == null) {
            GameUtil.infoPanel = new TextPanel();
        }
        GameUtil.infoPanel.initSingleLine(mode, x, y);
        if (this.count > 1) {
            GameUtil.infoPanel.addLine(new StringBuffer().append(this.template.name).append("  ").append(GameUtil.getStringById(106))
                    .append(":").append(this.count).append(",").toString(), 0);
        } else {
            GameUtil.infoPanel.addLine(new StringBuffer().append(this.template.name).append(",").toString(), 0);
        }
        if (this.template.description != null) {
            GameUtil.infoPanel.addLine(this.template.description, 0);
        }
    }

    public final void fillInfo(int[] dest) {
        if (GameUtil.infoPanel == null) {
            GameUtil.infoPanel = new TextPanel();
        }
        GameUtil.infoPanel.initMultiLine(dest, false);
        if (this.state == 2) {
            GameUtil.infoPanel.addLine(GameUtil.getStringById(107), 0);
        }
        if (this.count > 1) {
            GameUtil.infoPanel.addLine(new StringBuffer().append(GameUtil.getStringById(106)).append(":").append(this.count).toString(), 0);
        }
        if (this.template.description != null) {
            GameUtil.infoPanel.addLine(this.template.description, 0);
        }
    }

    /**
     * 判断物品类型是否为2或3
     */
    public final boolean isBusy() {
        boolean result = false;
        // Returns true only for effect types 2 and 3, which are copied from the template.
        switch (this.type) {
            case 2:
            case 3:
                result = true;
                break;
        }
        return result;
    }

    public final int consume(int delta) {
        // The count is not clamped here. The new count is returned so the caller can react when it
        // reaches zero or below.
        this.count -= delta;
        return this.count;
    }

    /**
     * 从输入流读取数据
     */
    protected final void readFrom(DataInputStream stream) throws IOException {
        // The stream must hold the template id followed by the count, both as counted ints. The
        // template is looked up first because every value copied below is read from it.
        int itemId = GameUtil.readIntCounted(stream);
        this.template = (ObjectData) SlotStore.getInstance().getEntry((byte) 7, itemId, false);
        this.count = GameUtil.readIntCounted(stream);
        this.maxCount = this.template.stackLimit;
        // Uses the same player-wide fallback as the constructor when the template's limit is 0.
        if (this.maxCount == 0) {
            this.maxCount = PlayerState.getInstance().stackLimit;
        }
        this.effectValue = this.template.effectValue;
        this.type = this.template.effectType;
        this.weight = this.template.price;
        this.effectCount = this.template.effectCount;
        this.size = this.template.kind;
        this.buffKind = this.template.hpBonus;
        this.duration = this.template.atkBonus;
    }

    public final void release() {
        this.template.release(false);
    }

    public final void setCharge(int count) {
        this.count = count;
    }

    /**
     * 从背包栏位拆分出一部分物品
     * @param container 源栏位类型
     * @param targetSlot 目标栏位索引
     * @param amount 拆分数量
     */
    public final void removeFromBag(byte container, int targetSlot, int amount) {
        // The new stack takes its id from the inventory record for this stack's own slot. It holds
        // amount units and is placed at targetSlot in the same container before this stack's count
        // is reduced.
        int itemId = Inventory.getInstance().getItemId(container, this.slot);
        InventoryItem newItem = Inventory.getInstance().createStack(itemId, amount);
        newItem.container = container;
        newItem.slot = (byte) targetSlot;
        Inventory.getInstance().putItem(newItem);
        
        this.count -= amount;
        // Only an exact zero clears the source slot. Example: with count 5, amount 5 leaves 0 and
        // the slot is cleared, while amount 3 leaves 2 in place.
        if (this.count == 0) {
            Inventory.getInstance().clearSlot(container, this.slot);
        }
    }
}
