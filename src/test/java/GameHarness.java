import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Boots the real MIDlet in MicroEmulator's headless host against the game-server stand-in on a free
 * loopback port, and drives it as a user does: keys on GameCanvas.
 * One MIDlet runs in one JVM (the game keeps its state in statics): surefire forks a JVM per test class.
 */
public final class GameHarness {
  /**
   * Negative codes for the arrows, fire and soft keys, as the emulated device sends them. STAR and
   * POUND are the ASCII codes of '*' and '#'.
   */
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
    return boot(server.getPort());
  }

  // the MIDlet alone, against the server on that port; its record stores are files under user.home (a
  // fresh folder per JVM, handed on by restart()), so they outlive the program as on a phone
  public static GameCanvas boot(int port) throws Exception {
    // Set once per JVM. A restarted JVM gets it through -D, so both share one folder and therefore
    // one set of record stores.
    if (System.getProperty("game.home") == null) {
      File home = File.createTempFile("gamehome", "");
      // createTempFile gives a unique name, and deleting the file frees that name for the folder.
      home.delete();
      home.mkdirs();
      System.setProperty("game.home", home.getPath());
    }
    System.setProperty("user.home", System.getProperty("game.home"));
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-1: Game,,GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n"
        + "Server-Address: socket://localhost:" + port + "\n");
    w.close();
    // a restarted program's JVM ends with its MIDlet (--quit), as the program ends on a phone
    String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "file", "GameMIDlet",
        "--propertiesjad", jad.getPath(), "--quit"};
    // --quit is the last argument, so dropping one from the end leaves it off outside a restart.
    String[] used = new String[restarted ? args.length : args.length - 1];
    System.arraycopy(args, 0, used, 0, used.length);
    org.microemu.app.Headless.main(used);
    waitUntil("the canvas", new Condition() {
      public boolean holds() {
        return GameCanvas.getInstance() != null;
      }
    }, 10000);
    canvas = GameCanvas.getInstance();
    waitUntil("the login screen", new Condition() {
      public boolean holds() {
        return canvas.currentScreen == canvas.loginScreen && canvas.loginScreen.state == 0;
      }
    }, 30000);
    return canvas;
  }

  // registers an account through its forms, logs in and makes the character, until the world map is walkable
  public static void enterWorld(final String account, String password, String character) throws Exception {
    press(KEY_FIRE);
    submitForm(new String[] {account, password});
    press(SOFT_RIGHT);
    // The third field takes the code the login screen expects, read straight from it.
    submitForm(new String[] {password, password, canvas.loginScreen.expectedCode});
    waitUntil("the registration", new Condition() {
      public boolean holds() {
        return canvas.loginScreen.state == 0;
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

  /** What a restarted program is asked: runs in the new JVM once it shows the login screen. */
  public interface Report {
    String value() throws Exception;
  }

  private static boolean restarted;
  public static int exitCode;

  // for "kept after a restart": runs the program again in a new JVM (this JVM's java and classpath, the same
  // user.home so the same record stores, the same server), lets a new instance of the Report class (public,
  // static, no-argument constructor) drive it and look, and returns what it reported; null when the
  // program ended before (its exit code in exitCode)
  public static String restart(Class report) throws Exception {
    // Under surefire, the test classpath is in its own property; elsewhere java.class.path holds
    // it.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    File log = File.createTempFile("restart", ".log");
    Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Dgame.home=" + System.getProperty("game.home"), "-cp", cp, "GameHarness",
        String.valueOf(server.getPort()), report.getName()}).redirectErrorStream(true).redirectOutput(log).start();
    // Waits at most 180 s. A hung child is killed, so the test fails instead of hanging.
    if (!p.waitFor(180, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("the restarted program hangs: " + log);
    }
    exitCode = p.exitValue();
    String value = null;
    BufferedReader r = new BufferedReader(new FileReader(log));
    for (String line = r.readLine(); line != null; line = r.readLine()) {
      // The last REPORT line wins; the other lines are the program's own output.
      if (line.startsWith("REPORT ")) {
        value = line.substring(7);
      }
    }
    r.close();
    // The log is read before the exit check. On failure it is kept and named in the error.
    if (exitCode != 0) {
      throw new AssertionError("the restarted program failed (" + exitCode + "): " + log);
    }
    log.delete();
    return value;
  }

  // the restarted program: args = server port, Report class
  public static void main(String[] args) {
    try {
      restarted = true;
      boot(Integer.parseInt(args[0]));
      // newInstance needs a public class with a public no-argument constructor.
      System.out.println("REPORT " + ((Report) Class.forName(args[1]).newInstance()).value());
      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace();
      // Exit 1 makes restart() fail, pointing at the log that holds this trace.
      System.exit(1);
    }
  }

  public static boolean inWorld() {
    return canvas.currentScreen == canvas.worldScreen && canvas.worldScreen.state == 1;
  }

  // whether the screen last painted shows text as GameUtil.drawVectorText(g, text, x, y, color, 1, anchor)
  // draws it: every pixel of the text in its colour
  public static boolean shows(String text, int x, int y, int color, int anchor) throws Exception {
    javax.microedition.lcdui.Image screen = screen();
    javax.microedition.lcdui.Image drawn = javax.microedition.lcdui.Image.createImage(240, 320);
    GameUtil.drawVectorText(drawn.getGraphics(), text, x, y, color, 1, anchor);
    int[] want = new int[240 * 320];
    int[] seen = new int[240 * 320];
    drawn.getRGB(want, 0, 240, 0, 0, 240, 320);
    // Copied under the canvas' lock, so never taken from a half-painted frame.
    synchronized (canvas) {
      screen.getRGB(seen, 0, 240, 0, 0, 240, 320);
    }
    for (int i = 0; i < want.length; i++) {
      // Only pixels the reference draws in the colour are checked; the rest of the screen may hold
      // anything. A text that draws no such pixel always passes.
      if ((want[i] & 0xffffff) == color && (seen[i] & 0xffffff) != color) {
        return false;
      }
    }
    return true;
  }

  // the colour (RGB) of the screen last painted at x, y; read between paints (GameCanvas.paint holds the canvas), as a
  // frame half drawn shows the field without what is drawn over it
  public static int pixel(int x, int y) throws Exception {
    int[] seen = new int[1];
    synchronized (canvas) {
      screen().getRGB(seen, 0, 1, x, y, 1, 1);
    }
    return seen[0] & 0xffffff;
  }

  private static javax.microedition.lcdui.Image screen() throws Exception {
    // The display image is the last frame painted. MicroEmulator keeps its context in a private
    // field.
    java.lang.reflect.Field context = org.microemu.device.j2se.J2SEDeviceDisplay.class.getDeclaredField("context");
    context.setAccessible(true);
    return ((org.microemu.EmulatorContext) context.get(
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent().getDisplayImage();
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
    // Non-text items are skipped. Extra values are ignored, and fields beyond the values keep
    // their text.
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

  // keys go in between two frames, as a phone delivers them on its one event thread: the display's event
  // thread, which paints too (the canvas' lock alone leaves a gap: GameCanvas.paint clears the frame's keys after it)
  private static void deliver(final boolean pressed, final int keyCode) {
    canvas.midlet.display.callSerially(new Runnable() {
      public void run() {
        if (pressed) {
          canvas.keyPressed(keyCode);
        } else {
          canvas.keyReleased(keyCode);
        }
      }
    });
  }

  public static void press(int keyCode) throws InterruptedException {
    deliver(true, keyCode);
    // Two frames down and two up, so the game sees the key both held and released.
    frames(2);
    deliver(false, keyCode);
    frames(2);
  }

  public static void hold(int keyCode, int millis) throws InterruptedException {
    deliver(true, keyCode);
    Thread.sleep(millis);
    deliver(false, keyCode);
    frames(2);
  }

  // walks the player with an arrow key held until it stands within 8 px of x (px)
  public static void walkTo(final int x) throws Exception {
    // The direction is chosen once, from where the player starts.
    int key = (GameUtil.player.posX >> 7) < x ? KEY_RIGHT : KEY_LEFT;
    deliver(true, key);
    waitUntil("the player at x " + x, new Condition() {
      public boolean holds() {
        // Anywhere within 8 px on either side counts as there.
        return Math.abs((GameUtil.player.posX >> 7) - x) <= 8;
      }
    }, 40000);
    deliver(false, key);
    frames(2);
  }

  public static void frames(int n) throws InterruptedException {
    // 80 ms is taken as one frame.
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
      // Polled every 50 ms until the deadline.
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }
}
