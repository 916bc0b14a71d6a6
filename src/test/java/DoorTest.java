import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class DoorTest {
  // a door too high for the player refuses with its message, bob standing beside it; door 1 takes her to
  // map 2, where bob is
  @Test
  public void goThroughADoorToAnotherMap() throws Exception {
    GameHarness.boot();
    // The server's own thread reads its monster table, so the table is changed under its lock.
    synchronized (GameHarness.server) {
      // no monster on the way to the doors
      GameHarness.server.monsters(1).put(2, true);
      GameHarness.server.monsters(1).put(3, true);
    }
    Bot bob = Bot.enter("bob", "pw", "Bob");
    // 744, 479 is beside door 3, past the 736 the player must reach.
    bob.send(GameServer.MOVE, new GameServer.Out().u8(12).i16(744).i16(479).toByteArray());
    GameHarness.enterWorld("alice", "pw", "Alice");
    final GameScreen overlay = GameHarness.canvas.gameScreen;
    // message is private, so the refusal's text is read by reflection.
    Field message = GameScreen.class.getDeclaredField("message");
    message.setAccessible(true);

    // to the right wall, at door 3 (to map 3, level 5), bob beside it: the door goes first; refused with text 215
    GameHarness.hold(GameHarness.KEY_RIGHT, 34000);
    assertTrue(GameUtil.player.posX >> 7 > 736);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(40, overlay.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the refusal", new GameHarness.Condition() {
      public boolean holds() {
        return GameScreen.popupOpen;
      }
    }, 5000);
    assertEquals(GameUtil.getStringById(GameServer.TEXT_CANNOT_GO), message.get(overlay));
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertFalse(GameScreen.paused);
    assertEquals(1, GameMap.currentMapId);

    // back to door 1 (to map 2): through it, at door 2 of map 2, with bob
    bob.send(GameServer.PORTAL, new GameServer.Out().i32(1).i32(0).toByteArray());
    bob.waitFor(GameServer.PORTAL_RESULT);
    GameHarness.hold(GameHarness.KEY_LEFT, 1400);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("map 2", new GameHarness.Condition() {
      public boolean holds() {
        return GameMap.currentMapId == 2 && GameHarness.inWorld();
      }
    }, 15000);
    assertFalse(GameScreen.paused);
    // Door 2 of map 2 stands at 72, 479 (px).
    assertEquals(72, GameUtil.player.posX >> 7);
    assertEquals(479, GameUtil.player.posY >> 7);
    assertNotNull(SquadManager.find(bob.id));
    // Bob learns of her arrival by her id.
    GameServer.In seen = Bot.in(bob.waitFor(GameServer.NEWCOMER));
    assertEquals(GameUtil.player.id, seen.i32());
  }
}
