/*
 * Runs a focusable grid of cols by gridRows cells. Each constructor precomputes every cell's
 * origin in cellOrigins and stores a screen rectangle in rows[0], shifted by 32 and 58; pageCount
 * holds the number of cells and pageIndex the highlighted one. Pointer ticks and presses map a
 * point back to a cell using the same cell-plus-gap pitch. Directional events step pageIndex
 * inside the grid and, at an edge, call moveFocus to pick a widget from neighbors. A widget moving
 * focus into this grid calls getRowBounds, which highlights the nearest edge cell and returns its
 * shifted rectangle.
 */
import javax.microedition.lcdui.Graphics;

/** A gridded menu of items. */
public final class GridMenu extends Widget {
    /**
     * Display text per cell, filled by setValues from MenuList.labelTable using the matching entry
     * of values.
     */
    public String[] labels;
    /**
     * These sizes are passed by create as the widget's overall width and height, not as the size
     * of each cell.
     */
    public static final int OCCURRENCES_CELLW = 116;
    public static final int OCCURRENCES_CELLH = 135;
    public static final int WEEK_CELLH = 120;
    public static final int WEEK_CELLW = 148;
    public static final int MONTH_CELLH = 140;
    public static final int MONTH_CELLW = 140;
    public static final int YEAR_CELLH = 140;
    public static final int YEAR_CELLW = 140;
    public static final int MENU_CELLH = 126;
    public static final int MENU_CELLW = 220;
    /**
     * Stored as the widget's anchor by both constructors.
     */
    public static final int TOP_LEFT = 20;
    public int page = 0;
    /**
     * Per-cell integers read by currentValue at pageIndex; null until setValues runs.
     */
    private int[] values = null;
    public int cellH; // Height of an item
    public int cellW; // Width of an item
    public int cols; // How many columns in the grid
    /**
     * Tags of widgets to move focus to, one array per direction: index 0 up, 1 down, 2 left, 3
     * right, matching event code minus one in moveFocus.
     */
    public int[][] neighbors;
    private int gapX;
    private int gapY;
    private int offsetX, offsetY; // Offsets for the first item.
    /**
     * Created lazily by setItem with one slot per cell.
     */
    public InventoryItem[] items;
    public int count; // number of filled item cells
    public int gridRows;
    /**
     * Origin of each cell, including the bounds origin but not the 32/58 screen shift;
     * getCellBounds adds that shift.
     */
    private int[][] cellOrigins;
    /**
     * Set by the confirm events, by cancel, or by pressing the cell that is already highlighted;
     * cleared at the start of every onEvent.
     */
    public boolean confirmed;

    /**
     * Builds a grid from explicit layout values: cols and gridRows give the shape, firstItemDx/Dy
     * the inset of cell 0, and itemW/itemH the cell size.
     */
    public GridMenu(byte t, int w, int h, int x, int y, int range, int cols, int gridRows,
            int firstItemDx, int firstItemDy, int itemW, int itemH, int gapX,
            short[] style, boolean private1, boolean private2) {
        confirmed = true;
        short[] defaultStyle = { 190, 303, 50, 17 };
        isInteractive = true;
        isEnabled = true;
        attributes = style;
        setKeyResult((byte)1);
        type = t;
        rows = new short[1][4];
        this.bounds = new short[4];
        originX = (short)x;
        originY = (short)y;
        anchor = TOP_LEFT;
        type = t;
        this.originX = (short)x;
        this.originY = (short)y;
        this.bounds[0] = (short)x;
        this.bounds[1] = (short)y;
        this.bounds[2] = (short)w;
        this.bounds[3] = (short)h;

        this.offsetX = firstItemDx;
        this.offsetY = firstItemDy;
        this.cellW = itemW;
        this.cellH = itemH;
        this.cols = cols;
        this.gridRows = gridRows;
        this.gapX = gapX;
        // The vertical gap takes the same value as the horizontal one, so rows and columns share
        // one pitch.
        this.gapY = gapX;
        pageIndex = 0;
        // pageCount counts the cells in the grid, for example 3 by 3 gives 9; it sizes cellOrigins
        // and bounds the paint loop.
        pageCount = cols * gridRows;
        cellOrigins = new int[pageCount][2];
        for (int i = 0; i < cellOrigins.length; i++) {
            // For create(0) (dx 10, dy 22, cells 30, gap 3, at 25,90), cell 4 sits in column 1,
            // row 1: px = 10+33+25 = 68, py = 22+33+90 = 145.
            int px = firstItemDx + (i % cols) * (itemW + gapX) + this.bounds[0];
            int py = firstItemDy + (i / cols) * (itemH + gapX) + this.bounds[1];
            cellOrigins[i][0] = px;
            cellOrigins[i][1] = py;
        }

        // On-screen rectangle of the grid, shifted by a fixed offset.
        x += 32;
        y += 58;
        // Only rows[0] receives the shift; bounds and cellOrigins stay unshifted, which is why
        // getCellBounds adds the same 32 and 58.
        rows[0][0] = (short)x;
        rows[0][1] = (short)y;
        rows[0][2] = (short)w;
        rows[0][3] = (short)h;
    }

