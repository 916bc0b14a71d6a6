/*
 * Shows up to 20 text entries in a clipped, scrollable window with a selection, a scroll bar and
 * two touch buttons, and passes keys and touches on to the selected entry. The visible window runs
 * from startIndex to endIndex, drawn downward from scrollOffset. select() and addItem() change the
 * selection, adjustMode() decides whether the window must move, and updateWindow() rebuilds the
 * window around the selection. After each window change, heightBefore() sets the scroll bar
 * position and positionItems() moves each visible entry to where paint() draws it. rows[0..3] hold
 * the entry area, the scroll bar, and the left and right buttons for touch hit tests.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Framed vertical list of items with scroll bar and two buttons below it.
 */
public final class ItemListPanel extends Widget {

    // Bottom-left button rectangle
    private static short[] leftButtonRect = new short[] {
            0, 303, 50, 17
    };
    // Bottom-right button rectangle
    private static short[] rightButtonRect = new short[] {
            190, 303, 50, 17
    };
    // Entries shown in the list
    public Vector items;
    // Index of the selected entry
    public short selectedIndex;
    // Horizontal inset of the entry area
    private short padding;
    // Top inset of the entry area
    private short headerHeight;

    /**
     * Its rectangle array is also stored as rows[1], so touches on the bar are tested through
     * getRow(1).
     */
    private ScrollBar scrollBar;

    /**
     * Width of the entry area: the panel width minus padding on each side, e.g. 240 - 2*8 = 224.
     */
    private short innerWidth;
    private short innerHeight;

    // How the visible range follows the selection: 0 starts at it, 1 ends at it
    private byte scrollMode = 0;
    // First and last visible entry
    private short startIndex, endIndex;
    // Y position of the first visible entry
    private short scrollOffset;

    public static TextBlock menuMessage = null;

    
    /**
     * Places the entry area below the header and inside the padding, and puts the scroll bar
     * against its right edge. The scroll bar and button rectangles are shared as rows 1 to 3. The
     * list starts empty with endIndex -1, so nothing is painted or positioned until addItem()
     * widens the window.
     */
    public ItemListPanel(byte widgetType, int width, int height, int x, int y, int style) {
        super((byte) 16, (short)width, (short)height, (short)x, (short)y, (short)style, new short[] {
                0, 0, 0, 0, 0
        });
        startIndex = 0;
        endIndex = -1;
        this.scrollOffset = 0;
        this.scrollBar = null;
        this.items = new Vector();
        this.selectedIndex = 0;
        this.isEnabled = true;
        this.isInteractive = true;
        setKeyResult((byte) 1);
        this.padding = 8;
        this.headerHeight = 27;
        this.innerWidth = (short)(width - (this.padding << 1));
        this.innerHeight = (short)(height - this.headerHeight);
        this.rows[0][0] = (short)(x + this.padding);
        this.rows[0][1] = (short)(y + this.headerHeight);
        this.rows[0][2] = this.innerWidth;
        this.rows[0][3] = this.innerHeight;
        /* Instantiate the scroll bar */
        this.scrollBar = new ScrollBar((byte) 17, this.rows[0][0]
                + this.rows[0][2] - 4 - 32, this.rows[0][1] - 58, 8, this.rows[0][3], 20);
        setRowCount(4);
        rows[1] = scrollBar.rows[0];
        rows[2] = leftButtonRect;
        rows[3] = rightButtonRect;

        selectedIndex = 0;
        this.scrollOffset = rows[0][1];
        scrollBar.setRange((short) 0, innerHeight);
    }

