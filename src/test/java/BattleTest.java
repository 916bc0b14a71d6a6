import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
  static GameCanvas canvas;
  static BattleScene battle;

  static BattleUnit foe() {
    return (BattleUnit) GameUtil.squadC[0];
  }

  static void dbg(String what) {
    BattleUnit f = foe();
    System.out.println("DBG " + what + " state=" + battle.state + " prev=" + battle.previousState + " turn=" + GameUtil.battleTurn
        + " me=" + (GameUtil.player.posX >> 7) + "," + (GameUtil.player.posY >> 7) + " hp=" + GameUtil.player.getHp()
        + " foe=" + (f == null ? "-" : (f.posX >> 7) + "," + (f.posY >> 7) + " hp=" + f.getHp()) + " wind=" + GameUtil.windPower
        + " sel=" + (canvas.inventory.getSelected() == null ? -9 : canvas.inventory.getSelected().type));
  }

  static void waitFor(String what, GameHarness.Condition c) throws Exception {
    GameHarness.waitUntil(what, c, 60000);
  }

  // walk into the monster standing right of the player on the map; the battle begins with its intro
  static void meetMonster() throws Exception {
    canvas.keyPressed(GameHarness.KEY_RIGHT);
    waitFor("the battle", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == battle && battle.state == 5;
      }
    });
    canvas.keyReleased(GameHarness.KEY_RIGHT);
  }

  @Test
  public void fightAMonster() throws Exception {
    canvas = GameHarness.boot();
    GameHarness.enterWorld("bob", "secret", "Bob");
    battle = canvas.optionScreen;
    int startX = GameUtil.player.posX;
    meetMonster();
    assertEquals(1, battle.battleMode);
    assertEquals("Slime", foe().label);
    int power = 0;
    int landed = -1;
    int rounds = 0;
    while (canvas.currentScreen == battle) {
      dbg("loop");
      if (battle.state == 5) {                       // walk, then end the walk
        if (rounds == 0) {
          int x = GameUtil.player.posX;
          GameHarness.hold(GameHarness.KEY_RIGHT, 800);
          dbg("walked from " + (x >> 7));
        }
        GameHarness.press(GameHarness.KEY_FIRE);
        rounds++;
      } else if (battle.state == 2 && battle.previousState == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);     // from the field view to the action panel
      } else if (battle.state == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);     // the weapon, then the confirm popup
      } else if (battle.state == 1) {
        final int key = GameUtil.player.angle > 315 || GameUtil.player.angle < 90 ? GameHarness.KEY_UP : GameHarness.KEY_DOWN;
        canvas.keyPressed(key);                      // 45 degrees up, to the right
        waitFor("the angle", new GameHarness.Condition() {
          public boolean holds() {
            return key == GameHarness.KEY_UP ? GameUtil.player.angle <= 316 && GameUtil.player.angle > 270 : GameUtil.player.angle >= 314;
          }
        });
        canvas.keyReleased(key);
        GameHarness.frames(3);
        int distance = (foe().posX - GameUtil.player.posX) >> 7;
        if (power == 0) {
          power = (int) Math.sqrt(distance * 95);
        } else if (landed >= 0) {
          power += (foe().posX >> 7) > landed ? 4 : -4;
        }
        power = Math.min(power, 176);
        final int target = power;
        GameHarness.press(GameHarness.KEY_FIRE);
        waitFor("the power", new GameHarness.Condition() {
          public boolean holds() {
            return GameUtil.player.shotSize >= target;
          }
        });
        GameHarness.press(GameHarness.KEY_FIRE);
        dbg("fired " + GameUtil.player.shotSize + " at " + GameUtil.player.angle);
        landed = -1;
        while (canvas.currentScreen == battle && battle.state != 10) {
          if (GameUtil.player.shots != null && GameUtil.player.shots[0] != null) {
            landed = GameUtil.player.shots[0].posX >> 7;
          }
          Thread.sleep(5);
        }
        dbg("landed " + landed);
      }
      Thread.sleep(100);
    }
    dbg("out");
    GameHarness.waitUntil("the map", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
    System.out.println("DBG back at " + (GameUtil.player.posX >> 7) + " rounds " + rounds + " winRate " + PlayerState.getInstance().winRate);
  }
}