    /**
     * This variant fixes the type to 59 and builds a 2 by 2 grid of 14 by 14 cells at offset 0,
     * regardless of the other layout arguments. gapX and gapY are kept as separate values.
     */
    public GridMenu(byte t, int w, int h, int x, int y, int range, int leftKey,
            int rightKey, int iconDx, int iconDy, int iconW, int iconH, int gapX,
            int gapY, short[] style, boolean private1, boolean private2) {
        confirmed = true;
        short[] defaultStyle = { 190, 303, 50, 17 };
        isInteractive = true;
        isEnabled = true;
        attributes = style;
        setKeyResult((byte)1);
        type = 59;
        rows = new short[1][4];
        this.bounds = new short[4];
        originX = (short)x;
        originY = (short)y;
        anchor = TOP_LEFT;
        type = 59;
        this.originX = (short)x;
        this.originY = (short)y;
        this.bounds[0] = (short)x;
        this.bounds[1] = (short)y;
        this.bounds[2] = (short)w;
        this.bounds[3] = (short)h;

        this.offsetX = 0;
        this.offsetY = 0;
        this.cellW = 14;
        this.cellH = 14;
        this.cols = 2;
        this.gridRows = 2;
        this.gapX = gapX;
        this.gapY = gapY;
        pageIndex = 0;
        pageCount = 4;
        cellOrigins = new int[pageCount][2];
        for (int i = 0; i < cellOrigins.length; i++) {
            // With gapX 2 and gapY 4 at 0,0, cell 3 lands at (14+2, 14+4) = (16, 18).
            int px = 0 + (i % this.cols) * (this.cellW + this.gapX) + this.bounds[0];
            int py = 0 + (i / this.cols) * (this.cellH + this.gapY) + this.bounds[1];
            cellOrigins[i][0] = px;
            cellOrigins[i][1] = py;
        }

        // On-screen rectangle of the grid, shifted by a fixed offset.
        x += 32;
        y += 58;
        rows[0][0] = (short)x;
        rows[0][1] = (short)y;
        rows[0][2] = (short)w;
        rows[0][3] = (short)h;
    }

    /**
     * On each tick, if the pointer lies over the grid, the cell under it becomes highlighted
     * without confirming it. The tested width drops the trailing gap, so points past the last
     * column miss.
     */
    public final void onTick(int frame) {
        if (GameUtil.inRect(GameCanvas.pointerX, GameCanvas.pointerY, offsetX + rows[0][0],
                offsetY + rows[0][1], (this.cellW + gapX) * cols - gapX,
                (this.cellH + gapY) * gridRows - gapY)) {
            // The grid starts at offsetX + rows[0][0]. For create(0) that is 10 + 57 = 67, and x
            // 110 gives c = 43/33 = 1. A point in a gap maps to the cell before it.
            int c = (GameCanvas.pointerX - offsetX - rows[0][0])/(this.cellW + gapX);
            int r = (GameCanvas.pointerY - offsetY - rows[0][1])/(this.cellH + gapY);
            pageIndex = r* cols + c;
        }
    }

