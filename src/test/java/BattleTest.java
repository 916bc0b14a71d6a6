import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
  static String units() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < GameUtil.squadACount; i++) {
      BattleUnit u = (BattleUnit) GameUtil.squadA[i];
      b.append(" A").append(u.label).append(" sh=").append(u.shotTotal).append("/").append(u.shotCount).append(u.shots != null && u.shots[0] != null ? "@" + (u.shots[0].posX >> 7) + "," + (u.shots[0].posY >> 7) + " k" + u.shots[0].kind2 + " g" + grid(u.shots[0]) : "").append("(").append(u.posX >> 7).append(",").append(u.posY >> 7).append(" hp=").append(u.getHp()).append(" f=").append(u.flagBits).append(" ang=").append(u.angle).append(" side=").append(u.side).append(")");
    }
    for (int i = 0; i < GameUtil.squadCCount; i++) {
      BattleUnit u = (BattleUnit) GameUtil.squadC[i];
      b.append(" C").append(u.label).append(" sh=").append(u.shotTotal).append("/").append(u.shotCount).append(u.shots != null && u.shots[0] != null ? "@" + (u.shots[0].posX >> 7) + "," + (u.shots[0].posY >> 7) + " k" + u.shots[0].kind2 + " g" + grid(u.shots[0]) : "").append("(").append(u.posX >> 7).append(",").append(u.posY >> 7).append(" hp=").append(u.getHp()).append(" f=").append(u.flagBits).append(" shoot=").append(u.shooting).append(" slots=").append(u.slotCount).append(" serial=").append(GameUtil.shellSerial).append(")");
    }
    return b.toString();
  }

  static String grid(SceneActor s) {
    int r = s.posY >> 11, c = s.posX >> 11;
    GameMap m = GameUtil.gameMap;
    return r >= 0 && r < m.mapRows && c >= 0 && c < m.mapWidth ? "" + m.mapGrid[r][c] + "/" + m.mapRows + "x" + m.mapWidth : "out";
  }

  @Test
  public void fightAMonster() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("bob", "secret", "Bob");
    final BattleScene battle = canvas.optionScreen;
    canvas.keyPressed(GameHarness.KEY_RIGHT);
    GameHarness.waitUntil("the battle", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == battle;
      }
    }, 20000);
    canvas.keyReleased(GameHarness.KEY_RIGHT);
    String last = "";
    for (int i = 0; i < 600; i++) {
      String now = "state=" + battle.state + " prev=" + battle.previousState + " turn=" + GameUtil.battleTurn + " cur=" + canvas.currentScreen.getClass().getName()
          + " inv=" + canvas.inventory.size() + " sel=" + (canvas.inventory.getSelected() == null ? -9 : canvas.inventory.getSelected().type) + " popup=" + GameScreen.popupOpen + " wind=" + GameUtil.windPower;
      now += " idle=" + GameUtil.idleCount + " tot=" + GameUtil.squadTotal + units();
      if (!now.equals(last)) {
        System.out.println("DBG t=" + i + " " + now);
        last = now;
      }
      if (canvas.currentScreen == battle && battle.state == 5) {
        GameHarness.press(GameHarness.KEY_FIRE);
      } else if (battle.state == 2 && battle.previousState == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);
      } else if (battle.state == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);
      } else if (battle.state == 1) {
        GameHarness.hold(GameHarness.KEY_UP, 1000);
        System.out.println("DBG angle " + GameUtil.player.angle);
        GameHarness.press(GameHarness.KEY_FIRE);
        while (GameUtil.player.shotSize < 120) {
          Thread.sleep(10);
        }
        GameHarness.press(GameHarness.KEY_FIRE);
        System.out.println("DBG shot power " + GameUtil.player.shotSize + " angle " + GameUtil.player.angle);
      }
      Thread.sleep(100);
    }
  }
}
