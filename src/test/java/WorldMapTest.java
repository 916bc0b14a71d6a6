import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
  // two players on one map see each other move and stop; a wall stops; key 0 shows the world map
  @Test
  public void walkTheWorldMapAndSeeTheOthers() throws Exception {
    GameHarness.boot();
    final Bot bob = Bot.enter("bob", "pw", "Bob");
    GameHarness.enterWorld("alice", "pw", "Alice");
    final FollowerChain bobs = SquadManager.find(bob.id);
    assertNotNull("bob is on alice's map", bobs);
    // posX holds pixels times 128, so the shift by 7 gives the pixel that START_X names.
    assertEquals(GameServer.START_X, bobs.owner.posX >> 7);

    // bob walks: alice sees him go there
    bob.send(GameServer.MOVE, new GameServer.Out().u8(1).i16(160).i16(479).toByteArray());
    bob.send(GameServer.MOVE, new GameServer.Out().u8(1).i16(170).i16(479).toByteArray());
    GameHarness.waitUntil("bob at x 160", new GameHarness.Condition() {
      public boolean holds() {
        return bobs.owner.posX >> 7 == 160;
      }
    }, 10000);
    // he stops: she sees him where he stopped
    bob.send(GameServer.MOVE, new GameServer.Out().u8(12).i16(170).i16(479).toByteArray());
    GameHarness.waitUntil("bob at x 170", new GameHarness.Condition() {
      public boolean holds() {
        return bobs.owner.posX >> 7 == 170;
      }
    }, 10000);

    // a squad she does not know (its arrival missed) is asked for (275, 274) when it moves
    synchronized (GameHarness.canvas) {
      SquadManager.removeById(bob.id);
    }
    bob.send(GameServer.MOVE, new GameServer.Out().u8(1).i16(180).i16(479).toByteArray());
    GameHarness.waitUntil("bob known again", new GameHarness.Condition() {
      public boolean holds() {
        FollowerChain c = SquadManager.find(bob.id);
        return "Bob".equals(c.owner.label) && c.owner.loaded;
      }
    }, 10000);

    // alice walks right and stops: bob gets her moves, the last one a stop (12) where she stands; she jumps in
    // place: the take-off (1) and the landing (2) where she stands
    bob.clear();
    int x0 = GameUtil.player.posX >> 7;
    GameHarness.hold(GameHarness.KEY_RIGHT, 1500);
    int x = GameUtil.player.posX >> 7;
    assertTrue(x > x0);
    // bob's earlier moves were cleared, and the moves sent while she walks are skipped; the stop
    // carries where she stands.
    assertEquals(x, nextMove(bob, 12).i16());
    GameHarness.press(GameHarness.KEY_UP);
    assertEquals(x, nextMove(bob, 1).i16());
    GameServer.In landed = nextMove(bob, 2);
    assertEquals(x, landed.i16());
    // After x comes y: she lands at 479, the start height, as she jumped in place.
    assertEquals(479, landed.i16());

    // walking left into the wall of column 0 stops there
    GameHarness.hold(GameHarness.KEY_LEFT, 8000);
    int stop = GameUtil.player.posX >> 7;
    // Another second against the wall must not move her: the wall, not the time held, stopped her.
    GameHarness.hold(GameHarness.KEY_LEFT, 1000);
    assertEquals(stop, GameUtil.player.posX >> 7);
    assertTrue("stopped at " + stop, stop >= 16 && stop < 40);

    // key 0: the world map overview, and back to the world
    GameHarness.press('0');
    assertTrue(GameScreen.paused);
    assertEquals(4, GameHarness.canvas.gameScreen.stage);
    assertNotNull(GameUtil.worldMap);
    int node = GameHarness.canvas.worldScreen.currentIndex;
    GameHarness.press(GameHarness.KEY_RIGHT);
    // KEY_RIGHT selects the node's link of index 1.
    assertEquals(GameUtil.gridLinks[node][1], GameHarness.canvas.worldScreen.currentIndex);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertFalse(GameScreen.paused);
    assertNull(GameUtil.worldMap);
    assertTrue(GameHarness.inWorld());
  }

  // the next move of alice's squad that bob gets with that command, read up to its x
  static GameServer.In nextMove(Bot bob, int cmd) throws java.io.IOException {
    GameServer.In m;
    do {
      // Each move reads as i16 count, i32 owner (alice's here), u8 count, then u8 command; x and y
      // follow, and x is left for the caller.
      m = Bot.in(bob.waitFor(GameServer.MOVES));
      m.i16();
      assertEquals(GameUtil.player.id, m.i32());
      m.u8();
    } while (m.u8() != cmd);
    return m;
  }
}
