import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class BagTest {
  @Test
  public void lookUseEquipUnequipStoreAndAnItemThatRunsOut() throws Exception {
    // boot and enterWorld run before the fetches below, so the server's player, the bag and the
    // player state all belong to the character just made.
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("dora", "secret", "Dora");
    final GameServer server = GameHarness.server;
    final GameServer.Player me = server.players.get(GameUtil.player.id);
    final Inventory bag = Inventory.getInstance();
    PlayerState ps = PlayerState.getInstance();

    // the bag from the main menu; the new character's items: 3 small potions, 2 power pills, a power charm
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(6, canvas.gameScreen.stage);
    GameHarness.press(GameHarness.KEY_RIGHT);
    // one step right from the first slot rests on the pills; the tooltip's first line is the name,
    // two spaces, string 106, the count and a comma.
    assertEquals("Power Pill  " + GameUtil.getStringById(106) + ":2,", tooltip());

    // use a pill: one buff counter up, one pill less, here and on the server
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the pill's effect", new GameHarness.Condition() {
      public boolean holds() {
        // the buff counter reaching 10 marks the pill applied; the charge and server checks below
        // only hold after it.
        return GameUtil.dataBytes[0] == 10;
      }
    }, 10000);
    assertEquals(1, bag.getItem(0, 1).getCharge());
    assertEquals(1, GameServer.item(me, 0, 1).count);
    assertEquals(10, me.dataBytes[0]);

    // wear the charm: the attack goes up by its 10; take it off from the worn items (#): back down
    int attack = ps.getComputedStat(8);
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(attack + 10, ps.getComputedStat(8));
    assertNull(bag.getItem(0, 2));
    // the client's bag changes at once; the server's copy is checked only after a pause for its
    // message to arrive.
    Thread.sleep(500);
    assertEquals(6, GameServer.item(me, 2, 2).templateId);
    GameHarness.press(GameHarness.POUND);
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(attack, ps.getComputedStat(8));
    assertNull(bag.getItem(2, 2));
    Thread.sleep(500);
    assertEquals(6, GameServer.item(me, 0, 2).templateId);

    // the potions to the storage (back to the bag with *, its second action) and out of it again (* once more)
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertTrue(bag.isEmpty(0, 0));
    assertEquals(3, bag.getItem(1, 0).getCharge());
    Thread.sleep(500);
    assertEquals(1, GameServer.item(me, 1, 0).templateId);
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertTrue(bag.isEmpty(1, 0));
    assertEquals(3, bag.getItem(0, 0).getCharge());
    Thread.sleep(500);
    assertNull(GameServer.item(me, 1, 0));
    assertEquals(1, GameServer.item(me, 0, 0).templateId);

    // a hat that lasts 4 s, worn: while its time runs nothing claims it; then it is gone, here and on the server
    synchronized (server) {
      GameServer.Item hat = server.newItem(4, 3, 1);
      // the steps up to the 1.5 s wait below must fit inside these 4 s, or the hat is gone before
      // the checks at the end.
      hat.expires = System.currentTimeMillis() + 4000;
      // the hat is made, given its expiry and handed over under the server's lock, so it is never
      // given without one.
      server.give(me, hat);
    }
    GameHarness.waitUntil("the hat", new GameHarness.Condition() {
      public boolean holds() {
        return !bag.isEmpty(0, 3);
      }
    }, 10000);
    GameHarness.press(GameHarness.POUND);
    // the hat lies in the fourth slot (0, 3) of the bag.
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.KEY_RIGHT);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(3, bag.getItem(2, 0).getTemplateId());
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertTrue(GameHarness.inWorld() && !GameScreen.paused);
    Thread.sleep(1500);
    // after 1.5 s with the world running, nothing has queued the worn hat.
    assertEquals(0, bag.pendingItems.size());
    assertEquals(3, bag.getItem(2, 0).getTemplateId());
    GameHarness.waitUntil("the hat gone", new GameHarness.Condition() {
      public boolean holds() {
        // both the worn slot here and the server's copy must empty; checking only one would pass
        // before the other caught up.
        return bag.getItem(2, 0) == null && GameServer.item(me, 2, 0) == null;
      }
    }, 10000);
  }

  // the first line of the tooltip shown
  private static String tooltip() throws Exception {
    // this reads TextPanel's private field "lines" by name, so renaming that field breaks this
    // helper.
    Field lines = TextPanel.class.getDeclaredField("lines");
    lines.setAccessible(true);
    return ((String[]) lines.get(GameUtil.infoPanel))[0];
  }
}
