/*
 * Sends both the OK and the Cancel command to gameScreen.showRegisterForm, so either choice leads
 * to the register form, and any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ScreenCloseListener implements CommandListener {

    /**
     * Commands are compared by reference, so these must be the very Command objects the screen
     * delivers.
     */
    ScreenCloseListener(GameScreen gameScreen, Command commandOk, Command commandCancel) {
        this.gameScreen = gameScreen;
        this.commandOk = commandOk;
        this.commandCancel = commandCancel;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == commandOk) {
            gameScreen.showRegisterForm();
        } else if (command == commandCancel) {
            gameScreen.showRegisterForm();
        }
    }

    private final GameScreen gameScreen;
    private final Command commandOk;
    private final Command commandCancel;
}
