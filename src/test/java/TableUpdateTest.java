import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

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
      // the stored string 210 is reported, not what is drawn.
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
    // one record: count 1, then id 210 and its new string.
    GameUtil.writeIntValue(out, 1);
    GameUtil.writeIntValue(out, 210);
    GameUtil.writeStringAlt(out, NEW_MENU);
    // one above the local version, so the server's table counts as newer and is fetched.
    GameHarness.server.putTable(15, SlotStore.getInstance().getSlot((byte) 15).getVersion() + 1, blob.toByteArray());

    GameHarness.enterWorld("bob", "pw", "Bob");
    GameHarness.waitUntil("the new soft key", SHOWN, 20000);
    assertFalse(GameHarness.shows(oldMenu, 4, 318, 0x3d0706, 36));

    // the server has nothing newer now: the restarted program goes straight on and still shows the new string
    GameHarness.server.tables.clear();
    assertEquals(NEW_MENU, GameHarness.restart(LogInAgain.class));

    // the whole string table (more records than its cache holds), as the update folder offers it, then one string
    // of it: the newer string is the one shown and stored
    RecordTable strings = SlotStore.getInstance().getSlot((byte) 15);
    // the whole table goes in first; the single-string update comes after it, so it is the one
    // that must win.
    strings.updateRecords(GameUtil.toDataStream(GameServer.tableBlob(res("t15.tb"))));
    blob.reset();
    GameUtil.writeIntValue(out, 1);
    GameUtil.writeIntValue(out, 210);
    GameUtil.writeStringAlt(out, "Settings");
    strings.updateRecords(GameUtil.toDataStream(blob.toByteArray()));
    assertEquals("Settings", GameUtil.getStringById(210));
    // a new RecordTable with a 256-entry cache reads from storage, not from the one just updated.
    assertEquals("Settings", ((TextRecord) new RecordTable(15, "t15", 256).loadRecord(210, false)).value);

    // a picture read from a stream that gives a few bytes a read, as a jar's may, is the same picture
    byte[] png = res("tile0.png");
    assertArrayEquals(GameUtil.decodePng(GameUtil.toDataStream(png), null),
        GameUtil.decodePng(new DataInputStream(new ByteArrayInputStream(png) {
          // one byte per read at most, so the decoder has to loop until it has all it asked for.
          public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 1));
          }
        }), null));

    // resources kept by an older bundle (index version 0, below res_time.dat) are dropped; one downloaded after
    // that is found by the cache the next start builds
    blob.reset();
    // written straight to wtresid before the cache is built, so its constructor sees the old
    // index.
    GameUtil.writeIntValue(out, 2);
    GameUtil.writeIntValue(out, 30);
    GameUtil.writeIntValue(out, 0);
    GameUtil.writeIntValue(out, 1);
    GameUtil.writeStringAlt(out, "old.png");
    GameUtil.accessRecordStore(false, blob.toByteArray(), "wtresid");
    ResourceCache resources = new ResourceCache();
    blob.reset();
    // one new entry, id 99, "new.dat".
    GameUtil.writeIntValue(out, 1);
    GameUtil.writeIntValue(out, 99);
    GameUtil.writeStringAlt(out, "new.dat");
    GameUtil.writeIntValue(out, 3);
    GameUtil.writeIntValue(out, 2);
    resources.updateFromStream(GameUtil.toDataStream(blob.toByteArray()));
    blob.reset();
    // entry 99 finished with 3 bytes of data after the short length.
    GameUtil.writeIntValue(out, 99);
    GameUtil.writeIntValue(out, 0);
    GameUtil.writeIntValue(out, 0);
    GameUtil.writeShortValue(out, 3);
    out.write(new byte[] {1, 2, 3});
    resources.finishEntry(GameUtil.toDataStream(blob.toByteArray()));
    // a fresh cache stands for the next start.
    assertNotNull(new ResourceCache().openResource("new.dat"));
  }

  static byte[] res(String name) throws Exception {
    // a path relative to the working directory, so the tests run from the project root.
    return Files.readAllBytes(Paths.get("src/main/resources/res", name));
  }
}
