/*
 * Handles the OK and Cancel commands of a text-entry form. OK trims the text, stores it on the
 * owning GameScreen, and checks that it is exactly 10 ASCII letters or digits. A valid text sends
 * request 1037, shows a confirmation and returns home. An invalid text shows one of three error
 * strings and stays on the form. Cancel just returns home.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class NameInputListener implements CommandListener {
    
    private final GameScreen owner;
    
    private final TextField codeField;
    
    private final Command cancelCommand;
    
    private final Command okCommand;

    NameInputListener(GameScreen owner, Command okCommand, TextField textField, Command cancelCommand) {
        super();
        this.owner = owner;
        this.okCommand = okCommand;
        codeField = textField;
        this.cancelCommand = cancelCommand;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // The trimmed text is stored before any check, so it stays on the owner even when
            // validation fails.
            owner.enteredText = codeField.getString().trim();
            if (owner.enteredText.length() == 0) {
                owner.showError(GameUtil.getStringById(684));
                return;
            }
            char[] chars = owner.enteredText.toCharArray();
            // The empty check runs first, so an empty entry gets its own message and not the
            // length error.
            if (owner.enteredText.length() != 10) {
                owner.showError(GameUtil.getStringById(685));
                return;
            }
            int length = owner.enteredText.length();
            for (int index = 0; index < length; ++index) {
                if (chars[index] < 'a' || chars[index] > 'z') {
                    if (chars[index] < 'A' || chars[index] > 'Z') {
                        // Character codes 48 to 57 are the digits '0' to '9'. Anything outside
                        // a-z, A-Z and 0-9 fails, including spaces inside the text.
                        if (chars[index] < 48 || chars[index] > 57) {
                            owner.showError(GameUtil.getStringById(686));
                            return;
                        }
                        continue;
                    }
                    continue;
                }
            }
            Network.sendRequest(1037);
            GameUtil.addYellowMessage(GameUtil.getStringById(687));
            GameState.game.showHomeScreen();
        } else if (command == this.cancelCommand) {
            GameState.game.showHomeScreen();
        }
    }
}
