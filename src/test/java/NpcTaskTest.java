import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcTaskTest {
  static void shot(String name) throws Exception {
    GameHarness.frames(3);
    java.lang.reflect.Field context = org.microemu.device.j2se.J2SEDeviceDisplay.class.getDeclaredField("context");
    context.setAccessible(true);
    javax.microedition.lcdui.Image screen = ((org.microemu.EmulatorContext) context.get(
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent().getDisplayImage();
    int[] seen = new int[240 * 320];
    screen.getRGB(seen, 0, 240, 0, 0, 240, 320);
    java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
    b.setRGB(0, 0, 240, 320, seen, 0, 240);
    javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/npc/" + name + ".png"));
  }

  @Test
  public void explore() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    GameHarness.enterWorld("alice", "pw", "Alice");
    Building elder = EntityManager.getInstance().buildings[0];
    shot("w0");
    canvas.keyPressed(GameHarness.KEY_RIGHT);
    while ((GameUtil.player.posX >> 7) < (elder.posX >> 7) - 8) {
      Thread.sleep(10);
    }
    canvas.keyReleased(GameHarness.KEY_RIGHT);
    GameHarness.frames(4);
    System.out.println("DBG after walk x=" + (GameUtil.player.posX >> 7) + " speed " + GameUtil.player.speed);
    GameHarness.frames(10);
    System.out.println("DBG later x=" + (GameUtil.player.posX >> 7) + " speed " + GameUtil.player.speed);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameScreen gs = canvas.battleScreen;
    GameHarness.frames(10);
    System.out.println("DBG menu x=" + (GameUtil.player.posX >> 7) + " speed " + GameUtil.player.speed);
    shot("s21");
    GameHarness.press(GameHarness.KEY_FIRE);
    shot("s51");
    GameHarness.press(GameHarness.KEY_FIRE);
    shot("s52");
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.frames(5);
    shot("s51b");
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.frames(3);
    shot("w1");
    Building shop = EntityManager.getInstance().buildings[1];
    canvas.keyPressed(GameHarness.KEY_RIGHT);
    while ((GameUtil.player.posX >> 7) < (shop.posX >> 7) - 8) {
      Thread.sleep(10);
    }
    canvas.keyReleased(GameHarness.KEY_RIGHT);
    GameHarness.frames(4);
    GameHarness.press(GameHarness.KEY_FIRE);
    shot("shop21");
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.frames(5);
    shot("shop22");
    GameHarness.press(GameHarness.KEY_FIRE);
    shot("pad");
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    shot("pad2");
    System.out.println("DBG gold " + PlayerState.getInstance().gold);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.frames(5);
    shot("bought");
    System.out.println("DBG gold " + PlayerState.getInstance().gold + " potions " + Inventory.getInstance().sumById(1) + " task2 " + PartyManager.getInstance().size());
    GameHarness.press(GameHarness.KEY_RIGHT);
    shot("sell");
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.frames(5);
    shot("sold");
    System.out.println("DBG gold " + PlayerState.getInstance().gold + " potions " + Inventory.getInstance().sumById(1));
  }
}
