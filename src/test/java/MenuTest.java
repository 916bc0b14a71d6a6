import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
  // the restarted program, at its login screen: the setting it has loaded
  public static class Setting implements GameHarness.Report {
    public String value() {
      return String.valueOf(GameUtil.actionSettings[2]);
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

  // the rows of a frame where the player's name is drawn
  static int[] nameRows(GameCanvas canvas) {
    Image frame = Image.createImage(240, 320);
    canvas.paint(frame.getGraphics());
    int[] rows = new int[240 * 5];
    frame.getRGB(rows, 0, 240, 0, GameUtil.player.screenY, 240, 5);
    return rows;
  }

  @Test
  public void menuSettingsLogOutAndExit() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("alice", "secret", "Alice");
    GameHarness.waitUntil("the messages gone", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.messageTexts.size() == 0;
      }
    }, 20000);
    int[] named = nameRows(canvas);

    // the left soft key opens the menu; its sixth entry the settings; fire gives the third its next value
    GameHarness.press(GameHarness.SOFT_LEFT);
    assertTrue(GameScreen.paused);
    assertEquals(5, canvas.battleScreen.stage);
    for (int i = 0; i < 5; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(9, canvas.battleScreen.stage);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(1, GameUtil.actionSettings[2]);
    assertEquals(GameUtil.settingSummary(2), ((ScrollList) canvas.inventory.getSelected()).items[2]);
    // back to the menu, back to the world: the player's name is drawn as its level only
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertEquals(5, canvas.battleScreen.stage);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertFalse(GameScreen.paused);
    assertFalse(Arrays.equals(named, nameRows(canvas)));
    // kept after a restart
    assertEquals("1", GameHarness.restart(Setting.class));

    // log out: the server lets the character go, the login screen shows
    GameHarness.press(GameHarness.SOFT_LEFT);
    for (int i = 0; i < 7; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the login screen", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == canvas.newGameScreen && canvas.newGameScreen.state == 0;
      }
    }, 10000);
    assertFalse(GameScreen.paused);
    assertNull(GameHarness.server.players.get(GameUtil.player.id).session);
    // and in again, the player's state read whole
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.submitForm(new String[] {"alice", "secret"});
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("the world again", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
    assertNotNull(PlayerState.getInstance().getShopItem(0));

    // exit ends the program
    assertNull(GameHarness.restart(Exit.class));
    assertEquals(0, GameHarness.exitCode);
  }
}