    /**
     * Create a new GridMenu instance.
     */
    public static GridMenu create(byte id) {
        // Ids 0, 1, 2, 3 and 5 have presets; any other id returns null.
        GridMenu gm = null;
        switch (id) {
            case 0:
                // Arguments here are type, width, height, x, y, range, cols, gridRows, first-cell
                // dx and dy, cell width and height, and gap.
                gm = new GridMenu((byte)29, OCCURRENCES_CELLW, OCCURRENCES_CELLH,
                        25, 90, 20, 3, 3, 10, 22, 30, 30, 3,
                        new short[] { 0, 0, 0, 0, 0 }, true, true);
                break;
            case 1:
                gm = new GridMenu((byte)60, WEEK_CELLW, WEEK_CELLH,
                        10, 90, 20, 8, 4, 10, 25, 15, 15, 1,
                        new short[]{ 0, 0, 0, 0, 0 }, true, true);
                break;
            case 2:
                gm = new GridMenu((byte)60, MONTH_CELLW, MONTH_CELLH,
                        10, 10, 20, 8, 8, 5, 5, 15, 15, 1,
                        new short[] { 0, 0, 0, 0, 0 }, true, true);
                break;
            case 3:
                gm = new GridMenu((byte)60, YEAR_CELLW, YEAR_CELLH,
                        10, 10, 20, 8, 8, 5, 5, 15, 15, 1,
                        new short[] { 0, 0, 0, 0, 0 }, true, true);
                break;
            case 5:
                gm = new GridMenu((byte)29, MENU_CELLW, MENU_CELLH,
                        -20, 40, 20, 3, 4, 10, 10, 65, 23, 3,
                        new short[] { 0, 0, 0, 0, 0 }, true, true);
                break;
        }
        return gm;
    }

    /**
     * Paint the menu items into the supplied Graphics object.
     */
    public final void paint(Graphics g) {
        // A disabled grid draws nothing.
        if (!isEnabled) return;
        // First, draw the background bubble.
        int[] maxRow = copyRow(0);
        g.setColor(35, 102, 35);
        g.fillRect(maxRow[0], maxRow[1], maxRow[2], maxRow[3]);

        // Then draw the individual items.
        int[] theRow = new int[2];
        g.setColor(0xFFAAAA);
        // Each of the pageCount cells is filled at its shifted position from getCellBounds, all in
        // the same colour.
        for (int i = 0; i < pageCount; i++) {
            getCellBounds(i, theRow);
            g.fillRect(theRow[0], theRow[1], cellW, cellH);
        }
        // The graphics colour is left at yellow for whatever paints after this.
        g.setColor(0xFFFF00);
    }

