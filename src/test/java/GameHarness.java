import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Boots the real MIDlet in MicroEmulator's headless host against the game-server stand-in on a free
 * loopback port, and drives it as a user does: keys and pointer taps on GameCanvas.
 * One MIDlet runs in one JVM (the game keeps its state in statics): surefire forks a JVM per test class.
 */
public final class GameHarness {
  public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

  public static GameServer server;
  public static GameCanvas canvas;

  private GameHarness() {
  }

  // starts the stand-in and the MIDlet, and waits for the login screen
  public static GameCanvas boot() throws Exception {
    server = new GameServer(0);
    server.start();
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-1: Game,,GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n"
        + "Server-Address: socket://localhost:" + server.getPort() + "\n");
    w.close();
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
        "GameMIDlet", "--propertiesjad", jad.getPath()});
    waitUntil("the canvas", new Condition() {
      public boolean holds() {
        return GameCanvas.getInstance() != null;
      }
    }, 10000);
    canvas = GameCanvas.getInstance();
    waitUntil("the login screen", new Condition() {
      public boolean holds() {
        return canvas.currentScreen == canvas.newGameScreen && canvas.newGameScreen.state == 0;
      }
    }, 30000);
    return canvas;
  }

  // registers an account through its forms, logs in and makes the character, until the world map is walkable
  public static void enterWorld(final String account, String password, String character) throws Exception {
    press(KEY_FIRE);
    submitForm(new String[] {account, password});
    press(SOFT_RIGHT);
    submitForm(new String[] {password, password, canvas.newGameScreen.expectedCode});
    waitUntil("the registration", new Condition() {
      public boolean holds() {
        return canvas.newGameScreen.state == 0;
      }
    }, 15000);
    press(SOFT_LEFT);
    waitUntil("the character form", new Condition() {
      public boolean holds() {
        return canvas.midlet.display.getCurrent() instanceof Form;
      }
    }, 15000);
    submitForm(new String[] {character, "0", ""});
    press(SOFT_LEFT);
    waitUntil("the world map", new Condition() {
      public boolean holds() {
        return inWorld();
      }
    }, 30000);
  }

  public static boolean inWorld() {
    return canvas.currentScreen == canvas.worldScreen && canvas.worldScreen.state == 1;
  }

  // fills the text fields of the form on show, in order, and chooses its OK command
  public static void submitForm(String[] values) throws Exception {
    waitUntil("a form", new Condition() {
      public boolean holds() {
        return canvas.midlet.display.getCurrent() instanceof Form;
      }
    }, 10000);
    Form form = (Form) canvas.midlet.display.getCurrent();
    int field = 0;
    for (int i = 0; i < form.size() && field < values.length; i++) {
      if (form.get(i) instanceof TextField) {
        ((TextField) form.get(i)).setString(values[field++]);
      }
    }
    chooseCommand(form, Command.OK);
  }

  public static void chooseCommand(Displayable shown, int type) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
    commands.setAccessible(true);
    listener.setAccessible(true);
    Vector all = (Vector) commands.invoke(shown, new Object[0]);
    for (int i = 0; i < all.size(); i++) {
      Command c = (Command) all.elementAt(i);
      if (c.getCommandType() == type) {
        ((CommandListener) listener.invoke(shown, new Object[0])).commandAction(c, shown);
        frames(2);
        return;
      }
    }
    throw new AssertionError("no command of type " + type);
  }

  public static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    frames(2);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  public static void hold(int keyCode, int millis) throws InterruptedException {
    canvas.keyPressed(keyCode);
    Thread.sleep(millis);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  public static void tap(int x, int y) throws InterruptedException {
    canvas.pointerPressed(x, y);
    frames(2);
    canvas.pointerReleased(x, y);
    frames(2);
  }

  public static void frames(int n) throws InterruptedException {
    Thread.sleep(80L * n);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitUntil(String what, Condition c, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      try {
        if (c.holds()) {
          return;
        }
      } catch (NullPointerException e) {
        // not there yet
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }
}
