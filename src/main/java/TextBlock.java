/*
 * Builds and draws one chat message as wrapped text with a colour for each character and
 * selectable spans. Either constructor assembles fullText from a tag prefix, an optional sender
 * label, and a body with link texts spliced in. It then wraps fullText into lines, colours each
 * character and splits those colours by line. While wrapping, recordRegion stores a hit rectangle
 * for each run of tag, name or link characters on a line, and shiftRegions moves these to screen
 * coordinates for handleKey. The selection field is changed by handleKey and setSelection,
 * highlighted by paintLines and acted on by activateSelection.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    /**
     * Text colour for each message type, used by buildColors when senderId is not negative; with
     * five entries, type indexes 0 to 4 here.
     */
    private static int[] typeColors = new int[] {
        7851837,
        4830463,
        7851837,
        16747768,
        16750899
    };
    
    /**
     * Colour of every character when senderId is negative.
     */
    private static int defaultColor = 0xFFFF00;
    
    public static final String[] tags;
    
    static {
        // Filled once at class load from SlotStore text table 15, each entry wrapped in square
        // brackets; indices 5 to 7 are empty prefixes. The constructors index this by type.
        tags = new String[] {
            new StringBuffer().append("[").append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 2, true)).value).append("]").toString(),
            new StringBuffer().append("[").append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 2, true)).value).append("]").toString(),
            new StringBuffer().append("[").append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 3, true)).value).append("]").toString(),
            new StringBuffer().append("[").append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 4, true)).value).append("]").toString(),
            new StringBuffer().append("[").append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 5, true)).value).append("]").toString(),
            "",
            "",
            ""
        };
    }

    /**
     * links holds one Vector per link: a Short start offset into body, the link String, an
     * Integer, a Byte and a Byte palette index. composeText rewrites the start in place and
     * appends a sixth element, so the same Vectors cannot be reused for another block without
     * shifting twice.
     */
    public TextBlock(byte type, String body, int senderId, String senderName,
            Vector[] links) {
        this.nameSpan = null;
        this.links = null;
        this.regionCount = 0;
        this.selection = -3;
        this.lineWidth = 220;
        this.iconWidth = 20;
        this.lastRegion = -3;
        // regions holds screen rectangles x, y, w, h; regionsRaw adds a fifth column with the
        // selection id and stays in text-local coordinates.
        this.regions = new short[20][4];

        this.type = type;
        this.body = body;
        this.links = links;

        if (this.links != null) {
            this.linkCount = this.links.length;
        } else {
            this.linkCount = 0;
        }

        this.senderId = senderId;
        this.senderName = senderName;
        this.regionsRaw = new short[20][5];
        this.nameSpan = new Vector();

        String str;

        // For type 3 from a positive sender id, the label wraps the name in two table strings and
        // the name span starts at index 5. Otherwise a non-empty name starts at index 3, and a
        // missing name turns the name span off.
        if (this.type == 3 && this.senderId > 0) {
            this.nameSpan.addElement(new Integer(5));
            str = new StringBuffer().append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 6, true)).value).append(this.senderName).append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 7, true)).value).toString();
            this.nameSpan.addElement(new Integer(this.senderName.length()));
        } else {
            if (this.senderName != null && this.senderName.length() != 0) {
                this.nameSpan.addElement(new Integer(3));
                this.nameSpan.addElement(new Integer(this.senderName.length()));
            } else {
                this.nameSpan = null;
            }

            str = this.senderName;
        }

        // composeText must run first so that link starts are absolute and link ranges exist before
        // wrapText records regions and buildColors colours them.
        this.fullText = composeText(tags[this.type], str, this.body, this.links);
        this.lines = wrapText(this.fullText, this.lineWidth, GameCanvas.defaultFont);
        this.charColors = buildColors(this.fullText);
        this.lineColors = new int[this.lines.length][];

        // k walks charColors across lines; this lines up because wrapText keeps every character,
        // so the line lengths sum to the length of fullText.
        int k = 0;

        for (int i = 0; i < this.lines.length; ++i) {
            this.lineColors[i] = new int[this.lines[i].length()];

            int len = this.lines[i].length();

            for (int j = 0; j < len; ++j) {
                this.lineColors[i][j] = this.charColors[k++];
            }
        }

    }

    /**
     * Builds a block from a stream through readFrom; any exception is printed and not rethrown.
     */
    public TextBlock(byte type, int senderId, String senderName, DataInputStream dis) {
        this.nameSpan = null;
        this.links = null;
        this.regionCount = 0;
        this.selection = -3;
        this.lineWidth = 220;
        this.iconWidth = 20;
        this.lastRegion = -3;
        this.regions = new short[20][4];
        this.regionsRaw = new short[20][5];

        try {
            this.readFrom(type, senderId, senderName, dis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Greedy wrap by pixel width: characters are added until the running width reaches maxWidth,
     * and the character that would reach it starts the next line. A "#" followed by 1-9 is an icon
     * token, kept as two characters and counted as iconWidth. Each plain character also gets a hit
     * region at the running x and at y equal to the line number times the font height.
     */
    private String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        StringBuffer lineBuffer = new StringBuffer();
        int len = chars.length, i = 0;

        while (i < len) {
            int currentWidth = 0;

            StringBuffer buffer = new StringBuffer();


            for (; i < chars.length; ++i) {
                if (chars[i] == '#' && i < chars.length - 1
                        && chars[i + 1] >= '1' && chars[i + 1] <= '9') {
                    // Example: with maxWidth 220 and characters 6 px wide, 36 characters fit (216
                    // px). The 37th would make 222, so it goes to the next line.
                    if ((currentWidth += this.iconWidth) >= maxWidth) {
                        break;
                    }

                    buffer.append(chars[i]);
                    ++i;
                    buffer.append(chars[i]);
                } else {
                    if ((currentWidth += font.charWidth(chars[i])) >= maxWidth) {
                        break;
                    }

                    buffer.append(chars[i]);
                    // i indexes the whole text, matching the absolute link and name offsets that
                    // recordRegion compares against.
                    this.recordRegion(i, font.charWidth(chars[i]), currentWidth,
                            lines.size() * font.getHeight(), font.getHeight());
                }
            }

            // Resetting here makes a span that continues on the next line open a new region
            // instead of stretching the previous line's rectangle.
            this.lastRegion = -3;
            lines.addElement(buffer.toString());
        }



        String[] result = new String[lines.size()];

        for (int j = 0; j < result.length; ++j) {
            result[j] = lines.elementAt(j).toString();
        }

        this.textHeight = (short) (lines.size() * font.getHeight());
        return result;
    }

    /**
     * Returns prefix and label, plus ":" only for a non-empty label, followed by body with each
     * link's text inserted at its start. Each link's start becomes its absolute index in the
     * result. Each link also gets an int[] of first index, last index and colour appended, the
     * colour taken from InventoryItem.palette by the link's fifth element.
     */
    private static String composeText(String prefix, String label, String body,
            Vector[] links) {
        String baseText = new StringBuffer().append(prefix).append(label == null ? "" : label).append(label == null || label.equals("") ? "" : ":").toString();

        if (links != null) {
            int offset = 0;

            if (body == null) {
                body = "";
            }

            StringBuffer sb = new StringBuffer(body);
            int baseLen = baseText.length();

            // offset adds up the inserted lengths, so each start counts from the original body and
            // links are expected in ascending order. Example: baseText of length 7, body "hi
            // there", link A at 3 "sword", link B at 5 "gem". A is inserted at 3, with start 10
            // and range 10-14. B is inserted at 10, with start 17 and range 17-19.
            for (int i = 0; i < links.length; ++i) {
                Vector link = links[i];
                short start = ((Short) link.elementAt(0)).shortValue();

                link.setElementAt(new Short((short) (start + offset + baseLen)), 0);

                String content = (String) link.elementAt(1);
                sb.insert(offset + start, content);
                offset += content.length();

                short realStart = ((Short) link.elementAt(0)).shortValue();
                int len = content.length();

                int color = InventoryItem.palette[((Byte) link.elementAt(4)).byteValue()];
                int[] data = new int[]{
                    realStart,
                    realStart + len - 1,
                    color
                };

                link.addElement(data);
                links[i] = link;
            }

            body = sb.toString();
        }

        return new StringBuffer().append(baseText).append(body).toString();
    }

    /**
     * currentX is the line-relative right edge after the character, so a region starts at currentX
     * - charWidth and widens to currentX as later characters join it. lastRegion holds the id of
     * the open region; a character with a different id opens a new row.
     */
    private void recordRegion(int index, int charWidth, int currentX,
            int currentY, int lineHeight) {
        if (this.regionsRaw == null) {
            return;
        }

        int startIdx = this.nameSpan == null ? -1 : (Integer) this.nameSpan.elementAt(0);
        int endIdx;

        // Indices 0 to 2 form the tag region, id -2. Name-span characters form id -1. Any other
        // character is checked against each link's absolute range and takes that link's index;
        // characters outside all of these record nothing.
        if (index >= 0 && index < 3) {
            if (this.lastRegion != -2) {
                ++this.regionCount;
                this.regionsRaw[this.regionCount - 1][0] = (short) (currentX
                        - charWidth);
                this.regionsRaw[this.regionCount - 1][1] = (short) currentY;
                this.regionsRaw[this.regionCount - 1][4] = -2;
                this.lastRegion = -2;
            }

            this.regionsRaw[this.regionCount - 1][2] = (short) (currentX
                    - this.regionsRaw[this.regionCount - 1][0]);
            this.regionsRaw[this.regionCount - 1][3] = (short) lineHeight;
        } else if (this.nameSpan != null && index >= startIdx
                && index < startIdx + (Integer) this.nameSpan.elementAt(1)) {
            if (this.lastRegion != -1) {
                ++this.regionCount;
                this.regionsRaw[this.regionCount - 1][0] = (short) (currentX
                        - charWidth);
                this.regionsRaw[this.regionCount - 1][1] = (short) currentY;
                this.regionsRaw[this.regionCount - 1][4] = -1;
                this.lastRegion = -1;
            }

            this.regionsRaw[this.regionCount - 1][2] = (short) (currentX
                    - this.regionsRaw[this.regionCount - 1][0]);
            this.regionsRaw[this.regionCount - 1][3] = (short) lineHeight;
        } else {
            if (this.links == null) {
                return;
            }

            for (int i = 0; i < this.links.length; ++i) {
                Vector link = this.links[i];

                startIdx = ((Short) link.elementAt(0)).shortValue();
                endIdx = startIdx + link.elementAt(1).toString().length();
                if (index >= startIdx && index < endIdx) {
                    if (this.lastRegion != i) {
                        ++this.regionCount;
                        this.regionsRaw[this.regionCount - 1][0] = (short) (currentX
                                - charWidth);
                        this.regionsRaw[this.regionCount - 1][1] = (short) currentY;
                        this.regionsRaw[this.regionCount - 1][4] = (short) i;
                        this.lastRegion = i;
                    }

                    this.regionsRaw[this.regionCount - 1][2] = (short) (currentX
                            - this.regionsRaw[this.regionCount - 1][0]);
                    this.regionsRaw[this.regionCount - 1][3] = (short) lineHeight;
                    break;
                }
            }

        }
    }

    /**
     * globalCharIndex counts characters across lines so it matches absolute offsets in fullText.
     * For each line, highlightRange gets the first matching column and the number of matching
     * characters, or stays -1 when nothing matches.
     */
    public final void paintLines(Graphics g, int x, int y) {
        int[] highlightRange = new int[2];
        int globalCharIndex = 0;

        for (int lineIdx = 0; lineIdx < this.lines.length; ++lineIdx) {
            highlightRange[0] = -1;
            highlightRange[1] = -1;
            int run = -1;
            int len = this.lines[lineIdx].length();

            for (int i = 0; i < len; ++i) {
                if (this.selection >= 0) {
                    short selStart = ((Short) this.links[this.selection].elementAt(0)).shortValue();
                    int selEnd = selStart + this.links[this.selection].elementAt(1).toString().length();

                    if (globalCharIndex >= selStart && globalCharIndex < selEnd) {
                        if (run == -1) {
                            highlightRange[0] = i;
                        }

                        ++run;
                    }
                } else if (this.selection == -2) {
                    if (globalCharIndex >= 0 && globalCharIndex < 3) {
                        if (run == -1) {
                            highlightRange[0] = i;
                        }

                        ++run;
                    }
                } else if (this.selection == -1 && this.nameSpan != null) {
                    short selStart = ((Integer) this.nameSpan.elementAt(0)).shortValue();
                    int selEnd = selStart + ((Integer) this.nameSpan.elementAt(1)).shortValue();

                    if (globalCharIndex >= selStart && globalCharIndex < selEnd) {
                        if (run == -1) {
                            highlightRange[0] = i;
                        }

                        ++run;
                    }
                }

                // run is the match count minus one. Example: if columns 4, 5 and 6 match, the
                // result is start 4 and length 3.
                if (run >= 0) {
                    highlightRange[1] = run + 1;
                }

                ++globalCharIndex;
            }

            this.drawHighlightedText(g,
                    this.lines[lineIdx],
                    this.lineColors[lineIdx],
                    x,
                    y + lineIdx * GameCanvas.fontHeight,
                    highlightRange);
        }
    }

    /**
     * A "#" with digit 1-9 draws a face icon from GameUtil.faceImage and skips the digit.
     * Characters inside subRange (start column, length; start -1 means none) get a filled box and
     * are drawn in colour 0. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawHighlightedText(Graphics g, String text, int[] colors, int x,
            int y, int[] subRange) {
        if (text == null || "".equals(text.trim())) {
            return;
        }

        int cursorX = x;
        char[] chars = text.toCharArray();
        int len = chars.length;
        StringBuffer segment = new StringBuffer();

        for (int i = 0; i < len; ++i) {
            if (i != len - 1 && chars[i] == '#'
                    && chars[i + 1] >= '1' && chars[i + 1] <= '9') {
                // 49 is '1', so "#1" picks icon column 0 and "#3" picks column 2, taken at x =
                // iconId * iconWidth in the image.
                int iconId = chars[i + 1] - 49;

                GameUtil.faceImage.drawRegion(g,
                        cursorX,
                        y,
                        iconId * GameUtil.iconWidth,
                        0,
                        GameUtil.iconWidth,
                        GameUtil.iconHeight,
                        0);
                ++i;
                cursorX += GameUtil.iconHeight;
            } else {
                g.setColor(colors[i]);
                int charWidth = GameCanvas.defaultFont.charWidth(chars[i]);

                if (subRange[0] >= 0 && i >= subRange[0]
                        && i < subRange[1] + subRange[0]) {
                    g.setColor(8947848);
                    g.fillRect(cursorX - 1,
                            y - 1,
                            charWidth + 1,
                            TextBlock.lineHeight);
                    g.setColor(0);
                }

                g.drawChar(chars[i], cursorX, y, 20);
                cursorX += charWidth;
            }
        }
    }

    /**
     * Draws like drawHighlightedText but without any highlight; paint uses it for every line.
     */
    public final void drawText(Graphics g, String text, int[] colors, int x,
            int y) {
        if (text == null || "".equals(text.trim())) {
            return;
        }

        int cursorX = x;
        char[] chars = text.toCharArray();
        int len = chars.length;
        StringBuffer segment = new StringBuffer();

        for (int i = 0; i < len; ++i) {
            if (i != len - 1 && chars[i] == '#'
                    && chars[i + 1] >= '1' && chars[i + 1] <= '9') {
                int iconId = chars[i + 1] - 49;

                GameUtil.faceImage.drawRegion(g,
                        cursorX,
                        y,
                        iconId * GameUtil.iconWidth,
                        0,
                        GameUtil.iconWidth,
                        GameUtil.iconHeight,
                        0);
                ++i;
                cursorX += GameUtil.iconHeight;
            } else {
                g.setColor(colors[i]);
                int charWidth = GameCanvas.defaultFont.charWidth(chars[i]);

                g.drawChar(chars[i], cursorX, y, 20);
                cursorX += charWidth;
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        for (int i = 0; i < this.lines.length; ++i) {
            this.drawText(g,
                    this.lines[i],
                    this.lineColors[i],
                    x,
                    y + i * GameCanvas.fontHeight);
        }
    }

    /**
     * Every character starts with defaultColor when senderId is negative and with the type colour
     * otherwise. Each link's inclusive range from its sixth element is then overwritten with the
     * link colour.
     */
    private int[] buildColors(String text) {
        int len = text.length();
        int[] cols = new int[len];

        for (int i = 0; i < len; ++i) {
            if (this.senderId < 0) {
                cols[i] = TextBlock.defaultColor;
            } else {
                cols[i] = TextBlock.typeColors[this.type];
            }
        }

        if (this.links != null) {
            for (int i = 0; i < this.links.length; ++i) {
                int[] range = (int[]) this.links[i].elementAt(5);

                for (int j = range[0]; j <= range[1]; ++j) {
                    cols[j] = range[2];
                }
            }

            return cols;
        }
        return cols;
    }

    /**
     * Returns null when the tag, the name or nothing is selected.
     */
    public final Vector getSelectedItem() {
        return this.selection >= 0 ? this.links[this.selection] : null;
    }

    /**
     * Adds a MenuList whose second argument is 4 for the tag, 8 for the sender name and 2 for a
     * link, records this block in ItemListPanel.menuMessage and marks the last widget. The name
     * menu is skipped for the local player's id and for ids of zero or less.
     */
    private void activateSelection() {
        GameCanvas canvas = GameCanvas.getInstance();

        switch (this.selection) {
            case -3:
                return;
            case -2:
                canvas.widgets.add(new MenuList((byte) 8, (byte) 4));
                ItemListPanel.menuMessage = this;
                canvas.widgets.markLast();
                return;
            case -1:
                if (this.senderId == GameUtil.player.id || this.senderId <= 0) {
                    return;
                }

                canvas.widgets.add(new MenuList((byte) 8, (byte) 8));
                ItemListPanel.menuMessage = this;
                canvas.widgets.markLast();
                return;
            default:
                canvas.widgets.add(new MenuList((byte) 8, (byte) 2));
                ItemListPanel.menuMessage = this;
                canvas.widgets.markLast();
                break;
        }
    }

    /**
     * Stream order: a counted string body, a counted int link count, then for each link a counted
     * short start, counted string, counted int, raw byte and counted byte palette index. This
     * matches the element layout composeText expects.
     */
    private void readFrom(byte type, int senderId, String senderName,
            DataInputStream dis) throws IOException {
        this.type = type;
        this.senderId = senderId;
        this.senderName = senderName;

        String str = GameUtil.readStringCounted(dis);

        this.linkCount = GameUtil.readIntCounted(dis);
        this.links = null;
        if (this.linkCount > 0) {
            this.links = new Vector[this.linkCount];

            for (int i = 0; i < this.linkCount; ++i) {
                Vector item = new Vector();

                item.addElement(new Short(GameUtil.readShortCounted(dis)));
                item.addElement(GameUtil.readStringCounted(dis));
                item.addElement(new Integer(GameUtil.readIntCounted(dis)));
                item.addElement(new Byte(dis.readByte()));
                item.addElement(new Byte(GameUtil.readByteCounted(dis)));
                this.links[i] = item;
            }
        }

        this.nameSpan = new Vector();
        String labelText;
        // Here type 3 ignores senderId, puts the name before table string 8, and starts the name
        // span at 3.
        if (this.type == 3) {
            this.nameSpan.addElement(new Integer(3));
            labelText = new StringBuffer().append(this.senderName).append(((TextRecord)SlotStore.getInstance().getEntry((byte) 15, 8, true)).value).toString();
            this.nameSpan.addElement(new Integer(this.senderName.length()));
        } else {
            if (this.senderName != null && this.senderName.length() != 0) {
                this.nameSpan.addElement(new Integer(3));
                this.nameSpan.addElement(new Integer(this.senderName.length()));
            } else {
                this.nameSpan = null;
            }

            labelText = this.senderName;
        }

        this.fullText = composeText(tags[this.type], labelText, str, this.links);
        this.charColors = this.buildColors(this.fullText);
        this.lines = wrapText(this.fullText, this.lineWidth, GameCanvas.defaultFont);
        this.lineColors = new int[this.lines.length][];

        int k = 0;

        for (int i = 0; i < this.lines.length; ++i) {
            this.lineColors[i] = new int[this.lines[i].length()];

            int j = 0;

            for (int len = this.lines[i].length(); j < len; ++j) {
                this.lineColors[i][j] = this.charColors[k++];
            }
        }

    }

    /**
     * Key 0 is a pointer press: tapping a region first selects its id, and tapping the already
     * selected region activates it. Keys 3 and 4 step the selection down to -2 and up to linkCount
     * - 1; from -3 only key 4 moves it. Keys 5 and 6 activate the current selection.
     */
    public final void handleKey(byte key) {
        switch (key) {
            case 0:
                for (int i = 0; i < this.regionCount; ++i) {
                    // Hit tests use regions, which hold screen coordinates only after
                    // shiftRegions; until then every rectangle is zero.
                    if (GameUtil.inRectShort(GameCanvas.pointerX,
                            GameCanvas.pointerY,
                            this.regions[i])) {
                        if (this.selection != this.regionsRaw[i][4]) {
                            this.selection = this.regionsRaw[i][4];
                            return;
                        }

                        this.activateSelection();
                        return;
                    }
                }

                return;
            case 3:
                if (this.selection > -2) {
                    --this.selection;
                    return;
                }
                break;
            default:
                break;
            case 4:
                // Example with two links: repeated presses go -3, -2, -1, 0, 1, then stop.
                if (this.selection < this.linkCount - 1) {
                    ++this.selection;
                    return;
                }
                break;
            case 5:
            case 6:
                this.activateSelection();
                break;
        }

    }

    public final void setSelection(int selIdx) {
        this.selection = selIdx;
    }

    /**
     * Adds the drawing origin to each text-local rectangle, so it must be called again whenever
     * the block is drawn at a new position.
     */
    public final void shiftRegions(int offX, int offY) {
        for (int i = 0; i < this.regionCount; ++i) {
            this.regions[i][0] = (short) (this.regionsRaw[i][0] + offX);
            this.regions[i][1] = (short) (this.regionsRaw[i][1] + offY);
            this.regions[i][2] = this.regionsRaw[i][2];
            this.regions[i][3] = this.regionsRaw[i][3];
        }
    }
    public byte type;
    private String body;
    public int senderId;
    String senderName;
    String fullText;
    private String[] lines;
    private int lineWidth;
    int[] charColors;
    private int[][] lineColors;
    /**
     * Read once at class load from GameCanvas.fontHeight; used as the height of the highlight box.
     */
    public static int lineHeight = GameCanvas.fontHeight;
    public short textHeight;
    /**
     * -3 nothing, -2 the tag, -1 the sender name, 0 or more a link index.
     */
    public int selection;
    private int iconWidth;
    /**
     * Start index and length of the sender name within fullText, or null when there is no name.
     */
    private Vector nameSpan;
    private Vector[] links;
    private int linkCount;
    private short regionCount;
    private int lastRegion;
    private short[][] regionsRaw;
    private short[][] regions;
}
