/*
 * Routes LCDUI command events to a chat screen: either of the two commands given at construction
 * opens the screen's edit form, and any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandBinding implements CommandListener {
    private final ChatScreen screen;
    private final Command secondCommand;
    private final Command firstCommand;

    CommandBinding(ChatScreen screen, Command firstCommand, Command secondCommand) {
        this.screen = screen;
        this.firstCommand = firstCommand;
        this.secondCommand = secondCommand;
    }

    /**
     * Commands are matched by reference identity, so only the exact instances passed to the
     * constructor react.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.firstCommand) {
            this.screen.showEditForm();
        } else if (command == this.secondCommand) {
            this.screen.showEditForm();
        }
    }
}
