import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NotificationsTest {
  // invitations in the notifications list (key *): one refused, one accepted, one left to expire
  @Test
  public void answerOrLeaveAnInvitation() throws Exception {
    GameHarness.boot();
    final Bot ann = Bot.enter("ann", "pw", "Ann");
    GameHarness.enterWorld("bea", "pw", "Bea");
    final GameCanvas canvas = GameHarness.canvas;
    // the body is the invitee's id as i32. The same bytes serve as the application below.
    byte[] invite = new GameServer.Out().i32(GameUtil.player.id).toByteArray();

    // left alone, an invitation goes when its time is up (here shortened to half a second)
    ann.send(GameServer.TEAM_INVITE, invite);
    waitForEntries(1);
    PendingAction entry = (PendingAction) canvas.entries.elementAt(0);
    assertEquals(0, entry.kind);
    assertEquals(ann.id, entry.playerId);
    // the countdown is cut on the entry itself so it expires without waiting out its full time.
    entry.countdown.remainingMillis = 500;
    waitForEntries(0);

    // refused from the list: it goes, nobody joins, and the answer 0 goes to the server (262)
    final int[] refusals = hearRefusals(GameServer.TEAM_ANSWER, ann.id);
    ann.send(GameServer.TEAM_INVITE, invite);
    waitForEntries(1);
    GameHarness.press(GameHarness.STAR);
    assertEquals(14, canvas.gameScreen.stage);
    // type 92 is the list: one page, one line for Ann's invitation.
    ScrollList list = (ScrollList) canvas.widgets.findByType((byte) 92);
    assertEquals(1, list.pageCount);
    assertEquals("Ann invites you to a team.", list.items[0]);
    GameHarness.press(GameHarness.KEY_FIRE);
    // fire opened widget type 8; down and fire choose its second option, refuse.
    assertNotNull(canvas.widgets.findByType((byte) 8));
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(0, canvas.entries.size());
    assertFalse(GameScreen.paused);
    // 1 means bea alone: nobody joined.
    assertEquals(1, GameUtil.followerChain.followerCount);
    GameHarness.waitUntil("the refusal", new GameHarness.Condition() {
      public boolean holds() {
        return refusals[0] == 1;
      }
    }, 10000);

    // an application refused the same way: 264 with 0
    final int[] applications = hearRefusals(GameServer.TEAM_ADMIT, ann.id);
    ann.send(GameServer.TEAM_APPLY, invite);
    waitForEntries(1);
    assertEquals(1, ((PendingAction) canvas.entries.elementAt(0)).kind);
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the application refused", new GameHarness.Condition() {
      public boolean holds() {
        return applications[0] == 1;
      }
    }, 10000);
    assertEquals(1, GameUtil.followerChain.followerCount);

    // accepted from the list: 262 goes, bea joins ann's team and the entry goes
    ann.send(GameServer.TEAM_INVITE, invite);
    waitForEntries(1);
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    // the first fire opens the choices, the second takes the first option, accept.
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(GameUtil.player.id, Bot.in(ann.waitFor(GameServer.MEMBER_JOINED)).i32());
    GameHarness.waitUntil("bea in ann's team", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.followerChain.owner.id == ann.id;
      }
    }, 10000);
    assertEquals(0, canvas.entries.size());
    assertFalse(GameScreen.paused);
  }

  // counts the answers 0 to from's invitation or application (262 or 264 {u8 reply, i32 id}) that reach the server,
  // which then handles them as before
  private static int[] hearRefusals(int id, final int from) {
    // a one-element array, so the handler can count and the caller can read the count.
    final int[] heard = {0};
    // the server's own handler is kept before being replaced, so the answer is still handled as
    // usual.
    final GameServer.Handler handler = GameHarness.server.handlers.get(id);
    GameHarness.server.on(id, new GameServer.Handler() {
      public void handle(GameServer.Session s, GameServer.In in) throws java.io.IOException {
        int reply = in.u8();
        int who = in.i32();
        if (reply == 0 && who == from) {
          heard[0]++;
        }
        // reading consumed the body, so a new one is built from the two fields before passing it
        // on.
        handler.handle(s, Bot.in(new GameServer.Out().u8(reply).i32(who).toByteArray()));
      }
    });
    return heard;
  }

  private static void waitForEntries(final int n) throws Exception {
    GameHarness.waitUntil(n + " notifications", new GameHarness.Condition() {
      public boolean holds() {
        // exactly n, so one entry too many or too few keeps waiting until the timeout.
        return GameHarness.canvas.entries.size() == n;
      }
    }, 10000);
  }
}
