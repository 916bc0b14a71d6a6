/*
 * Runs the in-game chat: a five-tab message log, a scrolling ticker of recent messages, a
 * sideways-scrolling toast line, and the native forms used to compose and send a message. Incoming
 * packets enter through the static loadEntry, which builds a TextBlock and files it under the
 * all-messages tab and its own channel tab, and, depending on the sender id, in the ticker or
 * toast queue. Outgoing text goes from showEditForm's form through commit to Network.send, then
 * back into the same tabs via addEntry. onChildEvent routes key results from overlay widgets
 * (phrase list, context menus, emoticon and bag grids) into the edit buffer inputText at cursor.
 * The tab panels, queues, current tab and ticker delay are static and shared by all instances, so
 * a ChatScreen must be constructed before loadEntry runs, and each new instance replaces the
 * panels and empties both queues.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the chat widget itself, which onChildEvent reaches as child type 33, and as the host
 * for the overlay widgets pushed onto Widget.manager.widgets while a message is being composed.
 */
public final class ChatScreen extends Widget {
    /**
     * Final message text that commit reads; commit rewrites its item tags in place, and addEntry
     * echoes the rewritten value.
     */
    public String text;
    /**
     * Compose buffer shown in the edit form and extended by insertText, which keeps it at 30
     * characters or fewer, the same maximum the TextField uses.
     */
    String inputText;
    /**
     * Insertion point in inputText; insertText clamps it to the buffer length first, so a value
     * past the end makes the insert append.
     */
    int cursor;
    /**
     * Channel for the next send, 1 to 4: it is the tab index in addEntry and the packet choice in
     * commit, and for every mode except private 3 it indexes TextBlock.tags for the form label.
     */
    public byte mode;
    /**
     * Recipient id and name for private mode 3; for the other modes prepareSend sets them to the
     * player's own id and label.
     */
    int targetId;
    String targetName;
    public long lastSendTime;
    /**
     * Item references from the last commit, one Vector per tag holding position Short, bracketed
     * name String, instance id Integer, kind Byte and grade Byte, in the order writeEntries
     * serialises them.
     */
    private Vector[] itemRefs;
    /**
     * Cap on how many queued messages drawMessages paints per frame, set to one more than
     * GameUtil.barRows.
     */
    private int maxVisible;

    /**
     * One tinted strip, lineHeight tall and 240 wide, tiled behind the ticker rows and the toast
     * line.
     */
    public PixelImage background;
    /**
     * Top edge of the ticker area; drawMessages realigns it every frame to its y argument minus
     * barHeight.
     */
    private int scrollTop;
    /**
     * Y of the first queued message; it falls as the ticker scrolls and resets to scrollTop when
     * the head message is dropped.
     */
    private int scrollY;
    /**
     * Pixels the current toast has moved left from toastX; each drawToasts call adds 5.
     */
    private int textOffset;
    private int leftMargin;
    /**
     * 0 means the ticker is pausing, -1 means it is moving up one pixel per frame.
     */
    private int scrollSpeed;
    /**
     * Frames spent in the current one-line move.
     */
    private int scrollTicks;
    /**
     * Time the current pause began; -1 means no pause has started yet.
     */
    private long pauseStart;
    private int toastX;
    /**
     * Ticker queue of TextBlocks, oldest first; drawMessages removes from the front.
     */
    private static Vector messages = new Vector();
    /**
     * Toast queue; loadEntry adds only header 33538 blocks with a negative sender id.
     */
    private static Vector toasts = new Vector();
    /**
     * Five channel panels indexed by tab: 0 receives every block, and 1 to 4 receive blocks whose
     * TextBlock type equals the index.
     */
    private static ItemListPanel[] tabs = new ItemListPanel[5];
    private static byte currentTab;
    /**
     * Drawing rectangle and hit area of each of the five tabs, as {x, y, width, height}.
     */
    private int[][] tabRects;
    private int tabWidth;
    /**
     * Sender name loadEntry gives to system notices, always paired with id -5.
     */
    public static final String systemName = GameUtil.getStringById(40);
    /**
     * Editable quick phrases, loaded from record store "fastTalkData" or copied from defaultNames.
     */
    String[] names;
    /**
     * Eight built-in phrases; option 2 of the phrase menu restores one of these by index.
     */
    private static String[] defaultNames = new String[]{GameUtil.getStringById(518), GameUtil.getStringById(519), GameUtil.getStringById(520), GameUtil.getStringById(521), GameUtil.getStringById(522), GameUtil.getStringById(523), GameUtil.getStringById(524), GameUtil.getStringById(525)};
    private static String[] tabLabels = new String[]{GameUtil.getStringById(526), GameUtil.getStringById(527), GameUtil.getStringById(528), GameUtil.getStringById(529), GameUtil.getStringById(530)};
    /**
     * Ticker pause between line scrolls in milliseconds, kept within 1000 to 3000 by adjustDelay.
     */
    private static long messageDelay = 3000L;
    private TextBlock lastBlock;
    private String title = "";

