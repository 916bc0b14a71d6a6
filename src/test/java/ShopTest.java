import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
  // the Shopkeeper's shop: two potions bought (the gold goes down, the potions are in the bag), more than
  // the gold pays for refused, a potion sold (the gold goes up); a timed card bought and used
  @Test
  public void buyAndSell() throws Exception {
    GameHarness.boot();
    GameHarness.enterWorld("alice", "pw", "Alice");
    final GameScreen menu = GameHarness.canvas.gameScreen;
    final PlayerState me = PlayerState.getInstance();
    final Inventory bag = Inventory.getInstance();
    final int gold = me.gold;
    // potions anywhere in the bag, id 1.
    final int potions = bag.sumById(1);

    // fire next to the Shopkeeper: Tasks, Shop, Back; its goods, the Small Potion (20 gold) first
    Building shopkeeper = EntityManager.getInstance().buildings[1];
    GameHarness.walkTo(shopkeeper.posX >> 7);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the shop", new GameHarness.Condition() {
      public boolean holds() {
        return menu.stage == 22;
      }
    }, 10000);
    assertEquals(1, GameUtil.itemIds[0]);
    assertEquals(20, GameUtil.itemPrices[0]);

    // two: the keypad's 2, then done
    GameHarness.press(GameHarness.KEY_FIRE);
    // right moves the keypad from 1 to 2.
    GameHarness.press(GameHarness.KEY_RIGHT);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("two potions bought", new GameHarness.Condition() {
      public boolean holds() {
        // 2 x 20 = 40 gold.
        return me.gold == gold - 40 && bag.sumById(1) == potions + 2;
      }
    }, 10000);

    // the most the keypad gives (a stack, 99 x 20 gold): refused
    GameHarness.press(GameHarness.KEY_FIRE);
    // up from 1 wraps to the keypad's top value, 99: 99 x 20 = 1980 gold.
    GameHarness.press(GameHarness.KEY_UP);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("the refusal", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.shows(GameUtil.getStringById(GameServer.TEXT_NO_GOLD), 120, 120, 0x6f3b03, 17);
      }
    }, 10000);
    // the refusal leaves gold and bag as they were.
    assertEquals(gold - 40, me.gold);
    assertEquals(potions + 2, bag.sumById(1));

    // right: the bag's items; one of the potions (first row) sold at a tenth of their value
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_RIGHT);
    assertEquals(53, menu.stage);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("a potion sold", new GameHarness.Condition() {
      public boolean holds() {
        // a tenth of 20 is 2: gold - 40 + 2 = gold - 38.
        return me.gold == gold - 38 && bag.sumById(1) == potions + 1;
      }
    }, 10000);

    // left: the goods again; the last, the Timed Card (200 gold), bought; used from the bag, its time runs
    GameHarness.press(GameHarness.KEY_LEFT);
    assertEquals(22, menu.stage);
    // five downs reach the sixth and last goods, the Timed Card.
    for (int i = 0; i < 5; i++) {
      GameHarness.press(GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitUntil("the card bought", new GameHarness.Condition() {
      public boolean holds() {
        // 38 + 200 = 238 spent; the card sits at getItem(0, 3).
        return me.gold == gold - 238 && bag.getItem(0, 3) != null;
      }
    }, 10000);
    // closes dialogs, at most five, until the world runs again.
    for (int i = 0; i < 5 && GameScreen.paused; i++) {
      GameHarness.press(GameHarness.SOFT_RIGHT);
    }
    // menu, first entry, three rights to the card, then fire twice to use it.
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.press(GameHarness.KEY_FIRE);
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.KEY_RIGHT);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the card's time", new GameHarness.Condition() {
      public boolean holds() {
        // using it sets hasExtraTimer to 1 and empties its cell.
        return me.hasExtraTimer == 1 && bag.getItem(0, 3) == null;
      }
    }, 10000);
  }
}
