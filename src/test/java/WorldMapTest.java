import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
  // issue 12: two players on one map see each other move; a wall stops; key 0 shows the world map
  @Test
  public void walkTheWorldMapAndSeeTheOthers() throws Exception {
    GameHarness.boot();
    final Bot bob = Bot.enter("bob", "pw", "Bob");
    GameHarness.enterWorld("alice", "pw", "Alice");
    final FollowerChain bobs = SquadManager.find(bob.id);
    assertNotNull("bob is on alice's map", bobs);
    assertEquals(120, bobs.owner.posX >> 7);

    // bob walks: alice sees him go there
    bob.send(259, new GameServer.Out().u8(1).i16(160).i16(479).toByteArray());
    bob.send(259, new GameServer.Out().u8(1).i16(170).i16(479).toByteArray());
    GameHarness.waitUntil("bob at x 160", new GameHarness.Condition() {
      public boolean holds() {
        return bobs.owner.posX >> 7 == 160;
      }
    }, 10000);

    // a squad she does not know (its arrival missed) is asked for (275, 274) when it moves
    synchronized (GameHarness.canvas) {
      SquadManager.removeById(bob.id);
    }
    bob.send(259, new GameServer.Out().u8(1).i16(180).i16(479).toByteArray());
    GameHarness.waitUntil("bob known again", new GameHarness.Condition() {
      public boolean holds() {
        FollowerChain c = SquadManager.find(bob.id);
        return "Bob".equals(c.owner.label) && ((Actor) c.owner).loaded;
      }
    }, 10000);

    // alice walks right and jumps: bob gets her moves, the last one where she landed
    bob.clear();
    int x0 = GameUtil.player.posX >> 7;
    GameHarness.hold(GameHarness.KEY_RIGHT, 1500);
    GameServer.In walk = Bot.in(bob.waitFor(0x8123));
    walk.i16();
    assertEquals(GameUtil.player.id, walk.i32());
    walk.u8();
    assertEquals(1, walk.u8());
    GameHarness.press(GameHarness.KEY_UP);
    GameServer.In m;
    do {
      m = Bot.in(bob.waitFor(0x8123));
      m.i16();
      m.i32();
      m.u8();
    } while (m.u8() != 2);
    int x = m.i16();
    assertTrue(x > x0);
    assertEquals(GameUtil.player.posX >> 7, x);
    assertEquals(479, m.i16());

    // walking left into the wall of column 0 stops there
    GameHarness.hold(GameHarness.KEY_LEFT, 8000);
    int stop = GameUtil.player.posX >> 7;
    GameHarness.hold(GameHarness.KEY_LEFT, 1000);
    assertEquals(stop, GameUtil.player.posX >> 7);
    assertTrue("stopped at " + stop, stop >= 16 && stop < 40);

    // key 0: the world map overview, and back to the world
    GameHarness.press('0');
    assertTrue(GameScreen.paused);
    assertEquals(4, GameHarness.canvas.battleScreen.stage);
    assertNotNull(GameUtil.worldMap);
    int node = GameHarness.canvas.worldScreen.currentIndex;
    GameHarness.press(GameHarness.KEY_RIGHT);
    assertEquals(GameUtil.gridLinks[node][1], GameHarness.canvas.worldScreen.currentIndex);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertFalse(GameScreen.paused);
    assertNull(GameUtil.worldMap);
    assertTrue(GameHarness.inWorld());
  }
}
