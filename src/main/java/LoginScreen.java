import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The login screen: account and password, registering an account, the connection, the table and resource
 * update, and the hero that WorldScreen takes as the player.
 */
public final class LoginScreen extends GameState {
  // requests of the login (replies are 0x8000 | id)
  public static final int LOGIN = 80;
  public static final int TABLE_VERSIONS = 82;
  public static final int TABLE_CHUNK = 83;
  public static final int RESOURCE_LIST = 84;
  public static final int RESOURCE_CHUNK = 85;
  public static final int REGISTER = 90;

  public BattleUnit hero;
  public String expectedCode = "";
  public String username = "";
  public String password = "";

  private MessageBox accountBox;
  private MessageBox passwordBox;
  private MessageBox nameBox;
  private MessageBox sexBox;
  private MessageBox titleBox;
  String notice;
  private int loginResult;
  private final int[] accountRect = {40, 120, 160, 20};
  private final int[] passwordRect = {40, 160, 160, 20};

  public LoginScreen(GameCanvas canvas) {
    super(canvas);
    accountBox = new MessageBox((byte) 35, 40, 120, 160, 20, 20, GameUtil.getStringById(62), "", 16, null, true, true);
    passwordBox = new MessageBox((byte) 35, 40, 160, 160, 20, 20, GameUtil.getStringById(67), "", 16, null, true, true);
  }

  // back to the first step of the login (retry on the error screens)
  public final void resetToStart() {
    GameUtil.networkClient.disconnect();
    notice = null;
    hero = null;
    game.switchScreen(this, (byte) 0, (byte) 1);
  }

  public final void update(byte code) {
  }

  public final void onLoad(byte code) {
    state = code;
    GameState.clearInputFlags();
  }

  public final void onEvent(byte from, byte to, int step) {
    state = to;
    switch (to) {
      case 0:
        // the login or the registration was answered: the server's words and the form again
        notice = GameUtil.getStringById(loginResult);
        break;
      case 1:
        // logged in: bring the tables and resources up to date
        Network.send(TABLE_VERSIONS);
        Network.send(RESOURCE_LIST);
        switchTo((byte) 2, null, new int[]{0x8000 | TABLE_VERSIONS, 0x8000 | RESOURCE_LIST});
        break;
    }
  }

  public final void onExit(byte code) {
  }

  public final void onEnter(byte code) {
  }

  public final void onTransition(byte type, byte event) {
  }

  private void login() {
    username = accountBox.label.trim();
    password = passwordBox.label;
    if (username.length() == 0) {
      notice = GameUtil.getStringById(45);
      return;
    }
    notice = null;
    Network.send(LOGIN);
    switchTo((byte) 1, null, new int[]{0x8000 | LOGIN});
  }

  private void register() {
    username = accountBox.label.trim();
    if (username.length() == 0) {
      notice = GameUtil.getStringById(45);
      return;
    }
    expectedCode = String.valueOf(1000 + (new Random().nextInt() & 0x7fffffff) % 9000);
    game.gameScreen.showRegisterForm();
  }

