import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcTaskTest {
  @Test
  public void explore() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("alice", "pw", "Alice");
    Building elder = EntityManager.getInstance().buildings[0];
    System.out.println("DBG elder " + elder.label + " x " + (elder.posX >> 7) + " badge " + elder.getBadgeType() + " player " + (GameUtil.player.posX >> 7));
    canvas.keyPressed(GameHarness.KEY_RIGHT);
    while ((GameUtil.player.posX >> 7) < (elder.posX >> 7) - 8) {
      Thread.sleep(10);
    }
    canvas.keyReleased(GameHarness.KEY_RIGHT);
    GameHarness.frames(4);
    System.out.println("DBG player " + (GameUtil.player.posX >> 7));
    GameHarness.press(GameHarness.KEY_FIRE);
    GameScreen gs = canvas.battleScreen;
    System.out.println("DBG stage " + gs.stage + " npc " + gs.npc + " paused " + GameScreen.paused);
    GameHarness.press(GameHarness.KEY_FIRE);
    System.out.println("DBG stage " + gs.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    System.out.println("DBG stage " + gs.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.frames(5);
    System.out.println("DBG stage " + gs.stage + " held " + PartyManager.getInstance().size() + " badge " + elder.getBadgeType());
  }
}
