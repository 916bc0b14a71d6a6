import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
  @Test
  public void registerLogInAndEnterTheWorld() throws Exception {
    // canvas is final so the anonymous conditions below can read it.
    final GameCanvas canvas = GameHarness.boot();
    LoginScreen login = canvas.loginScreen;

    // an empty account is refused before anything is sent
    GameHarness.press(GameHarness.SOFT_LEFT);
    // state 0 with nothing queued and no connection open shows the empty account is turned away on
    // the client itself.
    assertEquals(0, login.state);
    assertEquals(GameUtil.getStringById(45), login.notice);
    assertEquals(0, Network.outQueueSize);
    assertFalse(GameUtil.networkClient.isOpen());

    // an account the server does not know: its refusal, and the form again
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.submitForm(new String[] {"alice", "secret"});
    GameHarness.press(GameHarness.SOFT_LEFT);
    // the server answers on its own time, so the test polls for a notice together with state 0
    // rather than asserting at once.
    GameHarness.waitUntil("the refusal", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.loginScreen.notice != null && canvas.loginScreen.state == 0;
      }
    }, 20000);
    assertEquals(GameUtil.getStringById(GameServer.TEXT_BAD_LOGIN), login.notice);
    assertNull(login.hero);

    // register, log in, make the character, and stand on the world map as the server's character
    GameHarness.enterWorld("alice", "secret", "Alice");
    assertTrue(GameHarness.inWorld());
    // identity, not equality: the world's player is the very object the login screen holds.
    assertTrue(GameUtil.player == login.hero);
    assertEquals("Alice", GameUtil.player.label);

    // the connection is lost: the retry/exit screen, and retry goes back to the login form
    GameHarness.server.stop();
    GameHarness.waitUntil("the connection-lost screen", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.shows(GameUtil.getStringById(51), 236, 318, 0x3d0706, 40);
      }
    }, 20000);
    // on the connection-lost screen the left soft key is retry.
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("the login form again", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == canvas.loginScreen && canvas.loginScreen.state == 0;
      }
    }, 20000);
  }
}
