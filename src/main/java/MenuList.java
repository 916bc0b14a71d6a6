/*
 * A popup vertical menu widget whose entries are chosen by index from a static table of localized
 * labels, with the label strings and their table ids held in parallel arrays. A menu is built from
 * an id array, from a preset picked by menu type, or grown with addItem and then compacted by
 * shrinkToFit. layout centres the box on a fixed point and stores a single content rectangle in
 * rows[0]. paint, pointer hit tests and getRow all derive each item's position from that rectangle
 * plus itemHeight and itemGap. onEvent moves pageIndex as the highlighted position and sets
 * confirmed when a choice is accepted or cancelled; getSelectedId maps the position back to a
 * table id.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList extends Widget {

    private String[] labels;         // 选项文本数组
    private int paddingBottom;       // 底部内边距
    private int paddingLeft;         // 左侧内边距
    private int paddingRight;        // 右侧内边距
    private int paddingTop;         // 顶部内边距
    private int itemHeight;        // 选项高度
    private int itemGap;            // 选项间距
    /**
     * Table indices in step with labels; getSelectedId returns the entry at pageIndex.
     */
    private int[] itemIds;
    /**
     * Starts true, is cleared at the start of every onEvent and is set again only on accept or
     * cancel.
     */
    public boolean confirmed;       // 选中标志
    /**
     * Set only by layout and used for wrap-around in onEvent, so items added by addItem are not
     * counted until shrinkToFit runs.
     */
    private int itemCount;          // 选项数量
    /**
     * Number of filled slots in labels and itemIds, which can be below the arrays' length while
     * the menu is being grown.
     */
    private int size;               // 菜单大小
    public byte menuType;              // 菜单类型
    /**
     * Resolved once at class load from string ids 0x100 through 0x174 in order, so table index i
     * is string id 0x100 + i; every id handed to this class must be a valid index into this array.
     */
    public static final String[] labelTable = {
            GameUtil.getStringById(0x100), GameUtil.getStringById(0x101), GameUtil.getStringById(0x102), GameUtil.getStringById(0x103), GameUtil.getStringById(0x104), GameUtil.getStringById(0x105), GameUtil.getStringById(0x106),
            GameUtil.getStringById(0x107), GameUtil.getStringById(0x108), GameUtil.getStringById(0x109), GameUtil.getStringById(0x10a), GameUtil.getStringById(0x10b), GameUtil.getStringById(0x10c), GameUtil.getStringById(0x10d), GameUtil.getStringById(270), GameUtil.getStringById(0x10f),
            GameUtil.getStringById(0x110), GameUtil.getStringById(0x111), GameUtil.getStringById(0x112), GameUtil.getStringById(0x113), GameUtil.getStringById(0x114), GameUtil.getStringById(0x115), GameUtil.getStringById(0x116), GameUtil.getStringById(0x117), GameUtil.getStringById(0x118),
            GameUtil.getStringById(0x119), GameUtil.getStringById(0x11a), GameUtil.getStringById(0x11b), GameUtil.getStringById(0x11c), GameUtil.getStringById(0x11d), GameUtil.getStringById(0x11e), GameUtil.getStringById(0x11f), GameUtil.getStringById(0x120), GameUtil.getStringById(0x121),
            GameUtil.getStringById(0x122), GameUtil.getStringById(0x123), GameUtil.getStringById(0x124), GameUtil.getStringById(0x125), GameUtil.getStringById(0x126), GameUtil.getStringById(0x127), GameUtil.getStringById(0x128), GameUtil.getStringById(0x129), GameUtil.getStringById(0x12a),
            GameUtil.getStringById(0x12b), GameUtil.getStringById(0x12c), GameUtil.getStringById(0x12d), GameUtil.getStringById(0x12e), GameUtil.getStringById(0x12f), GameUtil.getStringById(0x130), GameUtil.getStringById(0x131), GameUtil.getStringById(0x132), GameUtil.getStringById(0x133),
            GameUtil.getStringById(0x134), GameUtil.getStringById(0x135), GameUtil.getStringById(0x136), GameUtil.getStringById(0x137), GameUtil.getStringById(0x138), GameUtil.getStringById(0x139), GameUtil.getStringById(0x13a), GameUtil.getStringById(0x13b), GameUtil.getStringById(0x13c),
            GameUtil.getStringById(0x13d), GameUtil.getStringById(0x13e), GameUtil.getStringById(0x13f), GameUtil.getStringById(0x140), GameUtil.getStringById(0x141), GameUtil.getStringById(0x142), GameUtil.getStringById(0x143), GameUtil.getStringById(0x144), GameUtil.getStringById(0x145),
            GameUtil.getStringById(0x146), GameUtil.getStringById(0x147), GameUtil.getStringById(0x148), GameUtil.getStringById(0x149), GameUtil.getStringById(330), GameUtil.getStringById(0x14b), GameUtil.getStringById(0x14c), GameUtil.getStringById(0x14d), GameUtil.getStringById(0x14e),
            GameUtil.getStringById(0x14f), GameUtil.getStringById(0x150), GameUtil.getStringById(0x151), GameUtil.getStringById(338), GameUtil.getStringById(0x153), GameUtil.getStringById(0x154), GameUtil.getStringById(0x155), GameUtil.getStringById(0x156), GameUtil.getStringById(0x157),
            GameUtil.getStringById(0x158), GameUtil.getStringById(0x159), GameUtil.getStringById(0x15a), GameUtil.getStringById(0x15b), GameUtil.getStringById(0x15c), GameUtil.getStringById(0x15d), GameUtil.getStringById(350), GameUtil.getStringById(0x15f), GameUtil.getStringById(0x160),
            GameUtil.getStringById(0x161), GameUtil.getStringById(0x162), GameUtil.getStringById(0x163), GameUtil.getStringById(0x164), GameUtil.getStringById(0x165), GameUtil.getStringById(358), GameUtil.getStringById(0x167), GameUtil.getStringById(360), GameUtil.getStringById(0x169),
            GameUtil.getStringById(362), GameUtil.getStringById(0x16b), GameUtil.getStringById(0x16c), GameUtil.getStringById(365), GameUtil.getStringById(0x16e), GameUtil.getStringById(0x16f), GameUtil.getStringById(0x170), GameUtil.getStringById(0x171), GameUtil.getStringById(0x172),
            GameUtil.getStringById(0x173), GameUtil.getStringById(0x174)
    };

    /**
     * Growable menu: ten empty slots, size zero and no layout, so callers add entries with addItem
     * and then call shrinkToFit before painting or handling input, since those read rows[0].
     */
    public MenuList(byte type) {
        super();
        this.paddingTop = 18;      // 上下左右内边距
        this.paddingBottom = 5;
        this.paddingLeft = 4;
        this.paddingRight = 4;
        this.itemHeight = 16;        // 每项高度16像素
        this.itemGap = 1;             // 项间距1像素
        this.itemCount = 0;              // 初始0项
        this.confirmed = true;         // 初始已选择
        short[] rects = {190, 303, 50, 17};
        this.type = 8;
        this.menuType = type;
        this.anchor = 20;
        this.attributes = new short[]{(short) 0, (short) 0, (short) 0, (short) 0, (short) 0};
        this.isEnabled = true;
        this.isInteractive = true;
        this.setKeyResult((byte) 1);
        this.labels = new String[10];
        this.itemIds = new int[10];
    }

    /**
     * Entries are the given table ids; the ids array is stored as is rather than copied, and
     * selectedIndex becomes the first highlight.
     */
    public MenuList(byte type, int[] ids, int selectedIndex) {
        super();
        this.paddingTop = 18;
        this.paddingBottom = 5;
        this.paddingLeft = 4;
        this.paddingRight = 4;
        this.itemHeight = 16;
        this.itemGap = 1;
        this.itemCount = 0;
        this.confirmed = true;
        short[] rects = {190, 303, 50, 17};
        this.type = 8;
        this.menuType = type;
        this.anchor = 20;
        this.attributes = new short[]{(short) 0, (short) 0, (short) 0, (short) 0, (short) 0};
        this.isEnabled = true;
        this.isInteractive = true;
        this.itemIds = ids;
        this.setKeyResult((byte) 1);
        // Width is the widest label plus 24 pixels, measured from the ids alone, so it can run
        // before labels is filled.
        this.layout(88, 88, 3, ids.length, this.itemHeight, maxLabelWidth(ids));
        this.size = ids.length;
        this.labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            this.labels[i] = labelTable[ids[i]];
        }
        this.pageIndex = selectedIndex;
    }

    /**
     * Preset menus: menuType alone selects a fixed id list and the first byte is not read.
     */
    public MenuList(byte ignored, byte menuType) {
        super();
        this.paddingTop = 18;
        this.paddingBottom = 5;
        this.paddingLeft = 4;
        this.paddingRight = 4;
        this.itemHeight = 16;
        this.itemGap = 1;
        this.itemCount = 0;
        this.confirmed = true;
        short[] rects = {190, 303, 50, 17};
        this.type = 8;
        this.menuType = menuType;
        this.anchor = 20;
        this.attributes = new short[]{(short) 0, (short) 0, (short) 0, (short) 0, (short) 0};
        this.isEnabled = true;
        this.isInteractive = true;
        MenuList menu = this;
        // Only the listed types assign itemIds; the layout call below reads itemIds.length, so any
        // other type must not be passed.
        switch (menu.menuType) {
            case 0:
                menu.itemIds = new int[]{4, 1};
                break;
            case 1:
                menu.itemIds = new int[]{5, 6};
                break;
            case 2:
                menu.itemIds = new int[]{0};
                break;
            case 3:
                menu.itemIds = new int[]{7, 8, 9};
                break;
            case 4:
                menu.itemIds = new int[]{10};
                break;
            case 5:
                menu.itemIds = new int[]{13, 14};
                break;
            case 6:
                menu.itemIds = new int[]{15, 16, 17};
                break;
            case 7:
                menu.itemIds = new int[]{18, 19};
                break;
            case 8:
                menu.itemIds = new int[]{11, 12, 45, 49};
                break;
            case 11:
                menu.itemIds = new int[]{28, 27, 29, 30, 3};
                break;
            case 12:
                menu.itemIds = new int[]{24, 25};
                break;
            case 13:
                menu.itemIds = new int[]{1, 0};
                break;
            case 14:
                menu.itemIds = new int[]{2};
                break;
            case 15:
                menu.itemIds = new int[]{26};
                break;
            case 18:
                menu.itemIds = new int[]{32};
                break;
            case 20:
                menu.itemIds = new int[]{40, 24, 19};
                break;
            case 21:
                menu.itemIds = new int[]{19};
                break;
            case 22:
                menu.itemIds = new int[]{41, 19};
                break;
            case 27:
                menu.itemIds = new int[]{3, 5, 19};
                break;
            case 29:
                menu.itemIds = new int[]{18, 0, 19};
                break;
            case 31:
                menu.itemIds = new int[]{5, 19};
                break;
        }
        menu.layout(88, 88, 3, menu.itemIds.length, menu.itemHeight, maxLabelWidth(menu.itemIds));
        menu.size = menu.itemIds.length;
        menu.labels = new String[menu.itemIds.length];
        for (int i = 0; i < menu.itemIds.length; i++) {
            menu.labels[i] = labelTable[menu.itemIds[i]];
        }
        // Presets always open with the first entry highlighted.
        menu.pageIndex = 0;
        this.setKeyResult((byte) 1);
    }

    /**
     * Appends one table id at position size, growing both arrays together by ten when full, so
     * their lengths always match; e.g. the eleventh add to a ten-slot menu makes them 20 long.
     * Layout and itemCount are left unchanged.
     */
    public final void addItem(int labelIndex) {
        // 如果当前数组已满，扩容
        if (this.size == this.labels.length) {
            String[] newLabels = new String[this.labels.length + 10];
            int[] newIds = new int[this.labels.length + 10];

            // 复制原有数据
            for (int i = 0; i < this.labels.length; i++) {
                newLabels[i] = this.labels[i];
                newIds[i] = this.itemIds[i];
            }

            this.labels = newLabels;
            this.itemIds = newIds;
        }

        // 添加新项
        this.labels[this.size] = labelTable[labelIndex];
        this.itemIds[this.size] = labelIndex;
        this.size++;
    }

    /**
     * Only when deltaTime is zero and the pointer lies inside the content rectangle does the
     * highlight follow it; e.g. a pointer 20 pixels below rows[0][1] gives 20 / 17 = 1, the second
     * item.
     */
    public final void onTick(int deltaTime) {
        if (deltaTime == 0 && GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[0])) {
            // 计算点击位置在第几项：(触摸Y - 第一项Y) / (项高度 + 间距)
            this.pageIndex = (GameCanvas.pointerY - this.rows[0][1]) / (this.itemHeight + this.itemGap);
        }
    }

    /**
     * Draws a dark red box at bounds shifted by (32, 58), a title centred near its top, then one
     * white bar per label, each placed itemHeight + itemGap below the last; layout bakes the same
     * shift into rows, so bars land inside the box.
     */
    public final void paint(Graphics g) {
        if (this.isEnabled) {
            g.setColor(66, 8, 7);
            int bgX = bounds[0] + 32;
            int bgY = bounds[1] + 58;
            g.fillRect(bgX, bgY, bounds[2], bounds[3]);
            // Title text is string id 373 in white, centred on the box's shifted midpoint, two
            // pixels below its top.
            GameUtil.drawVectorText(g, GameUtil.getStringById(373), bounds[0] + (bounds[2] >> 1) + 32, 58 + (bounds[1] + 2), 16777215, 1, 17);
            int centerX = this.rows[0][0] + (this.rows[0][2] >> 1);
            int rowY = this.rows[0][1];
            for (int i = 0; i < this.labels.length; i++) {
                g.setColor(16777215);
                g.fillRect(this.rows[0][0], rowY, this.rows[0][2], this.itemHeight);
                GameUtil.drawVectorText(g, this.labels[i], centerX, rowY + 2, 8013066, 1, 17);
                rowY += this.itemHeight + this.itemGap;
            }
        }
    }

    /**
     * Index 0 yields the highlighted item's strip: full widget width, one item plus gap tall,
     * pageIndex steps below the content top, e.g. pageIndex 2 gives y = rows[0][1] + 34. Other
     * indices copy a stored row, and after layout only rows[0] exists.
     */
    public final int[] getRow(int rowIndex) {
        int[] rowRect = new int[4];
        if (rowIndex == 0) {
            // 选中项的点击区域：整个宽度，高度为一项
            rowRect[0] = this.rows[0][0];
            rowRect[1] = this.pageIndex * (this.itemHeight + this.itemGap) + this.rows[0][1];
            rowRect[2] = width;
            rowRect[3] = this.itemHeight + this.itemGap;
        } else {
            rowRect[0] = this.rows[rowIndex][0];
            rowRect[1] = this.rows[rowIndex][1];
            rowRect[2] = this.rows[rowIndex][2];
            rowRect[3] = this.rows[rowIndex][3];
        }
        return rowRect;
    }

    /**
     * Measures each label with the canvas's default font; e.g. widths 40 and 56 give 56 + 24 = 80,
     * and an empty id list gives 24.
     */
    private static int maxLabelWidth(int[] itemIds) {
        int maxWidth = 0;
        for (int i = 0; i < itemIds.length; i++) {
            int width = GameCanvas.defaultFont.stringWidth(labelTable[itemIds[i]]);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth + 24;
    }

    /**
     * A cancelled menu (event 7) reports -1; otherwise pageIndex indexes itemIds directly, so it
     * must lie below the array length.
     */
    public final int getSelectedId() {
        if (this.pageIndex == -1) {
            return this.pageIndex;
        } else {
            return this.itemIds[this.pageIndex];
        }
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    // 布局菜单项
    private void layout(int x, int y, int count, int labelCount, int rowHeight, int menuWidth) {
        // Only one content rectangle is kept; per-item rows are derived from it by arithmetic
        // wherever needed.
        this.rowCount = 1;
        this.rows = new short[this.rowCount][4];
        this.itemCount = labelCount;
        // e.g. three items of 16 with gap 1 and padding 18 + 5 give 48 + 2 + 23 = 73 pixels.
        this.height = (short) (labelCount * rowHeight + (labelCount - 1) * this.itemGap + (this.paddingTop + this.paddingBottom));
        this.width = (short) menuWidth;
        this.originX = 88;
        this.originY = 88;
        // The x, y and count arguments are not read; the box is centred on (88, 88), so a height
        // of 73 gives a top of 88 - 36 = 52.
        int centerY = 88 - (this.height >> 1);
        int centerX = 88 - (this.width >> 1);   // 强制使用88作为X中心点
        this.bounds[0] = (short) centerX;
        this.bounds[1] = (short) centerY;
        this.bounds[2] = this.width;
        this.bounds[3] = this.height;
        // rows are stored already shifted by (32, 58), the same offset paint adds to bounds, so
        // pointer hit tests compare against rows directly.
        centerX += 32;
        centerY += 58;
        this.rows[0][0] = (short) (centerX + this.paddingLeft);
        this.rows[0][1] = (short) (centerY + this.paddingTop);
        // Removing the padding leaves exactly the item stack: for n items the content height is n
        // * 16 + (n - 1), e.g. 50 for three.
        this.rows[0][2] = (short) (this.width - (this.paddingLeft + this.paddingRight));
        this.rows[0][3] = (short) (this.height - (this.paddingTop + this.paddingBottom));
    }

    // 压缩到合适大小
    public final void shrinkToFit(int selectedIndex) {
        // 创建新的正确大小的数组
        String[] newLabels = new String[this.size];
        // Trailing unused slots from addItem growth are dropped so that labels.length, which paint
        // iterates over, equals size.
        int[] newIds = new int[this.size];

        // 只复制有效的项
        for (int i = 0; i < this.size; i++) {
            newLabels[i] = this.labels[i];
            newIds[i] = this.itemIds[i];
        }

        // 替换数组
        this.labels = newLabels;
        this.itemIds = newIds;

        // 重新布局
        this.layout(88, 88, 3, this.itemIds.length, this.itemHeight, maxLabelWidth(this.itemIds));
        // Not range-checked; getSelectedId indexes itemIds with it, so it must be -1 or below
        // size.
        this.pageIndex = selectedIndex;
    }

    public final void onEvent(byte event) {
        this.confirmed = false;
        // Non-zero events are key codes; event 0 is a pointer tap handled in the else branch.
        if (event != 0) {
            switch (event) {
                case 1:
                    if (this.pageIndex == 0) {
                        // Wraps from the top to the bottom; with three items index 0 becomes 2.
                        this.pageIndex = this.itemCount - 1;
                    } else {
                        this.pageIndex--;
                    }
                    return;
                case 2:
                    // Wraps from the bottom to the top; e.g. index 2 of 3 becomes (2 + 1) % 3 = 0.
                    this.pageIndex = (this.pageIndex + 1) % this.itemCount;
                    return;
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                case 6:
                    // Codes 5 and 6 both accept the current highlight without moving it.
                    this.confirmed = true;
                    return;
                case 7:
                    // Cancel: getSelectedId then returns -1 instead of a table id.
                    this.pageIndex = -1;
                    this.confirmed = true;
            }
        } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, rows[0])) {
            // Same arithmetic as onTick: pixel offset from the content top divided by 17, the
            // height of one item plus its gap.
            int item = (GameCanvas.pointerY - this.rows[0][1]) / (this.itemHeight + this.itemGap);
            // Tapping the already highlighted row accepts it; tapping another row only moves the
            // highlight, so a new row takes two taps.
            if (this.pageIndex == item) {
                this.confirmed = true;
            } else {
                this.pageIndex = item;
            }
        }
    }
}
