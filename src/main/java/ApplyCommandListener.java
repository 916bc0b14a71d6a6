/*
 * Handles the two commands of the login form. On confirm it copies the name and value fields into
 * their MessageBox labels and into the owner's username and password, then shows the home screen.
 * On cancel it only shows the home screen. Any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class ApplyCommandListener implements CommandListener {
    private final LoginScreen owner;
    private final Command cancelCommand;
    private final MessageBox valueTarget;
    private final MessageBox nameTarget;
    private final Command confirmCommand;
    private final TextField valueField;
    private final TextField nameField;

    ApplyCommandListener(LoginScreen owner, Command confirm, MessageBox nameBox,
            TextField nameInput, MessageBox valueBox, TextField valueInput, Command cancel) {
        this.owner = owner;
        this.confirmCommand = confirm;
        this.nameTarget = nameBox;
        this.nameField = nameInput;
        this.valueTarget = valueBox;
        this.valueField = valueInput;
        this.cancelCommand = cancel;
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // Commands are matched by identity against the instances passed to the constructor.
        if (cmd == this.confirmCommand) {
            MessageBox box = this.nameTarget;
            String txt = this.nameField.getString();

            box.label = txt;
            this.owner.username = this.nameField.getString();
            box = this.valueTarget;
            txt = this.valueField.getString();
            box.label = txt;
            this.owner.password = this.valueField.getString();
            GameState.game.showHomeScreen();
        } else {
            if (cmd == this.cancelCommand) {
                GameState.game.showHomeScreen();
            }

        }
    }

}
