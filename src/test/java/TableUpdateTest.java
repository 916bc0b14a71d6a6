import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TableUpdateTest {
  static final String NEW_MENU = "Options";
  // the world (once faded in) shows the new left soft key
  static final GameHarness.Condition SHOWN = new GameHarness.Condition() {
    public boolean holds() throws Exception {
      return GameHarness.shows(NEW_MENU, 4, 318, 0x3d0706, 36);
    }
  };

  // the restarted program: logs in with nothing newer on the server and reads the world's left soft key
  public static class LogInAgain implements GameHarness.Report {
    public String value() throws Exception {
      GameHarness.press(GameHarness.KEY_FIRE);
      GameHarness.submitForm(new String[] {"bob", "pw"});
      GameHarness.press(GameHarness.SOFT_LEFT);
      GameHarness.waitUntil("the world map", new GameHarness.Condition() {
        public boolean holds() {
          return GameHarness.inWorld();
        }
      }, 30000);
      GameHarness.waitUntil("the new soft key", SHOWN, 20000);
      return GameUtil.getStringById(210);
    }
  }

  @Test
  public void aNewerStringTableIsShownAndKeptAfterARestart() throws Exception {
    GameHarness.boot();
    String oldMenu = GameUtil.getStringById(210);
    // table 15 one version newer on the server, in which string 210 (the world's left soft key) differs
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(blob);
    GameUtil.writeIntValue(out, 1);
    GameUtil.writeIntValue(out, 210);
    GameUtil.writeStringAlt(out, NEW_MENU);
    GameHarness.server.putTable(15, SlotStore.getInstance().getSlot((byte) 15).getVersion() + 1, blob.toByteArray());

    GameHarness.enterWorld("bob", "pw", "Bob");
    GameHarness.waitUntil("the new soft key", SHOWN, 20000);
    assertFalse(GameHarness.shows(oldMenu, 4, 318, 0x3d0706, 36));

    // the server has nothing newer now: the restarted program goes straight on and still shows the new string
    GameHarness.server.tables.clear();
    assertEquals(NEW_MENU, GameHarness.restart(LogInAgain.class));
  }
}
