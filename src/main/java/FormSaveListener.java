/*
 * Handles the OK and Cancel commands of a form with three text fields. OK copies each field's
 * current text into the label of the MessageBox passed just before it, then returns to the home
 * screen. Cancel returns without touching the labels, and any other command does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class FormSaveListener implements CommandListener {

    /**
     * The loginScreen argument is not kept. The commands are matched by reference, so these must
     * be the very Command objects the form delivers.
     */
    FormSaveListener(LoginScreen loginScreen, Command commandOk, MessageBox firstLabelField, TextField firstTextField, MessageBox secondLabelField, TextField secondTextField, MessageBox thirdLabelField, TextField thirdTextField, Command commandCancel) {
        this.commandOk = commandOk;
        this.firstLabelField = firstLabelField;
        this.firstTextField = firstTextField;
        this.secondLabelField = secondLabelField;
        this.secondTextField = secondTextField;
        this.thirdLabelField = thirdLabelField;
        this.thirdTextField = thirdTextField;
        this.commandCancel = commandCancel;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == commandOk) {
            // All three labels are written before the home screen is shown.
            firstLabelField.label = firstTextField.getString();
            secondLabelField.label = secondTextField.getString();
            thirdLabelField.label = thirdTextField.getString();
            GameState.game.showHomeScreen();
        } else if (command == commandCancel) {
            GameState.game.showHomeScreen();
        }
    }

    private final Command commandOk;
    private final MessageBox firstLabelField;
    private final TextField firstTextField;
    private final MessageBox secondLabelField;
    private final TextField secondTextField;
    private final MessageBox thirdLabelField;
    private final TextField thirdTextField;
    private final Command commandCancel;
}
