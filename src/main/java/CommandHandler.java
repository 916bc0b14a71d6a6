/*
 * Handles the back and OK commands of a text-entry form opened from the game screen, for screen 36
 * on bag page 1 and for screen 47 in sub-states 2 and 3. Back returns to the home screen and
 * re-shows the same page or sub-state without reading the fields. OK first copies the entered
 * field text into the screen, then does the same return. After any OK, it drops the background
 * sprites, resets the load step and requests garbage collection.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandHandler implements CommandListener {
    private final GameScreen screen;

    CommandHandler(GameScreen screen) {
        this.screen = screen;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are matched by identity against the screen's own Command objects, so any other
        // command does nothing.
        if (command == this.screen.backCommand) {
            if (this.screen.screenId == 36 && this.screen.bagPage == 1) {
                GameState.game.showHomeScreen();
                this.screen.showPage((byte) 1);
            } else if (this.screen.screenId == 47) {
                if (this.screen.subState == 2) {
                    GameState.game.showHomeScreen();
                    this.screen.showSubState((byte) 2);
                } else if (this.screen.subState == 3) {
                    GameState.game.showHomeScreen();
                    this.screen.showSubState((byte) 3);
                }
            }
        } else if (command == this.screen.okCommand) {
            if (this.screen.screenId == 36 && this.screen.bagPage == 1) {
                // Here valueField feeds statusText and nameField feeds hint, while sub-state 3
                // below maps the same two fields to subtitleText and helpText.
                this.screen.statusText = this.screen.valueField.getString();
                this.screen.hint = this.screen.nameField.getString();
                GameState.game.showHomeScreen();
                this.screen.showPage((byte) 1);
            } else if (this.screen.screenId == 47) {
                if (this.screen.subState == 2) {
                    this.screen.titleText = this.screen.valueField.getString();
                    GameState.game.showHomeScreen();
                    this.screen.showSubState((byte) 2);
                } else if (this.screen.subState == 3) {
                    this.screen.subtitleText = this.screen.valueField.getString();
                    this.screen.helpText = this.screen.nameField.getString();
                    GameState.game.showHomeScreen();
                    this.screen.showSubState((byte) 3);
                }
            }

            GameState.game.backgroundSprites = null;
            GameUtil.loadStep = 0;
            System.gc();
        }

    }
}
