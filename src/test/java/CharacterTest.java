import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharacterTest {
  @Test
  public void levelUpNoticePointsUpgradesAndAnotherPlayersInfo() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("erin", "secret", "Erin");
    Bot finn = Bot.enter("finn", "pw", "Finn");
    final GameServer server = GameHarness.server;
    final GameServer.Player me = server.players.get(GameUtil.player.id);
    final GameScreen screen = canvas.gameScreen;
    final PlayerState ps = PlayerState.getInstance();

    // 50 exp short of level 10, 475 gold: the Shopkeeper's task (bring 2 small potions) gives 50 exp and 30 gold
    synchronized (server) {
      // Changed under the server's lock, so the server's own thread never reads a half-set player.
      me.level = 9;
      me.exp = GameServer.expNext(9) - 50;
      me.gold = 475;
    }
    // posX counts 1/128 px, so shifting by 7 gives the pixels walkTo takes.
    GameHarness.walkTo(EntityManager.getInstance().buildings[1].posX >> 7);
    for (int i = 0; i < 4; i++) {
      GameHarness.press(GameHarness.KEY_FIRE);
    }
    GameHarness.waitUntil("the task taken", new GameHarness.Condition() {
      public boolean holds() {
        return PartyManager.getInstance().size() == 1 && screen.stage == 51;
      }
    }, 10000);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the level-up notice", new GameHarness.Condition() {
      public boolean holds() {
        return GameScreen.paused && screen.stage == 50;
      }
    }, 20000);
    assertEquals(10, ps.getPlayerLevel());
    assertEquals(5, ps.remainingPoints);
    GameHarness.press(GameHarness.KEY_FIRE);
    // Each right soft key closes one page. The cap of 5 stops a page that never closes from
    // looping forever.
    for (int i = 0; i < 5 && GameScreen.paused; i++) {
      GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    // a point on strength (# in the world): attack up by 2
    int attack = ps.getComputedStat(8);
    GameHarness.press(GameHarness.POUND);
    assertEquals(33, screen.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the point", new GameHarness.Condition() {
      public boolean holds() {
        return ps.strengthPoints == 1;
      }
    }, 10000);
    assertEquals(attack + 2, ps.getComputedStat(8));
    assertEquals(4, ps.remainingPoints);
    GameHarness.press(GameHarness.SOFT_RIGHT);

    // the character page (menu), its last row: the upgrade slots; Attack I for 400 gold: attack up by 5
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(7, screen.stage);
    for (int i = 0; i < 13; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(63, screen.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the upgrade", new GameHarness.Condition() {
      public boolean holds() {
        // 475 + 30 from the task - 400 for Attack I = 105.
        return ps.gold == 105;
      }
    }, 10000);
    // 2 from the strength point plus 5 from Attack I.
    assertEquals(attack + 7, ps.getComputedStat(8));
    // the next offer is refused without the gold
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.frames(3);
    assertTrue(GameHarness.shows(GameUtil.getStringById(GameServer.TEXT_NO_GOLD), 120, 120, 0x6f3b03, 17));
    // Still 105, so the refused offer took nothing.
    assertEquals(105, ps.gold);
    // a slot's highlight (UpgradeEntry.draw) draws the frame asked where asked, and keeps the pictures it can't read
    // again: the frame draws once more
    Sprite module = new Sprite("ui_module.spk", false);
    PixelImage onto = new PixelImage(40, 40, 0);
    module.releaseFrame(onto.getGraphics(), 20, 20, 15);
    assertEquals(0xfadc00, BattleTest.rgb(onto, 20, 20));
    module.drawFrame(onto.getGraphics(), 10, 10, 15);
    assertEquals(0xfadc00, BattleTest.rgb(onto, 5, 5));

    // Finn's info through his line in the chat (the pages closed, the right soft key): his name's menu, View player
    GameHarness.press(GameHarness.KEY_FIRE);
    for (int i = 0; i < 4; i++) {
      GameHarness.press(GameHarness.SOFT_RIGHT);
    }
    // Finn's world line gives the chat a line to select. The sleep lets it arrive before the keys.
    finn.send(GameServer.CHAT_WORLD, new GameServer.Out().str("Hello").i32(0).toByteArray());
    Thread.sleep(1000);
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(7, screen.stage);
    assertEquals(1, screen.mode);
    GameHarness.frames(5);
    ScrollList rows = (ScrollList) canvas.widgets.findByType((byte) 7);
    assertEquals("Finn", rows.items[0]);
    assertEquals(GameUtil.getStringById(31) + ": 1", rows.items[1]);
  }
}