    /**
     * Picks the widget that focus should go to when a move leaves the grid edge, and stores its
     * tag in attributes[direction - 1]. Candidates whose extent covers the centre of the current
     * cell on the cross axis count as in line; they take priority and are ranked by the gap
     * between facing edges. Until one is found, the others are ranked by the offset between
     * centres.
     */
    private void moveFocus(int direction) {
        if (neighbors == null) return;
        // Look in line (side or vertical) for the nearest visible
        // neighbors item.
        ObjectList il = GameCanvas.getInstance().widgets;
        int shortest = 10000;
        int neighbour = -100;
        // les is the highlighted cell's rectangle, and the same array is passed to each candidate
        // to compare against.
        int[] les = getRow(0);
        boolean inline = false;
        switch (direction) {
            case 1: // up
                if (neighbors[0] == null) return;
                for (int i = 0; i < neighbors[0].length; i++) {
                    Widget w = il.findByTag(neighbors[0][i]);
                    if (false == w.isInteractive) continue;
                    // When a candidate is itself a GridMenu, this call also moves that candidate's
                    // highlight to the edge cell facing this one.
                    int[] neiItem = w.getRowBounds(0, les);
                    // In line when the current cell's horizontal centre falls within the
                    // candidate's span. For a cell at x 100 and width 30, the centre is 100 + 15 =
                    // 115.
                    if ((les[0] + (les[2] >> 1)) >= neiItem[0]
                        && (les[0] + (les[2] >> 1)) <= (neiItem[0] + neiItem[2])) {
                        if (!inline) {
                            inline = true;
                            // The first in-line candidate resets the best distance, so it wins
                            // over any off-line candidate chosen earlier.
                            shortest = 10000;
                        }
                        int d = GameUtil.abs((les[1] - (neiItem[1] + neiItem[3])));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[0][i];
                        }
                    }
                    // Off-line candidates are considered only while no in-line candidate has been
                    // found.
                    if (!inline) {
                        int d = GameUtil.abs((les[0] + (les[2] >> 1)) - ((neiItem[0] + (neiItem[2] >> 1))));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[0][i];
                        }
                    }
                }// end for
                break;
            case 2: // down
                if (neighbors[1] == null) return;
                for (int i = 0; i < neighbors[1].length; i++) {
                    Widget w = il.findByTag(neighbors[1][i]);
                    if(false == w.isInteractive) continue;
                    int[] neiItem = w.getRowBounds(1, les);
                    if (((les[0] + (les[2] >> 1)) >= neiItem[0]) &&
                            ((les[0] + (les[2] >> 1)) <= (neiItem[0] + neiItem[2]))) {
                        if (!inline) {
                            inline = true;
                            shortest = 10000;
                        }
                        int d = GameUtil.abs((les[1] + les[3] - neiItem[1]));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[1][i];
                        }
                    }
                    if (!inline) {
                        int d = GameUtil.abs((les[0] + (les[2] >> 1)) - (neiItem[0] + (neiItem[2] >> 1)));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[1][i];
                        }
                    }
                }
                break;
            case 3: // left
                if (neighbors[2] == null) return;
                for (int i = 0; i < neighbors[2].length; i++) {
                    Widget w = il.findByTag(neighbors[2][i]);
                    if (false == w.isInteractive) continue;
                    int[] neiItem = w.getRowBounds(2, les);
                    if (((les[1] + (les[3] >> 1)) >= neiItem[1]) &&
                            ((les[1] + (les[3] >> 1)) <= (neiItem[1] + neiItem[3]))) {
                        if (!inline) {
                            inline = true;
                            shortest = 10000;
                        }
                        int d = GameUtil.abs((les[0] - (neiItem[0] + neiItem[2])));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[2][i];
                        }
                    } // end if
                    if (!inline) {
                        int d = GameUtil.abs((les[1] + (les[3] >> 1)) - ((neiItem[1] + (neiItem[3] >> 1))));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[2][i];
                        }
                    }
                }// end for
                break;
            case 4: // right
                if (neighbors[3] == null) return;
                for (int i = 0; i < neighbors[3].length; i++) {
                    Widget w = il.findByTag(neighbors[3][i]);
                    if (false == w.isInteractive) continue;
                    int[] neiItem = w.getRowBounds(3, les);
                    if (((les[1] + (les[3] >> 1)) >= neiItem[1]) &&
                            ((les[1]+(les[3] >> 1)) <= (neiItem[1] + neiItem[3]))) {
                        if (!inline) {
                            inline = true;
                            shortest = 10000;
                        }
                        int d = GameUtil.abs((les[0] + les[2] - neiItem[0]));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[3][i];
                        }
                    }
                    if (!inline) {
                        int d = GameUtil.abs(
                            (les[1] + (les[3] >> 1)) - ((neiItem[1] + (neiItem[3] >> 1))));
                        if (d < shortest) {
                            shortest = d;
                            neighbour = neighbors[3][i];
                        }
                    }
                }
                break;
        } // end switch
        // neighbour stays at -100 when nothing qualified, and attributes is then left unchanged.
        if (neighbour >= 0) {
            attributes[direction - 1] = (short)neighbour;
        }
    }

    /**
     * Called by a widget that is moving focus into this grid: rr is that widget's rectangle. The
     * edge cell facing it whose centre is closest to rr's centre, measured across the direction of
     * travel, is highlighted and its shifted rectangle returned. Ties keep the lower index because
     * the comparison is strict.
     */
    public final int[] getRowBounds(int relativePos, int[] rr) {
        // rr needs x, y, width and height; anything shorter yields null.
        if (rr == null || rr.length < 4) return null;
        int nextPos = 0;
        int shortest = 10000;
        int[] row = new int[4];
        switch (relativePos) {
            case 0:
                // Moving up enters from below, so only the bottom row is scanned. In a 3 by 3 grid
                // that is cells 6 to 8.
                for (int i = (gridRows - 1) * cols; i < pageCount; i++) {
                    getCellBounds(i, row);
                    int d = GameUtil.abs((rr[0] + (rr[2] >> 1)) - ((row[0] + (row[2] >> 1))));
                    if (d < shortest) {
                        shortest = d;
                        nextPos = i;
                    }
                }
                setIndex(nextPos);
                break;
            case 1:
                for (int i = 0; i < cols; i++) {
                    getCellBounds(i, row);
                    int d = GameUtil.abs((rr[0] + (rr[2] >> 1)) - ((row[0] + (row[2] >> 1))));
                    if (d < shortest) {
                        shortest = d;
                        nextPos = i;
                    }
                }
                setIndex(nextPos);
                break;
            case 3:
                // Moving right enters from the left, so the first column is scanned: 0, cols,
                // 2*cols and so on.
                for (int i = 0; i < pageCount; i += cols) {
                    getCellBounds(i, row);
                    int d = GameUtil.abs((rr[1] + (rr[3] >> 1)) - ((row[1] + (row[3] >> 1))));
                    if (d < shortest) {
                        shortest = d;
                        nextPos = i;
                    }
                }
                setIndex(nextPos);
                break;
            case 2:
                // Moving left enters from the right, so the last column is scanned, starting at
                // cols - 1.
                for (int i = cols - 1; i < pageCount; i += cols) {
                    getCellBounds(i, row);
                    int d = GameUtil.abs((rr[1] + (rr[3] >> 1)) - ((row[1] + (row[3] >> 1))));
                    if (d < shortest) {
                        shortest = d;
                        nextPos = i;
                    }
                }
                setIndex(nextPos);
                break;
        }
        // For any other relativePos, nextPos stays 0, so cell 0's rectangle is returned without
        // changing the highlight.
        getCellBounds(nextPos, row);
        return row;
    }

    /**
     * Get the bounds of an individual menu item.
     */
    public final void getCellBounds(int index, int[] out) {
        // The array 'out' is laid out just like the rows rectangles.
        out[0] = cellOrigins[index][0] + 32;
        // Both axes add the same 32/58 shift applied to rows[0], so these rectangles share
        // coordinates with the pointer hit-test.
        out[1] = cellOrigins[index][1] + 58;
        // out needs at least two slots; the width and height are written only when it has four.
        if (out.length >= 4) {
            out[2] = cellW;
            out[3] = cellH;
        }
    }

    /**
     * Get the unshifted origin and size of an individual menu item.
     */
    public final void getCellOrigin(int index, int[] out) {
        // The array 'out' is laid out just like the rows rectangles.
        out[0] = cellOrigins[index][0];
        // These coordinates include the bounds origin but lack the 32/58 screen shift that
        // getCellBounds adds.
        out[1] = cellOrigins[index][1];
        if (out.length >= 4) {
            out[2] = cellW;
            out[3] = cellH;
        }
    }

    /**
     * Get back the bounds for the selected cell.
     * index is ignored.
     * @return a rectangle that encloses the selected cell.
     */
    public final int[] getRow(int idx) {
        int[] imageOutlineBox = new int[4];
        // This is the inverse of the pointer mapping. In a 3-column grid, pageIndex 4 gives column
        // 1 and row 1. After event 7, pageIndex -1 gives column -1 and row 0, one step left of
        // cell 0.
        int x = pageIndex % cols * (cellW + gapX) + offsetX + rows[0][0];
        int y = pageIndex / cols * (cellH + gapY) + offsetY + rows[0][1];
        imageOutlineBox[0] = x;
        imageOutlineBox[1] = y;
        imageOutlineBox[2] = cellW;
        imageOutlineBox[3] = cellH;
        return imageOutlineBox;
    }

    /**
     * Get the icon or animation for menu item anIndex.
     *
     * @param anIndex
     * @return an animation or null if there is no current animation.
     */
    public final InventoryItem getItem(int anIndex) {
        // Returns null when no items were set or the index falls outside the array.
        if(items == null) return null;
        if(anIndex < 0 || anIndex >= items.length) return null;
        return items[anIndex];
    }

    public final int currentValue() {
        // Returns -1 when there are no values or pageIndex is outside them, including the -1 left
        // by event 7.
        if (values != null && pageIndex >= 0 && pageIndex < values.length) {
            return values[pageIndex];
        }
        return -1;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final InventoryItem getCurrentItem() {
        return getItem(pageIndex);
    }

    /**
     * Event 0 hit-tests the pointer, 1 to 4 move up, down, left and right, 5 and 6 confirm, and 7
     * clears the selection. The key result stays 1 while the event is handled inside the grid and
     * becomes -1 when a move leaves the edge and focus passes on.
     */
    public final void onEvent(byte event) {
        setKeyResult((byte)1);
        // Every event clears confirmed, so it reports only the most recent event.
        confirmed = false;
        switch(event) {
            case 0:
                // This uses the same hit-test and cell arithmetic as onTick. Because onTick may
                // already have highlighted the cell under the pointer, a press there matches
                // lastIndex and confirms.
                if (GameUtil.inRect(GameCanvas.pointerX, GameCanvas.pointerY, offsetX + rows[0][0],
                        offsetY + rows[0][1], (this.cellW + gapX) * cols - gapX,
                        (this.cellH + gapY) * gridRows - gapY)) {
                    int c = (GameCanvas.pointerX - offsetX - rows[0][0]) / (this.cellW + gapX);
                    int r = (GameCanvas.pointerY - offsetY - rows[0][1]) / (this.cellH + gapY);
                    int lastIndex = pageIndex;
                    pageIndex = r * cols + c;
                    // Pressing the already highlighted item selects it.
                    if (lastIndex == pageIndex) {
                        confirmed = true;
                    }
                }
                break;
            case 1:
                // With 3 columns, index 1 is in row 1/3 = 0, so moving up leaves the grid. Index 4
                // becomes 1.
                if (pageIndex / cols > 0) pageIndex -= cols;
                else {
                    setKeyResult((byte)-1);
                    moveFocus(event);
                }
                break;
            case 2:
                if (pageIndex / cols < gridRows - 1) pageIndex += cols;
                else {
                    setKeyResult((byte)-1);
                    moveFocus(event);
                }
                break;
            case 3:
                // Column 0 is the left edge. Moving right from index 7 in a 3-column grid gives 7
                // % 3 = 1, which is not 2, so the index becomes 8.
                if (pageIndex % cols == 0) {
                    setKeyResult((byte)-1);
                    moveFocus(event);
                }
                else pageIndex--;
                break;
            case 4:
                if (pageIndex % cols == cols - 1) {
                    setKeyResult((byte)-1);
                    moveFocus(event);
                }
                else pageIndex++;
                break;
            case 5:
            case 6:
                confirmed = true;
                break;
            case 7:
                // -1 marks no selection; getItem and currentValue then return null and -1.
                pageIndex = -1;
                confirmed = true;
                break;
        } 
    }

    public final void setIndex(int anIndex) {
        // Indices outside 0 to cols*gridRows - 1 are ignored.
        if (anIndex >= 0 && anIndex < cols * gridRows) pageIndex = anIndex;
    }

    public final void setItem(int idx, InventoryItem anItem)  {
        // One slot per cell; indices at or beyond that count are ignored.
        if(items == null) items = new InventoryItem[cols * gridRows];
        if(idx < cols * gridRows) items[idx] = anItem;
    }

    public final void setValues(int[] valuesArray) {
        // labels is replaced only when it is missing or too short, so a longer existing array
        // keeps its extra entries.
        if(this.labels == null || this.labels.length < valuesArray.length) this.labels = new String[valuesArray.length];
        for(int i = 0;i < valuesArray.length;i++) {
            // values keeps the caller's array rather than a copy. Because this assignment sits
            // inside the loop, an empty array leaves values unchanged.
            this.values = valuesArray;
            // Negative entries keep whatever label the slot already held.
            if(valuesArray[i] >= 0) this.labels[i] = MenuList.labelTable[valuesArray[i]];
        }
    }
}
