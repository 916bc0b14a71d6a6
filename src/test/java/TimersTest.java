import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TimersTest {
  @Test
  public void onlineRewardCardStaminaAndCode() throws Exception {
    final GameCanvas canvas = GameHarness.boot();
    final GameServer server = GameHarness.server;
    // An array so the anonymous handler below can count; the test reads the count at the end.
    final int[] codesHeard = {0};
    final GameServer.Handler code = server.handlers.get(GameServer.CODE);
    // Wraps the server's own CODE handler, which still answers, so every code request that reaches
    // the server is counted.
    server.on(GameServer.CODE, new GameServer.Handler() {
      public void handle(GameServer.Session s, GameServer.In in) throws IOException {
        codesHeard[0]++;
        code.handle(s, in);
      }
    });
    // a new character 50 s before its second online tier and its second 10 minutes end, with a card of 10 s
    server.startPlaySeconds = 1150;
    server.startCardSeconds = 10;
    GameHarness.enterWorld("carol", "pw", "Carol");
    final PlayerState state = PlayerState.getInstance();
    assertEquals(3, state.timerState);
    assertEquals(1, state.hasExtraTimer);
    // Gold before any reward, so the checks below can add the tier's 200 and then CODE_GOLD.
    final int gold = state.gold;
    // a battle fled costs energy, which stamina brings back up to the most
    BattleTest.flee();
    final int energy = state.energy;
    assertTrue(energy < state.maxValue);

    // the tier ends: its reward; the 10 minutes: stamina; the card runs out
    GameHarness.waitUntil("the tier's reward", new GameHarness.Condition() {
      public boolean holds() {
        // 1150 online seconds plus 50 reach 1200, the second entry of TIER_ENDS, whose TIER_GOLD
        // is 200.
        return state.timerState == 4 && state.gold == gold + 200;
      }
    }, 30000);
    GameHarness.waitUntil("the stamina", new GameHarness.Condition() {
      public boolean holds() {
        return state.energy > energy;
      }
    }, 10000);
    GameHarness.waitUntil("the card's end", new GameHarness.Condition() {
      public boolean holds() {
        return state.hasExtraTimer == 0;
      }
    }, 20000);
    // On this server a flee takes one energy and one stamina gives up to 5, so energy is back at
    // its maximum.
    assertEquals(state.maxValue, state.energy);

    // the menu's code entry: 9 characters are refused before anything is sent, then a code of the server's
    GameHarness.press(GameHarness.SOFT_LEFT);
    for (int i = 0; i < 6; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.submitForm(new String[] {"WELCOME12"});
    Form refusal = (Form) canvas.midlet.display.getCurrent();
    assertEquals(GameUtil.getStringById(685), ((StringItem) refusal.get(0)).getText());
    GameHarness.chooseCommand(refusal, javax.microedition.lcdui.Command.OK);
    GameHarness.submitForm(new String[] {"WELCOME123"});
    GameHarness.waitUntil("the code's answer", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.messageTexts.contains(GameUtil.getStringById(GameServer.TEXT_CODE_OK)) && state.gold == gold + 200 + GameServer.CODE_GOLD;
      }
    }, 10000);
    // Only one request came: the nine-character code was refused before anything was sent.
    assertEquals(1, codesHeard[0]);
  }
}
