import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
  // the restarted program, at its login screen: the setting it has loaded
  public static class Setting implements GameHarness.Report {
    public String value() {
      // "1" once the earlier fire has moved the third setting on.
      return String.valueOf(GameUtil.settingChoices[2]);
    }
  }

  // the restarted program: into the world as another player, Exit from the menu; it reports only if it lives on
  public static class Exit implements GameHarness.Report {
    public String value() throws Exception {
      GameHarness.enterWorld("bob", "pw", "Bob");
      GameHarness.press(GameHarness.SOFT_LEFT);
      for (int i = 0; i < 8; i++) {
        GameHarness.press(GameHarness.KEY_DOWN);
      }
      GameHarness.press(GameHarness.KEY_FIRE);
      Thread.sleep(10000);
      return "still running";
    }
  }

  // whether a frame shows the text over the player as Actor draws its label: white, centred on the player
  static boolean showsLabel(GameCanvas canvas, String text) {
    // the frame is painted off screen at the 240 x 320 size the reference uses.
    Image frame = Image.createImage(240, 320);
    canvas.paint(frame.getGraphics());
    Image drawn = Image.createImage(240, 320);
    Graphics g = drawn.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setFont(GameCanvas.defaultFont);
    g.setColor(0xffffff);
    // anchor 17 is Graphics.HCENTER | Graphics.TOP: centred on screenX, top at screenY.
    g.drawString(text, GameUtil.player.screenX, GameUtil.player.screenY, 17);
    int[] want = new int[240 * 320];
    int[] seen = new int[240 * 320];
    drawn.getRGB(want, 0, 240, 0, 0, 240, 320);
    frame.getRGB(seen, 0, 240, 0, 0, 240, 320);
    for (int i = 0; i < want.length; i++) {
      // only the reference's white pixels must be white in the frame; extra white there does not
      // fail it. The low 24 bits are compared, so alpha is ignored.
      if ((want[i] & 0xffffff) == 0xffffff && (seen[i] & 0xffffff) != 0xffffff) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void menuSettingsLogOutAndExit() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("alice", "secret", "Alice");
    // the label is checked only once the message texts are gone.
    GameHarness.waitUntil("the messages gone", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.messageTexts.size() == 0;
      }
    }, 20000);
    String level = " Lv" + GameUtil.player.level;
    assertTrue(showsLabel(canvas, GameUtil.player.label + level));

    // a widget stack with dialogs opened over one another, six deep, then closed; its first chosen once it is empty,
    // and a type it does not hold: nothing is chosen
    ObjectList stack = new ObjectList();
    // markLast after each add selects the newest, so six dialogs leave index 5 selected.
    for (int i = 0; i < 6; i++) {
      stack.add(new Widget());
      stack.markLast();
    }
    assertEquals(5, stack.getSelectedIndex());
    for (int i = 0; i < 6; i++) {
      stack.removeSelected();
    }
    assertEquals(0, stack.size());
    // selectFirst on an empty stack, then one widget; a type it does not hold leaves the selection
    // at 0.
    stack.selectFirst();
    stack.add(new Widget());
    stack.selectByType((byte) 99);
    assertEquals(0, stack.getSelectedIndex());

    // the left soft key opens the menu; its sixth entry the settings; fire gives the third its next value
    GameHarness.press(GameHarness.SOFT_LEFT);
    assertTrue(GameScreen.paused);
    assertEquals(5, canvas.gameScreen.stage);
    // five downs from the first entry reach the sixth, settings (stage 9).
    for (int i = 0; i < 5; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(9, canvas.gameScreen.stage);
    // two downs to the third setting, index 2; fire moves it to 1.
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(1, GameUtil.settingChoices[2]);
    // the row shown is rebuilt from settingSummary(2), so it matches the new choice.
    assertEquals(GameUtil.settingSummary(2), ((ScrollList) canvas.widgets.getSelected()).items[2]);
    // back to the menu, back to the world: the player's name is drawn as its level only
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertEquals(5, canvas.gameScreen.stage);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertFalse(GameScreen.paused);
    assertTrue(showsLabel(canvas, level));
    assertFalse(showsLabel(canvas, GameUtil.player.label + level));
    // kept after a restart
    assertEquals("1", GameHarness.restart(Setting.class));

    // log out: the server lets the character go, the login screen shows
    GameHarness.press(GameHarness.SOFT_LEFT);
    // seven downs reach the eighth entry, log out.
    for (int i = 0; i < 7; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the login screen", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == canvas.loginScreen && canvas.loginScreen.state == 0;
      }
    }, 10000);
    // logging out clears paused as well.
    assertFalse(GameScreen.paused);
    // and in again, the player's state read whole
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.submitForm(new String[] {"alice", "secret"});
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("the world again", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
    // a shop item is present only if the player's state was read again in full.
    assertNotNull(PlayerState.getInstance().getShopItem(0));

    // exit ends the program
    assertNull(GameHarness.restart(Exit.class));
    assertEquals(0, GameHarness.exitCode);
  }
}