    /**
     * Appends an entry and drops the oldest once there are more than 20. It then refits the
     * window, follows the selection if it was on the last entry, and sets the scroll bar range to
     * the total height of all entries.
     */
    public final void addItem(TextBlock message) {
        items.addElement(message);
        short offset = scrollOffset;
        // On overflow the selected entry is set to -3 and the one after it to -2, the mark
        // select() uses, before entry 0 is removed. selectedIndex is not decremented, so that
        // marked entry ends up at selectedIndex.
        if (items.size() > 20) {
            ((TextBlock) items.elementAt(selectedIndex))
                    .setSelection(-3);
            ((TextBlock) items.elementAt(selectedIndex + 1)).setSelection(-2);
            items.removeElementAt(0);
            scrollOffset = headerHeight;
            int size = items.size();
            // endIndex becomes the first entry whose bottom reaches the area bottom, or the last
            // entry if all of them fit. The sum starts from the scrollOffset held before the reset
            // above.
            for (int index = startIndex; index < size; index++) {
                offset += ((TextBlock) items.elementAt(index)).textHeight;
                if (offset >= innerHeight + headerHeight) {
                    endIndex = (short) index;
                    break;
                }
                endIndex = (short) index;
            }
            if (endIndex >= items.size()) {
                endIndex = (short) (items.size() - 1);
            }
            scrollBar.setPosition(heightBefore(startIndex));
            positionItems();
            if (selectedIndex == endIndex)
                adjustMode();
        }

        /* Limit the range of possible scroll positions */
        short n = scrollOffset;
        // n is the bottom y of the last visible entry; a value above the area bottom means the
        // window has room to spare.
        for (int i = startIndex; i <= endIndex; i++)
            n += ((TextBlock) items.elementAt(i)).textHeight;
        if (n < innerHeight + headerHeight) {
            // With at least 20 entries, the window is pulled back so that the last visible entry
            // ends at the area bottom, the same walk as mode 1 of updateWindow(). With fewer
            // entries, raising endIndex simply takes in the entry just appended.
            if (endIndex >= 19) {
                n = 0;
                for (int i = endIndex; i >= 0; i--) {
                    n += ((TextBlock) items.elementAt(i)).textHeight;
                    if (n >= innerHeight) {
                        startIndex = (short) i;
                        scrollOffset = (short) (innerHeight + headerHeight - n);
                        break;
                    }
                    startIndex = (short) i;
                }
                if (startIndex <= 0)
                    startIndex = 0;
                scrollBar.setPosition(heightBefore(startIndex));

                positionItems();
            } else
                endIndex++;
        }
        if (items.size() == 1)
            ((TextBlock) items.elementAt(0)).setSelection(-2);
        // If the selection was on the previous last entry, it moves to the new one, so the list
        // follows its tail.
        if (this.selectedIndex == items.size() - 2) {
            select(selectedIndex + 1);
            adjustMode();
        }
        n = 0;
        int size = items.size();
        for (int i = 0; i < size; i++)
            n += ((TextBlock) items.elementAt(i)).textHeight;
        // The range compares the total content height with the visible height, e.g. 20 entries of
        // 30 px give 600 against an innerHeight of 200.
        scrollBar.setRange(n, innerHeight);
        positionItems();
    }

    /**
     * If the selection is at or above startIndex, the window starts at it (mode 0). If it is
     * below, the window moves only when the selected entry's bottom passes the area bottom, and
     * then ends at it (mode 1). A fully visible entry leaves the window unchanged.
     */
    private void adjustMode() {
        if (startIndex >= selectedIndex) {
            scrollMode = 0;
            updateWindow();
        } else {
            // Example: scrollOffset 27, headerHeight 27, innerHeight 200, entries 60 px high,
            // startIndex 0 and selection 3 give n = 27 + 4*60 = 267 > 227, so mode 1 is chosen.
            short n = scrollOffset;
            for (int i = startIndex; i <= selectedIndex; i++)
                n += ((TextBlock) items.elementAt(i)).textHeight;
            if (n > innerHeight + headerHeight) {
                scrollMode = 1;
                updateWindow();
            }
        }
    }