    /**
     * Builds the tab rectangles, five empty panels sized to the screen above the ticker bar, the
     * ticker background and the phrase list.
     */
    public ChatScreen(byte type, int x, int y, int w, int h, int f) {
        super((byte)33, (short)240, (short)320, (short)0, (short)0, (short)20, new short[]{0, 0, 0, 0, -1});
        this.inputText = "";
        this.cursor = 0;
        this.tabWidth = 40;
        // Tabs are 40 wide with 3-pixel gaps starting at x 13, so x = 13 + i * 43 gives 13, 56,
        // 99, 142 and 185; the last tab ends at 225, between the frame pieces paint draws at 12
        // and 228.
        this.tabRects = new int[][]{
            {13, 4, this.tabWidth, 16},
            {this.tabWidth + 3 + 13, 4, this.tabWidth, 16},
            {(this.tabWidth + 3 << 1) + 13, 4, this.tabWidth, 16},
            {(this.tabWidth + 3) * 3 + 13, 4, this.tabWidth, 16},
            {(3 + this.tabWidth << 2) + 13, 4, this.tabWidth, 16}
        };
        this.toastX = 240;
        this.textOffset = 0;
        this.leftMargin = 10;
        // The ticker bar takes the bottom barHeight pixels of the 320-pixel screen; scrollY starts
        // at the same place, so the first message is drawn at the bar's top.
        this.scrollTop = 320 - GameUtil.barHeight;
        this.maxVisible = GameUtil.barRows + 1;
        this.scrollY = this.scrollTop;
        this.scrollSpeed = 0;
        this.scrollTicks = 0;
        // With -1 here, drawMessages starts pause timing on its next frame.
        this.pauseStart = -1L;
        this.isEnabled = true;
        this.isInteractive = true;
        this.setKeyResult((byte)1);
        // The panels are replaced on every construction; loadEntry and selectTab use this static
        // array, so no message can be filed before the first ChatScreen exists.
        tabs[3] = new ItemListPanel((byte)3, 240, 320 - GameUtil.barHeight, 0, 0, 20);
        tabs[4] = new ItemListPanel((byte)4, 240, 320 - GameUtil.barHeight, 0, 0, 20);
        tabs[1] = new ItemListPanel((byte)1, 240, 320 - GameUtil.barHeight, 0, 0, 20);
        tabs[2] = new ItemListPanel((byte)2, 240, 320 - GameUtil.barHeight, 0, 0, 20);
        tabs[0] = new ItemListPanel((byte)0, 240, 320 - GameUtil.barHeight, 0, 0, 20);
        currentTab = 0;
        // A black strip one text line tall, passed through GameUtil.tintImage, becomes the row
        // background.
        Image img = Image.createImage(240, GameUtil.lineHeight);
        img.getGraphics().setColor(0);
        img.getGraphics().fillRect(0, 0, img.getWidth(), img.getHeight());
        this.background = new PixelImage(GameUtil.tintImage(img, -1426063361));
        try {
            byte[] data;
            // The stored format is a count followed by that many strings, the same layout
            // saveNames writes; when the store returns null, names stays unset and the defaults
            // are used below.
            if ((data = GameUtil.accessRecordStore(true, null, "fastTalkData")) != null) {
                DataInputStream dataIn;
                this.names = new String[GameUtil.readIntCounted(dataIn = GameUtil.toDataStream(data))];
                for (short i = 0; i < this.names.length; ++i) {
                    this.names[i] = GameUtil.readStringCounted(dataIn);
                }
            }
        }
        catch (Exception e) {
            // A read failure is printed and construction continues.
            e.printStackTrace();
        }
        // The fallback copies defaultNames instead of sharing the array, so editing or restoring a
        // phrase never changes the defaults.
        if (this.names == null) {
            this.names = new String[defaultNames.length];
            System.arraycopy(defaultNames, 0, this.names, 0, defaultNames.length);
        }
        // Both shared queues start empty for each new screen, which drops anything still queued.
        toasts = new Vector();
        messages = new Vector();
        this.lastSendTime = 0L;
    }

