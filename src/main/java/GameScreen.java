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
  /**
   * paused is set by enterScene and cleared by close(); popupOpen also marks a battle's popup and
   * a shown message.
   */
  public static boolean paused = false;
  public static boolean popupOpen = false;

  // the ui.spk layout
  public Sprite uiLayout;
  // the sub-screen shown, and how it was opened
  public byte stage;
  public byte mode;
  // the notification shown on sub-screen 14
  public PendingAction currentEntry;
  // the actors of the team views 44/45
  public Actor[] teamActors;
  // the player the actions of sub-screen 55 (and of a team view row) are for
  public int targetId;
  public String targetName;
  public boolean dirty;
  public InventoryItem tooltipItem;
  // the objects next to the player when sub-screen 21 opens
  public SceneActor[] items;
  // sub-screen 21 (mode 1): the NPC talked to and its line; 51/52: the tasks it has and the one shown
  public Building npc;
  private String npcLine;
  private Card[] tasks;
  private Card task;
  // the shop (22 buy, 53 sell): the row traded, the bag slot of each row to sell, and the quantity chosen
  private int tradeIndex;
  private int[] sellSlots;
  private int tradeCount;

  // form data written by the form listeners
  public String enteredText = "";
  public String repeatedPassword = "";
  public String enteredCode = "";
  public String statusText = "";
  public String hint = "";
  public String titleText = "";
  public String subtitleText = "";
  public String helpText = "";
  public Command backCommand;
  public Command okCommand;
  public TextField valueField;
  public TextField nameField;
  public int screenId;
  public int subState;
  public int bagPage;

  private boolean done;
  private byte nextState = 1;
  private String message;
  // what the message asks (show's last argument): 29 a dead player's "Leave the battle?", which fire or the left soft
  // key answers yes
  private byte messageStyle;
  /**
   * pushBack() keeps at most 8 screens. Any push past that is dropped, and close() then falls back
   * to the world sooner.
   */
  private byte[] backStack = new byte[8];
  private int backCount;
  // the bag page's item and where it goes: container, slot, to container, to slot (requests 0x0620 and 0x0621)
  private int[] itemPlace;
  // the upgrade offer awaiting the server's answer (0x0421)
  private int offer;
  // the player shown by sub-screen 7 in mode 1, and its data when the map does not hold it
  private int viewedId;
  private String viewedName;
  private Actor viewed;
  // the main menu (sub-screen 5): the strings of its entries, in order bag, character, team, mail, chat,
  // settings, code, log out, exit
  private static final short[] menuLabels = {201, 290, 202, 281, 203, 294, 320, 295, 51};
  // what a notification asks, after the name, by PendingAction.kind 0-3 (invitation, application, trade, challenge)
  private static final short[] entryTexts = {217, 222, 308, 226};

  public GameScreen(GameCanvas canvas) {
    super(canvas);
  }

  public static GameScreen getInstance() {
    return GameState.game.gameScreen;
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
    done = false;
    stage = 0;
    mode = 0;
    message = null;
    items = null;
    teamActors = null;
    currentEntry = null;
    tooltipItem = null;
    backCount = 0;
  }

  /**
   * Returns 1 when there is at least one object next to the player, and 0 for null or empty.
   */
  public final int setItems(SceneActor[] objects) {
    items = objects;
    return (objects != null && objects.length > 0) ? 1 : 0;
  }

  public final void enterScene(byte screen, byte sceneMode) {
    // The key that opened the sub-screen must not act inside it as well.
    GameState.resetInput();
    stage = screen;
    mode = sceneMode;
    message = null;
    paused = true;
    dirty = true;
    switch (screen) {
      case 6:
        // the bag: the grid of the container shown (bagPage: 0 bag, 2 worn, 1 storage; # and * go to the next)
        game.widgets.clear();
        game.widgets.add(itemGrid(bagPage));
        // showItems() looks up the grid (type 61), so the grid has to be added first.
        showItems();
        break;
      case 7:
        if (game.currentScreen == game.battleScene) {
          // in a battle: the battle menu (type 30), which BattleScene adds next, over the field
          popupOpen = true;
          break;
        }
        // the character (mode 0), or another player (mode 1): a row each of what it is
        game.widgets.clear();
        game.widgets.add(scrollList(sceneMode == 0 ? characterRows() : playerRows(), (byte) 7));
        break;
      case 33:
        // the attribute points: a row each of strength, endurance and vitality
        game.widgets.clear();
        game.widgets.add(scrollList(attributeRows(), (byte) 33));
        break;
      case 63:
        // the upgrade slots' shop: a row each of the six offers and its price
        game.widgets.clear();
        game.widgets.add(scrollList(offerRows(), (byte) 63));
        break;
      case 50:
        // the level-up notice
        game.widgets.clear();
        break;
      case 5: {
        // the main menu
        String[] names = new String[menuLabels.length];
        for (int i = 0; i < names.length; i++) {
          names[i] = GameUtil.getStringById(menuLabels[i]);
        }
        game.widgets.clear();
        game.widgets.add(scrollList(names, (byte) 5));
        break;
      }
      case 9:
        // the game settings, a row "name(value)" each (type 5 too: type 9 is a pointer-only widget)
        game.widgets.clear();
        game.widgets.add(scrollList(GameUtil.buildSettingSummary(), (byte) 5));
        break;
      case 23:
        // the mailbox: the titles of the mail kept in RMS, newest first
        game.widgets.clear();
        game.widgets.add(scrollList(GameUtil.mailTitles, (byte) 93));
        break;
      case 49:
        // the chat window
        game.widgets.clear();
        game.widgets.add(GameUtil.chatScreen);
        break;
      case 14: {
        // the notifications: a row each of GameCanvas.entries, which keeps the list's count
        ScrollList list = scrollList(null, (byte) 92);
        // The rows start as null; paint() refills them from game.entries on every frame.
        list.setItemCount(game.entries.size());
        game.widgets.add(list);
        break;
      }
      case 44:
      case 45: {
        // No widget is added on this path; the sub-screen stays empty until the answer opens it
        // again.
        if (teamActors == null) {
          // opened from the menu: the team list (0x8142) fills teamActors and opens the view again
          Network.send(322);
          break;
        }
        // the team view: a row each of teamActors (0-2 the players the server offers, 3-5 my team)
        String[] names = new String[teamActors.length];
        for (int i = 0; i < teamActors.length; i++) {
          names[i] = teamActors[i] == null ? null : teamActors[i].label;
        }
        game.widgets.add(scrollList(names, (byte) 94));
        break;
      }
      case 21:
        if (mode == 0) {
          // a door to another map, alone next to the player (WorldScreen's only opening in mode 0)
          enterScene((byte) 40, mode);
        } else {
          // an NPC among the objects next to the player
          enterNpcScreen(screen);
        }
        break;
      case 22:
      case 51:
      case 52:
      case 53:
        enterNpcScreen(screen);
        break;
      case 40:
        // the door choice: travel through it (the door's one way, portal 0) or back
        game.widgets.add(new MenuList((byte) 40, new int[] {33, 19}, 0));
        game.widgets.markLast();
        break;
      case 4:
        // the world map: the node of the current map in the middle, drawn in the canvas buffer; in a battle (key 0,
        // or Options while it waits) over the field
        if (game.currentScreen == game.battleScene) {
          popupOpen = true;
        }
        game.getBufferGraphics(15253908);
        game.worldScreen.enterMap();
        break;
      case 55:
        // the actions on another player
        game.widgets.add(teamMenu());
        break;
    }
  }

  /**
   * This reopens a sub-screen in mode 0, which is the player's own page for sub-screen 7.
   */
  public final void restartScene(byte screen) {
    enterScene(screen, (byte) 0);
  }

  public final void changeState(byte screen) {
    stage = screen;
    mode = 0;
    done = false;
    dirty = true;
  }

  /**
   * Only the text and style are kept. While the text is shown, onTransition gives every key to it
   * before the sub-screen gets any.
   */
  public final void show(String text, byte x, byte y, byte type, byte style) {
    message = text;
    messageStyle = style;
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

  // the world asks whether this layer runs something of its own while the overlay is closed (its update() would then
  // take the world's tick, and a battle would stop it first); nothing here does: it works only while paused
  public final boolean isRunning() {
    return false;
  }

  public final void stop() {
  }

  public final void update() {
  }

  public final void pushBack(byte screen) {
    // Once the stack is full, further screens are not remembered.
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
    // a queued sub-screen 0 is the world itself
    if (backCount > 0 && backStack[--backCount] != 0) {
      enterScene(backStack[backCount], (byte) 0);
      return;
    }
    // The back key that closed the overlay must not reach the world.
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
    // over a battle: its soft keys are drawn by BattleScene, and its menu over the field
    boolean battle = game.currentScreen == game.battleScene;
    // In a battle, sub-screen 7 is the battle menu over the field, so the panel is left out.
    if (!battle || stage != 7) {
      GameUtil.drawPanel(g, 16113847, 9862970, 8, 40, 224, 250, 2);
    }
    switch (stage) {
      case 6: {
        // the grid and the items in it, the container's name, the selected item's tooltip, the actions' menu
        GridMenu grid = (GridMenu) game.widgets.findByType((byte) 61);
        grid.paint(g);
        int[] cell = new int[4];
        for (int i = 0; i < grid.items.length; i++) {
          if (grid.items[i] != null) {
            grid.getCellBounds(i, cell);
            grid.items[i].draw(g, cell[0], cell[1]);
          }
        }
        // bagPage must be 0-2 here. It indexes the container's title the same way it indexes the
        // container.
        GameUtil.drawVectorText(g, GameUtil.getStringById(new short[] {201, 285, 763}[bagPage]), 120, 44, 0x6f3b03, 1, 17);
        if (tooltipItem != null) {
          InventoryItem.paintInfo(g);
        }
        paintPopup(g);
        break;
      }
      case 7:
        if (battle) {
          paintPopup(g);
        } else {
          ((ScrollList) game.widgets.findByType((byte) 7)).paintDropdown(g, GameUtil.getStringById(290), new int[] {0x7a450a});
        }
        break;
      case 33:
        ((ScrollList) game.widgets.findByType((byte) 33)).paintDropdown(g,
            row(765, PlayerState.getInstance().remainingPoints), new int[] {0x7a450a});
        break;
      case 63: {
        // the offers held in grey
        int[] colors = new int[6];
        for (int i = 0; i < colors.length; i++) {
          colors[i] = PlayerState.getInstance().isAvailable(i) ? 0x7a450a : 0x999999;
        }
        ((ScrollList) game.widgets.findByType((byte) 63)).paintDropdown(g, row(764, PlayerState.getInstance().gold), colors);
        break;
      }
      case 50:
        GameUtil.drawVectorText(g, new StringBuffer().append(GameUtil.getStringById(766))
            .append(PlayerState.getInstance().getPlayerLevel()).toString(), 120, 120, 0x6f3b03, 1, 17);
        GameUtil.drawVectorText(g, row(765, PlayerState.getInstance().remainingPoints), 120, 140, 0x6f3b03, 1, 17);
        break;
      case 5:
        ((ScrollList) game.widgets.getSelected()).paintDropdown(g, GameUtil.getStringById(207), new int[] {0x7a450a});
        break;
      case 9:
        ((ScrollList) game.widgets.getSelected()).paintDropdown(g, GameUtil.getStringById(294), new int[] {0x7a450a});
        break;
      case 23: {
        // unread mail in red, read mail in brown; the Read/Delete menu over it
        ScrollList mailList = (ScrollList) game.widgets.findByType((byte) 93);
        if (mailList != null && message == null) {
          int[] colors = new int[GameUtil.mailCount];
          for (int i = 0; i < GameUtil.mailCount; i++) {
            colors[i] = GameUtil.mailRead[i] ? 0x7a450a : 0xc00000;
          }
          mailList.paintDropdown(g, GameUtil.getStringById(281), colors);
          MenuList mailMenu = (MenuList) game.widgets.findByType((byte) 8);
          if (mailMenu != null) {
            mailMenu.paint(g);
          }
        }
        break;
      }
      case 49:
        GameUtil.chatScreen.paint(g);
        // a linked item viewed (the link menu's View item, showLinkedItem): its tooltip over the chat, as the bag grid's
        if (tooltipItem != null && game.widgets.findByType((byte) 60) == null) {
          g.setColor(0xffffff);
          g.fillRect(20, 232, 200, 20);
          InventoryItem.paintInfo(g);
        }
        break;
      case 14: {
        // a row per notification: who and what it asks (unread mail has no name)
        ScrollList list = (ScrollList) game.widgets.findByType((byte) 92);
        for (int i = 0; i < game.entries.size(); i++) {
          PendingAction entry = (PendingAction) game.entries.elementAt(i);
          // Kind 4 (unread mail) has no entryTexts entry, so it is tested first. The other kinds
          // index entryTexts by 0-3.
          list.items[i] = entry.kind == 4 ? GameUtil.getStringById(281) : entry.text + GameUtil.getStringById(entryTexts[entry.kind]);
        }
        list.paintDropdown(g, GameUtil.getStringById(322), new int[] {0x7a450a});
        paintPopup(g);
        break;
      }
      case 44:
      case 45: {
        ScrollList team = (ScrollList) game.widgets.findByType((byte) 94);
        if (team != null) {
          team.paintDropdown(g, GameUtil.getStringById(202), new int[] {0x7a450a});
        }
        paintPopup(g);
        GameUtil.drawCaption(g);
        break;
      }
      case 21:
      case 22:
      case 51:
      case 52:
      case 53:
        paintNpcScreen(g);
        break;
      case 40:
        // where the door leads
        GameUtil.drawVectorText(g, GameUtil.getStringById(59) + GameUtil.nodeNames[((Building) items[0]).getStage()], 120, 50,
            0x6f3b03, 1, 17);
        paintPopup(g);
        break;
      case 4:
        // the world map drawn into the canvas buffer, in the frame
        game.worldScreen.render();
        game.drawBar(g, -1);
        break;
      case 55:
        GameUtil.drawVectorText(g, targetName, 120, 50, 0x6f3b03, 1, 17);
        paintPopup(g);
        break;
    }
    if (message != null) {
      String[] lines = GameUtil.splitLines(message, 200);
      for (int i = 0; i < lines.length; i++) {
        GameUtil.drawVectorText(g, lines[i], 120, 120 + i * 14, 0x6f3b03, 1, 17);
      }
    }
    game.widgets.paint(g);
    // the chat draws its own soft keys (ItemListPanel)
    if (!battle && stage != 49) {
      drawFooterLabels(g, GameUtil.getStringById(55), GameUtil.getStringById(56));
    }
    // Only one key counts per frame, taken in this order. The last two masks give 8 and 9, which
    // the bag page reads as # and *.
    byte event = -1;
    if (GameState.isKeyPressed(GameCanvas.keyMaskUp)) {
      event = 1;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskDown)) {
      event = 2;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskLeft)) {
      event = 3;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskRight)) {
      event = 4;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskFire)) {
      event = 5;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskLeftSoft)) {
      event = 6;
    } else if (GameState.isKeyPressed(GameCanvas.keyMaskRightSoft)) {
      event = 7;
    } else if (GameState.isKeyPressed(65536)) {
      event = 8;
    } else if (GameState.isKeyPressed(32768)) {
      event = 9;
    }
    if (event != -1) {
      // This clears the flags so that a held key acts once, not on every frame.
      GameState.clearInputFlags();
      Widget selected = game.widgets.getSelected();
      if (selected != null) {
        // the chat and the mailbox take their action keys in onTransition, as they take taps there
        if (event <= 4 || (stage != 23 && stage != 49)) {
          game.widgets.handleKey(event);
        }
        onTransition(selected.type, event);
      } else {
        onTransition((byte) -1, event);
      }
    } else {
      // With no key pressed, the pointer is read; a tap comes back into onTransition as event 0.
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
    // A shown message takes every key, and the arrows do nothing until it is dismissed.
    if (message != null) {
      if (messageStyle == 29 && (event == 5 || event == 6)) {
        // the dead player leaves the battle (517): the server's 0x8207 takes it back to the map
        Network.send(517);
      }
      // A tap (event 0) dismisses the message, as do fire and both soft keys.
      if (event == 5 || event == 6 || event == 7 || event == 0) {
        dismiss();
      }
      return;
    }
    switch (stage) {
      case 6: {
        GridMenu grid = (GridMenu) game.widgets.findByType((byte) 61);
        if (type == 8) {
          MenuList actions = (MenuList) game.widgets.getSelected();
          if (actions.confirmed) {
            game.widgets.removeSelected();
            bagAction(actions.getSelectedId(), grid.getPageIndex());
          }
          return;
        }
        if (event == 7) {
          setTooltipItem((InventoryItem) null);
          game.widgets.clear();
          close();
          return;
        }
        if (event == 8 || event == 9) {
          // the next container (#: bag, worn, storage) or the one before (*)
          bagPage = event == 8 ? new int[] {2, 0, 1}[bagPage] : new int[] {1, 2, 0}[bagPage];
          enterScene(stage, mode);
          return;
        }
        // the tooltip of the item under the cursor; choosing it opens what can be done with it
        InventoryItem item = showItems();
        if (item != null && grid.confirmed) {
          game.widgets.add(new MenuList((byte) 8, itemActions(item), 0));
          game.widgets.markLast();
        }
        return;
      }
      case 7:
        if (game.currentScreen == game.battleScene) {
          // the battle menu: Help shows the battle's tips, back closes it, the other entries are the battle's
          MenuList menu = (MenuList) game.widgets.getSelected();
          if (menu.confirmed) {
            // close() clears message, so it has to run before show(); otherwise the help text
            // would be lost.
            close();
            if (menu.getSelectedId() == 3) {
              show(new StringBuffer().append(GameUtil.getStringById(171)).append(' ').append(GameUtil.getStringById(172))
                  .append(' ').append(GameUtil.getStringById(173)).append(' ').append(GameUtil.getStringById(176)).toString(),
                  (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            } else {
              game.battleScene.onBattleMenu(menu.getSelectedId());
            }
          }
          return;
        }
      // Outside a battle, sub-screen 7 falls through to here. Its list is found by type 7
      // (findByType(stage)).
      case 33:
      case 63: {
        ScrollList list = (ScrollList) game.widgets.findByType(stage);
        if (!list.triggered) {
          return;
        }
        // A trigger with no row (-1) closes the list.
        if (list.pageIndex == -1) {
          game.widgets.clear();
          close();
        } else if (stage == 33) {
          // a point on the attribute chosen; 0x8420 shows it
          Network.send(1056);
        } else if (stage == 63) {
          // an offer bought into a free usable slot for gold; 0x8421 shows it
          offer = list.pageIndex;
          PlayerState ps = PlayerState.getInstance();
          if (!ps.isAvailable(offer) || !ps.hasEmptySlot()) {
            show(GameUtil.getStringById(761), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
          } else if (!ps.canBuy(offer)) {
            show(GameUtil.getStringById(760), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
          } else {
            Network.send(1057);
          }
        } else if (mode == 0 && list.pageIndex >= list.pageCount - 2) {
          // the character's last two rows: its attribute points and the upgrade slots
          pushBack(stage);
          restartScene(list.pageIndex == list.pageCount - 2 ? (byte) 33 : (byte) 63);
        }
        return;
      }
      case 50:
        if (event == 0 || event == 5 || event == 6 || event == 7) {
          close();
        }
        return;
      case 5:
      case 9: {
        // a tap selects a row and a second tap chooses it, as fire and the left soft key do
        ScrollList list = (ScrollList) game.widgets.getSelected();
        if (event == 0) {
          list.onEvent(event);
          if (!list.triggered) {
            return;
          }
        }
        // A tap reaches here only after it has triggered the list. A pageIndex of -1 selects
        // nothing.
        if ((event == 0 || event == 5 || event == 6) && list.pageIndex >= 0) {
          if (stage == 5) {
            openMenuEntry(list.pageIndex);
          } else {
            // the next value of the setting; its effects read settingChoices
            int i = list.pageIndex;
            // This cycles the setting through its values and wraps to 0. For example, with 3
            // values, 2 goes to 0.
            GameUtil.settingChoices[i] = (byte) ((GameUtil.settingChoices[i] + 1) % GameUtil.settingValues[i].length);
            list.setSelectedText(GameUtil.settingSummary(i));
          }
          return;
        }
        if (event == 7) {
          if (stage == 9) {
            // Settings are saved only when the page is left with back.
            GameUtil.saveSettings();
          }
          game.widgets.clear();
          close();
        }
        return;
      }
      case 23: {
        if (event != 0 && event != 5 && event != 6 && event != 7) {
          return;
        }
        ObjectList inv = game.widgets;
        ScrollList mailList = (ScrollList) inv.findByType((byte) 93);
        // The key goes to whichever widget is on top, list or menu, before the type is checked.
        inv.getSelected().onEvent(event);
        if (type == 8) {
          MenuList mailMenu = (MenuList) inv.getSelected();
          if (!mailMenu.confirmed) {
            return;
          }
          inv.removeSelected();
          // The row is read before removeItem(), so the same index is used across every parallel
          // array.
          int i = mailList.pageIndex;
          switch (mailMenu.getSelectedId()) {
            case 4:
              // read
              GameUtil.mailRead[i] = true;
              GameUtil.saveUserMail();
              show(GameUtil.mailBodies[i], (byte) 0, (byte) 0, (byte) 0, (byte) 0);
              break;
            case 1:
              // delete; the store goes with the last mail
              GameUtil.mailRead = GameUtil.removeBooleanAt(GameUtil.mailRead, i);
              GameUtil.mailTitles = GameUtil.removeStringAt(GameUtil.mailTitles, i);
              GameUtil.mailBodies = GameUtil.removeStringAt(GameUtil.mailBodies, i);
              GameUtil.mailFlags = GameUtil.removeShortAt(GameUtil.mailFlags, i);
              GameUtil.mailTimes = GameUtil.removeIntAt(GameUtil.mailTimes, i);
              GameUtil.mailCount--;
              mailList.removeItem(i);
              if (GameUtil.mailCount == 0) {
                GameUtil.deleteUserMail(GameUtil.player.label);
              } else {
                GameUtil.saveUserMail();
              }
              break;
          }
          // no unread mail left: the notification goes
          if (GameUtil.countUnread() == 0) {
            game.removeEntry(new PendingAction());
          }
          return;
        }
        if (mailList.triggered) {
          if (mailList.pageIndex == -1) {
            close();
          } else {
            inv.add(new MenuList((byte) 8, (byte) 0));
            inv.markLast();
          }
        }
        return;
      }
      case 49:
        if (tooltipItem != null && game.widgets.findByType((byte) 60) == null) {
          // the viewed item goes with the next key
          setTooltipItem((InventoryItem) null);
          return;
        }
        GameUtil.chatScreen.onChildEvent(type, event);
        return;
      case 14: {
        ObjectList inv = game.widgets;
        if (event == 0) {
          inv.getSelected().onEvent(event);
        }
        if (type == 8) {
          MenuList menu = (MenuList) inv.getSelected();
          if (menu.confirmed) {
            inv.removeSelected();
            // accepted, the entry's request goes; accepted or refused, the entry goes
            if (menu.getSelectedId() == 5) {
              currentEntry.execute();
            } else if (menu.getSelectedId() == 6 && currentEntry.kind == 3) {
              // a refused challenge: 278 tells the challenger
              Network.send(278);
            } else if (menu.getSelectedId() == 6 && currentEntry.kind < 2) {
              // a refused invitation (262) or application (264): the answer PendingAction sends, with 0
              GameUtil.replyType = 0;
              if (currentEntry.kind == 0) {
                GameUtil.inviterId = currentEntry.playerId;
                Network.send(262);
              } else {
                GameUtil.applicantId = currentEntry.playerId;
                Network.send(264);
              }
            }
            // -1 is back: the entry stays so it can be answered later.
            if (menu.getSelectedId() != -1) {
              game.removeEntry(currentEntry);
            }
            currentEntry = null;
            // With no notification left, the list has nothing to show, so the overlay closes.
            if (game.entries.size() == 0) {
              close();
            }
          }
          return;
        }
        ScrollList list = (ScrollList) inv.getSelected();
        // This reads as: event 7, or a trigger with no row.
        if (event == 7 || list.triggered && list.pageIndex < 0) {
          close();
        } else if (list.triggered && list.pageIndex < game.entries.size()) {
          currentEntry = (PendingAction) game.entries.elementAt(list.pageIndex);
          if (currentEntry.kind == 4) {
            // unread mail: the mailbox
            currentEntry.execute();
          } else {
            inv.add(new MenuList((byte) 0, (byte) 1));
            inv.markLast();
          }
        }
        return;
      }
      case 44:
      case 45: {
        ObjectList inv = game.widgets;
        if (type == 15) {
          // the notice over the members' view goes with a key
          if (event >= 5) {
            inv.removeSelected();
          }
          return;
        }
        if (type == 8) {
          teamAction((MenuList) inv.getSelected());
          return;
        }
        if (type == 94) {
          ScrollList list = (ScrollList) inv.getSelected();
          if (event == 0) {
            list.onEvent(event);
          }
          if (list.triggered && list.pageIndex >= 0) {
            // the row's actor is the pageIndex-th of teamActors
            for (int i = 0, k = list.pageIndex; i < teamActors.length; i++) {
              if (teamActors[i] != null && k-- == 0) {
                targetId = teamActors[i].id;
                targetName = teamActors[i].label;
              }
            }
            inv.add(teamMenu());
            inv.markLast();
            return;
          }
        }
        if (event == 7) {
          teamActors = null;
          close();
        }
        return;
      }
      case 21:
      case 22:
      case 51:
      case 52:
      case 53:
        npcTransition(type, event);
        return;
      case 40:
        if (type == 8) {
          MenuList menu = (MenuList) game.widgets.getSelected();
          if (!menu.confirmed) {
            return;
          }
          game.widgets.removeSelected();
          if (menu.getSelectedId() == 33) {
            // 290 {door, portal}; the choice stays open for the answer (0x8144), which the world screen reads
            GameUtil.targetPortal = 0;
            Network.send(290);
            return;
          }
        }
        // Any other choice of the door menu closes the door choice, as back does.
        if (event == 7 || type == 8) {
          close();
        }
        return;
      case 4:
        // the arrows go from node to node; back closes the map
        switch (event) {
          case 1:
            game.worldScreen.moveUp();
            break;
          case 2:
            game.worldScreen.moveDown();
            break;
          case 3:
            game.worldScreen.moveLeft();
            break;
          case 4:
            game.worldScreen.moveRight();
            break;
          case 7:
            WorldScreen.clearMap();
            close();
            break;
        }
        return;
      case 55:
        if (type == 8) {
          teamAction((MenuList) game.widgets.getSelected());
        } else if (event == 7) {
          close();
        }
        return;
    }
    if (event == 7) {
      close();
    }
  }

  // the team actions on targetId: the leader invites or removes him, one alone asks to join him, a member leaves;
  // anyone challenges him
  private MenuList teamMenu() {
    MenuList menu = new MenuList((byte) 55);
    FollowerChain team = GameUtil.followerChain;
    // For the player themselves, only leave (when not the owner) and back remain.
    if (targetId != GameUtil.player.id) {
      if (team.owner == GameUtil.player) {
        menu.addItem(team.findFollower(targetId) != null ? 44 : 42);
      }
      // followerCount 1 means the player is alone, so they can ask to join.
      if (team.followerCount == 1) {
        menu.addItem(43);
      }
    }
    if (team.owner != GameUtil.player) {
      menu.addItem(46);
    }
    if (targetId != GameUtil.player.id) {
      menu.addItem(51);
    }
    menu.addItem(19);
    menu.shrinkToFit(0);
    return menu;
  }

  // a choice of the team menu: 261 invite, 263 apply, 272 kick, 273 leave, 276 challenge, then the overlay closes;
  // back closes the menu
  private void teamAction(MenuList menu) {
    if (!menu.confirmed) {
      return;
    }
    switch (menu.getSelectedId()) {
      case 42:
        GameUtil.requestTargetId = targetId;
        Network.send(261);
        break;
      case 43:
        GameUtil.applicantId = targetId;
        Network.send(263);
        break;
      case 44:
        GameUtil.kickId = targetId;
        Network.send(272);
        break;
      case 46:
        Network.send(273);
        break;
      case 51:
        GameUtil.monsterId = targetId;
        Network.send(276);
        break;
      // Back only removes the menu. On sub-screen 55 it also closes the overlay, while a team view
      // stays open.
      default:
        game.widgets.removeSelected();
        if (stage != 55) {
          return;
        }
    }
    // This drops the cached team, so the next team view asks for it again (322).
    teamActors = null;
    close();
  }

  // the popup menu over a list, when one is open
  private void paintPopup(Graphics g) {
    MenuList menu = (MenuList) game.widgets.findByType((byte) 8);
    if (menu != null) {
      menu.paint(g);
    }
  }

  public final void onLoad(byte screen) {
    enterScene(screen, (byte) 0);
  }

  // an entry of the main menu: its page (closing it comes back to the menu), the code form, log out, exit
  private void openMenuEntry(int entry) {
    game.widgets.clear();
    switch (entry) {
      case 6:
        // The overlay closes before the form takes the display. The code starts empty.
        close();
        enteredText = "";
        showCodeForm();
        break;
      case 7:
        // log out: the bye, the player's state dropped, the login screen
        if (GameUtil.networkClient.isOpen()) {
          Network.sendCode(2);
          GameUtil.networkClient.disconnect();
        }
        // The session is closed before the game state is reset and the login screen shown.
        game.resetGame();
        game.loginScreen.resetToStart();
        break;
      case 8:
        if (GameUtil.networkClient.isOpen()) {
          Network.sendCode(2);
          GameUtil.networkClient.disconnect();
        }
        game.midlet.notifyDestroyed();
        break;
      default:
        // Entries 0-5 map to 6, 7, 44, 23, 49 and 9. Back from each returns to the main menu.
        pushBack((byte) 5);
        restartScene(new byte[] {6, 7, 44, 23, 49, 9}[entry]);
        break;
    }
  }

  // ---- an NPC (sub-screen 21, mode 1): its tasks (51, one task 52) and its shop (22 buy, 53 sell) ----

  // the widgets of those sub-screens
  private void enterNpcScreen(byte screen) {
    switch (screen) {
      case 21: {
        // the NPC among the objects, its line, and a menu of its tasks, its shop and back
        npc = null;
        for (int i = 0; items != null && i < items.length; i++) {
          // Only a Building with typeCode 1 counts as the NPC here.
          if (items[i] instanceof Building && items[i].typeCode == 1) {
            npc = (Building) items[i];
            break;
          }
        }
        if (npc == null) {
          // no NPC: a door next to the leader goes before another player (the door's choice, as for a door alone)
          for (int i = 0; items != null && i < items.length; i++) {
            // A door is chosen only when the player leads their team (owns the follower chain).
            if (items[i].typeCode == 2 && GameUtil.followerChain.owner == GameUtil.player) {
              GameUtil.targetBuildingId = items[i].id;
              // items is narrowed to the door, so sub-screen 40 finds it at items[0].
              items = new SceneActor[] {items[i]};
              enterScene((byte) 40, mode);
              return;
            }
          }
          // else another player next to the player: their view
          for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] instanceof Actor && items[i] != GameUtil.player) {
              // paused is cleared first, so openPlayerView pushes no back screen; closing the view
              // then returns to the world.
              paused = false;
              openPlayerView(((Actor) items[i]).id, ((Actor) items[i]).label);
              return;
            }
          }
          return;
        }
        npcLine = npc.getNames() != null ? npc.randomName() : null;
        tasks = npc.collectActiveCells();
        MenuList menu = new MenuList((byte) 8);
        if (tasks != null) {
          menu.addItem(27);
        }
        // The shop entry appears only when the NPC's data value 0 is 1.
        if (npc.getDataValue(0) == 1) {
          menu.addItem(28);
        }
        menu.addItem(19);
        menu.shrinkToFit(0);
        game.widgets.add(menu);
        break;
      }
      case 51: {
        // the tasks the NPC gives, and those it takes back
        tasks = npc.collectActiveCells();
        String[] titles = new String[tasks == null ? 0 : tasks.length];
        for (int i = 0; i < titles.length; i++) {
          titles[i] = tasks[i].record.titleName;
        }
        game.widgets.add(scrollList(titles, screen));
        break;
      }
      case 22: {
        // the NPC's goods and their prices
        String[] rows = new String[GameUtil.itemIds.length];
        for (int i = 0; i < rows.length; i++) {
          ObjectData good = (ObjectData) SlotStore.getInstance().getEntry((byte) 7, GameUtil.itemIds[i], true);
          rows[i] = good.name + "  " + GameUtil.itemPrices[i];
          good.release(true);
        }
        game.widgets.add(scrollList(rows, screen));
        break;
      }
      case 53: {
        // the items in the bag, with their counts
        Inventory bag = Inventory.getInstance();
        // Only bag slots 0-31 are listed. Rows past the items found stay null.
        String[] rows = new String[32];
        sellSlots = new int[32];
        int n = 0;
        for (int i = 0; i < 32; i++) {
          InventoryItem item = bag.getItem(0, i);
          if (item != null) {
            // sellSlots maps a row to its bag slot, because empty slots are skipped. For example,
            // items in slots 0 and 3 give rows 0 and 1 with sellSlots {0, 3}.
            sellSlots[n] = i;
            rows[n++] = item.getCharge() > 1 ? item.getName() + " x" + item.getCharge() : item.getName();
          }
        }
        game.widgets.add(scrollList(rows, screen));
        break;
      }
    }
  }

  // draws those sub-screens
  private void paintNpcScreen(Graphics g) {
    if (npc == null) {
      return;
    }
    switch (stage) {
      case 21:
        GameUtil.drawVectorText(g, npc.label, 120, 48, 0x6f3b03, 1, 17);
        drawLines(g, npcLine, 66);
        ((MenuList) game.widgets.findByType((byte) 8)).paint(g);
        break;
      case 51: {
        // available tasks in brown, those under way in grey, those done in green
        int[] colors = new int[tasks == null ? 1 : tasks.length];
        for (int i = 0; tasks != null && i < tasks.length; i++) {
          // The colour is indexed by Card status 0-4.
          colors[i] = new int[] {0x7a450a, 0x7a450a, 0x707070, 0x008000, 0x707070}[tasks[i].getStatus()];
        }
        ((ScrollList) game.widgets.findByType(stage)).paintDropdown(g, npc.label, colors);
        break;
      }
      case 52: {
        // the task: its title, its story, each objective with how far it is, and what to do now
        LevelRecord r = task.record;
        GameUtil.drawVectorText(g, r.titleName, 120, 48, 0x6f3b03, 1, 17);
        int y = drawLines(g, r.noteName, 68) + 6;
        for (int k = 0; task.ids != null && k < task.ids.length; k++) {
          // There are at most three objectives (Card caps them), so k is never above 2.
          String name = k == 0 ? r.objective1Name : k == 1 ? r.objective2Name : r.objective3Name;
          y = drawLines(g, name + " " + (task.values == null ? 0 : task.values[k]) + "/" + task.limits[k], y);
        }
        int status = task.getStatus();
        if (status == 3) {
          y = drawLines(g, r.footerName, y);
        }
        if (status == 1 || status == 3) {
          drawLines(g, GameUtil.getStringById(status == 1 ? 287 : 288), y + 8);
        }
        break;
      }
      case 22:
      case 53: {
        ((ScrollList) game.widgets.findByType(stage)).paintDropdown(g, GameUtil.getStringById(stage == 22 ? 273 : 272),
            new int[] {0x7a450a});
        // the quantity keypad over the list: its keys, then the number, the price and the gold left
        NumericKeypad pad = (NumericKeypad) game.widgets.findByType((byte) 62);
        if (pad != null) {
          GameUtil.drawPanel(g, 16113847, 9862970, 32, 58, 176, 204, 2);
          for (int k = 0; k < 12; k++) {
            int[] key = pad.getRow(k);
            g.setColor(0x6f3b03);
            g.drawRect(key[0], key[1], key[2], key[3]);
            // Keys 0-8 show 1-9, key 10 shows 0, and keys 9 and 11 show texts.
            String label = k == 9 ? GameUtil.getStringById(783) : k == 11 ? GameUtil.getStringById(257) : String.valueOf(k == 10 ? 0 : k + 1);
            GameUtil.drawVectorText(g, label, key[0] + (key[2] >> 1), key[1] + 6, 0x6f3b03, 1, 17);
          }
          pad.paint(g);
        }
        break;
      }
    }
  }

  // draws text in lines across the panel from y down; returns the y below it
  private static int drawLines(Graphics g, String text, int y) {
    if (text != null) {
      String[] lines = GameUtil.splitLines(text, 200);
      for (int i = 0; i < lines.length; i++, y += 14) {
        GameUtil.drawVectorText(g, lines[i], 120, y, 0x6f3b03, 1, 17);
      }
    }
    return y;
  }

  // the keys of those sub-screens
  private void npcTransition(byte type, byte event) {
    ObjectList inv = game.widgets;
    if (npc == null) {
      if (event == 7) {
        close();
      }
      return;
    }
    boolean chosen = event == 5 || event == 6;
    switch (stage) {
      case 21: {
        MenuList menu = (MenuList) inv.findByType((byte) 8);
        if ((chosen || event == 7) && menu.confirmed) {
          switch (menu.getSelectedId()) {
            case 27:
              enterScene((byte) 51, (byte) 0);
              break;
            case 28:
              // 0x0630: the NPC's goods; sub-screen 22 opens with the answer
              Network.send(1584);
              break;
            default:
              close();
              break;
          }
        }
        break;
      }
      case 51: {
        ScrollList list = (ScrollList) inv.findByType(stage);
        if (event == 7) {
          // Mode 1 returns to the NPC itself rather than to a door.
          enterScene((byte) 21, (byte) 1);
        } else if (chosen && list.pageCount > 0 && list.pageIndex >= 0) {
          task = tasks[list.pageIndex];
          enterScene((byte) 52, (byte) 0);
        }
        break;
      }
      case 52:
        if (event == 7) {
          enterScene((byte) 51, (byte) 0);
        } else if (chosen && task.getStatus() == 1) {
          // 0x0150: take the task, while fewer than six are held
          if (PartyManager.getInstance().hasRoom()) {
            Network.send(336);
          } else {
            show(GameUtil.getStringById(780), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
          }
        } else if (chosen && task.getStatus() == 3) {
          // 0x0151: hand the task in
          Network.send(337);
        }
        break;
      case 22:
      case 53: {
        if (type == 62) {
          // the keypad: done (left soft key) buys or sells that many, back closes it
          NumericKeypad pad = (NumericKeypad) inv.getSelected();
          // This reads as: done with a finished number, or back. Back also takes the count but
          // sends nothing.
          if (event == 6 && pad.isFinished() || event == 7) {
            tradeCount = pad.computeValue();
            inv.removeSelected();
            if (event == 6) {
              // 0x0631 buy, 0x0632 sell
              Network.send(stage == 22 ? 1585 : 1586);
            }
          }
          break;
        }
        ScrollList list = (ScrollList) inv.findByType(stage);
        if (event == 7) {
          enterScene((byte) 21, (byte) 1);
        } else if (event == 3 || event == 4) {
          // left and right go between buying and selling
          enterScene(stage == 22 ? (byte) 53 : (byte) 22, (byte) 0);
        } else if (chosen && list.pageCount > 0 && list.pageIndex >= 0) {
          tradeIndex = list.pageIndex;
          if (stage == 22) {
            openKeypad((byte) 1, GameUtil.itemCounts[tradeIndex], GameUtil.itemPrices[tradeIndex]);
          } else {
            InventoryItem item = Inventory.getInstance().getItem(0, sellSlots[tradeIndex]);
            openKeypad((byte) 2, item.getCharge(), item.isEquipment() ? ((EquipmentItem) item).getSellPrice() : item.getScore());
          }
        }
        break;
      }
    }
  }

  // the quantity keypad (NumericKeypad) over the shop's list: mode 1 buy, the gold going down by price x n;
  // mode 2 sell, the gold going up
  private void openKeypad(byte kind, int max, int price) {
    int[][] grid = new int[14][];
    for (int k = 0; k < 12; k++) {
      // Keys sit 3 to a row. For example, k = 4 is at x 16 + 52 = 68, y 76 + 30 = 106, and
      // measures 40 × 24.
      grid[k] = new int[] {16 + k % 3 * 52, 76 + k / 3 * 30, 40, 24};
    }
    grid[12] = new int[] {12, 24, 12, 6};
    grid[13] = new int[] {164, 6};
    game.widgets.add(new NumericKeypad((byte) 62, kind, 0, 0, 176, 204, 20, new short[] {0, 0, 0, 0, 0}, grid, true,
        new int[] {max, PlayerState.getInstance().gold, price}, String.valueOf(max).length()));
    game.widgets.markLast();
  }

  // the way to the NPC that takes back the first task held that is done: WorldScreen's arrow, which goes when the
  // player is there
  private static void guideToDoneTask() {
    Card[] held = PartyManager.getInstance().toArray();
    Building[] npcs = EntityManager.getInstance().buildings;
    for (int i = 0; held != null && i < held.length; i++) {
      // Only a completable task (status 3) is guided to. The check runs before each NPC is tried.
      for (int j = 0; held[i].getStatus() == 3 && npcs != null && j < npcs.length; j++) {
        Card[] cells = npcs[j].collectActiveCells();
        for (int k = 0; cells != null && k < cells.length; k++) {
          // This compares the same Card object, so the log's card must be the one the NPC built.
          if (cells[k] == held[i]) {
            GameUtil.targetMapId = held[i].record.mapId;
            GameUtil.pendingTarget = npcs[j].id;
            GameUtil.restartStage();
            return;
          }
        }
      }
    }
  }

  public final void drawContent(Graphics g) {
    paint(g);
  }

  public final void writeRequest(int id, DataOutputStream out) throws IOException {
    switch (id) {
      case 1037:
        GameUtil.writeString(out, enteredText);
        break;
      case 336:
      case 337:
        // 0x0150 take, 0x0151 hand in: the task shown
        GameUtil.writeIntValue(out, task.record.getRecordId());
        break;
      case 1584:
        // 0x0630: the goods of the NPC talked to
        GameUtil.writeIntValue(out, npc.id);
        break;
      case 1585:
        // 0x0631 {i32 npc, i32 item, i16 count}: buy
        GameUtil.writeIntValue(out, npc.id);
        GameUtil.writeIntValue(out, GameUtil.itemIds[tradeIndex]);
        GameUtil.writeShortValue(out, tradeCount);
        break;
      case 1586:
        // 0x0632 {u8 bag slot, i16 count}: sell
        GameUtil.writeByteValue(out, sellSlots[tradeIndex]);
        GameUtil.writeShortValue(out, tradeCount);
        break;
      case 1568:
      case 1569:
        // 0x0620 use: the bag page's item (u8 container, u8 slot); 0x0621 move: and where it went (u8, u8)
        for (int i = 0; i < (id == 1568 ? 2 : 4); i++) {
          GameUtil.writeByteValue(out, itemPlace[i]);
        }
        break;
      case 1056:
        // 0x0420: one point on the attribute chosen (0 strength, 1 endurance, 2 vitality)
        GameUtil.writeByteValue(out, ((ScrollList) game.widgets.findByType((byte) 33)).pageIndex);
        // Each request always spends exactly one point.
        GameUtil.writeShortValue(out, 1);
        break;
      case 1057:
        // 0x0421: the upgrade offer bought
        GameUtil.writeByteValue(out, offer);
        break;
      case 278:
        // {i32 challenger, u8 0}: the challenge refused (PendingAction sends its acceptance, 1)
        GameUtil.writeIntValue(out, currentEntry.playerId);
        out.writeByte(0);
        break;
    }
  }

  public final void handlePacket(int id, DataInputStream in) throws IOException {
    switch (id) {
      case 33104: {
        // 0x8150 {i32 0, i32 task} or {i32 text}: the task taken joins the task log (PartyManager)
        if (refused(in)) {
          break;
        }
        PartyManager.getInstance().add((Card) PartyManager.getInstance().byId.get(new Integer(GameUtil.readIntCounted(in))));
        EntityManager.getInstance().updateBadges();
        // The task list is rebuilt so that the task shows as in progress.
        if (paused && stage == 52) {
          enterScene((byte) 51, (byte) 0);
        }
        break;
      }
      case 33105: {
        // 0x8151 {i32 0, i32 task, i32 gold} or {i32 text}: the task handed in leaves the log as done, the items it
        // asked for leave the bag, and its reward is paid
        if (refused(in)) {
          break;
        }
        Card done = (Card) PartyManager.getInstance().byId.get(new Integer(GameUtil.readIntCounted(in)));
        // Only stack objectives (kind 1) are taken from the bag; equipment and kill objectives are
        // not.
        for (int k = 0; done.ids != null && k < done.ids.length; k++) {
          if (done.kinds[k] == 1) {
            Inventory.getInstance().consumeAmount(done.limits[k], done.ids[k]);
          }
        }
        PartyManager.getInstance().removeIds(new int[] {done.record.getRecordId()});
        PlayerState.getInstance().addGold(GameUtil.readIntCounted(in));
        if (paused && stage == 52) {
          enterScene((byte) 21, (byte) 1);
          show(done.record.captionName, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }
        break;
      }
      case 33106:
        // 0x8152 {QuestFlags, QuestList}: the task log, on entering the world and when kills or items count; a task
        // held that is done shows the way back to its NPC
        PartyManager.getInstance().loadFlags(in);
        PartyManager.getInstance().loadMembers(in);
        EntityManager.getInstance().updateBadges();
        guideToDoneTask();
        break;
      case 33107:
        // 0x8153: the maps and where their doors lead (on entering the world), for the task arrow's way
        GameUtil.loadNodeGraph(in);
        break;
      case 34352: {
        // 0x8630 {u8 n, n x (i32 item, i16 most at once, i16 kind, u8 flags, i32 price, u8 state)}: the NPC's goods
        int n = GameUtil.readByteCounted(in);
        GameUtil.itemIds = new int[n];
        GameUtil.itemCounts = new short[n];
        GameUtil.itemTypes = new short[n];
        GameUtil.itemFlags = new byte[n];
        GameUtil.itemPrices = new int[n];
        GameUtil.itemStates = new byte[n];
        for (int i = 0; i < n; i++) {
          GameUtil.itemIds[i] = GameUtil.readIntCounted(in);
          GameUtil.itemCounts[i] = GameUtil.readShortCounted(in);
          GameUtil.itemTypes[i] = GameUtil.readShortCounted(in);
          GameUtil.itemFlags[i] = GameUtil.readByteCounted(in);
          GameUtil.itemPrices[i] = GameUtil.readIntCounted(in);
          GameUtil.itemStates[i] = GameUtil.readByteCounted(in);
        }
        // The goods arrive while the NPC menu is open, so its shop opens.
        if (paused && stage == 21) {
          enterScene((byte) 22, (byte) 0);
        }
        break;
      }
      case 34353: {
        // 0x8631 {i32 0, i32 gold paid} or {i32 text}: bought; the bag follows (0x812C)
        if (!refused(in)) {
          PlayerState.getInstance().loseGold(GameUtil.readIntCounted(in));
        }
        break;
      }
      case 34354: {
        // 0x8632 {i32 0, u8 slot, i16 count, i32 gold} or {i32 text}: that many of the bag slot's item sold
        if (refused(in)) {
          break;
        }
        Inventory bag = Inventory.getInstance();
        int slot = GameUtil.readByteCounted(in);
        int count = GameUtil.readShortCounted(in);
        InventoryItem item = bag.getItem(0, slot);
        // For example, with 5 held, selling 2 leaves 3, while selling 5 or more clears the slot.
        if (item.getCharge() > count) {
          ((ItemStack) item).consume(count);
        } else {
          bag.clearSlot(0, slot);
        }
        // The slot as it is now (null when cleared) goes to the quest log, so item objectives
        // follow the sale.
        PartyManager.getInstance().updateMembers(new InventoryItem[] {bag.getItem(0, slot)}, null);
        PlayerState.getInstance().addGold(GameUtil.readIntCounted(in));
        if (paused && stage == 53) {
          enterScene(stage, (byte) 0);
        }
        break;
      }
      case 34325:
        // 0x8615: the server agrees the item's time has run out (1557); Inventory confirms (1567) and drops it
        Inventory.getInstance().confirmPending(in);
        break;
      case 33068:
        // 0x812C: the bag as the server has it; an open bag page shows it
        if (paused && stage == 6) {
          showItems();
        }
        break;
      case 34336: {
        // 0x8620 {u8 container, u8 slot, i32 0 or a text}: the use of a bag item, its effect or why not
        Inventory bag = Inventory.getInstance();
        // Java evaluates arguments left to right, so the container is read before the slot.
        InventoryItem item = bag.getItem(GameUtil.readByteCounted(in), GameUtil.readByteCounted(in));
        if (!refused(in)) {
          bag.applyEffect(item, in);
        }
        if (paused && stage == 6) {
          showItems();
        }
        break;
      }
      case 33824: {
        // 0x8420 {i32 0, i16 vitality, i16 strength, i16 endurance, i16 points left} or {i32 text}: a point spent
        if (refused(in)) {
          break;
        }
        PlayerState ps = PlayerState.getInstance();
        // The stream order is vitality, strength, endurance, which differs from the order of the
        // rows.
        ps.vitalityPoints = GameUtil.readShortCounted(in);
        ps.strengthPoints = GameUtil.readShortCounted(in);
        ps.endurancePoints = GameUtil.readShortCounted(in);
        ps.remainingPoints = GameUtil.readShortCounted(in);
        ps.recalculateStats(5);
        ScrollList list = (ScrollList) game.widgets.findByType((byte) 33);
        if (list != null) {
          String[] rows = attributeRows();
          for (int i = 0; i < rows.length; i++) {
            list.items[i] = rows[i];
          }
        }
        break;
      }
      case 33825: {
        // 0x8421 {i32 0 or a text}: the upgrade offer bought, or why not
        if (!refused(in)) {
          PlayerState.getInstance().buyItem(offer);
        }
        break;
      }
      case 33826: {
        // 0x8422 {i32 exp, i32 exp of the level, i16 level, i16 points, i32 gold}: exp given (a battle won); a higher
        // level brings the level-up notice
        PlayerState ps = PlayerState.getInstance();
        ps.exp = GameUtil.readIntCounted(in);
        ps.levelExp = GameUtil.readIntCounted(in);
        short level = GameUtil.readShortCounted(in);
        // The level is compared before it is overwritten, so only a rise sets the notice.
        if (level > ps.profile.level) {
          GameUtil.levelUpPending = true;
        }
        ps.profile.level = level;
        ps.remainingPoints = GameUtil.readShortCounted(in);
        ps.gold = GameUtil.readIntCounted(in);
        ps.updateSlotCount();
        ps.recalculateStats(7);
        ps.refreshOwned();
        game.worldScreen.updateGauges();
        break;
      }
      case 33063:
        // 0x8127: a player's data (275), which the view of that player shows; the world screen reads it into the
        // player's squad on the map, and leaves it here when the map holds none
        if (paused && stage == 7 && mode == 1) {
          // An empty answer leaves viewed null, and the view then shows only what the map knows.
          if (in.available() > 0) {
            viewed = new Actor((byte) 5);
            viewed.readState(in);
            viewed.readStatus(in);
          }
          enterScene(stage, mode);
        }
        break;
      case 33092:
        // the door let the player through (the world screen shows a refusal): the door choice closes
        if (stage == 40 && message == null) {
          close();
        }
        break;
      case 33802:
        // the online-time tier's reward (1034)
        PlayerState.getInstance().addGold(GameUtil.readIntCounted(in));
        break;
      case 33803: {
        // the timed card (1035): the seconds it still has by the server's clock, 0 when it has run out
        int left = GameUtil.readIntCounted(in);
        if (left > 0) {
          PlayerState.getInstance().startExtraTimer(left);
        }
        break;
      }
      case 33804:
        // the stamina recovered (1036)
        PlayerState.getInstance().adjustEnergy(true, GameUtil.readShortCounted(in));
        break;
      case 33805:
        // the answer to the code (1037): its text and the gold it gave
        GameUtil.addYellowMessage(GameUtil.getStringById(GameUtil.readIntCounted(in)));
        PlayerState.getInstance().addGold(GameUtil.readIntCounted(in));
        break;
    }
    // The chat and mail packets have their own switch, after the ones above.
    switch (id) {
      case 33537:
      case 33538:
      case 33539:
      case 33540:
      case 33541:
      case 33542:
        ChatScreen.loadEntry(id, in);
        break;
      case 33543: {
        // a mail {str title, str body, i16 flags, i32 time}: kept unread on top of the mailbox, and the notification
        String title = GameUtil.readStringCounted(in);
        // The title is kept so that an open mailbox can show it as its new top row.
        GameUtil.mailTitles = GameUtil.prependString(GameUtil.mailTitles, title);
        GameUtil.mailBodies = GameUtil.prependString(GameUtil.mailBodies, GameUtil.readStringCounted(in));
        GameUtil.mailFlags = GameUtil.prependShort(GameUtil.mailFlags, GameUtil.readShortCounted(in));
        GameUtil.mailTimes = GameUtil.prependInt(GameUtil.mailTimes, GameUtil.readIntCounted(in));
        GameUtil.mailRead = GameUtil.prependBoolean(GameUtil.mailRead, false);
        GameUtil.mailCount++;
        GameUtil.saveUserMail();
        ScrollList mailList = (ScrollList) game.widgets.findByType((byte) 93);
        if (mailList != null) {
          // Row 0 matches the prepended arrays.
          mailList.insertItem(title, 0);
        }
        game.addEntry(new PendingAction());
        break;
      }
    }
  }

  public final void showError(String text) {
    Form form = new Form(GameUtil.getStringById(55));
    form.append(text);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command back = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new CommandPairListener(this, ok, back));
    game.midlet.display.setCurrent(form);
  }

  public final void showMessage(String text) {
    Form form = new Form(GameUtil.getStringById(55));
    form.append(text);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command back = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new ScreenCloseListener(this, ok, back));
    game.midlet.display.setCurrent(form);
  }

  // the form for a 10-character code (NameInputListener)
  public final void showCodeForm() {
    Form form = new Form(GameUtil.getStringById(683));
    // The code is at most 10 characters long.
    TextField field = new TextField(GameUtil.getStringById(683), enteredText, 10, TextField.ANY);
    form.append(field);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command back = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new NameInputListener(this, ok, field, back));
    game.midlet.display.setCurrent(form);
  }

  // the register form: password, its repetition and the shown code (RegisterListener)
  public final void showRegisterForm() {
    Form form = new Form(GameUtil.getStringById(691));
    TextField password = new TextField(GameUtil.getStringById(692), enteredText, 16, TextField.PASSWORD);
    TextField again = new TextField(GameUtil.getStringById(693), repeatedPassword, 16, TextField.PASSWORD);
    // The label shows the code the player must type, up to 8 digits.
    TextField code = new TextField(GameUtil.getStringById(694) + " " + game.loginScreen.expectedCode, "", 8, TextField.NUMERIC);
    form.append(password);
    form.append(again);
    form.append(code);
    Command ok = new Command(GameUtil.getStringById(55), Command.OK, 0);
    Command back = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
    form.addCommand(ok);
    form.addCommand(back);
    form.setCommandListener(new RegisterListener(this, ok, password, again, code, back));
    game.midlet.display.setCurrent(form);
  }

  public final void showPage(byte page) {
    bagPage = page;
    dirty = true;
  }

  public final void showSubState(byte sub) {
    subState = sub;
    dirty = true;
  }

  // a player known on this map by name: their view
  public final void openPlayerByName(String name, int kind) {
    FollowerChain[] all = SquadManager.allSquads();
    for (int s = 0; s < all.length; s++) {
      for (int i = 0; i < all[s].followerCount; i++) {
        if (name.equals(all[s].followers[i].label)) {
          openPlayerView(all[s].followers[i].id, name);
          return;
        }
      }
    }
  }

  // another player's view (sub-screen 7, mode 1), back to the page it was opened from; 275 asks for its data
  public final void openPlayerView(int id, String name) {
    viewedId = id;
    viewedName = name;
    viewed = null;
    GameUtil.queryId = id;
    Network.send(275);
    // Back returns to the page only when the overlay was open; otherwise it returns to the world.
    if (paused) {
      pushBack(stage);
    }
    enterScene((byte) 7, (byte) 1);
  }

  public final void openPlayerAction(int id, String name) {
    targetId = id;
    targetName = name;
    restartScene((byte) 55);
  }

  // the item a chat line links (kind, then the stack's item id or the equipment's serial): its tooltip
  public final void showLinkedItem(byte kind, int id, boolean own) {
    InventoryItem item = null;
    // A stack is made fresh with a count of 1. Equipment is searched for by serial in the three
    // containers.
    if (kind == 5) {
      item = Inventory.createStack(id, 1);
    } else {
      Inventory bag = Inventory.getInstance();
      // The break leaves only the inner loop; the item != null test stops the outer one.
      for (int c = 0; c < 3 && item == null; c++) {
        for (int i = 0; i < Inventory.capacityOf(c); i++) {
          if (bag.getItem(c, i) != null && bag.getItem(c, i).isEquipment() && bag.getItem(c, i).getInstanceId() == id) {
            item = bag.getItem(c, i);
            break;
          }
        }
      }
    }
    if (item != null) {
      item.showSummary(24, 236, 192);
    }
    setTooltipItem(item);
  }

  // the bag page's grid of one container, 8 cells a row (the 4 worn items in one), where the layout puts the battle's
  private GridMenu itemGrid(int container) {
    int size = Inventory.capacityOf(container);
    // For example, 4 slots give 4 columns and 1 row, 73 wide. A 32-slot container gives 8 columns
    // and 4 rows, 149 × 73.
    int cols = size == 4 ? 4 : 8;
    int[] rect = uiLayout.getFrameRect(12, 0, null);
    return new GridMenu((byte) 61, cols * 19 - 3, size / cols * 19 - 3, rect[0] + 8, rect[1] + 4, 20, cols, size / cols, 0,
        0, 16, 16, 3, new short[] {0, 0, 0, 0, 0}, true, true);
  }

  // the bag page's grid filled from its container as it is now, and the tooltip of the item under the cursor
  private InventoryItem showItems() {
    Inventory bag = Inventory.getInstance();
    GridMenu grid = (GridMenu) game.widgets.findByType((byte) 61);
    for (int i = 0; i < Inventory.capacityOf(bagPage); i++) {
      // Empty and partial slots are drawn as empty cells.
      grid.setItem(i, bag.isEmpty(bagPage, i) || bag.isPartial(bagPage, i) ? null : bag.getItem(bagPage, i));
    }
    InventoryItem item = grid.getCurrentItem();
    if (item != null) {
      item.showSummary(24, 236, 192);
    }
    setTooltipItem(item);
    return item;
  }

  // what can be done with an item of the bag page: a stack is used, equipment of kinds 0-3 worn, and both stored;
  // a stored item is taken out, a worn one taken off
  private int[] itemActions(InventoryItem item) {
    switch (bagPage) {
      case 1:
        return new int[] {21, 19};
      case 2:
        return new int[] {14, 19};
    }
    // Kind 5 is a stack, which is used (2). Kinds 0-3 are worn (13). Anything else can only be
    // stored.
    if (item.kind == 5 || item.kind <= 3) {
      return new int[] {item.kind == 5 ? 2 : 13, 20, 19};
    }
    return new int[] {20, 19};
  }

  // an action of the bag page on the item in that slot: a use waits for the server's 0x8620; a move is done here and
  // told to the server (0x0621); the stats follow what is worn
  private void bagAction(int action, int slot) {
    Inventory bag = Inventory.getInstance();
    // 13 wears into container 2, 20 stores into container 1, and 14 and 21 go back to the bag (0).
    int to = action == 13 ? 2 : action == 20 ? 1 : 0;
    // A worn item's slot is its kind, so kinds 0-3 fill the four worn cells.
    int toSlot = action == 13 ? bag.getItem(0, slot).kind : bag.findEmptySlot(to);
    itemPlace = new int[] {bagPage, slot, to, toSlot};
    switch (action) {
      case 2:
        // A use changes nothing here; the stats follow the answer (0x8620).
        Network.send(1568);
        return;
      case 13:
        bag.useSlot(0, slot);
        break;
      case 14:
      case 20:
      case 21:
        // A negative slot means the target container is full.
        if (toSlot < 0) {
          show(GameUtil.getStringById(768), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
          return;
        }
        if (action == 14) {
          bag.unequip(slot);
        } else {
          bag.swapSlots(bagPage, slot, to, toSlot);
        }
        break;
      default:
        return;
    }
    // The stats are recomputed before the move is told to the server.
    PlayerState.getInstance().recalculateStats(1);
    Network.send(1569);
    showItems();
  }

  // "text: value"
  private static String row(int text, int value) {
    return new StringBuffer().append(GameUtil.getStringById(text)).append(": ").append(value).toString();
  }

  // an answer's i32: 0, or the text of why not, which is shown; true for the latter
  private boolean refused(DataInputStream in) throws IOException {
    int result = GameUtil.readIntCounted(in);
    // A non-zero result is the id of the text to show.
    if (result != 0) {
      show(GameUtil.getStringById(result), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }
    return result != 0;
  }

  // a list of rows of that type in the panel
  private static ScrollList scrollList(String[] rows, byte type) {
    return new ScrollList(rows, type, 176, 204, 0, 0, 20, new short[] {0, 0, 0, 0, 0}, 25, 1, 5, 5,
        GameCanvas.fontHeight + 2, 1);
  }

  // the character page: name, level, exp, gold, life, attack, defence, the three attributes, then the rows that open
  // the attribute points and the upgrade slots
  private String[] characterRows() {
    PlayerState ps = PlayerState.getInstance();
    return new String[] {GameUtil.player.label, row(31, ps.getPlayerLevel()),
        new StringBuffer().append(row(767, ps.exp)).append('/').append(ps.levelExp).toString(), row(764, ps.gold),
        new StringBuffer().append(row(21, ps.hp)).append('/').append(ps.getComputedStat(11)).toString(),
        new StringBuffer().append(row(23, ps.energy)).append('/').append(ps.maxValue).toString(),
        row(18, ps.getComputedStat(8)), row(22, ps.getComputedStat(12)), row(34, ps.strengthPoints), row(35, ps.endurancePoints),
        row(36, ps.vitalityPoints), new StringBuffer().append(row(769, ps.winCount)).append('/').append(ps.lossCount).append('/')
            .append(ps.drawCount).append(" (").append(ps.winRate / 100).append("%)").toString(),
        GameUtil.getStringById(334), GameUtil.getStringById(280)};
  }

  // another player's page: what the squads on the map or 0x8127 tell of it, else its name
  private String[] playerRows() {
    FollowerChain squad = SquadManager.findSquadContaining(viewedId);
    Actor a = squad == null ? null : SquadManager.findMember(squad.getOwnerId(), viewedId);
    for (int i = 0; a == null && i < GameUtil.pendingCount; i++) {
      // the squads away from the screen
      a = SquadManager.findMember(GameUtil.followerChains[i].getOwnerId(), viewedId);
    }
    a = a == null ? viewed : a;
    if (a == null) {
      return new String[] {viewedName};
    }
    // grade indexes rankNames.
    return new String[] {a.label, row(31, a.level), GameUtil.rankNames[a.grade], a.title};
  }

  // an attribute and the stat it gives: strength attack, endurance defence, vitality life
  private String[] attributeRows() {
    PlayerState ps = PlayerState.getInstance();
    return new String[] {new StringBuffer().append(row(34, ps.strengthPoints)).append("  ").append(row(18, ps.getComputedStat(8))).toString(),
        new StringBuffer().append(row(35, ps.endurancePoints)).append("  ").append(row(22, ps.getComputedStat(12))).toString(),
        new StringBuffer().append(row(36, ps.vitalityPoints)).append("  ").append(row(21, ps.getComputedStat(11))).toString()};
  }

  // the six offers of the upgrade slots' shop: name, what it gives, price
  private String[] offerRows() {
    String[] rows = new String[6];
    for (int i = 0; i < rows.length; i++) {
      UpgradeEntry e = PlayerState.getInstance().getShopItem(i);
      rows[i] = new StringBuffer().append(e.getName()).append(": ").append(e.getDescription()).append("  ")
          .append(e.getPrice()).toString();
    }
    return rows;
  }

  public final void setTooltipItem(InventoryItem item) {
    tooltipItem = item;
  }
}