    public final void paint(Graphics g) {
        /* Draw the boundaries of the panel*/
        g.setColor(0x282322);
        g.fillRect(rows[0][0] - 4, rows[0][1] - 4, rows[0][2] + 8, 
                rows[0][3] + 8 + GameUtil.shadowPad);
        // scrollOffset can lie above the area top when the first visible entry is partly scrolled
        // out; the clip hides that part.
        int y = scrollOffset;
        g.setClip(rows[0][0], rows[0][1], rows[0][2], rows[0][3]);
        for (int i = startIndex; i <= endIndex; i++) {
            TextBlock message = (TextBlock) items
                    .elementAt(i);
            if (selectedIndex == i) {
                message.paintLines(g, padding, y);
            } else 
                message.paint(g, padding, y);
            y += message.textHeight;
        }

        // Restores a full 240x320 clip so the scroll bar and the buttons outside the entry area
        // get drawn.
        g.setClip(0, 0, 240, 320);

        /* Draw the scroll bar*/
        scrollBar.draw(g, 0, 0xffffff);
        
        /* Draw the two buttons */
        g.setColor(207, 112, 21);
        g.fillRect(leftButtonRect[0], leftButtonRect[1],
                leftButtonRect[2], leftButtonRect[3]);
        g.fillRect(rightButtonRect[0], rightButtonRect[1],
                rightButtonRect[2], rightButtonRect[3]);
        g.setColor(249, 194, 142);
        g.drawRect(leftButtonRect[0], leftButtonRect[1],
                leftButtonRect[2], leftButtonRect[3]);
        g.drawRect(rightButtonRect[0], rightButtonRect[1],
                rightButtonRect[2], rightButtonRect[3]);
        GameUtil.drawVectorText(g, GameUtil.getStringById(246),
                leftButtonRect[0] + (leftButtonRect[2] >> 1),
                leftButtonRect[1] + 2, 0, 1, 17);
        GameUtil.drawVectorText(g, GameUtil.getStringById(247),
                rightButtonRect[0] + (rightButtonRect[2] >> 1), 
                rightButtonRect[1] + 2, 0,
                1, 17);
    }

    public final TextBlock getSelectedItem() {
        TextBlock selected = null;
        if (items.size() > 0) {
            selected = (TextBlock) items.elementAt(selectedIndex);
        }
        return selected;
    }

    /**
     * Up and down move the selection within 0..size-1. The select and confirm keys and touches go
     * to the selected entry, and key 7 closes the game screen.
     */
    public final void onEvent(byte event) {
        switch (event) {
            case 1: // UP
                if (this.selectedIndex > 0)
                    select(selectedIndex - 1);
                break;
            case 2: // DOWN
                if (this.selectedIndex < items.size() - 1) {
                    select(selectedIndex + 1);
                }
                break;

            case 7: // LSK--
                Widget.manager.gameScreen.close();
                break;

            // When there is no entry to act on, a MenuList is opened instead and marked as the
            // last widget.
            case 5: // MSK++
            case 6:
                if (this.items.size() > 0)
                    ((TextBlock) items
                            .elementAt(selectedIndex)).handleKey(
                            (byte) 5);
                else
                {
                    Widget.manager.widgets
                            .add(new MenuList(
                                    (byte) 8, (byte) 4));
                    Widget.manager.widgets.markLast();
                }
                break;
            // A touch is tested against the entry area, the buttons and the scroll bar one after
            // another, and the entry-area test does not stop the later tests.
            case 0: // TOUCH
                if (GameUtil.inRectInt(
                        GameCanvas.pointerX,
                        GameCanvas.pointerY,
                        super.getRow(0))) {
                    // The first visible entry whose bottom edge is at or below the pointer y
                    // counts as the one touched.
                    short y = scrollOffset;
                    for (int i = startIndex; i <= endIndex; i++) {
                        y += ((TextBlock) items
                                .elementAt(i)).textHeight;
                        if (GameCanvas.pointerY <= y) {
                            // A newly touched entry is selected, set to -3 and given the touch; if
                            // it is still -3 afterwards, it gets the -2 mark back.
                            if (this.selectedIndex != i) {
                                select(i);
                                ((TextBlock) items
                                        .elementAt(selectedIndex))
                                        .setSelection(-3);
                                ((TextBlock) items
                                        .elementAt(i))
                                        .handleKey((byte) 0);
                                if (((TextBlock) items
                                        .elementAt(selectedIndex)).selection == -3) {
                                    ((TextBlock) items
                                            .elementAt(selectedIndex))
                                            .setSelection(-2);
                                }
                            } else {
                                ((TextBlock) items
                                        .elementAt(i))
                                        .handleKey((byte) 0);
                            }
                            break;
                        }
                    }
                }
                // The left button acts like the select key; the right one clears
                // GameScreen.paused.
                if (GameUtil.inRectInt(
                        GameCanvas.pointerX,
                        GameCanvas.pointerY,
                        super.getRow(2))) {
                    if (this.items.size() > 0)
                        ((TextBlock) items
                                .elementAt(selectedIndex))
                                .handleKey((byte) 5);
                    else
                    {
                        Widget.manager.widgets
                                .add(new MenuList(
                                        (byte) 8, (byte) 4));
                        Widget.manager.widgets
                                .markLast();
                    }
                } else if (GameUtil.inRectInt(
                        GameCanvas.pointerX,
                        GameCanvas.pointerY,
                        super.getRow(3))) {
                    GameScreen.paused = false;
                }
                // When the bar can scroll, its arrows move the selection one entry, within the
                // same bounds as the keys.
                if (GameUtil.inRectInt(
                        GameCanvas.pointerX,
                        GameCanvas.pointerY,
                        super.getRow(1))
                        && scrollBar.isScrollable()) {
                    if (GameUtil
                            .inRectInt(
                            GameCanvas.pointerX,
                            GameCanvas.pointerY,
                            scrollBar
                                    .getUpArrowRect())) {
                        if (this.selectedIndex > 0)
                            select(selectedIndex - 1);
                    } else if (GameUtil
                            .inRectInt(
                                    GameCanvas.pointerX,
                                    GameCanvas.pointerY,
                                    scrollBar
                                            .getDownArrowRect())
                            && this.selectedIndex < items.size() - 1) {
                        select(selectedIndex + 1);
                    }
                }
                break;
            case 3:
            case 4 /* RSK */:
                if (this.items.size() > 0)
                    ((TextBlock) items.elementAt(selectedIndex)).handleKey(event);
                break;
        }
    }