    /**
     * Receives key results from the overlay widgets stacked on Widget.manager.widgets; cmd is the
     * child widget's type and param the event. For events 0, 5 and 6 it first forwards the event
     * to the top widget and acts only once that widget reports a confirmed choice. Event 7 closes
     * the overlay and mostly returns to the edit form.
     */
    public final void onChildEvent(byte cmd, byte param) {
        ObjectList inv = Widget.manager.widgets;
        GameScreen scr = GameScreen.getInstance();
        switch(cmd) {
            // Type 8 is a MenuList, and its menuType tells which menu is open.
            case 8: {
                switch (param) {
                    case 0:
                    case 5:
                    case 6: {
                        inv.getSelected().onEvent(param);
                        MenuList p;
                        if (!(p = (MenuList)inv.findByType((byte)8)).confirmed) {
                            return;
                        }
                        switch (p.menuType) {
                            // Phrase menu over the phrase ScrollList: page 0 inserts the selected
                            // phrase, page 1 opens a form to rewrite it, and page 2 restores its
                            // default.
                            case 3: {
                                ScrollList list = (ScrollList)inv.findByType((byte)18);
                                if (!p.confirmed) {
                                    return;
                                }
                                switch (p.getPageIndex()) {
                                    case -1: {
                                        break;
                                    }
                                    case 0: {
                                        // Two removals pop both the menu and the phrase list
                                        // beneath it before the edit form reappears; when the
                                        // phrase does not fit, insertText has already shown its
                                        // message and a second info form replaces it.
                                        if (this.insertText(list.items[list.pageIndex])) {
                                            inv.removeSelected();
                                            inv.removeSelected();
                                            this.showEditForm();
                                            return;
                                        }
                                        inv.removeSelected();
                                        inv.removeSelected();
                                        this.showInfo(GameUtil.getStringById(552));
                                        return;
                                    }
                                    case 1: {
                                        Command ok;
                                        // Native form with a 30-character field; TextEditListener
                                        // receives both commands and the field and handles the
                                        // result once the user picks a command.
                                        GameState.clearInputFlags();
                                        Form form = new Form(GameUtil.getStringById(551));
                                        ok = new Command(GameUtil.getStringById(548), Command.OK, 0);
                                        Command command;
                                        command = new Command(GameUtil.getStringById(549), Command.CANCEL, 1);
                                        form.addCommand(ok);
                                        form.addCommand(command);
                                        TextField field = new TextField("", "", 30, TextField.ANY);
                                        form.append(field);
                                        form.setCommandListener(new TextEditListener(this, ok, field, command));
                                        Widget.manager.midlet.display.setCurrent(form);
                                        break;
                                    }
                                    case 2: {
                                        // Restores entry pageIndex in both the visible list and
                                        // names, then saves all phrases.
                                        list.setSelectedText(defaultNames[list.pageIndex]);
                                        this.names[list.pageIndex] = defaultNames[list.pageIndex];
                                        this.saveNames();
                                        break;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                                // Only the menu is popped here, so the phrase list stays open.
                                inv.removeSelected();
                                return;
                            }
                            // Message context menu; every action uses the sender stored in
                            // ItemListPanel.menuMessage.
                            case 8: {
                                switch (p.getSelectedId()) {
                                    case 12: {
                                        inv.removeSelected();
                                        scr.openPlayerByName(ItemListPanel.menuMessage.senderName, 0);
                                        return;
                                    }
                                    case 11: {
                                        inv.removeSelected();
                                        // Reply path: prepareSend picks the channel and recipient
                                        // from the selected message and opens the edit form.
                                        this.prepareSend();
                                        return;
                                    }
                                    case 49: {
                                        inv.removeSelected();
                                        scr.openPlayerView(ItemListPanel.menuMessage.senderId, ItemListPanel.menuMessage.senderName);
                                        return;
                                    }
                                    case 45: {
                                        inv.removeSelected();
                                        scr.openPlayerAction(ItemListPanel.menuMessage.senderId, ItemListPanel.menuMessage.senderName);
                                        return;
                                    }
                                    case -1: {
                                        inv.removeSelected();
                                    }
                                }
                                return;
                            }
                            case 4: {
                                switch (p.getSelectedId()) {
                                    case 10: {
                                        inv.removeSelected();
                                        this.prepareSend();
                                        return;
                                    }
                                    case -1: {
                                        inv.removeSelected();
                                    }
                                }
                                return;
                            }
                            case 2: {
                                switch (p.getSelectedId()) {
                                    case -1: {
                                        inv.removeSelected();
                                        return;
                                    }
                                    case 0: {
                                        inv.removeSelected();
                                        // Element 3 is the kind byte and element 2 the instance
                                        // id, the same positions commit stores in each item
                                        // reference.
                                        scr.showLinkedItem(((Byte)ItemListPanel.menuMessage.getSelectedItem().elementAt(3)).byteValue(), ((Integer)ItemListPanel.menuMessage.getSelectedItem().elementAt(2)).intValue(), false);
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 7: {
                        inv.removeSelected();
                        return;
                    }
                }
                return;
            }
            // On the phrase list itself, only a cancel result (-1) or event 7 closes it; choosing
            // a phrase is handled through the phrase menu above, which reads list.pageIndex.
            case 18: {
                switch (param) {
                    case 0:
                    case 5:
                    case 6: {
                        inv.getSelected().onEvent(param);
                        ScrollList p;
                        if (!(p = (ScrollList)inv.findByType((byte)18)).triggered) {
                            return;
                        }
                        switch (p.pageIndex) {
                            case -1: {
                                inv.removeSelected();
                                this.showEditForm();
                                return;
                            }
                        }
                        return;
                    }
                    case 7: {
                        inv.removeSelected();
                        this.showEditForm();
                        return;
                    }
                }
                return;
            }
            // Bag item grid: every move refreshes the tooltip with the item under the cursor,
            // placed 25 pixels above the grid's bottom edge, where paint leaves a white band.
            case 60: {
                GridMenu selector;
                switch (param) {
                    case 0:
                    case 5:
                    case 6: {
                        inv.getSelected().onEvent(param);
                        InventoryItem item;
                        if ((item = (selector = (GridMenu)inv.findByType((byte)60)).getCurrentItem()) != null) {
                            item.showSummary(selector.rows[0][0], selector.rows[0][1] + selector.rows[0][3] - 25, selector.rows[0][2]);
                            scr.setTooltipItem(item);
                        } else {
                            scr.setTooltipItem((InventoryItem)null);
                        }
                        if (!selector.confirmed) return;
                        switch (selector.pageIndex) {
                            case -1: {
                                inv.removeSelected();
                                this.showEditForm();
                                return;
                            }
                        }
                        if (selector.getCurrentItem() != null) {
                            // The tag is one-based, so slot 2 becomes "[b3]"; commit subtracts one
                            // to find slot 2 again.
                            if (this.insertText("[b" + (selector.pageIndex + 1) + "]")) {
                                inv.removeSelected();
                                this.showEditForm();
                            } else {
                                inv.removeSelected();
                            }
                            scr.setTooltipItem((InventoryItem)null);
                        }
                        return;
                    }
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: {
                        InventoryItem item = (selector = (GridMenu)inv.getSelected()).getCurrentItem();
                        if (item != null) {
                            item.showSummary(selector.rows[0][0], selector.rows[0][1] + selector.rows[0][3] - 25, selector.rows[0][2]);
                            scr.setTooltipItem(item);
                            return;
                        }
                        scr.setTooltipItem((InventoryItem)null);
                        return;
                    }
                    case 7: {
                        inv.removeSelected();
                        scr.setTooltipItem((InventoryItem)null);
                        this.showEditForm();
                        return;
                    }
                }
                return;
            }
            // Emoticon grid: confirming cell 4 inserts "#5", the cell index plus one.
            case 29: {
                GridMenu grid;
                switch (param) {
                    case 0:
                    case 5:
                    case 6: {
                        inv.getSelected().onEvent(param);
                        if (!(grid = (GridMenu)inv.findByType((byte)29)).confirmed) {
                            return;
                        }
                        switch (grid.pageIndex) {
                            case -1: {
                                inv.removeSelected();
                                this.showEditForm();
                                return;
                            }
                        }
                        if (this.insertText("#" + (grid.pageIndex + 1))) {
                            inv.removeSelected();
                            this.showEditForm();
                        } else {
                            inv.removeSelected();
                        }
                        return;
                    }
                    case 7: {
                        inv.removeSelected();
                        this.showEditForm();
                        return;
                    }
                }
                return;
            }
            // Events addressed to this screen go to onEvent, which also handles tab switching on 8
            // and 9.
            case 33: {
                switch (param) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15: {
                        this.onEvent(param);
                    }
                }
                return;
            }
            // A type 15 overlay closes on any of events 0, 5, 6 or 7.
            case 15: {
                switch (param) {
                    case 0:
                    case 5:
                    case 6: 
                    case 7: {
                        inv.removeSelected();
                    }
                }
                return;
            }
        }
        return;
    }

    /**
     * Rebuilds the compose form from inputText each time, so text added by insertText while an
     * overlay was open appears in the field. The field holds at most 30 characters, the same limit
     * insertText enforces. TextInputListener receives all six commands and the field and decides
     * what each command does.
     */
    public final void showEditForm() {
        GameState.clearInputFlags();
        Form form = new Form(this.title);
        TextField field = new TextField("", this.inputText, 30, TextField.ANY);
        StringItem helpTitle = new StringItem(GameUtil.getStringById(537), "");
        StringItem helpText = new StringItem(GameUtil.getStringById(538) + GameUtil.getStringById(539), "");
        ImageItem divider = new ImageItem((String)null, GameUtil.faceImage.getImage(), 16, (String)null);
        // Private mode labels the field with the recipient's name; the other modes use their
        // channel tag.
        if (this.mode == 3) {
            field.setLabel(this.targetName + ":");
        } else {
            field.setLabel(TextBlock.tags[this.mode] + ":");
        }
        form.append(field);
        form.append(helpText);
        form.append(divider);
        form.append(helpTitle);
        Command send = new Command(GameUtil.getStringById(540), Command.OK, 0);
        Command cancel = new Command(GameUtil.getStringById(549), Command.BACK, 1);
        Command emoticons = new Command(GameUtil.getStringById(535), Command.OK, 1);
        Command bagItems = new Command(GameUtil.getStringById(536), Command.OK, 1);
        Command phrases = new Command(GameUtil.getStringById(544), Command.OK, 1);
        Command location = new Command(GameUtil.getStringById(545), Command.OK, 1);
        form.addCommand(send);
        form.addCommand(cancel);
        form.addCommand(emoticons);
        form.addCommand(bagItems);
        form.addCommand(phrases);
        form.addCommand(location);
        form.setCommandListener(new TextInputListener(this, send, field, cancel, emoticons, bagItems, phrases, location));
        Widget.manager.midlet.display.setCurrent(form);
    }

    /**
     * Draws only while enabled: the frame, the current tab's panel and the five tab headers, then
     * any open overlays in a fixed order (emoticon grid, bag grid, phrase dropdown, menu), then
     * the caption, and finally the widget stack on top.
     */
    public final void paint(Graphics g) {
        if (this.isEnabled) {
            g.setColor(235, 222, 211);
            g.fillRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            g.setColor(139, 80, 80);
            g.drawRect(this.bounds[0], this.bounds[1], this.bounds[2] - 1, this.bounds[3] - 1);
            g.setColor(94, 11, 11);
            g.drawRect(this.bounds[0] + 1, this.bounds[1] + 1, this.bounds[2] - 3, this.bounds[3] - 3);
            tabs[currentTab].paint(g);
            g.setColor(16776960);
            short i = 0;
            while (i < tabLabels.length) {
                // The selected tab is filled with the panel colour and edged on its top and left;
                // the others are darker and edged on their bottom and right.
                if (i == currentTab) {
                    g.setColor(235, 222, 211);
                    g.fillRect(this.tabRects[i][0], this.tabRects[i][1], this.tabRects[i][2], this.tabRects[i][3]);
                    g.setColor(0);
                    g.drawLine(this.tabRects[i][0] + 1, this.tabRects[i][1], this.tabRects[i][2] + this.tabRects[i][0] - 2, this.tabRects[i][1]);
                    g.drawLine(this.tabRects[i][0], this.tabRects[i][1] + 1, this.tabRects[i][0], this.tabRects[i][3] + this.tabRects[i][1] - 1);
                } else {
                    g.setColor(208, 177, 144);
                    g.fillRect(this.tabRects[i][0], this.tabRects[i][1], this.tabRects[i][2], this.tabRects[i][3]);
                    g.setColor(0);
                    g.drawLine(this.tabRects[i][0] + 1, this.tabRects[i][1] + this.tabRects[i][3], this.tabRects[i][2] + this.tabRects[i][0] - 1, this.tabRects[i][1] + this.tabRects[i][3]);
                    g.drawLine(this.tabRects[i][0] + this.tabRects[i][2], this.tabRects[i][1] + 1, this.tabRects[i][0] + this.tabRects[i][2], this.tabRects[i][3] + this.tabRects[i][1] - 1);
                }
                GameUtil.drawVectorText(g, tabLabels[i], this.tabRects[i][0] + (this.tabRects[i][2] >> 1), this.tabRects[i][1] + 2, 8013066, 1, 17);
                ++i;
            }
            Widget.manager.frameSprite.drawFrameRects(g, 12, this.tabRects[0][1], 1, 0);
            Widget.manager.frameSprite.drawFrameRects(g, 228, this.tabRects[0][1], 2, 0);
            ObjectList stack = Widget.manager.widgets;
            GridMenu grid;
            // Emoticon picker drawn with a 2-pixel dark border; icon i is cut from faceImage at x
            // = i * iconWidth, so the strip must hold at least pageCount icons.
            if ((grid = (GridMenu)stack.findByType((byte)29)) != null) {
                if (grid.isEnabled) {
                    int[] area = grid.copyRow(0);
                    g.setColor(94, 11, 11);
                    g.fillRect(area[0] - 2, area[1] - 2, area[2] + 4, area[3] + 4);
                    g.setColor(235, 222, 211);
                    g.fillRect(area[0], area[1], area[2], area[3]);
                    GameUtil.drawVectorText(g, GameUtil.getStringById(535), area[0] + (area[2] >> 1), area[1] + 5, 0, 1, 17);
                    int[] cell = new int[2];
                    g.setColor(16755370);
                    int count = grid.pageCount;
                    for (int index = 0; index < count; index++) {
                        grid.getCellBounds(index, cell);
                        g.fillRect(cell[0], cell[1], grid.cellW, grid.cellH);
                        GameUtil.faceImage.drawRegion(g, cell[0] + 5, cell[1] + 5, index * GameUtil.iconWidth, 0, GameUtil.iconWidth, GameUtil.iconHeight, 0);
                    }
                    // Highlight the selected cell
                    g.setColor(16776960);
                    grid.getCellBounds(grid.pageIndex, cell);
                    g.drawRect(cell[0], cell[1], grid.cellW, grid.cellH);
                }
            }
            GridMenu selector;
            // Bag picker: the light fill stops 25 pixels short of the bottom, leaving a white band
            // where the tooltip summary is placed; empty slots show only the cell colour.
            if ((selector = (GridMenu)stack.findByType((byte)60)) != null) {
                if (selector.isEnabled) {
                    int[] area = selector.copyRow(0);
                    g.setColor(94, 11, 11);
                    g.fillRect(area[0] - 2, area[1] - 2, area[2] + 4, area[3] + 4);
                    g.setColor(16777215);
                    g.fillRect(area[0], area[1], area[2], area[3]);
                    g.setColor(235, 222, 211);
                    g.fillRect(area[0], area[1], area[2], area[3] - 25);
                    GameUtil.drawVectorText(g, GameUtil.getStringById(536), area[0] + (area[2] >> 1), area[1] + 5, 0, 1, 17);
                    int[] cell = new int[2];
                    g.setColor(16755370);
                    int count = selector.pageCount;
                    for (int index = 0; index < count; index++) {
                        selector.getCellBounds(index, cell);
                        g.setColor(16755370);
                        g.fillRect(cell[0], cell[1], selector.cellW, selector.cellH);
                        InventoryItem item;
                        if ((item = selector.getItem(index)) != null) {
                            item.draw(g, cell[0], cell[1]);
                        }
                    }
                }
                // The tooltip is painted whenever one is set, even while the bag grid is disabled.
                if (GameScreen.getInstance().tooltipItem != null) {
                    InventoryItem.paintInfo(g);
                }
            }
            ScrollList dropdown;
            if ((dropdown = (ScrollList)stack.findByType((byte)18)) != null) {
                dropdown.paintDropdown(g, GameUtil.getStringById(534), new int[]{8013066});
            }
            MenuList menu;
            if ((menu = (MenuList)stack.findByType((byte)8)) != null) {
                menu.paint(g);
            }
            GameUtil.drawCaption(g);
            stack.paint(g);
        }
    }

    /**
     * Draws the ticker and advances its scrolling, called each frame with y as the bar's bottom
     * edge.
     */
    public final void drawMessages(Graphics g, int y) {
        // Both lines move by the same delta d = scrollTop - (y - barHeight), so scrollY keeps its
        // offset from the top while scrollTop becomes y - barHeight. For example, top 300, y 310
        // and barHeight 20 give d = 10, a top of 290 and a scrollY 10 smaller. scrollY must be
        // adjusted first, because once scrollTop changes, d becomes 0.
        this.scrollY -= this.scrollTop - (y - GameUtil.barHeight);
        this.scrollTop -= this.scrollTop - (y - GameUtil.barHeight);
        if (messages.size() > 0) {
            // Bit 1 of layoutFlags marks the ticker as active this frame; the XOR below clears it
            // again in the frame the head message leaves.
            GameUtil.layoutFlags |= 1;
            long now = System.currentTimeMillis();
            TextBlock headBlock;
            // Draws the smaller of the queue size and maxVisible.
            int numBlocks = messages.size() > this.maxVisible ? this.maxVisible : messages.size();
            int n = this.scrollY + 1;
            // Clips to the bar so message text above or below it is hidden.
            g.setClip(0, this.scrollTop, 240, GameUtil.barHeight);
            short i = 0;
            while (i < GameUtil.barRows) {
                this.background.draw(g, 0, this.scrollTop + i * GameUtil.lineHeight, 20);
                ++i;
            }
            i = 0;
            while (i < numBlocks) {
                headBlock = (TextBlock)messages.elementAt(i);
                headBlock.paint(g, this.leftMargin, n);
                n += headBlock.textHeight;
                ++i;
            }
            // Pause on each line, then scroll up by one line height
            if (this.scrollSpeed == 0) {
                if (this.pauseStart == -1L) {
                    this.pauseStart = now;
                }
                // With messageDelay at 3000, a line rests three seconds before it starts moving.
                if (now - this.pauseStart > messageDelay) {
                    this.scrollSpeed = -1;
                }
            } else {
                ++this.scrollTicks;
                // The move stops once frames times speed reach one TextBlock.lineHeight, for
                // example 12 frames for a 12-pixel line, and then a new pause starts.
                if (GameUtil.abs(this.scrollTicks * this.scrollSpeed) >= TextBlock.lineHeight) {
                    this.scrollSpeed = 0;
                    this.pauseStart = now;
                    this.scrollTicks = 0;
                }
            }
            this.scrollY += this.scrollSpeed;
            headBlock = (TextBlock)messages.elementAt(0);
            // The head message has fully left once scrollY is its textHeight above the bar top; it
            // is then removed, the scroll state resets so the next message starts at the top, and
            // adjustDelay(false) lengthens the pause by 150 ms.
            if (this.scrollY <= this.scrollTop - headBlock.textHeight) {
                this.scrollY = this.scrollTop;
                this.pauseStart = -1L;
                this.scrollSpeed = 0;
                this.scrollTicks = 0;
                messages.removeElementAt(0);
                ChatScreen.adjustDelay(false);
                GameUtil.layoutFlags ^= 1;
            }
        }
        // Resets the clip to the full 240 x 320 screen whether or not anything was drawn.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Scrolls the oldest toast leftward along one line strip just above y, moving 5 pixels per
     * call and starting at the right edge (toastX is 240).
     */
    public final void drawToasts(Graphics g, int y) {
        int n = y - GameUtil.lineHeight;
        if (toasts.size() > 0) {
            GameUtil.layoutFlags |= 2;
            this.background.draw(g, 0, n, 20);
            TextBlock headBlock = (TextBlock)toasts.elementAt(0);
            headBlock.drawText(g, headBlock.fullText, headBlock.charColors, this.toastX - this.textOffset, n);
            this.textOffset += 5;
            // The toast is removed once it has passed the left edge: for text 100 pixels wide the
            // offset must exceed 340, which happens on the 69th call.
            if (this.textOffset > GameCanvas.defaultFont.stringWidth(headBlock.fullText) + 240) {
                toasts.removeElementAt(0);
                this.textOffset = 0;
                GameUtil.layoutFlags ^= 2;
            }
        }
    }

    /**
     * Returns a new array copied from rows[i], shifted 32 left and 58 up, so callers can change it
     * without altering rows.
     */
    public final int[] getRow(int i) {
        int[] parts;
        (parts = new int[4])[0] = this.rows[i][0] - 32;
        parts[1] = this.rows[i][1] - 58;
        parts[2] = this.rows[i][2];
        parts[3] = this.rows[i][3];
        return parts;
    }

    /**
     * Produces the same shifted copy as getRow.
     */
    public final int[] copyRow(int i) {
        int[] parts;
        (parts = new int[4])[0] = this.rows[i][0] - 32;
        parts[1] = this.rows[i][1] - 58;
        parts[2] = this.rows[i][2];
        parts[3] = this.rows[i][3];
        return parts;
    }

    /**
     * Shows the message in a native form whose OK and back commands CommandBinding handles; it
     * replaces whatever is on the display.
     */
    public final void showInfo(String message) {
        Form form = new Form(GameUtil.getStringById(547));
        StringItem msgItem = new StringItem(message, "");
        Command ok = new Command(GameUtil.getStringById(548), Command.OK, 0);
        Command cancel = new Command(GameUtil.getStringById(549), Command.BACK, 1);
        form.append(msgItem);
        form.addCommand(ok);
        form.addCommand(cancel);
        form.setCommandListener(new CommandBinding(this, ok, cancel));
        Widget.manager.midlet.display.setCurrent(form);
    }

    /**
     * Inserts at the cursor and moves the cursor past the insert, or shows string 550 and returns
     * false when the result would exceed 30 characters. For example, with buffer "hello", a cursor
     * of 9 clamps to 5, and inserting "[b3]" gives "hello[b3]" with the cursor at 9.
     */
    private boolean insertText(String text) {
        StringBuffer buf = new StringBuffer(this.inputText);
        if (this.cursor > buf.length()) {
            this.cursor = buf.length();
        }
        if (text.length() + buf.length() <= 30) {
            buf.insert(this.cursor, text);
            this.cursor += text.length();
            this.inputText = buf.toString();
            return true;
        }
        this.showInfo(GameUtil.getStringById(550));
        return false;
    }

    /**
     * Writes each reference as short, string, int, byte, byte, relying on the element order and
     * wrapper types commit puts in each Vector; any other type would throw ClassCastException.
     */
    private void writeEntries(DataOutputStream dos) throws IOException {
        short i = 0;
        while (i < this.itemRefs.length) {
            GameUtil.writeShortValue(dos, ((Short)this.itemRefs[i].elementAt(0)).shortValue());
            GameUtil.writeStringAlt(dos, (String)this.itemRefs[i].elementAt(1));
            GameUtil.writeIntValue(dos, ((Integer)this.itemRefs[i].elementAt(2)).intValue());
            GameUtil.writeByteValue(dos, ((Byte)this.itemRefs[i].elementAt(3)).byteValue());
            GameUtil.writeByteValue(dos, ((Byte)this.itemRefs[i].elementAt(4)).byteValue());
            ++i;
        }
    }

    /**
     * Chooses the channel and recipient before opening the compose form; when the choice is not
     * allowed, it shows a caption and returns without opening the form.
     */
    private void prepareSend() {
        if (tabs[currentTab].items.size() > 0) {
            // When the tab has messages, a selection of -2 in ItemListPanel.menuMessage keeps that
            // message's channel, and any other selection switches to a private reply to its
            // sender.
            if (ItemListPanel.menuMessage.selection == -2) {
                this.mode = ItemListPanel.menuMessage.type;
            } else {
                this.mode = 3;
            }
        } else {
            // An empty tab sends on its own channel, except tab 0, which maps to channel 1.
            this.mode = currentTab == 0 ? 1 : currentTab;
        }
        switch (this.mode) {
            case 3: {
                // A private message needs a selected message, and replying to yourself or to id
                // -5, which loadEntry gives system notices, is refused.
                if (tabs[currentTab].getSelectedItem() != null) {
                    this.targetId = ItemListPanel.menuMessage.senderId;
                    this.targetName = ItemListPanel.menuMessage.senderName;
                    if (this.targetId == GameUtil.player.id) {
                        GameUtil.showCaption(GameUtil.getStringById(554));
                        return;
                    }
                    if (this.targetId == -5) {
                        GameUtil.showCaption(GameUtil.getStringById(555));
                        return;
                    }
                } else {
                    GameUtil.showCaption(GameUtil.getStringById(553));
                    return;
                }
                break;
            }
            // Non-private channels carry the player's own id and label as the target; commit sends
            // the target only for mode 3, while addEntry stores it in the block.
            default: {
                this.targetId = GameUtil.player.id;
                this.targetName = GameUtil.player.label;
                break;
            }
            case 4: {
                // Channel 4 needs Inventory.sumByCategory(56) to be above zero.
                if (Inventory.getInstance().sumByCategory(56) <= 0) {
                    GameUtil.showCaption(GameUtil.getStringById(556));
                    return;
                }
                this.targetId = GameUtil.player.id;
                this.targetName = GameUtil.player.label;
            }
        }
        this.showEditForm();
    }

    /**
     * Decodes one incoming chat packet chosen by header and builds at most one TextBlock. Headers
     * 33537 and 33542 turn a status code into a system notice from sender -5. Headers 33538,
     * 33539, 33540 and 33541 read a sender id and text and build blocks of types 4, 1, 3 and 2,
     * with the TextBlock constructor reading the rest of dis. An unknown header or an unmet
     * condition leaves block null, and nothing is filed.
     */
    public static void loadEntry(int header, DataInputStream dis) throws IOException {
        int id = 0;
        TextBlock block = null;
        switch (header) {
            case 33537: {
                String name;
                int code;
                if ((code = GameUtil.readIntCounted(dis)) != 0) {
                    name = ChatScreen.systemName;
                    id = -5;
                    // Code 243 selects string 531 and any other non-zero code selects 532; zero
                    // produces nothing.
                    if (code == 243) {
                        block = new TextBlock((byte)4, GameUtil.getStringById(531), -5, name, null);
                    } else {
                        block = new TextBlock((byte)4, GameUtil.getStringById(532), -5, name, null);
                    }
                }
                break;
            }
            case 33538: {
                id = GameUtil.readIntCounted(dis);
                String msg = GameUtil.readStringField(dis);
                block = new TextBlock((byte)4, id, msg, dis);
                // A negative sender id sends the block to the toast line, and because only ids of
                // 0 or more join messages below, it stays out of the ticker.
                if (id < 0) {
                    toasts.addElement(block);
                }
                break;
            }
            case 33539: {
                id = GameUtil.readIntCounted(dis);
                String msg = GameUtil.readStringField(dis);
                block = new TextBlock((byte)1, id, msg, dis);
                break;
            }
            case 33540: {
                id = GameUtil.readIntCounted(dis);
                String msg = GameUtil.readStringField(dis);
                // The third field is a recipient id; the block is built only when it matches the
                // player.
                if (GameUtil.readIntCounted(dis) == GameUtil.player.id) {
                    block = new TextBlock((byte)3, id, msg, dis);
                }
                break;
            }
            case 33541: {
                id = GameUtil.readIntCounted(dis);
                String msg = GameUtil.readStringField(dis);
                block = new TextBlock((byte)2, id, msg, dis);
                break;
            }
            case 33542: {
                String name;
                // Only code 241 produces a notice.
                if (GameUtil.readIntCounted(dis) == 241) {
                    name = ChatScreen.systemName;
                    id = -5;
                    block = new TextBlock((byte)3, GameUtil.getStringById(533), -5, name, null);
                }
            }
        }
        // Every block goes to tab 0 and to the tab of its type, and the visible tab is re-laid
        // out; the ticker takes it only when id >= 0, so system notices (-5) appear only in the
        // tabs. Each arrival shortens the pause by 150 ms, down to 1000.
        if (block != null) {
            tabs[0].addItem(block);
            tabs[block.type].addItem(block);
            tabs[currentTab].positionItems();
            if (id >= 0) {
                messages.addElement(block);
            }
            ChatScreen.adjustDelay(true);
        }
    }

    /**
     * A pointer press (0) checks the tabs first and otherwise passes to the current panel. Events
     * 8 and 9 cycle tabs with wrap-around: 8 on tab 4 gives (4 + 1) % 5 = 0, and 9 on tab 0 gives
     * 4. Events 1 to 7 and 15 go to the panel, and all others are ignored.
     */
    public final void onEvent(byte cmd) {
        if (cmd == 0) {
            short i = 0;
            while (i < this.tabRects.length) {
                if (GameUtil.inRectInt(GameCanvas.pointerX, GameCanvas.pointerY, this.tabRects[i])) {
                    ChatScreen.selectTab(i);
                    return;
                }
                ++i;
            }
            tabs[currentTab].onEvent(cmd);
            return;
        }
        switch (cmd) {
            case 8: {
                ChatScreen.selectTab((currentTab + 1) % 5);
                break;
            }
            case 9: {
                if (currentTab == 0) {
                    ChatScreen.selectTab(4);
                    break;
                }
                ChatScreen.selectTab(currentTab - 1);
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 15: {
                tabs[currentTab].onEvent(cmd);
                return;
            }
            default: {
                return;
            }
        }
        // Reached only after a tab switch.
        tabs[currentTab].positionItems();
    }

    /**
     * Saves names as a count followed by each string in "fastTalkData", the layout the constructor
     * reads back with readIntCounted and readStringCounted; a write failure is only printed.
     */
    public final void saveNames() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            GameUtil.writeIntValue(dos, this.names.length);
            short i = 0;
            while (i < this.names.length) {
                GameUtil.writeString(dos, this.names[i]);
                ++i;
            }
            GameUtil.accessRecordStore(false, baos.toByteArray(), "fastTalkData");
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends text on channel mode and echoes it locally. One scan cuts out each [bN] or [bNN] tag
     * whose slot N-1 holds an item and records an item reference for it; the cleaned text and
     * references then go into the packet for the channel, and addEntry files the same content
     * locally.
     */
    public final void commit() {
        Vector[] currentItemRefs = new Vector[10];
        int refsCount = 0;
        char[] chars = this.text.toCharArray();
        short index = 0;
        // Replace item tags such as [b1] or [b12] with item references sent along with the text
        while (index < chars.length) {
            if (chars[index] == '[') {
                int digitCount = 0;
                // A '[' among the last two characters cannot start a tag, and the scan stops
                // there.
                if (index + 2 > chars.length - 1) break;
                // The digit count comes from where ']' sits: "[b3]" has it three places after '['
                // and "[b12]" four; anything else keeps 0, and the text is left unchanged.
                if (index + 3 < chars.length && chars[index + 3] == ']') {
                    digitCount = 1;
                } else if (index + 4 < chars.length && chars[index + 4] == ']') {
                    digitCount = 2;
                }
                int actionCode = -1;
                // Letters z, r and c are recognised, but only b (code 0) looks up an item below,
                // so tags with the other letters stay in the text.
                switch (chars[index + 1]) {
                    case 'z': {
                        actionCode = 2;
                        break;
                    }
                    case 'r': {
                        actionCode = 20;
                        break;
                    }
                    case 'c': {
                        actionCode = 1;
                        break;
                    }
                    case 'b': {
                        actionCode = 0;
                        break;
                    }
                }
                if (actionCode != -1) {
                    byte baseId = -1;
                    if (digitCount == 2) {
                        if (chars[index + 2] >= '0' && chars[index + 2] <= '9' && chars[index + 3] >= '0' && chars[index + 3] <= '9') {
                            // Digits are one-based: "[b12]" gives 1 * 10 + 2 - 1 = 11, while
                            // "[b0]" gives -1 and is skipped.
                            baseId = (byte)((chars[index + 2] - 48) * 10 + (chars[index + 3] - 48) - 1);
                        }
                    } else if (digitCount == 1 && chars[index + 2] >= '0' && chars[index + 2] <= '9') {
                        baseId = (byte)(chars[index + 2] - 48 - 1);
                    }
                    if (baseId >= 0) {
                        InventoryItem current = null;
                        switch (actionCode) {
                            case 0: {
                                current = Inventory.getInstance().getItem(0, baseId);
                            }
                        }
                        if (current != null) {
                            Vector currentItemRef = new Vector();
                            // Earlier tags are already cut when this index is stored, so it is the
                            // tag's offset in the final text.
                            currentItemRef.addElement(new Short(index));
                            currentItemRef.addElement(new String("[" + current.getName() + "]"));
                            currentItemRef.addElement(new Integer(current.getInstanceId()));
                            currentItemRef.addElement(new Byte(current.kind));
                            currentItemRef.addElement(new Byte((byte)current.getGrade()));
                            // currentItemRefs has room for ten references.
                            currentItemRefs[refsCount] = currentItemRef;
                            ++refsCount;
                            // Removes the 4 or 5 tag characters, and stepping index back makes the
                            // next pass examine the character that moved into this slot. For
                            // example, "hi [b3] ok" with an item in slot 2 becomes "hi  ok", with
                            // a reference at position 3.
                            chars = GameUtil.removeChars(chars, index, digitCount == 1 ? 4 : 5);
                            --index;
                        }
                    }
                }
            }
            ++index;
        }
        this.text = new String(chars);
        // The exact-size copy makes itemRefs.length the reference count written into the packet.
        this.itemRefs = new Vector[refsCount];
        int i = 0;
        while (i < refsCount) {
            this.itemRefs[i] = currentItemRefs[i];
            ++i;
        }
        byte packetType = this.mode;
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataOutputStream outData = new DataOutputStream(dat);
        try {
            // The channel picks the packet: 4 sends 769, 1 sends 770, 3 sends 771 with the
            // recipient id first, and 2 sends 772; each carries the text, the reference count and
            // the references.
            switch (packetType) {
                case 4: {
                    GameUtil.writeStringAlt(outData, this.text);
                    GameUtil.writeIntValue(outData, this.itemRefs.length);
                    this.writeEntries(outData);
                    Network.send(769, dat.toByteArray());
                    break;
                }
                case 1: {
                    GameUtil.writeStringAlt(outData, this.text);
                    GameUtil.writeIntValue(outData, this.itemRefs.length);
                    this.writeEntries(outData);
                    Network.send(770, dat.toByteArray());
                    break;
                }
                case 3: {
                    GameUtil.writeIntValue(outData, this.targetId);
                    GameUtil.writeStringAlt(outData, this.text);
                    GameUtil.writeIntValue(outData, this.itemRefs.length);
                    this.writeEntries(outData);
                    Network.send(771, dat.toByteArray());
                    break;
                }
                case 2: {
                    GameUtil.writeStringAlt(outData, this.text);
                    GameUtil.writeIntValue(outData, this.itemRefs.length);
                    this.writeEntries(outData);
                    Network.send(772, dat.toByteArray());
                }
            }
        }
        catch (Exception e) {
            // A failure while building or sending is only printed.
            e.printStackTrace();
        }
        // The local echo happens even when building or sending the packet failed.
        this.addEntry(this.itemRefs);
    }

    /**
     * Builds the local TextBlock from mode, text and target with the given references and files it
     * like an incoming message: in tab 0, in the mode's tab and in the ticker, shortening the
     * pause; the block is also kept in lastBlock.
     */
    public final void addEntry(Vector[] params) {
        this.lastBlock = new TextBlock(this.mode, this.text, this.targetId, this.targetName, params);
        tabs[0].addItem(this.lastBlock);
        tabs[this.mode].addItem(this.lastBlock);
        tabs[currentTab].positionItems();
        messages.addElement(this.lastBlock);
        ChatScreen.adjustDelay(true);
    }

    /**
     * Switches tab, re-lays out its panel, and re-selects its remembered item when the panel has
     * any.
     */
    private static void selectTab(int index) {
        currentTab = (byte)index;
        tabs[currentTab].positionItems();
        if (tabs[currentTab].items.size() > 0) {
            tabs[currentTab].select(tabs[currentTab].selectedIndex);
        }
    }

    /**
     * Sets private mode 3 with this recipient; prepareSend recomputes mode and target whenever it
     * runs.
     */
    public final void setTarget(byte channel, int targetId, String targetName) {
        this.mode = 3;
        this.targetId = targetId;
        this.targetName = targetName;
    }

    // Shorten the scroll pause while messages arrive, lengthen it as they drain
    private static void adjustDelay(boolean decrease) {
        // Each arrival subtracts 150 ms and each drained message adds 150 ms; from 3000, thirteen
        // arrivals give 1050 and the fourteenth clamps to 1000.
        if (decrease) {
            messageDelay -= 150L;
            if (messageDelay < 1000L) {
                messageDelay = 1000L;
            }
        } else {
            messageDelay += 150L;
            if (messageDelay > 3000L) {
                messageDelay = 3000L;
            }
        }
    }
}
