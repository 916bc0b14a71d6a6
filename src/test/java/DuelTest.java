import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DuelTest {
  // amy challenges bob from the actions on him: he refuses and she is told; he challenges her, she accepts
  // from the notifications, they fight it out and each gets the result
  @Test
  public void challengeRefuseAcceptAndFight() throws Exception {
    GameHarness.boot();
    final Bot bob = Bot.enter("bob", "pw", "Bob");
    GameHarness.enterWorld("amy", "pw", "Amy");
    final GameCanvas canvas = GameHarness.canvas;
    final int amy = GameUtil.player.id;

    // the team view offers bob; his third action is the challenge (276): he refuses (278 with 0), amy reads 227
    challengeBob();
    GameServer.In challenge = Bot.in(bob.waitFor(GameServer.CHALLENGED));
    assertEquals(amy, challenge.i32());
    assertEquals("Amy", challenge.str());
    bob.send(GameServer.CHALLENGE_ANSWER, new GameServer.Out().i32(amy).u8(0).toByteArray());
    waitForFailure();

    // bob challenges amy in the arena: the notification, and she accepts it from the list (* fire fire)
    GameHarness.server.arenaBonus = 20;
    bob.send(GameServer.CHALLENGE, new GameServer.Out().i32(amy).toByteArray());
    GameHarness.waitUntil("the challenge", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.entries.size() == 1;
      }
    }, 10000);
    assertEquals(3, ((PendingAction) canvas.entries.elementAt(0)).kind);
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    final BattleScene battle = canvas.battleScene;
    GameHarness.waitUntil("the duel", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == battle && GameUtil.squadTotal == 2;
      }
    }, 20000);
    assertEquals(2, battle.battleMode);
    assertTrue(GameUtil.isJJC && GameUtil.showBonus);
    assertEquals(1, GameUtil.squadACount);
    assertEquals(1, GameUtil.squadBCount);
    assertEquals(7, Inventory.getInstance().exclusiveIds.length);
    final BattleUnit rival = (BattleUnit) GameUtil.squadA[0];
    assertEquals(bob.id, rival.id);
    assertEquals(GameUtil.player, GameUtil.squadB[0]);
    // Her hp before the duel: during the fight she must drop below it, and on the map she must be
    // back at it.
    final int hp = PlayerState.getInstance().hp;

    // bob's side, from the protocol: he stands and fires at amy until he has hit her, then holds; his reports tell
    // nothing (no units), so each round ends as amy's client computed it
    Thread bobSide = new Thread() {
      public void run() {
        while (true) {
          byte[] next = null;
          while (next == null) {
            // BATTLE_END is checked before each round, so the thread ends with the battle. Each
            // poll waits at most 100 ms.
            next = poll(bob, GameServer.BATTLE_END);
            if (next != null) {
              return;
            }
            next = poll(bob, GameServer.BATTLE_ROUND);
          }
          // The turn is 16 bits, low byte first: bytes 0x05, 0x01 give 261.
          int turn = (next[0] & 0xff) | next[1] << 8;
          // He moves to where he already stands, so he never walks.
          send(bob, GameServer.BATTLE_MOVE, new GameServer.Out().i16(turn).u8(0).i32(rival.posX).i32(rival.posY));
          bob.waitFor(GameServer.BATTLE_PATHS, 60000);
          // The flag turns to 1 once her hp is below its start, that is, after his first hit.
          send(bob, GameServer.BATTLE_ACTION, new GameServer.Out().i16(turn).u8(GameUtil.player.getHp() < hp ? 1 : 0).u8(-1).i32(amy).u8(0).i16(165).i16(315));
          bob.waitFor(GameServer.BATTLE_ACTIONS, 60000);
          // A report with no units, so her client's own result for the round stands.
          send(bob, GameServer.BATTLE_REPORT, new GameServer.Out().i16(turn).u8(0).u8(0).i32(0));
        }
      }
    };
    // A daemon thread, so a battle that never ends can't keep the JVM alive.
    bobSide.setDaemon(true);
    bobSide.start();

    // amy's side, with her keys: end the walk, take the weapon, aim 45 degrees up to the left and fire
    int power = 0;
    int landed = -1;
    int lowest = hp;
    while (canvas.currentScreen == battle) {
      lowest = Math.min(lowest, GameUtil.player.getHp());
      if (battle.state == 5 || battle.state == 0 || battle.state == 2 && battle.previousState == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);
      } else if (battle.state == 1) {
        // facing left, up turns the gun toward 270 and down toward 90
        final int key = GameUtil.player.angle < 222 ? GameHarness.KEY_UP : GameHarness.KEY_DOWN;
        canvas.keyPressed(key);
        GameHarness.waitUntil("the angle", new GameHarness.Condition() {
          public boolean holds() {
            return key == GameHarness.KEY_UP ? GameUtil.player.angle >= 222 : GameUtil.player.angle <= 228;
          }
        }, 10000);
        canvas.keyReleased(key);
        GameHarness.frames(3);
        int distance = (GameUtil.player.posX - rival.posX) >> 7;
        // First shot: sqrt(distance * 95), e.g. 100 px gives 97. After that: 4 more if the last
        // shot landed right of Bob (short, since she stands to his right), 4 less if it landed
        // left of him, and unchanged if its landing was not seen. Never past BATTLE_POWER_MAX.
        power = Math.min(GameServer.BATTLE_POWER_MAX, power == 0 ? (int) Math.sqrt(distance * 95) : landed < 0 ? power : power + (landed > (rival.posX >> 7) ? 4 : -4));
        final int target = power;
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.waitUntil("the power", new GameHarness.Condition() {
          public boolean holds() {
            // The shot charges while fire is down, and the second press releases it at the target
            // power.
            return GameUtil.player.shotSize >= target;
          }
        }, 10000);
        GameHarness.press(GameHarness.KEY_FIRE);
        landed = -1;
        // Until state 10 the shot is in flight, and the last x seen is where it landed.
        while (canvas.currentScreen == battle && battle.state != 10) {
          if (GameUtil.player.shots != null && GameUtil.player.shots[0] != null) {
            landed = GameUtil.player.shots[0].posX >> 7;
          }
          Thread.sleep(5);
        }
      }
      Thread.sleep(100);
    }

    // amy won; she is back on the map with the hp she had before
    GameHarness.waitUntil("the map", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
    // Bob's thread returns on BATTLE_END, and the join waits for it.
    bobSide.join(10000);
    // her Status page (the menu's second entry) shows the duel won: its record row
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    ScrollList rows = (ScrollList) canvas.widgets.findByType((byte) 7);
    // One win, no other results, 100 %. The row is third from the end.
    assertEquals(GameUtil.getStringById(769) + ": 1/0/0 (100%)", rows.items[rows.pageCount - 3]);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertTrue(lowest < hp);
    // The duel's damage is not kept: her hp is back where it was.
    assertEquals(hp, PlayerState.getInstance().hp);
  }

  // the message if the bot has it or gets it within 100 ms, else null
  static byte[] poll(Bot bot, int id) {
    try {
      return bot.waitFor(id, 100);
    } catch (AssertionError e) {
      return null;
    }
  }

  static void send(Bot bot, int id, GameServer.Out o) {
    try {
      bot.send(id, o.toByteArray());
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  // the main menu's Team, bob's row, the third action; then the menu closes
  private static void challengeBob() throws Exception {
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the team view", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.canvas.gameScreen.stage == 44 && GameHarness.canvas.widgets.findByType((byte) 94) != null;
      }
    }, 10000);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_RIGHT);
  }

  private static void waitForFailure() throws Exception {
    GameHarness.waitUntil("the challenge failed", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.messageTexts.contains(GameUtil.getStringById(227));
      }
    }, 10000);
    GameHarness.waitUntil("the message read", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.messageTexts.size() == 0;
      }
    }, 20000);
  }
}
