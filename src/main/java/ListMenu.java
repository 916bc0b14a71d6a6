/*
 * Draws and drives a scrolling text menu in one of three layouts: a horizontal row of labels with
 * arrow areas at both ends, a vertical list with arrow bars above and below, or a tab strip drawn
 * by paintHeader. The constructors split the inherited rows into the item area (row 0) and the
 * back and forward arrow areas (rows 1 and 2), and they compute how many entries fit. pageIndex is
 * the selected entry, scrollOffset is the first shown entry and visibleIndex is the selected
 * entry's position in the window. onEvent and onTick move these values, and select keeps widgets
 * linked through itemIds active only for the selected entry.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 滚动菜单控件 - 支持三种样式(水平分页/垂直列表/水平滚动)
 * <p>
 * 支持样式:
 * - STYLE_H_PAGE (样式0): 水平分页菜单
 * - STYLE_V_HANG (样式1): 垂直列表菜单
 * - STYLE_H_H (样式2): 水平滚动菜单
 */
public final class ListMenu extends Widget {

    //| 区域坐标(x,y,x2,y2)
    public int[] coords;
    //| 水平分页样式标识
    public static final byte STYLE_H_PAGE = 0;
    //| 垂直列表样式标识
    public static final byte STYLE_V_HANG = 1;
    //| 水平滚动样式标识
    public static final byte STYLE_H_H = 2;
    //| 当前样式
    public byte layout;

    /**
     * Width of one horizontal entry in pixels. Together with gap it sets the column pitch used for
     * hit tests and for placing labels.
     */
    public int itemWidth = 57;
    public int itemHeight;

    public int gap = 9;

    /**
     * Height of each arrow area. In the vertical list it is the height of the bars painted above
     * and below the rows, and the first row starts below it.
     */
    public int arrowHeight;
    public String[] items;
    //| 菜单项对应的条目ID
    public byte[] itemIds;
    /**
     * Pixels kept between each arrow area and the item area, taken from both sides of row 0.
     */
    private int margin;
    /**
     * Number of rows that fit in the vertical list, capped at pageCount. The vertical branch of
     * the constructors sets it.
     */
    public int visibleRows;
    /**
     * Number of entries shown at once in the horizontal layouts, capped at pageCount. The tab
     * layout sets it to 1.
     */
    public int visibleCount;
    /**
     * Index of the first entry shown in the window.
     */
    public int scrollOffset;

    /**
     * Position of the selected entry inside the window, so the selected index is scrollOffset plus
     * this value.
     */
    public int visibleIndex;
    /**
     * Tab strip geometry: left x, y, strip length and height. Only the tab layout fills it.
     */
    private int[] columnPos;
    //| 列间距（仅水平滚动样式）
    private int columnStep;

    /**
     * Width of each arrow area. The horizontal layouts cut this width plus margin from both ends
     * of row 0.
     */
    public int arrowWidth;

