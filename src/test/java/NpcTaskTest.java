import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcTaskTest {
  // talk to the Elder and take its task (the badge over it changes); six tasks held, a seventh refused;
  // the slimes it names beaten, the arrow shows the way back; the task handed in for its reward
  @Test
  public void takeFollowAndHandInATask() throws Exception {
    GameHarness.boot();
    // a character past its first online tier: no tier's reward falls within the test
    GameHarness.server.startPlaySeconds = 300;
    GameHarness.enterWorld("alice", "pw", "Alice");
    final GameScreen menu = GameHarness.canvas.gameScreen;
    final PartyManager log = PartyManager.getInstance();
    Building elder = EntityManager.getInstance().buildings[0];
    Building shopkeeper = EntityManager.getInstance().buildings[1];
    assertEquals("Elder", elder.label);
    assertEquals("a task to give", 1, elder.getBadgeType());

    // fire next to the Elder: its menu; Tasks, the first one (Slime trouble), take it
    GameHarness.walkTo(elder.posX >> 7);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(21, menu.stage);
    assertEquals(elder, menu.npc);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(52, menu.stage);
    takeTask(1);
    final Card slimes = log.toArray()[0];
    // the Elder's first task has record id 1.
    assertEquals(1, slimes.record.getRecordId());
    assertEquals("a task under way", 2, elder.getBadgeType());

    // five more (the tasks held head the list); the Shopkeeper's would be a seventh: refused
    for (int i = 1; i < 6; i++) {
      for (int j = 0; j < i; j++) {
        GameHarness.press(GameHarness.KEY_DOWN);
      }
      GameHarness.press(GameHarness.KEY_FIRE);
      takeTask(i + 1);
    }
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.walkTo(shopkeeper.posX >> 7);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    // the tasks-full text is drawn in its dialog at 120, 120.
    assertTrue(GameHarness.shows(GameUtil.getStringById(GameServer.TEXT_TASKS_FULL), 120, 120, 0x6f3b03, 17));
    assertEquals(6, log.size());
    GameHarness.press(GameHarness.KEY_FIRE);
    // three soft rights close the dialog, the NPC's list and its menu, back to the world.
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.SOFT_RIGHT);
    }
    assertFalse(GameScreen.paused);

    // three slimes beaten in battle: done; the badge, and the arrow to the Elder, which goes once the player is there
    for (int i = 0; i < 3; i++) {
      walk(-1);
    }
    // (the map, loaded again after each battle, has its Elder anew)
    GameHarness.waitUntil("the task done", new GameHarness.Condition() {
      public boolean holds() {
        return slimes.getStatus() == 3 && EntityManager.getInstance().buildings[0].getBadgeType() == 3;
      }
    }, 10000);
    // the map was loaded anew, so the Elder is read again rather than kept from before.
    elder = EntityManager.getInstance().buildings[0];
    assertTrue(GameUtil.layoutReady);
    // the arrow points at focusX, the Elder's x.
    assertEquals(elder.posX >> 7, GameUtil.focusX);
    // stops within 8 units of the Elder.
    walk(elder.posX >> 7);
    GameHarness.waitUntil("the arrow gone", new GameHarness.Condition() {
      public boolean holds() {
        return !GameUtil.layoutReady;
      }
    }, 5000);

    // hand it in: it leaves the log as done, its 50 gold paid
    final int gold = PlayerState.getInstance().gold;
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(52, menu.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the task handed in", new GameHarness.Condition() {
      public boolean holds() {
        return log.size() == 5;
      }
    }, 10000);
    // flag 1 marks task 1 handed in.
    assertTrue(log.isFlagSet(1));
    assertEquals(gold + 50, PlayerState.getInstance().gold);
  }

  // fire on the task shown takes it: the log holds n tasks, the NPC's list shows again
  private static void takeTask(final int n) throws Exception {
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("task " + n + " taken", new GameHarness.Condition() {
      public boolean holds() {
        return PartyManager.getInstance().size() == n && GameHarness.canvas.gameScreen.stage == 51;
      }
    }, 10000);
  }

  // walks at the slime of the map (monster slot 2), wherever it wanders, until they meet and the battle is won, or
  // to x (when not -1); a monster met on the way is beaten too (the slime stands in its slot again after a battle,
  // maybe between the player and x). The battles are won with BattleTest's keys
  private static void walk(int x) throws Exception {
    GameCanvas canvas = GameHarness.canvas;
    int held = 0;
    // with x at -1 it ends only by a battle. Otherwise it ends within 8 units of x.
    while (x < 0 || Math.abs((GameUtil.player.posX >> 7) - x) > 8) {
      FollowerChain slime = SpawnPoints.getInstance().entities[2];
      // -1 when the slime slot is empty: no key is held until it is back.
      int to = x >= 0 ? x : slime == null ? -1 : slime.owner.posX >> 7;
      // no direction is held during a battle.
      int key = canvas.currentScreen == canvas.battleScene || to < 0 ? 0 : to > GameUtil.player.posX >> 7 ? GameHarness.KEY_RIGHT : GameHarness.KEY_LEFT;
      // keys change only when the direction does: the old key is released before the new is
      // pressed, so two are never held.
      if (key != held) {
        if (held != 0) {
          canvas.keyReleased(held);
        }
        if (key != 0) {
          canvas.keyPressed(key);
        }
        held = key;
      }
      if (canvas.currentScreen == canvas.battleScene) {
        BattleTest.fight();
        // walking to x goes on after a battle, since the battle does not bring the player to x.
        if (x < 0) {
          return;
        }
      }
      Thread.sleep(100);
    }
    // released so later presses are not combined with a held direction.
    if (held != 0) {
      canvas.keyReleased(held);
    }
  }
}
