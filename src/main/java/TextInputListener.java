/*
 * Handles the chat input screen's commands by comparing each command with the six stored
 * references. Submit sends non-blank text, either at a cost or under a rate limit, and clear
 * resets the saved text. Three commands save the text and caret, open a menu or list and return to
 * the home screen. Insert puts the current map's node name at the caret and stays in the box.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Dispatches command events from the input TextField used in the chat screen.
 */
final class TextInputListener implements CommandListener {

    private final ChatScreen owner;
    private final Command submitCommand;
    private final TextField inputField;
    private final Command clearCommand, menuCommand, itemsCommand, insertCommand,
            panelCommand;

    TextInputListener(ChatScreen owner, Command submitCommand,
            TextField inputField, Command clearCommand, Command menuCommand,
            Command itemsCommand, Command panelCommand, Command insertCommand) {
        super();
        this.owner = owner;
        this.submitCommand = submitCommand;
        this.inputField = inputField;
        this.clearCommand = clearCommand;
        this.menuCommand = menuCommand;
        this.itemsCommand = itemsCommand;
        this.panelCommand = panelCommand;
        this.insertCommand = insertCommand;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.submitCommand) {

            // Blank or whitespace-only input is not sent, but still returns to the home screen.
            if (!"".equals(this.inputField.getString().trim())) {
                owner.text = this.inputField.getString();
                owner.inputText = this.inputField.getString();

                if (owner.text.trim().equals(""))
                    return;

                // In mode 4 each send uses up one inventory item of type 56. Otherwise, a send
                // within 5000 ms of the last one shows message 546 and returns without clearing
                // the field or leaving the input screen.
                if (owner.mode == 4) {
                    Inventory.getInstance().consumeOneOfType(56);
                } else {
                    long now = System.currentTimeMillis();
                    if (now - owner.lastSendTime < 5000L) {
                        owner.showInfo(GameUtil.getStringById(546));
                        return;
                    }
                }
                // The field is cleared and the send time recorded before commit(), so the next
                // send is timed from this one.
                this.inputField.setString("");
                owner.inputText = "";
                owner.lastSendTime = System.currentTimeMillis();
                owner.commit();


            }

            Widget.manager.showHomeScreen();
            return;
        } 
        if (command == this.clearCommand) {
            owner.inputText = "";
            owner.cursor = 0;
            this.inputField.setConstraints(owner.cursor);
            Widget.manager.showHomeScreen();
            return;
        }
        if (command == this.menuCommand) {

            // Text and caret are kept on the owner while another widget takes over.
            owner.inputText = this.inputField.getString();
            owner.cursor = this.inputField.getCaretPosition();

            Widget.manager.widgets.add(GridMenu.create((byte) 0));

            Widget.manager.widgets.markLast();
            Widget.manager.showHomeScreen();
            return;
        }
        if (command == this.itemsCommand) {

            owner.inputText = this.inputField.getString();
            owner.cursor = this.inputField.getCaretPosition();
            GridMenu menu = GridMenu
                    .create((byte) 1);
            // Only occupied entries from slot group 0 are placed, each at its own slot index;
            // empty slots stay unset.
            InventoryItem[] items = Inventory
                    .getInstance().getSlots(0);
            InventoryItem slot;

            for (int i = 0; i < items.length; i++) {
                if ((slot = items[i]) != null) {
                    menu.setItem(slot.slot, slot);
                }
            }
            Widget.manager.widgets.add(menu);
            Widget.manager.widgets.markLast();
            Widget.manager.showHomeScreen();
            return;
        }
        if (command == this.panelCommand) {

            owner.inputText = this.inputField.getString();
            owner.cursor = this.inputField.getCaretPosition();

            Widget.manager.widgets
                    .add(new ScrollList(
                            owner.names,
                            (byte) 18,
                            176,
                            204,
                            0,
                            0,
                            20, new short[] {
                                    0, 0, 0, 0,
                                    0
                            }, 25, 1, 5, 5,
                            GameCanvas.fontHeight + 2,
                            1));

            Widget.manager.widgets.markLast();
            Widget.manager.showHomeScreen();
            return;
        }
        if (command == this.insertCommand) {
            owner.inputText = this.inputField.getString();
            owner.cursor = this.inputField.getCaretPosition();
            // The caret is clamped to the text length before the insert, e.g. a caret of 12 on a
            // 10-character text inserts at 10.
            if (owner.cursor > owner.inputText.length()) {
                owner.cursor = owner.inputText.length();
            }
            // There is no showHomeScreen() call here, so the input screen stays open with the
            // inserted name.
            this.inputField.insert(GameUtil.nodeNames[GameMap.currentMapId],
                    owner.cursor);

        }
    }
}
