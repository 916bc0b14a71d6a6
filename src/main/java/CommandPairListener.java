/*
 * Sends two commands of a GameScreen to one action: either command opens the owner's code form,
 * and every other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandPairListener implements CommandListener {
   private final GameScreen owner;
   private final Command secondCommand;
   private final Command firstCommand;

   CommandPairListener(GameScreen owner, Command first, Command second) {
      this.owner = owner;
      this.firstCommand = first;
      this.secondCommand = second;
   }

   /**
    * Matching is by reference, so only the exact Command objects given to the constructor open the
    * form.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.firstCommand) {
         this.owner.showCodeForm();
      } else if(command == this.secondCommand) {
         this.owner.showCodeForm();
      }

   }
}
