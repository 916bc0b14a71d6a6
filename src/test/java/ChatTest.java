import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ChatTest {
  @Test
  public void worldPrivateOfflineAndAQuickPhraseKeptAfterARestart() throws Exception {
    GameHarness.boot();
    GameHarness.enterWorld("alice", "secret", "Alice");
    Bot bob = Bot.enter("bob", "pw", "Bob");
    Bot carol = Bot.enter("carol", "pw", "Carol");

    // a line with no sender's name (a notice), empty or none: made, and drawn with its name's place selected
    String[] names = {"", null};
    for (int i = 0; i < names.length; i++) {
      TextBlock notice = new TextBlock((byte) 4, "Servers restart at noon", -5, names[i], null);
      assertEquals(TextBlock.tags[4] + "Servers restart at noon", notice.fullText);
      notice.setSelection(-1);
      // Painted on a throwaway image only to show that painting does not throw.
      notice.paintLines(Image.createImage(240, 320).getGraphics(), 8, 50);
    }
    // the grid of bag items to link, cancelled (7): no item and no value under it
    GridMenu grid = GridMenu.create((byte) 1);
    grid.setItem(0, Inventory.getInstance().getItem(0, 0));
    grid.onEvent((byte) 7);
    assertNull(grid.getCurrentItem());
    // Once cancelled, the grid has no current item, so even values set afterwards give -1.
    assertEquals(-1, grid.currentValue());
    grid.setValues(new int[] {0});
    assertEquals(-1, grid.currentValue());

    // the chat (right soft key), reply on the empty list: the writing form; its bag grid's first item linked and
    // sent; the link's menu (right twice on the line: the name, the link), View item: its tooltip over the chat
    GameHarness.press(GameHarness.SOFT_RIGHT);
    // its corners, once the marquee has passed: the chat's own soft keys alone
    GameHarness.waitUntil("the marquee passed", new GameHarness.Condition() {
      public boolean holds() {
        // The marquee draws over the bottom corners. Only once its queue is empty do the corners
        // show the chat's own soft keys.
        return GameUtil.messageTexts.size() == 0;
      }
    }, 30000);
    GameHarness.frames(2);
    assertFalse(GameHarness.shows(GameUtil.getStringById(55), 4, 318, 0x3d0706, 36));
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    choose(GameUtil.getStringById(536));
    GameHarness.press(GameHarness.KEY_FIRE);
    choose(GameUtil.getStringById(540));
    bob.waitFor(GameServer.WORLD_LINE);
    carol.waitFor(GameServer.WORLD_LINE);
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    // The tooltip holds the linked item, the bag's first.
    assertEquals(1, ((ItemStack) GameHarness.canvas.gameScreen.tooltipItem).template.getRecordId());
    // A pixel inside the tooltip, white only if the tooltip is drawn over the chat.
    assertEquals(0xffffff, GameHarness.pixel(22, 234));
    GameHarness.press(GameHarness.KEY_FIRE);
    Thread.sleep(5000);   // the client sends a line 5 s after the last at the soonest

    // left twice: the line again; reply on it: the writing form
    GameHarness.press(GameHarness.KEY_LEFT);
    GameHarness.press(GameHarness.KEY_LEFT);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    // its quick phrases: edit the first, then insert it
    choose(GameUtil.getStringById(544));
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.submitForm(new String[] {"Meet at the gate"});
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    // sent in world chat: both others on the map see it
    choose(GameUtil.getStringById(540));
    // A world line reads in this order: sender id, name, text.
    GameServer.In line = Bot.in(bob.waitFor(GameServer.WORLD_LINE));
    assertEquals(GameUtil.player.id, line.i32());
    assertEquals("Alice", line.str());
    assertEquals("Meet at the gate", line.str());
    assertEquals(GameUtil.player.id, Bot.in(carol.waitFor(GameServer.WORLD_LINE)).i32());

    // Bob answers; a whisper to him through his name reaches him only
    bob.send(GameServer.CHAT_WORLD, new GameServer.Out().str("On my way").i32(0).toByteArray());
    GameHarness.waitUntil("Bob's line", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return last().indexOf("On my way") >= 0;
      }
    }, 10000);
    Thread.sleep(5000);   // the client sends a line 5 s after the last at the soonest
    whisperTo("Only for you");
    line = Bot.in(bob.waitFor(GameServer.PRIVATE_LINE));
    assertEquals(GameUtil.player.id, line.i32());
    assertEquals("Alice", line.str());
    // A private line also carries the recipient's id, after the sender's name.
    assertEquals(bob.id, line.i32());
    assertEquals("Only for you", line.str());
    boolean carolGotIt = true;
    // waitFor throws AssertionError on timeout, so catching it is how a message that never arrives
    // is shown.
    try {
      carol.waitFor(GameServer.PRIVATE_LINE, 1000);
    } catch (AssertionError none) {
      carolGotIt = false;
    }
    assertFalse(carolGotIt);

    // Bob leaves: a whisper to him shows the error
    bob.close();
    // This also keeps the 5 s gap the client holds between lines.
    Thread.sleep(5000);
    GameHarness.press(GameHarness.KEY_UP);
    whisperTo("Still there?");
    GameHarness.waitUntil("the error", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return last().indexOf(GameUtil.getStringById(533)) >= 0;
      }
    }, 10000);

    // the edited phrase after a restart
    assertEquals("Meet at the gate", GameHarness.restart(Phrase.class));
  }

  public static class Phrase implements GameHarness.Report {
    public String value() {
      return GameUtil.chatScreen.names[0];
    }
  }

  // the selected line's sender: his name, its menu, whisper, the text, send
  private static void whisperTo(String text) throws Exception {
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.submitForm(new String[] {text});
  }

  // the newest line of the chat's first tab (all channels)
  private static String last() throws Exception {
    // tabs is a private static field, so it is reached by reflection and read with a null target.
    Field tabs = ChatScreen.class.getDeclaredField("tabs");
    tabs.setAccessible(true);
    Vector lines = ((ItemListPanel[]) tabs.get(null))[0].items;
    // An empty tab gives "", so the waits above just keep polling.
    return lines.isEmpty() ? "" : ((TextBlock) lines.lastElement()).fullText;
  }

  // chooses the command of that label on the form shown
  private static void choose(String label) throws Exception {
    GameHarness.waitUntil("a form", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.canvas.midlet.display.getCurrent() instanceof Form;
      }
    }, 10000);
    Displayable form = GameHarness.canvas.midlet.display.getCurrent();
    // Displayable keeps its commands and its listener out of its public API, so reflection reaches
    // them.
    Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
    commands.setAccessible(true);
    listener.setAccessible(true);
    Vector all = (Vector) commands.invoke(form, new Object[0]);
    for (int i = 0; i < all.size(); i++) {
      Command c = (Command) all.elementAt(i);
      if (c.getLabel().equals(label)) {
        ((CommandListener) listener.invoke(form, new Object[0])).commandAction(c, form);
        // Two frames for the game to act on the command before the caller goes on.
        GameHarness.frames(2);
        return;
      }
    }
    // With no command of that label, the test fails here rather than on a later wait.
    throw new AssertionError("no command " + label);
  }
}
