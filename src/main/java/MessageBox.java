/*
 * Box widget that shows a caption next to a filled, outlined rectangle, and turns key or pointer
 * input into InventoryItem.scrollInfo calls while active. paint lays it out from row 0 of the
 * widget, and paintOverlay from the widget's full bounds. Input is ignored until the
 * package-visible active flag is set, which both constructors leave false.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Widget {
    boolean active;
    public String caption;
    public int cost;

    public MessageBox(byte type, int x, int y, int w, int h, int anchor,
            short[] properties, boolean enabled, boolean dirty) {
        // This constructor always passes type 35 and anchor 20 to Widget, whatever type and anchor
        // are given, and leaves the caption empty.
        super((byte) 35, (short) x, (short) y, (short) w, (short) h,
                (short) 20, properties);
        caption = "";
        this.active = false;
        this.isEnabled = true;
        this.isInteractive = true;
        setKeyResult((byte) -1);
    }

    public MessageBox(byte type, int x, int y, int w, int h, int anchor,
            String txt2Label, String txtLabel, int value, short[] properties, boolean enabled,
            boolean dirty) {
        super(type, (short) x, (short) y, (short) w, (short) h, (short) anchor,
                properties);
        this.caption = "";
        this.active = false;
        this.isEnabled = true;
        this.isInteractive = true;
        this.label = txtLabel;
        this.caption = txt2Label;
        this.cost = value;
        setKeyResult((byte) -1);
    }

    public final void paint(Graphics g) {
        // The caption sits 4 pixels left of row 0 and a quarter of its height down, minus 6; the
        // same rect is then filled and outlined.
        int[] txtRect = copyRow(0);

        GameUtil.drawVectorText(g, this.caption, txtRect[0]
                - 4,
                txtRect[1]
                        + (txtRect[3] >> 2) - 6, 3999494, 1, 24);

        g.setColor(255, 243, 225);
        g.fillRect(txtRect[0], txtRect[1], txtRect[2],
                txtRect[3]);

        g.setColor(61, 7, 6);
        g.drawRect(txtRect[0], txtRect[1], txtRect[2],
                txtRect[3]);
    }

    public final void paintOverlay(Graphics g) {
        // Same drawing as paint but on the widget bounds, with the caption 7 pixels left and half
        // the height down.
        GameUtil.drawVectorText(g, this.caption, this.bounds[0]
                - 7,
                this.bounds[1]
                        + (this.bounds[3] >> 1) - 6, 3999494, 1, 24);

        g.setColor(255, 243, 225);
        g.fillRect(this.bounds[0], this.bounds[1], this.bounds[2],
                this.bounds[3]);

        g.setColor(61, 7, 6);
        g.drawRect(this.bounds[0], this.bounds[1], this.bounds[2],
                this.bounds[3]);
    }

    public final void onEvent(byte msg) {
        if (!this.active) {
            return;
        }
        switch (msg) {
            // Message 15 is a pointer event: a hit on rows[1] calls scrollInfo(true) and a hit on
            // rows[2] calls scrollInfo(false); both rows are tested.
            case 15:
                if (GameUtil.inRectShort(GameCanvas.pointerX,
                        GameCanvas.pointerY,
                        this.rows[1])) {
                    InventoryItem.scrollInfo(true);
                }
                if (GameUtil.inRectShort(GameCanvas.pointerX,
                        GameCanvas.pointerY,
                        this.rows[2])) {
                    InventoryItem.scrollInfo(false);
                }
                break;
            // Key messages 1 and 10, and 2 and 11, scroll only while Widget.manager.textPrompt has
            // a label.
            case 1:

            case 10:
                if (Widget.manager.textPrompt.label != null) {
                    InventoryItem.scrollInfo(true);
                }
                break;
            case 2:

            case 11:
                if (Widget.manager.textPrompt.label != null) {
                    InventoryItem.scrollInfo(false);
                }
                break;
        }
    }
}
