import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MailTest {
  @Test
  public void aMailArrivesIsReadDeletedAndWhatIsLeftIsKeptAfterARestart() throws Exception {
    GameHarness.boot();
    GameHarness.enterWorld("alice", "secret", "Alice");
    Bot bob = Bot.enter("bob", "pw", "Bob");

    // two mails from Bob: unread, and the notification that leads to them
    bob.send(GameServer.MAIL, new GameServer.Out().str("Alice").str("Hello").str("See you at the gate.").toByteArray());
    bob.send(GameServer.MAIL, new GameServer.Out().str("Alice").str("Sale").str("Cheap swords today.").toByteArray());
    GameHarness.waitUntil("the mail", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.mailCount == 2;
      }
    }, 10000);
    assertEquals(2, GameUtil.countUnread());
    // the mail notification, kind 4, heads the entries.
    assertEquals(4, ((PendingAction) GameHarness.canvas.entries.elementAt(0)).kind);

    // the notifications (*), the mail one: the mailbox, newest first
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(23, GameScreen.getInstance().stage);
    assertEquals("Sale", GameUtil.mailTitles[0]);

    // read the first mail: it is read, in RMS too, the other is still unread
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertTrue(GameScreen.popupOpen);
    assertTrue(GameUtil.mailRead[1]);
    assertEquals(1, GameUtil.countUnread());
    // closes the popup.
    GameHarness.press(GameHarness.KEY_FIRE);

    // delete the other: one mail left, nothing unread, no notification
    GameHarness.press(GameHarness.KEY_UP);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(1, GameUtil.mailCount);
    assertEquals("Hello", GameUtil.mailTitles[0]);
    assertEquals(0, GameUtil.countUnread());
    assertFalse(GameHarness.canvas.hasEntries());

    // what is left, after a restart
    assertEquals("1 Hello See you at the gate. read", GameHarness.restart(Mailbox.class));
  }

  /**
   * runs in the restarted program. The account already exists, so it only logs in. It reports
   * count, title, body and read state of the first mail.
   */
  public static class Mailbox implements GameHarness.Report {
    public String value() throws Exception {
      GameHarness.press(GameHarness.KEY_FIRE);
      GameHarness.submitForm(new String[] {"alice", "secret"});
      GameHarness.press(GameHarness.SOFT_LEFT);
      GameHarness.waitUntil("the world map", new GameHarness.Condition() {
        public boolean holds() {
          return GameHarness.inWorld();
        }
      }, 30000);
      return GameUtil.mailCount + " " + GameUtil.mailTitles[0] + " " + GameUtil.mailBodies[0] + " "
          + (GameUtil.mailRead[0] ? "read" : "unread");
    }
  }
}
