/*
 * Builds and drives a modal panel in four modes: modes 1 and 4 show centered text, mode 2 shows
 * lined text with a scroll bar, and mode 3 asks the user to type back a random four-digit code.
 * The constructor fills rows with hit rectangles: row 0 is the content area, rows 1 and 2 are
 * buttons, and rows 3 and 4 hold the scroll arrows or the mode-3 input field and button. It also
 * loads the text into GameUtil for paint to draw. onEvent tests GameCanvas pointer coordinates
 * against those rows, or takes key actions. It reports the result through pageIndex, which callers
 * read with getPageIndex: -2 from the confirm paths, -1 from action 7 or the mode-3 rows[2] tap,
 * and otherwise in mode 3 the focused field, 0 or 1.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogPanel extends Widget {
    /**
     * Exists only in mode 3; its row 0 array becomes rows[4], so a tap on it is a tap on this
     * button.
     */
    public ScrollingText button = null;
    public byte mode;
    /**
     * Number of focus targets that actions 1 and 2 cycle through; only mode 3 sets it (to 2), and
     * only mode 3 uses it in the modulo, so the zero it keeps elsewhere never divides.
     */
    private int fieldCount;
    /**
     * Four-digit string the typed inputField.label must equal before mode 3 can set pageIndex to
     * -2.
     */
    public String expectedCode;
    public MessageBox inputField = null;
    /**
     * Inset of row 0 applied on each side: X and width use marginX, Y and height use marginY.
     */
    private short marginX = 10;
    private short marginY = 25;
    /**
     * Each rect is {x, y, width, height}, the same layout row 0 is inset by below; these arrays
     * are put into rows by reference, so changing a row changes the shared rect.
     */
    private short[] leftButtonRect = new short[]{0, 300, 50, 20};
    private short[] rightButtonRect = new short[]{190, 300, 50, 20};
    private short[] okRect = new short[]{38, 240, 50, 20};
    private short[] cancelRect = new short[]{150, 240, 50, 20};
    private short[] helpRect = new short[]{90, 240, 50, 20};
    /**
     * Created only in mode 2; paint and onEvent touch it only in that mode.
     */
    private ScrollBar scrollBar;

    public DialogPanel(byte type, byte mode, String text, int x, int y, int width, int height, int anchor) {
        super(type, (short) width, (short) height, (short) x, (short) y, (short) anchor, new short[]{(short) 0, (short) 0, (short) 0, (short) 0, (short) 0});
        this.mode = mode;
        this.label = text;
        this.isInteractive = true;
        // Rows 1 and 2 start as the OK and cancel rects; mode 4 points both at the single help
        // rect, so it has one button area.
        this.setRowCount(3);
        if (mode != 4) {
            this.rows[1] = this.okRect;
            this.rows[2] = this.cancelRect;
        } else {
            this.rows[1] = this.helpRect;
            this.rows[2] = this.helpRect;
        }

        // Shrink row 0 inward by the margins: if it held {84, 92, 140, 80}, it becomes {94, 117,
        // 120, 30}, since width loses 2 * 10 and height 2 * 25.
        this.rows[0][0] += this.marginX;
        this.rows[0][1] += this.marginY;
        this.rows[0][2] -= this.marginX << 1;
        this.rows[0][3] -= this.marginY << 1;
        switch (mode) {
            case 1:
                // Mode 1 puts its text in a fixed 110x64 box placed 32 left of and 58 above the
                // inset row 0.
                this.setRowCount(5);
                GameUtil.initTextPanel(this.label, this.rows[0][0] - 32, this.rows[0][1] - 58, 110, 64, true, true, 0);
                return;
            case 2:
                this.setRowCount(5);
                // The bar sits 32 in from the right edge of row 0, is 8 wide and as tall as row 0,
                // so its range matches the visible text height.
                this.scrollBar =
                        new ScrollBar((byte) 17, this.rows[0][0] + this.rows[0][2] - 32, this.rows[0][1] - 58, 8, this.rows[0][3], 20);
                GameUtil.initTextPanel(this.label, this.rows[0][0], this.rows[0][1], this.rows[0][2], this.rows[0][3], true, true, 0);
                System.currentTimeMillis();
                // 内容总高度 = 行数 * 行高
                this.scrollBar.setRange((short) (GameUtil.getListSize() * (GameCanvas.fontHeight + 1)), this.rows[0][3]);
                // The arrow rects are copied into rows 3 and 4 as shorts, so onEvent can hit-test
                // them the same way as buttons.
                this.rows[3][0] = (short) this.scrollBar.getUpArrowRect()[0];
                this.rows[3][1] = (short) this.scrollBar.getUpArrowRect()[1];
                this.rows[3][2] = (short) this.scrollBar.getUpArrowRect()[2];
                this.rows[3][3] = (short) this.scrollBar.getUpArrowRect()[3];
                this.rows[4][0] = (short) this.scrollBar.getDownArrowRect()[0];
                this.rows[4][1] = (short) this.scrollBar.getDownArrowRect()[1];
                this.rows[4][2] = (short) this.scrollBar.getDownArrowRect()[2];
                this.rows[4][3] = (short) this.scrollBar.getDownArrowRect()[3];
                break;
            case 3:
                // Input field and button are centered on the panel's horizontal middle (bounds x +
                // width / 2), 126 and 156 below the panel top.
                this.inputField =
                        new MessageBox((byte) 64, 44, 18, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] + 126, 17, "", "", 4,
                                new short[]{(short) 0, (short) 0, (short) 0, (short) 0, (short) 0}, true, true);
                this.button = new ScrollingText((byte) 0, 85, 18, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] + 156, 17,
                        new short[]{(short) 0, (short) 0, (short) 0, (short) 0, (short) 0}, GameUtil.getStringById(865), true, true);
                this.setRowCount(5);
                // Mode 3 moves its buttons to the bottom corners and shares the children's row 0
                // arrays, so the tap areas follow the child widgets.
                this.rows[1] = this.leftButtonRect;
                this.rows[2] = this.rightButtonRect;
                this.rows[3] = this.inputField.rows[0];
                this.rows[4] = this.button.rows[0];
                GameUtil.getStringById(250);
                String code = new String();

                // Each pass appends one randomBetween(0, 9) value through a StringBuffer; four
                // digits such as 3, 0, 7, 1 give "3071".
                for (int n = 0; n < 4; ++n) {
                    code = new StringBuffer().append(code).append(GameUtil.randomBetween(0, 9)).toString();
                }

                this.expectedCode = code;
                // Two focus targets: 0 is the input field, 1 is the button.
                this.fieldCount = 2;
                return;
            case 4:
                this.setRowCount(5);
                // Same text box as mode 1; mode 4 differs only in sharing one help rect for rows 1
                // and 2.
                GameUtil.initTextPanel(this.label, this.rows[0][0] - 32, this.rows[0][1] - 58, 110, 64, true, true, 0);
                return;
            default:
                break;
        }

    }

    /**
     * Each mode gets a fixed position, size and anchor; modes 1 and 4 share the same 140x80 box,
     * and any other mode returns null.
     */
    public static DialogPanel create(byte type, byte mode, String text) {
        DialogPanel panel = null;
        switch (mode) {
            case 1:
                panel = new DialogPanel((byte) 26, mode, text, 84, 92, 140, 80, 3);
                break;
            case 2:
                panel = new DialogPanel((byte) 26, mode, text, 0, 0, 176, 200, 20);
                break;
            case 3:
                panel = new DialogPanel((byte) 26, mode, text, 88, 102, 176, 204, 3);
                break;
            case 4:
                panel = new DialogPanel((byte) 26, mode, text, 84, 92, 140, 80, 3);
        }

        return panel;
    }

    /**
     * The draw calls take no text argument, so they draw what GameUtil prepared in the
     * constructor's initTextPanel call; mode 3 draws nothing here.
     */
    public final void paint(Graphics g) {
        switch (this.mode) {
            case 1:
                GameUtil.drawTextAreaCentered(g, 4327431, 17);
                g.setColor(4327431);
                return;
            case 2:
                // Mode 2 draws the lined text and then the scroll bar on top, so the bar stays
                // visible over the text.
                GameUtil.drawTextAreaLined(g, 16777215, 8013066, 13676944, 20);
                this.scrollBar.draw(g, 16777215, 11553323);
                break;
            case 3:
            default:
                break;
            case 4:
                GameUtil.drawTextAreaCentered(g, 4327431, 17);
                return;
        }

    }

    /**
     * Only index 0 in mode 3 returns data: the focused child's rect, the input field for pageIndex
     * 0 and the button for 1; every other call, including pageIndex -1 or -2, gets a new all-zero
     * array.
     */
    public final int[] getRow(int index) {
        int[] row = new int[4];
        if (index == 0 && this.mode == 3) {
            switch (this.mode) {
                case 3:
                    switch (this.pageIndex) {
                        case 0:
                            row = this.inputField.getRow(0);
                            break;
                        case 1:
                            row = this.button.getRow(0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        return row;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Action 0 is a tap checked against rows using GameCanvas.pointerX and pointerY; every other
     * value is a key-style action handled in the second switch.
     */
    public final void onEvent(byte action) {
        GameCanvas canvas = GameCanvas.getInstance();
        if (action == 0) {
            switch (this.mode) {
                case 1:
                case 4:
                    return;
                case 2:
                    // A tap on the up-arrow rect scrolls by one line (font height + 1) and a tap
                    // on the down-arrow rect scrolls back; the bar is then set from the absolute
                    // scroll offset because getScrollPos may be negative.
                    if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[3])) {
                        GameUtil.adjustScroll(true, GameCanvas.defaultFont.getHeight() + 1);
                        this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                    } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[4])) {
                        GameUtil.adjustScroll(false, GameCanvas.defaultFont.getHeight() + 1);
                        this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                    }
                    break;
                case 3:
                    // In mode 3 the first tap on a field focuses it and a second tap on the
                    // focused field acts on it.
                    if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[3])) {
                        if (this.pageIndex == 0) {
                            // The prompt caption is string 251, a colon, then the expected code,
                            // so the user sees what to type before showTextPrompt opens.
                            this.inputField.caption = new StringBuffer().append(GameUtil.getStringById(251)).append(":").append(this.expectedCode).toString();
                            canvas.showTextPrompt(this.inputField);
                        } else {
                            this.pageIndex = 0;
                        }
                    } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[4])) {
                        if (this.pageIndex == 1) {
                            // A second tap on the button clears the typed text.
                            this.inputField.label = "";
                        } else {
                            this.pageIndex = 1;
                        }
                    } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[1])) {
                        // A tap on rows[1] confirms: a match sets pageIndex to -2; a mismatch
                        // leaves pageIndex as it was and shows string 252 with "!" as a yellow
                        // message.
                        if (this.inputField.label.equals(this.expectedCode)) {
                            this.pageIndex = -2;
                        } else {
                            GameUtil.addYellowMessage(new StringBuffer().append(GameUtil.getStringById(252)).append("!").toString());
                        }
                    } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[2])) {
                        // A tap on rows[2] sets the -1 result.
                        this.pageIndex = -1;
                    }
            }
        } else {
            switch (action) {
                case 1:
                    switch (this.mode) {
                        case 1:
                            break;
                        case 2:
                            GameUtil.adjustScroll(true, GameCanvas.defaultFont.getHeight() + 1);
                            this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                            break;
                        case 3:
                            // Focus moves back and wraps: with fieldCount 2, pageIndex 0 goes to 1
                            // and 1 goes to 0.
                            if (this.pageIndex == 0) {
                                this.pageIndex = this.fieldCount - 1;
                            } else {
                                --this.pageIndex;
                            }
                    }

                    return;
                case 2:
                    switch (this.mode) {
                        case 1:
                            break;
                        case 2:
                            GameUtil.adjustScroll(false, GameCanvas.defaultFont.getHeight() + 1);
                            this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                            break;
                        case 3:
                            // Focus moves forward and wraps: (0 + 1) % 2 = 1, (1 + 1) % 2 = 0.
                            this.pageIndex = (this.pageIndex + 1) % this.fieldCount;
                    }

                    return;
                // Actions 10 and 11 only scroll, and only in mode 2.
                case 10:
                    switch (this.mode) {
                        case 2:
                            GameUtil.adjustScroll(true, GameCanvas.defaultFont.getHeight() + 1);
                            this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                    }

                    return;
                case 11:
                    switch (this.mode) {
                        case 2:
                            GameUtil.adjustScroll(false, GameCanvas.defaultFont.getHeight() + 1);
                            this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                    }

                    return;
                // Action 15 repeats the mode-2 arrow hit test that a tap uses.
                case 15:
                    switch (this.mode) {
                        case 2:
                            if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[3])) {
                                GameUtil.adjustScroll(true, GameCanvas.defaultFont.getHeight() + 1);
                                this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                            } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, this.rows[4])) {
                                GameUtil.adjustScroll(false, GameCanvas.defaultFont.getHeight() + 1);
                                this.scrollBar.setPosition((short) GameUtil.abs(GameUtil.getScrollPos()));
                            }
                    }

                    return;
                case 7:
                    // Action 7 sets -1 in every mode, with no check.
                    this.pageIndex = -1;
                    return;
                case 6:
                    switch (this.mode) {
                        case 1:
                        case 2:
                            this.pageIndex = -2;
                            break;
                        case 3:
                            // Same code check as the rows[1] tap, but the message has no "!".
                            if (this.inputField.label.equals(this.expectedCode)) {
                                this.pageIndex = -2;
                            } else {
                                GameUtil.addYellowMessage(GameUtil.getStringById(252));
                            }
                    }

                    return;
                case 5:
                    switch (this.mode) {
                        case 1:
                        case 2:
                            this.pageIndex = -2;
                            break;
                        case 3:
                            // Action 5 acts on the focused mode-3 field as a second tap would: it
                            // opens the prompt for field 0 and clears the text for field 1.
                            if (this.pageIndex == 0) {
                                this.inputField.caption = new StringBuffer().append(GameUtil.getStringById(251)).append(":").append(this.expectedCode).toString();
                                canvas.showTextPrompt(this.inputField);
                            } else if (this.pageIndex == 1) {
                                this.inputField.label = "";
                            }
                    }

                    return;
            }
        }

    }
}