  // the form with both fields, or with one
  private void editFields() {
    Form form = new Form(GameUtil.getStringById(43));
    TextField name = new TextField(accountBox.caption, accountBox.label, 16, TextField.ANY);
    TextField value = new TextField(passwordBox.caption, passwordBox.label, 16, TextField.PASSWORD);
    form.append(name);
    form.append(value);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command back = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new ApplyCommandListener(this, ok, accountBox, name, passwordBox, value, back));
    game.midlet.display.setCurrent(form);
  }

  private void editField(MessageBox box) {
    Form form = new Form(box.caption);
    TextField field = new TextField(box.caption, box.label, 16, box == passwordBox ? TextField.PASSWORD : TextField.ANY);
    form.append(field);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command clear = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(clear);
    form.setCommandListener(new TextFieldListener(this, ok, field, box, clear));
    game.midlet.display.setCurrent(form);
  }

  // a new account has no character yet: its name, sex (0 boy, 1 girl) and title
  private void editCharacter() {
    if (nameBox == null) {
      nameBox = new MessageBox((byte) 35, 40, 120, 160, 20, 20, GameUtil.getStringById(57), username, 12, null, true, true);
      sexBox = new MessageBox((byte) 35, 40, 140, 160, 20, 20, GameUtil.getStringById(60), "0", 1, null, true, true);
      titleBox = new MessageBox((byte) 35, 40, 160, 160, 20, 20, GameUtil.getStringById(61), "", 12, null, true, true);
    }
    Form form = new Form(GameUtil.getStringById(57));
    TextField name = new TextField(nameBox.caption, nameBox.label, 12, TextField.ANY);
    TextField sex = new TextField(sexBox.caption, sexBox.label, 1, TextField.NUMERIC);
    TextField title = new TextField(titleBox.caption, titleBox.label, 12, TextField.ANY);
    form.append(name);
    form.append(sex);
    form.append(title);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command back = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new FormSaveListener(this, ok, nameBox, name, sexBox, sex, titleBox, title, back));
    game.midlet.display.setCurrent(form);
  }

  public final void writeRequest(int id, DataOutputStream out) throws IOException {
    switch (id) {
      case LOGIN:
        GameUtil.writeString(out, username);
        GameUtil.writeString(out, password);
        if (nameBox != null) {
          GameUtil.writeString(out, nameBox.label);
          GameUtil.writeByteValue(out, "1".equals(sexBox.label) ? 1 : 0);
          GameUtil.writeString(out, titleBox.label);
        } else {
          GameUtil.writeString(out, "");
          GameUtil.writeByteValue(out, 0);
          GameUtil.writeString(out, "");
        }
        break;
      case TABLE_VERSIONS:
        SlotStore.getInstance().writeVersions(out);
        break;
      case RESOURCE_LIST:
        ResourceCache.getInstance().writeHeader(out);
        break;
      case REGISTER:
        GameUtil.writeString(out, username);
        GameUtil.writeString(out, game.gameScreen.enteredText);
        switchTo((byte) 0, null, new int[]{0x8000 | REGISTER});
        break;
    }
  }

  public final void handlePacket(int id, DataInputStream in) throws IOException {
    switch (id) {
      case 0x8000 | LOGIN:
        loginResult = GameUtil.readIntCounted(in);
        if (loginResult == 0) {
          hero = new BattleUnit(in);
          game.pendingAction = 1;
        } else {
          game.pendingAction = 0;
          if (loginResult == 63) {
            editCharacter();
          }
        }
        break;
      case 0x8000 | TABLE_VERSIONS:
        SlotStore.getInstance().readVersions(in);
        break;
      case 0x8000 | TABLE_CHUNK:
        SlotStore.getInstance().loadChunk(in);
        break;
      case 0x8000 | RESOURCE_LIST:
        ResourceCache.getInstance().updateFromStream(in);
        break;
      case 0x8000 | RESOURCE_CHUNK:
        ResourceCache.getInstance().finishEntry(in);
        break;
      case 0x8000 | REGISTER:
        loginResult = GameUtil.readIntCounted(in);
        break;
    }
  }

  public final void drawContent(Graphics g) {
    g.setColor(16113847);
    g.fillRect(0, 0, 240, 320);
    GameUtil.drawVectorText(g, GameUtil.getStringById(43), 120, 70, 0x6f3b03, 1, 17);
    switch (state) {
      case 0:
        drawBox(g, accountBox, accountRect, false);
        drawBox(g, passwordBox, passwordRect, true);
        if (notice != null) {
          String[] lines = GameUtil.splitLines(notice, 200);
          for (int i = 0; i < lines.length; i++) {
            GameUtil.drawVectorText(g, lines[i], 120, 200 + i * 14, 0xC00000, 1, 17);
          }
        }
        GameScreen.drawFooterLabels(g, GameUtil.getStringById(43), GameUtil.getStringById(44));
        if (GameState.isKeyPressed(GameCanvas.keyMaskLeftSoft)) {
          GameState.clearInputFlags();
          login();
        } else if (GameState.isKeyPressed(GameCanvas.keyMaskRightSoft)) {
          GameState.clearInputFlags();
          register();
        } else if (GameState.isKeyPressed(GameCanvas.keyMaskFire)) {
          GameState.clearInputFlags();
          editFields();
        } else if (GameState.wasPointerReleased()) {
          GameState.clearInputFlags();
          if (GameState.isPointerIn(accountRect)) {
            editField(accountBox);
          } else if (GameState.isPointerIn(passwordRect)) {
            editField(passwordBox);
          } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, game.backButtonRect)) {
            login();
          } else if (GameUtil.inRectShort(GameCanvas.pointerX, GameCanvas.pointerY, game.okButtonRect)) {
            register();
          }
        }
        break;
      case 2:
        // the tables and resources are up to date: enter the world as the hero
        if (!SlotStore.getInstance().isActive() && !ResourceCache.getInstance().isFlushPending()) {
          // the maps' names: the titles of table 6
          RecordTable maps = SlotStore.getInstance().getSlot((byte) 6);
          GameUtil.nodeNames = new String[maps.indexSize];
          for (int i = 0; i < maps.indexSize; i++) {
            ConfigEntry map = (ConfigEntry) maps.loadRecord(i, true);
            GameUtil.nodeNames[i] = map == null ? null : map.title;
          }
          state = 3;
          game.switchScreen(game.worldScreen, (byte) 1, (byte) 1);
          GameState.startLoading(null, new int[]{33025, 33026});
          Network.send(257);
        }
        break;
    }
  }

  private static void drawBox(Graphics g, MessageBox box, int[] rect, boolean hidden) {
    GameUtil.drawVectorText(g, box.caption, rect[0], rect[1] - 2, 0x6f3b03, 1, 36);
    g.setColor(255, 243, 225);
    g.fillRect(rect[0], rect[1], rect[2], rect[3]);
    g.setColor(61, 7, 6);
    g.drawRect(rect[0], rect[1], rect[2], rect[3]);
    String text = box.label;
    if (hidden) {
      StringBuffer stars = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
        stars.append('*');
      }
      text = stars.toString();
    }
    GameUtil.drawVectorText(g, text, rect[0] + 4, rect[1] + 3, 0x3d0706, 1, 20);
  }
}