    /**
     * Does no bounds check; the callers here keep index within 0..size-1.
     */
    public final void select(int index) {
        selectedIndex = (short)index;
        ((TextBlock) items.elementAt(selectedIndex)).setSelection(-2);
        adjustMode();
    }

    /**
     * Gives the scrolled distance: the heights above index plus headerHeight minus scrollOffset.
     * Example: entries of 60 px, startIndex 0, scrollOffset -13 and headerHeight 27 give 0 + 27 +
     * 13 = 40.
     */
    private short heightBefore(int index) {
        short n = 0;
        for (int i = 0; i < index; i++) {
            n += ((TextBlock) items.elementAt(i)).textHeight;
        }
        n += headerHeight - (int) scrollOffset;
        return n;
    }

    /**
     * Mode 0 puts the selected entry at the top and fills downward; mode 1 puts it at the bottom
     * and fills upward. Both then update the scroll bar and entry positions.
     */
    private void updateWindow() {
        if (items.size() == 0)
            return;
        if (scrollMode == (byte) 0) {
            short n = scrollOffset;
            startIndex = selectedIndex;
            scrollOffset = headerHeight;
            int size = items.size();
            for (int i = startIndex; i < size; i++) {
                n += ((TextBlock) items
                        .elementAt(i)).textHeight;
                if (n >= innerHeight + headerHeight) {
                    endIndex = (short) i;
                    break;
                }
                endIndex = (short) i;
            }
            if (endIndex >= items.size())
                endIndex = (short) (items.size() - 1);
        } else if (scrollMode == (byte) 1) {
            // The walk goes back until the entries reach innerHeight, then sets scrollOffset so
            // the selected entry's bottom meets the area bottom. Example: 60 px entries with
            // selection 3 reach 240 at index 0, so scrollOffset = 200 + 27 - 240 = -13. If they
            // never reach innerHeight, startIndex ends at 0 and scrollOffset keeps its value.
            short n = 0;
            endIndex = selectedIndex;
            for (int i = endIndex; i >= 0; i--) {
                n += ((TextBlock) items
                        .elementAt(i)).textHeight;
                if (n >= innerHeight) {
                    startIndex = (short) i;
                    scrollOffset = (short) (innerHeight + headerHeight - n);
                    break;
                }
                startIndex = (short) i;
            }
            if (startIndex <= 0)
                startIndex = 0;
        }
        scrollBar.setPosition(heightBefore(startIndex));

        positionItems();
    }

    /**
     * Moves each visible entry's regions to the same (padding, y) it is painted at; entries
     * outside the window keep their old regions.
     */
    public final void positionItems() {
        short y = scrollOffset;
        for (int i = startIndex; i <= endIndex; i++) {
            ((TextBlock) items.elementAt(i)).shiftRegions(
                    padding, y);
            y += ((TextBlock) items.elementAt(i)).textHeight;
        }
    }
}