    /**
     * 构造函数 - 创建默认水平分页样式菜单
     * @param items 菜单项数组
     * @param style 样式类型
     * @param align 对齐方式
     * @param enabledTypes 启用的操作类型
     */
    public ListMenu(String[] items, byte style, byte align, int width, int height, int x, int y, int anchor, short[] enabledTypes) {
        // This constructor always builds a 131 by 20 horizontal row. It ignores the style, width,
        // height, x, y and anchor arguments and uses only items and enabledTypes.
        super((byte) 23, (short) 131, (short) 20, (short) -2, (short) 3, (short) 20, enabledTypes);
        this.itemHeight = 18;
        this.margin = 1;
        this.items = null;
        this.coords = new int[4];
        this.columnPos = new int[4];
        // Creates three rows: row 0 for the items, and rows 1 and 2 for the back and forward
        // arrows, which are derived from row 0 below.
        setRowCount(3);
        this.pageCount = items.length;
        this.layout = STYLE_H_PAGE;
        this.items = new String[this.pageCount];
        
        if (this.layout == STYLE_H_PAGE) {  //| 水平分页样式
            this.arrowWidth = 3;
            this.arrowHeight = 20;
            this.coords[0] = 30;
            this.coords[1] = 61;
            this.coords[2] = this.coords[0] + 131 - this.arrowWidth;
            this.coords[3] = this.coords[1];
            // Rows 1 and 2 are copied from row 0 before row 0 is narrowed, so the arrows sit at
            // its original left and right edges. Copying them after the shrink would move both
            // arrows inward.
            this.rows[1][0] = this.rows[0][0];
            this.rows[1][1] = this.rows[0][1];
            this.rows[1][2] = (short) this.arrowWidth;
            this.rows[1][3] = this.rows[0][3];
            this.rows[2][0] = (short) ((this.rows[0][0] + this.rows[0][2]) - this.arrowWidth);
            this.rows[2][1] = this.rows[0][1];
            this.rows[2][2] = (short) this.arrowWidth;
            this.rows[2][3] = this.rows[0][3];
            // Row 0 then loses arrowWidth plus margin on each side. If it was 131 wide, it becomes
            // 131 - 2 * (3 + 1) = 123.
            this.rows[0][0] = (short) (this.rows[0][0] + this.arrowWidth + this.margin);
            this.rows[0][2] = (short) (this.rows[0][2] - ((this.margin + this.arrowWidth) << 1));
            // The number of entries that fit is (area + gap) / (itemWidth + gap), capped at
            // pageCount; the gap is added because the last entry needs no trailing gap. An area
            // 123 wide with itemWidth 57 and gap 9 gives 132 / 66 = 2.
            this.visibleCount = ((this.rows[0][2] + this.gap) / (this.itemWidth + this.gap)) > this.pageCount ? this.pageCount : (this.rows[0][2] + this.gap) / (this.itemWidth + this.gap);
        } else {
            this.visibleRows = 20 / this.itemHeight > this.pageCount ? this.pageCount : 20 / this.itemHeight;
            this.arrowWidth = 131;
            this.arrowHeight = 3;
            this.coords[0] = 30;
            this.coords[1] = 61;
            this.coords[2] = this.coords[0];
            this.coords[3] = (this.coords[1] + 20) - this.arrowHeight;
        }
        
        this.attributes = enabledTypes;
        // Labels are copied into a new array, so later changes to the caller's array do not show
        // in the menu.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                this.items[i] = items[i];
            }
        }
        this.isEnabled = true;
        this.scrollOffset = 0;
        this.visibleIndex = 0;
        this.pageIndex = 0;
        this.isInteractive = true;
        setKeyResult((byte) 1);
    }

    /**
     * 构造函数 - 创建自定义样式菜单
     * @param items 菜单项数组
     * @param style 样式类型
     * @param align 对齐方式
     * @param width 宽度
     * @param height 高度
     * @param x 基础X坐标
     * @param y 基础Y坐标
     * @param anchor 锚点
     * @param itemWidth 项宽度
     * @param itemHeight 项高度
     * @param gap 间距
     * @param arrowWidth 滚动按钮宽度
     * @param arrowHeight 滚动按钮高度
     * @param enabledTypes 启用的操作类型
     * @param selected 初始选中按钮
     */
    public ListMenu(String[] items, byte style, byte align, int width, int height, int x, int y, int anchor, int itemWidth, int itemHeight, int gap, int arrowWidth, int arrowHeight, short[] enabledTypes, int selected) {
        // Here the geometry comes from the arguments, and style selects one of three branches. Any
        // other style value leaves coords, visibleRows, visibleCount and the tab geometry unset.
        super(align, (short) width, (short) height, (short) x, (short) y, (short) anchor, enabledTypes);
        this.itemHeight = 18;
        this.margin = 1;
        this.items = null;
        this.coords = new int[4];
        this.columnPos = new int[4];
        this.selected = selected;
        setRowCount(3);
        this.pageCount = items.length;
        this.items = new String[this.pageCount];
        this.layout = style;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.arrowWidth = arrowWidth;
        this.arrowHeight = arrowHeight;
        this.gap = gap;
        
        if (this.layout == STYLE_H_PAGE) {  //| 水平分页样式
            // coords holds the top-left corners of the two arrows, offset 32 and 58 from x and y.
            // In this layout the second arrow sits width minus arrowWidth to the right of the
            // first.
            this.coords[0] = x + 32;
            this.coords[1] = y + 58;
            this.coords[2] = this.coords[0] + width - this.arrowWidth;
            this.coords[3] = this.coords[1];
            this.rows[1][0] = this.rows[0][0];
            this.rows[1][1] = this.rows[0][1];
            this.rows[1][2] = (short) this.arrowWidth;
            this.rows[1][3] = this.rows[0][3];
            this.rows[2][0] = (short) ((this.rows[0][0] + this.rows[0][2]) - this.arrowWidth);
            this.rows[2][1] = this.rows[0][1];
            this.rows[2][2] = (short) this.arrowWidth;
            this.rows[2][3] = this.rows[0][3];
            this.rows[0][0] = (short) (this.rows[0][0] + this.arrowWidth + this.margin);
            this.rows[0][2] = (short) (this.rows[0][2] - ((this.arrowWidth + this.margin) << 1));
            this.visibleCount = ((this.rows[0][2] + this.gap) / (this.itemWidth + this.gap)) > this.pageCount ? this.pageCount : (this.rows[0][2] + this.gap) / (this.itemWidth + this.gap);
        } else if (this.layout == STYLE_V_HANG) {  //| 垂直列表样式
            // The number of rows that fit is height / itemHeight, capped at pageCount. For
            // example, height 60 with itemHeight 18 gives 3.
            this.visibleRows = height / this.itemHeight > this.pageCount ? this.pageCount : height / this.itemHeight;
            this.coords[0] = x + 32;
            this.coords[1] = y + 58;
            this.coords[2] = this.coords[0];
            // The second arrow sits at the bottom, with its top arrowHeight above y + height.
            this.coords[3] = (this.coords[1] + height) - this.arrowHeight;
        } else if (this.layout == STYLE_H_H) {  //| 水平滚动样式
            this.coords[0] = x + 32;
            this.coords[1] = y + 58;
            this.coords[2] = this.coords[0] + width - this.arrowWidth;
            this.coords[3] = this.coords[1];
            this.rows[1][0] = this.rows[0][0];
            this.rows[1][1] = this.rows[0][1];
            this.rows[1][2] = (short) this.arrowWidth;
            this.rows[1][3] = this.rows[0][3];
            this.rows[2][0] = (short) ((this.rows[0][0] + this.rows[0][2]) - this.arrowWidth);
            this.rows[2][1] = this.rows[0][1];
            this.rows[2][2] = (short) this.arrowWidth;
            this.rows[2][3] = this.rows[0][3];
            this.rows[0][0] = (short) (this.rows[0][0] + this.arrowWidth + this.margin);
            this.rows[0][2] = (short) (this.rows[0][2] - ((this.arrowWidth + this.margin) << 1));
            this.columnPos[0] = this.rows[0][0];
            this.columnPos[1] = this.rows[0][1] + 1;
            this.columnPos[3] = this.rows[0][3];
            // The step between tabs is chosen so that a 60-pixel current tab, a 12-pixel allowance
            // and the remaining tabs fit in row 0. For a 123-wide area and 4 items the step is
            // (123 - 72) / 3 = 17, and the strip length is 60 + 3 * 17 = 111. items must hold at
            // least two entries for this division.
            this.columnStep = (this.rows[0][2] - 60 - 12) / (items.length - 1);
            this.columnPos[2] = 60 + ((items.length - 1) * this.columnStep);
            // Only the current tab shows a label, so one entry counts as visible.
            this.visibleCount = 1;
        }
        
        this.attributes = enabledTypes;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                this.items[i] = items[i];
            }
        }
        this.isEnabled = true;
        this.scrollOffset = 0;
        this.visibleIndex = 0;
        this.pageIndex = 0;
        this.isInteractive = true;
        setKeyResult((byte) 1);
    }

    /**
     * A tap in row 0 of a horizontal layout selects the entry under the pointer. The column is
     * (pointerX - row 0 left) / (itemWidth + gap); with left 34, width 57 and gap 9, x 110 gives
     * 76 / 66 = 1. The second rectangle test rejects taps in the gap after an entry, such as x 95,
     * which maps to column 0 but lies past 34 + 57.
     */
    public final void onTick(int idx) {
        if (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, copyRow(0))) {
            int clickIdx = -1;
            // In the vertical layout clickIdx stays -1, so taps there select nothing.
            if (this.layout == STYLE_H_PAGE || this.layout == STYLE_H_H) {
                clickIdx = (GameCanvas.pointerX - this.rows[0][0]) / (this.itemWidth + this.gap);
            }
            if (clickIdx >= 0 && clickIdx < this.visibleCount && GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, itemRect(clickIdx + this.scrollOffset))) {
                this.visibleIndex = clickIdx;
                select(this.scrollOffset + this.visibleIndex);
            }
        }
    }

    public final void paint(Graphics g) {
        int x;
        if (!this.isEnabled) {
            return;
        }
        
        if (this.layout == STYLE_H_PAGE) {  //| 水平分页样式
            // The first label is centred on the middle of the item area, and each later label is
            // drawn one pitch further right, starting from entry scrollOffset.
            x = this.rows[0][0] + (this.rows[0][2] / 2);
            int y = this.rows[0][1] + 1;
            for (int i = 0; i < this.visibleCount; i++) {
                GameUtil.drawSpacedText(g, this.items[i + this.scrollOffset], x, y, 16773069, 1, 17, 0);
                x += this.itemWidth + this.gap;
            }
            return;
        }
        
        // paint draws nothing more for the tab layout; paintHeader draws it.
        if (this.layout != STYLE_V_HANG) { //| 其他样式不在此绘制
            return;
        }
        
        // The arrow bars are painted only when some rows are hidden.
        if (this.visibleRows != this.pageCount) {
            g.setColor(255, 255, 0);
            g.fillRect(this.coords[0], this.coords[1], this.arrowWidth, this.arrowHeight);
            g.fillRect(this.coords[2], this.coords[3], this.arrowWidth, this.arrowHeight);
        }
        int x2 = this.coords[0];
        // Rows start one gap below the top arrow and advance by itemHeight + gap. The row at
        // visibleIndex also gets an outline.
        int y2 = (this.coords[1] + this.arrowHeight) + this.gap;
        for (int i2 = 0; i2 < this.visibleRows; i2++) {
            g.setColor(11141290);
            g.fillRect(x2 + 1, y2 + 1, this.width, this.itemHeight);
            if (this.visibleIndex == i2) {
                g.setColor(16777130);
                g.drawRect(x2, y2, this.width, this.itemHeight);
            }
            g.setColor(65535);
            g.drawString(this.items[i2 + this.scrollOffset], x2 + 10, y2, 17);
            y2 = (y2 + this.itemHeight) + this.gap;
        }
    }

    /**
     * 绘制菜单头部 - 用于水平滚动样式
     */
    public final void paintHeader(Graphics g) {
        g.setColor(16773069);
        // Paints a fixed 139 by 12 background and two divider lines above the strip, then the
        // strip body spanning columnPos[2] pixels.
        g.fillRect(this.columnPos[0], this.columnPos[1], 139, 12);
        int x = this.columnPos[0];
        g.setColor(13412740);
        g.drawLine(this.columnPos[0] + 6, this.columnPos[1] - 1, (this.columnPos[0] + this.columnPos[2] + 6) - 1, this.columnPos[1] - 1);
        g.drawLine(this.columnPos[0] + 6, this.columnPos[1] - 2, (this.columnPos[0] + this.columnPos[2] + 6) - 1, this.columnPos[1] - 2);
        g.setColor(12030313);
        g.fillRect(this.columnPos[0] + 6, this.columnPos[1], this.columnPos[2], this.columnPos[3] - 2);
        int i = 0;
        // Tabs before the current one use frame 21, each drawn columnStep further right, so x ends
        // at the current tab.
        while (i < this.pageIndex) {
            GameUtil.uiSprite.drawImage(g, x, this.columnPos[1], 21, 20);
            x += this.columnStep;
            i++;
        }
        GameUtil.uiSprite.drawImage(g, x, this.columnPos[1], 20, 20);
        g.setColor(13676944);
        // The current tab is a 60-pixel block after a 6-pixel edge. Frame 20 drawn with transform
        // 2 closes its right end, and its label is centred 30 pixels in.
        g.fillRect(x + 6, this.columnPos[1], 60, this.columnPos[3] - 2);
        GameUtil.uiSprite.drawImageTransformed(g, (x + 6) + 60, this.columnPos[1], 20, 2);
        GameUtil.drawSpacedText(g, this.items[this.pageIndex], (x + 6) + 30, this.columnPos[1], 16773069, 0, 17, 0);
        // Later tabs start one step past the current tab's 66-pixel span and use frame 21 with
        // transform 2.
        int i2 = x + ((60 + 6) + this.columnStep);
        for (int i3 = this.pageIndex + 1; i3 < this.items.length; i3++) {
            GameUtil.uiSprite.drawImageTransformed(g, i2, this.columnPos[1], 21, 2);
            i2 += this.columnStep;
        }
    }

    /**
     * For row 0 this returns the selected entry's rectangle, not the whole item area; it lies
     * (pageIndex - scrollOffset) pitches from the left. The vertical layout gets all zeros for row
     * 0. Other rows return a copy of the arrow rectangle.
     */
    public final int[] getRow(int row) {
        int[] result = new int[4];
        if (row == 0) {
            if (this.layout != STYLE_H_PAGE && this.layout != STYLE_H_H) {
                return result;
            }
            int offset = this.pageIndex - this.scrollOffset;
            result[0] = this.rows[0][0] + ((this.itemWidth + this.gap) * offset);
            result[1] = this.rows[0][1];
            result[2] = this.itemWidth;
            result[3] = this.itemHeight;
            return result;
        }
        result[0] = this.rows[row][0];
        result[1] = this.rows[row][1];
        result[2] = this.rows[row][2];
        result[3] = this.rows[row][3];
        return result;
    }

    /**
     * Uses the same geometry as getRow(0), but for any entry idx; an entry left of the window
     * gives a negative offset.
     */
    private int[] itemRect(int idx) {
        int[] result = new int[4];
        int offset = idx - this.scrollOffset;
        result[0] = this.rows[0][0] + ((this.itemWidth + this.gap) * offset);
        result[1] = this.rows[0][1];
        result[2] = this.itemWidth;
        result[3] = this.itemHeight;
        return result;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Event 0 is a pointer press and negative events are ignored. Keys 1 and 2 move back and
     * forward in the vertical list, and keys 3 and 4 do the same in the horizontal layouts.
     */
    public final void onEvent(byte event) {
        // The key result starts at 1 and is set to -1 only when a vertical-list key reaches a
        // horizontal menu.
        setKeyResult((byte) 1);
        if (event <= 0) {
            if (event < 0) {
                return;
            }
            // The back arrow responds only when not all entries fit. selected records which arrow
            // area was pressed.
            if (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, getRow(1)) && this.visibleCount != this.pageCount) {
                this.selected = 1;
                if (this.layout != STYLE_H_PAGE && this.layout != STYLE_H_H) {
                    if (this.layout == STYLE_V_HANG) {
                        if (this.visibleIndex > 0) {
                            this.visibleIndex--;
                        } else {
                            // Stepping back from the first shown row scrolls up. Going below 0
                            // wraps to the last window with its last row selected; with 5 entries
                            // and 3 rows that is offset 2, row 2, entry 4.
                            this.scrollOffset--;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = this.pageCount - this.visibleRows;
                                this.visibleIndex = this.visibleRows - 1;
                            }
                        }
                        select(this.scrollOffset + this.visibleIndex);
                    }
                } else {
                    if (this.visibleIndex > 0) {
                        this.visibleIndex--;
                    } else {
                        this.scrollOffset--;
                        if (this.scrollOffset < 0) {
                            // The horizontal wrap works the same way: with 5 entries and 2 shown
                            // it lands on offset 3, index 1, which is entry 4.
                            this.scrollOffset = this.pageCount - this.visibleCount;
                            this.visibleIndex = this.visibleCount - 1;
                        }
                    }
                    select(this.scrollOffset + this.visibleIndex);
                }
            } else if (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, copyRow(0))) {
                int clickIdx = -1;
                if (this.layout == STYLE_H_PAGE || this.layout == STYLE_H_H) {
                    clickIdx = (GameCanvas.pointerX - this.rows[0][0]) / (this.itemWidth + this.gap);
                }
                if (clickIdx >= 0 && clickIdx < this.visibleCount && GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, itemRect(clickIdx + this.scrollOffset))) {
                    this.visibleIndex = clickIdx;
                    select(this.scrollOffset + this.visibleIndex);
                }
            } else if (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, getRow(2)) && this.visibleCount != this.pageCount) {
                this.selected = 2;
                if (this.layout != STYLE_H_PAGE && this.layout != STYLE_H_H) {
                    if (this.layout == STYLE_V_HANG) {
                        if (this.visibleIndex < this.visibleRows - 1) {
                            this.visibleIndex++;
                        } else if (this.scrollOffset <= (this.pageCount - this.visibleRows) - 1) {
                            this.scrollOffset++;
                        } else if (this.pageIndex == this.pageCount - 1) {
                            this.scrollOffset = 0;
                            this.visibleIndex = 0;
                        }
                        select(this.scrollOffset + this.visibleIndex);
                    }
                } else {
                    if (this.visibleIndex < this.visibleCount - 1) {
                        this.visibleIndex++;
                    } else if (this.scrollOffset <= (this.pageCount - this.visibleCount) - 1) {
                        this.scrollOffset++;
                    } else if (this.pageIndex == this.pageCount - 1) {
                        this.scrollOffset = 0;
                        this.visibleIndex = 0;
                    }
                    select(this.scrollOffset + this.visibleIndex);
                }
            }
        } else {
            switch (event) {
                case 1:
                    if (this.layout != STYLE_V_HANG) {
                        // A vertical-list key on a horizontal menu reports -1 and changes nothing.
                        setKeyResult((byte) -1);
                        return;
                    }
                    if (this.visibleIndex > 0) {
                        this.visibleIndex--;
                    } else {
                        this.scrollOffset--;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = this.pageCount - this.visibleRows;
                            this.visibleIndex = this.visibleRows - 1;
                        }
                    }
                    select(this.scrollOffset + this.visibleIndex);
                    return;
                case 2:
                    if (this.layout != STYLE_V_HANG) {
                        setKeyResult((byte) -1);
                        return;
                    }
                    if (this.visibleIndex < this.visibleRows - 1) {
                        this.visibleIndex++;
                    } else if (this.scrollOffset <= (this.pageCount - this.visibleRows) - 1) {
                        this.scrollOffset++;
                    } else if (this.pageIndex == this.pageCount - 1) {
                        this.scrollOffset = 0;
                        this.visibleIndex = 0;
                    }
                    select(this.scrollOffset + this.visibleIndex);
                    return;
                case 3:
                    // Horizontal keys are ignored by the vertical list, and the key result stays
                    // 1.
                    if (this.layout != STYLE_H_PAGE && this.layout != STYLE_H_H) {
                        return;
                    }
                    if (this.visibleIndex > 0) {
                        this.visibleIndex--;
                    } else {
                        this.scrollOffset--;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = this.pageCount - this.visibleCount;
                            this.visibleIndex = this.visibleCount - 1;
                        }
                    }
                    select(this.scrollOffset + this.visibleIndex);
                    return;
                case 4:
                    if (this.layout != STYLE_H_PAGE && this.layout != STYLE_H_H) {
                        return;
                    }
                    if (this.visibleIndex < this.visibleCount - 1) {
                        this.visibleIndex++;
                    } else if (this.scrollOffset <= (this.pageCount - this.visibleCount) - 1) {
                        this.scrollOffset++;
                    } else if (this.pageIndex == this.pageCount - 1) {
                        this.scrollOffset = 0;
                        this.visibleIndex = 0;
                    }
                    select(this.scrollOffset + this.visibleIndex);
                    return;
                case 5:
                    new StringBuffer().append("菜单选中").append(this.pageIndex).toString();
                    return;
                case 6:
                    new StringBuffer().append("菜单选中").append(this.pageIndex).toString();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Out-of-range indices are ignored. The window scrolls only as far as needed to make idx the
     * last visible entry: with 2 shown, idx 1 keeps offset 0 and index 1, while idx 3 gives offset
     * 2 and index 1. Linked widgets are not switched here, unlike in select.
     */
    public final void setPage(int idx) {
        if (idx >= this.pageCount || idx < 0) {
            return;
        }
        this.pageIndex = idx;
        int shown = this.layout == STYLE_V_HANG ? this.visibleRows : this.visibleCount;
        this.scrollOffset = idx < shown ? 0 : idx - shown + 1;
        this.visibleIndex = idx - this.scrollOffset;
    }

    /**
     * itemIds maps each entry to a widget type, and a negative value means no link. Every linked
     * widget is deactivated first, then startIdx is selected, which activates only its own widget.
     * visibleIndex assumes startIdx lies within the current window.
     */
    public final void setItems(byte[] items, int startIdx) {
        this.itemIds = items;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (this.itemIds[i] >= 0) {
                Widget.manager.widgets.setActiveByType(this.itemIds[i], false);
            }
        }
        this.visibleIndex = startIdx - this.scrollOffset;
        select(startIdx);
    }

    /**
     * First deactivates the widget linked to the current pageIndex. If the manager's selection was
     * on that widget, it moves the selection to the widget linked to idx. Only then is pageIndex
     * set and the new link activated; doing this in the other order would deactivate the wrong
     * widget.
     */
    private void select(int idx) {
        if (this.itemIds != null && this.pageIndex < this.itemIds.length && this.itemIds[this.pageIndex] >= 0) {
            Widget.manager.widgets.setActiveByType(this.itemIds[this.pageIndex], false);
            if (Widget.manager.widgets.getSelected().type == this.itemIds[this.pageIndex]) {
                Widget.manager.widgets.selectIndex(Widget.manager.widgets.indexOfType(this.itemIds[idx]));
            }
        }
        this.pageIndex = idx;
        if (this.itemIds != null && this.pageIndex < this.itemIds.length && this.itemIds[this.pageIndex] >= 0) {
            Widget.manager.widgets.setActiveByType(this.itemIds[this.pageIndex], true);
        }
    }

}
