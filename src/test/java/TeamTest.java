import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeamTest {
  // amy invites bob from the team view, he follows her, she removes him; then she asks to join
  // bob's team, he admits her, and she leaves it
  @Test
  public void inviteFollowKickApplyAndLeave() throws Exception {
    GameHarness.boot();
    final Bot bob = Bot.enter("bob", "pw", "Bob");
    GameHarness.enterWorld("amy", "pw", "Amy");
    final GameCanvas canvas = GameHarness.canvas;
    // amy's id, kept to compare with what bob's client receives.
    final int amy = GameUtil.player.id;

    // the team view offers bob, who is alone on the map: invite him; he accepts
    openTeamView(44);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(amy, Bot.in(bob.waitFor(GameServer.INVITED)).i32());
    // reply 1 is accept, with the inviter's id.
    bob.send(GameServer.TEAM_ANSWER, new GameServer.Out().u8(1).i32(amy).toByteArray());
    GameHarness.press(GameHarness.SOFT_RIGHT);
    waitForTeam(2);
    // followers[0] is amy as leader, so bob is [1].
    final Actor bobs = GameUtil.followerChain.followers[1];
    assertEquals(bob.id, bobs.id);

    // amy walks: bob's client gets her moves, and on amy's map bob walks behind her
    final int x0 = bobs.posX;
    // right held for 1.5 seconds.
    GameHarness.hold(GameHarness.KEY_RIGHT, 1500);
    GameServer.In move = Bot.in(bob.waitFor(GameServer.FOLLOW));
    // 1 first; the second byte is skipped; then x in map units, past bob's start x0 >> 7.
    assertEquals(1, move.u8());
    move.u8();
    assertTrue(move.i16() > x0 >> 7);
    GameHarness.waitUntil("bob behind amy", new GameHarness.Condition() {
      public boolean holds() {
        // bob moves right but never passes amy.
        return bobs.posX > x0 && bobs.posX <= GameUtil.player.posX;
      }
    }, 5000);

    // the team view: amy's row, bob's row; remove bob
    openTeamView(44);
    // down to bob's row; the first fire opens his actions, the second takes the first, remove.
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    bob.waitFor(GameServer.KICKED);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    waitForTeam(1);
    // once removed, bob stays on amy's map as a squad of his own.
    assertNotNull("bob stands alone on amy's map", SquadManager.find(bob.id));

    // amy asks to join bob (the second action on him); he admits her: she follows him
    openTeamView(44);
    // fire on bob's row opens his actions; down and fire take the second, apply.
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(amy, Bot.in(bob.waitFor(GameServer.APPLIED)).i32());
    bob.send(GameServer.TEAM_ADMIT, new GameServer.Out().u8(1).i32(amy).toByteArray());
    GameHarness.press(GameHarness.SOFT_RIGHT);
    waitForTeam(2);
    assertEquals(bob.id, GameUtil.followerChain.owner.id);

    // a member's team view: the notice, then leave; both are alone again
    openTeamView(45);
    // type 15 is the member's notice; the fires pass it and leave.
    assertNotNull(canvas.widgets.findByType((byte) 15));
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    assertEquals(amy, Bot.in(bob.waitFor(GameServer.MEMBER_LEFT)).i32());
    GameHarness.press(GameHarness.SOFT_RIGHT);
    waitForTeam(1);
    assertEquals(amy, GameUtil.followerChain.owner.id);

    // a team of two beside amy, its leader sent second: as it comes onto the map (0x8103), and with the map's
    // others (0x8102); it is found by its leader, who leads it
    ledBySecond(GameServer.NEWCOMER, new GameServer.Out(), 90001, 90002);
    ledBySecond(GameServer.WORLD_STATE, new GameServer.Out().i32(0).i16(1), 90003, 90004);
  }

  // the squad {ownerId = leader, 2, amy's x and y, member, leader} after the packet's head, as the server sends it
  private static void ledBySecond(int id, GameServer.Out packet, int member, int leader) throws Exception {
    // ownerId is the leader, yet the member is written first.
    packet.i32(leader).u8(2).i16(GameUtil.player.posX >> 7).i16(GameUtil.player.posY >> 7);
    GameServer.writeActor(packet, new GameServer.Player(member, "Cal", 0, "T"));
    GameServer.writeActor(packet, new GameServer.Player(leader, "Dee", 0, "T"));
    // WORLD_STATE carries one more byte after the squad.
    if (id == GameServer.WORLD_STATE) {
      packet.u8(0);
    }
    byte[] body = packet.toByteArray();
    // the frame is the two-byte id, low byte first, then the body: 0x8103 gives 0x03, 0x81.
    byte[] frame = new byte[body.length + 2];
    frame[0] = (byte) id;
    frame[1] = (byte) (id >> 8);
    System.arraycopy(body, 0, frame, 2, body.length);
    FollowerChain squad;
    // under the canvas lock the game thread cannot change the squads between handling and lookup.
    synchronized (GameHarness.canvas) {
      Network.handlePacket(frame);
      squad = SquadManager.find(leader);
    }
    assertNotNull("the squad found by its leader", squad);
    assertEquals(leader, squad.owner.id);
    // the leader comes first though it was sent second.
    assertEquals(leader, squad.followers[0].id);
    assertEquals(member, squad.followers[1].id);
  }

  // the main menu's third entry, Team: the team list comes from the server and opens the view
  private static void openTeamView(final int stage) throws Exception {
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the team view", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.canvas.gameScreen.stage == stage
            && GameHarness.canvas.widgets.findByType((byte) 94) != null;
      }
    }, 10000);
  }

  private static void waitForTeam(final int n) throws Exception {
    GameHarness.waitUntil("a team of " + n, new GameHarness.Condition() {
      public boolean holds() {
        // also not paused, so the team view has closed.
        return GameUtil.followerChain.followerCount == n && !GameScreen.paused;
      }
    }, 10000);
  }
}
