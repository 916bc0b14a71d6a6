import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The in-game menu layer: drawn over the world while {@link #paused} is true.
 * Each sub-screen ({@link #stage}) is opened by a number from the world's keys, its NPCs and its messages.
 */
public final class GameScreen extends GameState {
  public static boolean paused = false;
  public static boolean popupOpen = false;

  // the ui.spk layout
  public Sprite owner2;
  // the sub-screen shown, and how it was opened
  public byte stage;
  public byte mode;
  // the notification shown on sub-screen 14
  public PendingAction currentAd;
  // the actors of the team views 44/45
  public Actor[] layers;
  public boolean dirty;
  public Sprite2 tooltipItem;
  // the objects next to the player when sub-screen 21 opens
  public SceneActor[] items;

  // form data written by the form listeners
  public String heading = "";
  public String footerText = "";
  public String footerText2 = "";
  public String statusText = "";
  public String hint = "";
  public String titleText = "";
  public String subtitleText = "";
  public String helpText = "";
  public Command backCommand;
  public Command backCommand2;
  public TextField valueField;
  public TextField nameField;
  public int screenId;
  public int mode2;
  public int mode3;

  private boolean running;
  private boolean done;
  private byte nextState = 1;
  private String message;
  private byte[] backStack = new byte[8];
  private int backCount;

  public GameScreen(GameCanvas canvas) {
    super(canvas);
  }

  public static GameScreen getInstance() {
    return GameState.game.battleScreen;
  }

  public static void drawFooterLabels(Graphics g, String left, String right) {
    if (left != null) {
      GameUtil.drawVectorText(g, left, 4, 318, 0x3d0706, 1, 36);
    }
    if (right != null) {
      GameUtil.drawVectorText(g, right, 236, 318, 0x3d0706, 1, 40);
    }
  }

  public static void drawSoftKeys(Graphics g, String left, String right) {
    drawFooterLabels(g, left, right);
  }

  public final void resetScreen() {
    paused = false;
    popupOpen = false;
    running = false;
    done = false;
    stage = 0;
    mode = 0;
    message = null;
    items = null;
    layers = null;
    currentAd = null;
    tooltipItem = null;
    backCount = 0;
  }

  public final int setItems(SceneActor[] objects) {
    items = objects;
    return (objects != null && objects.length > 0) ? 1 : 0;
  }

  public final void enterScene(byte screen, byte sceneMode) {
    GameState.resetInput();
    stage = screen;
    mode = sceneMode;
    message = null;
    paused = true;
    dirty = true;
  }

  public final void restartScene(byte screen) {
    enterScene(screen, (byte) 0);
  }

  public final void changeState(byte screen) {
    stage = screen;
    mode = 0;
    done = false;
    dirty = true;
  }

  public final void show(String text, byte x, byte y, byte type, byte style) {
    message = text;
    popupOpen = true;
  }

  public final boolean isDone() {
    return done;
  }

  public final byte getNextState() {
    return nextState;
  }

  public final void clearDone() {
    done = false;
  }

  public final boolean isRunning() {
    return running;
  }

  public final void stop() {
    running = false;
  }

  public final void update() {
  }

  public final void queueKey(byte screen) {
    if (backCount < backStack.length) {
      backStack[backCount++] = screen;
    }
  }

  public final void dismiss() {
    message = null;
    popupOpen = false;
  }

  public final void refresh() {
    dirty = true;
  }

  public final void close() {
    if (backCount > 0) {
      enterScene(backStack[--backCount], (byte) 0);
      return;
    }
    GameState.resetInput();
    paused = false;
    popupOpen = false;
    message = null;
    stage = 0;
    done = true;
  }

  public final void resetState() {
    mode = 0;
    dirty = true;
  }

  // the overlay: the current sub-screen with its soft keys; keys go to the widgets, then to onTransition
  public final void paint(Graphics g) {
    GameUtil.drawPanel(g, 16113847, 9862970, 8, 40, 224, 250, 2);
    if (message != null) {
      String[] lines = GameUtil.splitLines(message, 200);
      for (int i = 0; i < lines.length; i++) {
        GameUtil.drawVectorText(g, lines[i], 120, 120 + i * 14, 0x6f3b03, 1, 17);
      }
    }
    game.inventory.paint(g);
    drawFooterLabels(g, GameUtil.getStringById(55), GameUtil.getStringById(56));
    byte event = -1;
    if (GameState.isKeyPressed(GameCanvas.keyMaskI)) {
      event = 1;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskA)) {
      event = 2;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskD)) {
      event = 3;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskH)) {
      event = 4;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskG)) {
      event = 5;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskC)) {
      event = 6;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskB)) {
      event = 7;
    } else if (GameState.isKeyPressed(65536)) {
      event = 8;
    } else if (GameState.isKeyPressed(32768)) {
      event = 9;
    }
    if (event != -1) {
      GameState.clearInputFlags();
      Widget selected = game.inventory.getSelected();
      if (selected != null) {
        game.inventory.handleKey(event);
        onTransition(selected.type, event);
      } else {
        onTransition((byte) -1, event);
      }
    } else {
      game.handlePointer();
    }
  }

  public final void update(byte code) {
  }

  public final void onEvent(byte screen, byte action, int step) {
  }

  public final void onExit(byte code) {
  }

  public final void onEnter(byte code) {
  }

  public final void onTransition(byte type, byte event) {
    if (message != null) {
      if (event == 5 || event == 6 || event == 7 || event == 0) {
        dismiss();
      }
      return;
    }
    if (event == 7) {
      close();
    }
  }

  public final void onLoad(byte screen) {
    enterScene(screen, (byte) 0);
  }

  public final void drawContent(Graphics g) {
    paint(g);
  }

  public final void writeRequest(int id, DataOutputStream out) throws IOException {
    switch (id) {
      case 1037:
        GameUtil.writeString(out, heading);
        break;
    }
  }

  public final void handlePacket(int id, DataInputStream in) throws IOException {
  }

  public final void showError(String text) {
    Form form = new Form(GameUtil.getStringById(55));
    form.append(text);
    Command ok = new Command(GameUtil.getStringById(55), 4, 0);
    Command back = new Command(GameUtil.getStringById(56), 3, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new CommandPairListener(this, ok, back));
    game.midlet.display.setCurrent(form);
  }

  public final void showMessage(String text) {
    Form form = new Form(GameUtil.getStringById(55));
    form.append(text);
    Command ok = new Command(GameUtil.getStringById(55), 4, 0);
    Command back = new Command(GameUtil.getStringById(56), 3, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new ScreenCloseListener(this, ok, back));
    game.midlet.display.setCurrent(form);
  }

  // the form for a 10-character code (NameInputListener)
  public final void showNameForm() {
    Form form = new Form(GameUtil.getStringById(683));
    TextField field = new TextField(GameUtil.getStringById(683), heading, 10, 0);
    form.append(field);
    Command ok = new Command(GameUtil.getStringById(55), 4, 0);
    Command back = new Command(GameUtil.getStringById(56), 3, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new NameInputListener(this, ok, field, back));
    game.midlet.display.setCurrent(form);
  }

  // the register form: password, its repetition and the shown code (RegisterListener)
  public final void showSettingsForm() {
    Form form = new Form(GameUtil.getStringById(691));
    TextField password = new TextField(GameUtil.getStringById(692), heading, 16, TextField.PASSWORD);
    TextField again = new TextField(GameUtil.getStringById(693), footerText, 16, TextField.PASSWORD);
    TextField code = new TextField(GameUtil.getStringById(694) + " " + game.newGameScreen.expectedCode, "", 8, TextField.NUMERIC);
    form.append(password);
    form.append(again);
    form.append(code);
    Command ok = new Command(GameUtil.getStringById(55), 4, 0);
    Command back = new Command(GameUtil.getStringById(56), 3, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new RegisterListener(this, ok, password, again, code, back));
    game.midlet.display.setCurrent(form);
  }

  public final void showPage(byte page) {
    mode3 = page;
    dirty = true;
  }

  public final void showSubState(byte sub) {
    mode2 = sub;
    dirty = true;
  }

  public final void openPlayerByName(String name, int kind) {
  }

  public final void openPlayerView(int id, String name) {
  }

  public final void openPlayerAction(int id, String name) {
  }

  public final void enterScreen(byte screen, int id, boolean own) {
  }

  public final void setListener(Sprite2 item) {
    tooltipItem = item;
  }
}
