/*
 * A base screen element that turns an anchored position and size into a top-left rectangle and
 * keeps per-row rectangles for hit testing and layout. Subclasses override the empty paint, tick,
 * select and event hooks and the count. Helpers copy rows out as int arrays and resize the row
 * table.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {

    public int anchor;
    public static GameCanvas manager = GameCanvas.getInstance();
    protected boolean isInteractive;
    public int pageCount;
    public int pageIndex;
    public String label;
    protected boolean isActive;
    public int rowCount;
    public int selected;
    public short rows[][];
    public byte type;
    public boolean isEnabled;
    public short width;
    public short originX;
    public short originY;
    public short height;
    public short bounds[];
    short attributes[];
    private byte keyResult;

    public Widget() {
        isEnabled = true;
        rowCount = 1;
        label = "";
        isInteractive = false;
        isActive = false;
        pageIndex = 0;
        selected = 0;
        attributes = new short[4];
        // There is one zeroed row until the second constructor or setRowCount fills it.
        rows = new short[rowCount][4];
        bounds = new short[4];
    }

    public Widget(byte type, short w, short height, short x, short y, short anchorFlags, short attrs[]) {
        isEnabled = true;
        rowCount = 1;
        label = "";
        isInteractive = false;
        isActive = false;
        pageIndex = 0;
        selected = 0;
        attributes = new short[4];
        rows = new short[rowCount][4];
        bounds = new short[4];
        anchor = anchorFlags;
        this.type = type;
        originX = x;
        originY = y;
        width = w;
        this.height = height;
        // The flags follow MIDP Graphics anchors: 2 is VCENTER, 32 is BOTTOM, 1 is HCENTER and 8
        // is RIGHT, while TOP and LEFT need no shift. For example, x=100, y=50, w=40, h=20 with
        // HCENTER|VCENTER gives a top-left of 80,40. Combined flags in one group match no case and
        // leave the value unshifted.
        switch (anchorFlags & 0x32) {
            case 2: // '\002'
                y -= height >> 1;
                break;

            case 32: // ' '
                y -= height;
                break;
        }
        switch (anchorFlags & 0xd) {
            case 1: // '\001'
                x -= w >> 1;
                break;

            case 8: // '\b'
                x -= w;
                break;
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = height;
        // Row 0 is shifted by 32,58 for all types except 9 and 10, while bounds keeps the
        // unshifted position.
        if (type != 9 && type != 10) {
            x += 32;
            y += 58;
        }
        rows[0][0] = x;
        rows[0][1] = y;
        rows[0][2] = w;
        rows[0][3] = height;
        // This replaces the default array, so a null attrs leaves attributes null.
        attributes = attrs;
    }

    public void onTick(int frameCount) {
    }

    public void paint(Graphics g) {
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * Both arguments are ignored, and row 0 is always returned.
     */
    public int[] getRowBounds(int rowIndex, int unused[]) {
        return getRow(0);
    }

    /**
     * This returns a new int array, so callers may change it without touching rows.
     */
    public int[] getRow(int rowIndex) {
        int bounds[] = new int[4];
        bounds[0] = rows[rowIndex][0];
        bounds[1] = rows[rowIndex][1];
        bounds[2] = rows[rowIndex][2];
        bounds[3] = rows[rowIndex][3];
        return bounds;
    }

    public final byte getKeyResult() {
        return keyResult;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int[] copyRow(int rowIndex) {
        int copy[] = new int[4];
        copy[0] = rows[rowIndex][0];
        copy[1] = rows[rowIndex][1];
        copy[2] = rows[rowIndex][2];
        copy[3] = rows[rowIndex][3];
        return copy;
    }

    public final int[] getSelectedRow() {
        return getRow(selected);
    }

    public int getCount() {
        return 0;
    }

    public void onSelect(int rowIndex) {
    }

    public void onEvent(byte event) {
    }

    /**
     * The argument is ignored.
     */
    public final void makeInteractive(boolean immediate) {
        isInteractive = true;
    }

    public void setPage(int page) {
        // pageCount starts at 0, so every page is rejected until a subclass sets pageCount.
        if (page < pageCount && page >= 0) {
            pageIndex = page;
        }
    }

    public final void setRowCount(int newCount) {
        rowCount = newCount;
        short newRows[][] = new short[rowCount][4];
        // Existing row arrays are reused by reference up to the smaller of the old and new counts,
        // and added rows start at zero.
        for (int i = 0; i < rows.length && i < rowCount; i++) {
            newRows[i] = rows[i];
        }
        rows = newRows;
    }

    public final void setAttributes(short attrs[]) {
        attributes = attrs;
    }

    public final void setKeyResult(byte align) {
        keyResult = align;
    
	}
}
