/*
 * Handles the OK and clear commands of a text entry: OK copies the text field's contents into the
 * target message box's label and clear empties it, and either one then returns the game to the
 * home screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class TextFieldListener implements CommandListener {
   private final Command clearCommand;
   private final Command okCommand;
   private final TextField textField;
   private final MessageBox target;

   TextFieldListener(LoginScreen screen, Command okCommand, TextField textField, MessageBox target, Command clearCommand) {
      this.okCommand = okCommand;
      this.textField = textField;
      this.target = target;
      this.clearCommand = clearCommand;
   }

   /**
    * Commands are compared by reference; any other command changes neither the label nor the
    * screen.
    */
   public final void commandAction(Command command, Displayable displayable) {
      String text;
      if(command == this.okCommand) {
         text = this.textField.getString();
         this.target.label = text;
         GameState.game.showHomeScreen();
      } else if(command == this.clearCommand) {
         text = "";
         this.target.label = text;
         GameState.game.showHomeScreen();
      }

   }
}
