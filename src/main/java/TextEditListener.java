/*
 * Handles the OK and cancel commands of a text entry screen; OK puts the entered text into a list
 * widget and the owner's names, and both commands return to the home screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class TextEditListener implements CommandListener {

    private final ChatScreen owner;
    private final Command cancelCommand;
    private final Command okCommand;
    private final TextField textField;

    TextEditListener(ChatScreen owner,
            Command okCommand, TextField textField,
            Command cancelCommand) {
        this.owner = owner;
        this.okCommand = okCommand;
        this.textField = textField;
        this.cancelCommand = cancelCommand;
    }

    // OK stores the entered text in list 18 and in the owner's names before calling the manager; cancel only calls the manager.
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) {
            // The widget of type 18 is found on the canvas and cast to ScrollList, and its
            // pageIndex chooses which entry of owner.names gets the text.
            ScrollList widget = (ScrollList)GameCanvas.getInstance().widgets.findByType((byte)18);
            widget.setSelectedText(
                    textField.getString());
            owner.names[(widget).pageIndex] = textField.getString();
            owner.saveNames();
            Widget.manager.showHomeScreen();
            return;
        }
        // Any other command does nothing.
        if (cmd == cancelCommand)
            Widget.manager.showHomeScreen();
    }
}
