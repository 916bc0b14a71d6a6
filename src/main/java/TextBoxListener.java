/*
 * Handles the OK and cancel commands of a text entry screen. OK copies the field's text into the
 * canvas's pending MessageBox prompt, clears the canvas's textPrompt, and shows the home screen.
 * Cancel returns home without touching the prompt.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class TextBoxListener implements CommandListener
{
    private final GameCanvas canvas;
    private final Command okCommand;
    private final TextField tf;
    private final Command cancelCommand;

    TextBoxListener(GameCanvas g, Command textBoxOKCommand, TextField textBox, Command exitCommand)
    {
        canvas = g;
        okCommand = textBoxOKCommand;
        tf = textBox;
        cancelCommand = exitCommand;
    }

    public final void commandAction(Command cmd, Displayable item)
    {
        if(cmd == okCommand) {

            // The prompt is read before the canvas drops its reference, so the text still reaches
            // that MessageBox.
            MessageBox tmb = canvas.textPrompt;
            tmb.label = tf.getString();
            canvas.textPrompt = null;
            canvas.showHomeScreen();

        } else if(cmd == cancelCommand) {
            canvas.showHomeScreen();
        }
    }
}
