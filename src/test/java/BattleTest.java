import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class BattleTest {
  static GameCanvas canvas;
  static BattleScene battle;

  static BattleUnit foe() {
    return (BattleUnit) GameUtil.squadC[0];
  }

  static void waitFor(String what, GameHarness.Condition c) throws Exception {
    GameHarness.waitUntil(what, c, 60000);
  }

  // walks right into the next monster on the map, until the battle's first walk phase
  static void meetMonster() throws Exception {
    canvas = GameHarness.canvas;
    battle = canvas.battleScene;
    canvas.keyPressed(GameHarness.KEY_RIGHT);
    waitFor("the battle", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == battle && battle.state == 5;
      }
    });
    canvas.keyReleased(GameHarness.KEY_RIGHT);
  }

  // aims 45 degrees up to the right, charges to the power and fires; returns where the shell fell
  static int fire(final int power) throws Exception {
    // the angle is in degrees and 315 aims 45° up to the right. From above 315 or below 90
    // (wrapping past 0) UP turns it down to 315; otherwise DOWN turns it up to it.
    final int key = GameUtil.player.angle > 315 || GameUtil.player.angle < 90 ? GameHarness.KEY_UP : GameHarness.KEY_DOWN;
    canvas.keyPressed(key);
    waitFor("the angle", new GameHarness.Condition() {
      public boolean holds() {
        return key == GameHarness.KEY_UP ? GameUtil.player.angle <= 316 && GameUtil.player.angle > 270 : GameUtil.player.angle >= 314;
      }
    });
    canvas.keyReleased(key);
    GameHarness.frames(3);
    GameHarness.press(GameHarness.KEY_FIRE);
    waitFor("the power", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.player.shotSize >= power;
      }
    });
    GameHarness.press(GameHarness.KEY_FIRE);
    int fell = -1;
    while (canvas.currentScreen == battle && battle.state != 10) {
      if (GameUtil.player.shots != null && GameUtil.player.shots[0] != null) {
        // positions are fixed point with 7 fraction bits; 12800 >> 7 is pixel 100. The last
        // position seen is kept until state 10, and -1 means no shell was ever seen.
        fell = GameUtil.player.shots[0].posX >> 7;
      }
      Thread.sleep(5);
    }
    return fell;
  }

  // fights the battle met to its end with the player's keys: each round the walk ended, the weapon taken and a shell
  // fired at the monster, the power corrected by where the last one fell; returns the rounds
  static int fight() throws Exception {
    canvas = GameHarness.canvas;
    battle = canvas.battleScene;
    waitFor("the battle", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == battle && battle.state == 5;
      }
    });
    int power = 0;
    int rounds = 0;
    while (canvas.currentScreen == battle) {
      // state 5 is the walk, 0 the action panel and 2 after 0 the weapon pick; each of them moves
      // on with fire.
      if (battle.state == 5 || battle.state == 0 || battle.state == 2 && battle.previousState == 0) {
        // ends the walk; goes from the field to the action panel; picks the weapon and confirms it
        GameHarness.press(GameHarness.KEY_FIRE);
      } else if (battle.state == 1) {
        int distance = (foe().posX - GameUtil.player.posX) >> 7;
        // the first guess is sqrt(distance × 95), so 200 px gives sqrt(19000), about 137, capped
        // at BATTLE_POWER_MAX. A correction landing exactly on 0 brings back the guess.
        int fell = fire(power = Math.min(GameServer.BATTLE_POWER_MAX, power == 0 ? (int) Math.sqrt(distance * 95) : power));
        // a short shell, or none seen (-1), raises the power by 4; a long or exact one lowers it
        // by 4.
        power += fell < (foe().posX >> 7) ? 4 : -4;
        rounds++;
      }
      Thread.sleep(100);
    }
    GameHarness.waitUntil("the map", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
    return rounds;
  }

  @Test
  public void fightMonstersAndFlee() throws Exception {
    GameHarness.boot();
    GameHarness.enterWorld("bob", "secret", "Bob");
    pictures();
    final PlayerState me = PlayerState.getInstance();
    int gold = me.gold;
    balancedUnit();
    meetMonster();
    assertEquals(1, battle.battleMode);
    assertEquals("Slime", foe().label);
    // the player stands drawn on the field (its placeholder: a box over its feet)
    assertEquals(0x285adc, GameHarness.pixel((GameUtil.player.posX >> 7) - GameUtil.scrollX,
        (GameUtil.player.posY >> 7) - GameUtil.scrollY - 10));
    int x = GameUtil.player.posX;
    GameHarness.hold(GameHarness.KEY_RIGHT, 800);
    assertTrue(GameUtil.player.posX > x);
    secondVolley();
    skipTurn();
    twoPotions();
    assertTrue(fight() > 1);
    assertTrue(foe().getHp() <= 0);
    // won: the slime's 5 coins and 10 experience
    assertEquals(10000, me.winRate);
    // the experience arrives after the battle ends, so it is waited for, not read at once.
    GameHarness.waitUntil("the reward", new GameHarness.Condition() {
      public boolean holds() {
        return me.exp == 10;
      }
    }, 10000);
    assertEquals(gold + 5, me.gold);

    // the next monster: flee at the first action
    flee();
    assertEquals(5000, me.winRate);
    leaveWhenDown();
  }

  // the balanced arena scales a unit by the battle's average level over the unit's own, read with its state: a unit
  // at the average level keeps its own life base (200 + 16 x level + its base life)
  static void balancedUnit() throws Exception {
    BattleUnit unit = new BattleUnit((byte) 5);
    GameServer.Out state = new GameServer.Out();
    // 32 zero shorts, then an i32 and nine shorts. By the checks below the 64 is the base life and
    // the 20 the level.
    for (int i = 0; i < 32; i++) {
      state.i16(0);
    }
    state.i32(0).i16(64).i16(0).i16(0).i16(20).i16(0).i16(0).i16(0).i16(0);
    int avgLevel = GameUtil.avgLevel;
    // balanceMode and avgLevel are globals; the finally puts them back even if reading throws, so
    // later battles are not scaled.
    GameUtil.balanceMode = true;
    GameUtil.avgLevel = 20;
    try {
      unit.readBattleStats(new DataInputStream(new ByteArrayInputStream(state.toByteArray())));
    } finally {
      GameUtil.balanceMode = false;
      GameUtil.avgLevel = avgLevel;
    }
    assertEquals(20, unit.level);
    // 20 << 4 is the 16 × level, 320. With the level at the average the scale is one, so nothing
    // multiplies the sum.
    assertEquals(200 + (20 << 4) + (64 >> GameUtil.ruleTable[1]), unit.getHp());
  }

  // a second volley of disaster shells onto a unit whose shells of the first still fly: it holds both
  static void secondVolley() {
    BattleUnit sky = new BattleUnit((byte) 6);
    DisasterManager.getInstance().spawnShells(sky, 2, (byte) 1, (byte) 1, (byte) 0, 200, 100, 0, -384, 2560, 102, -1, 50);
    DisasterManager.getInstance().spawnShells(sky, 3, (byte) 1, (byte) 1, (byte) 0, 200, 100, 0, -384, 2560, 102, -1, 50);
    // 2 + 3 shells; a set fifth slot shows the second volley was added after the first instead of
    // replacing it.
    assertEquals(5, sky.shotTotal);
    assertTrue(sky.shots[4] != null);
  }

  // two potions queued for the round (the aim of the round after the skipped ones): both are drunk in it, so none
  // is left for the next round
  static void twoPotions() throws Exception {
    GameUtil.player.useItem(Inventory.createStack(1, 10), true);
    GameUtil.player.useItem(Inventory.createStack(2, 10), true);
    assertEquals(2, GameUtil.player.usedItemCount);
    while (battle.state != 1) {
      if (battle.state == 5 || battle.state == 0 || battle.state == 2 && battle.previousState == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);
      }
      Thread.sleep(100);
    }
    // half way to the monster: the round is played out and the fight's aim is left to fight()
    fire((int) Math.sqrt(((foe().posX - GameUtil.player.posX) >> 7) * 95) / 2);
    assertEquals(0, GameUtil.player.usedItemCount);
  }

  // 40 spawn points fill the manager's first slots: the 41st point (a map with more) takes a monster, as does the
  // 41st of the next map, after a reset
  @Test
  public void spawnPointsPastForty() {
    SpawnPoints points = new SpawnPoints();
    for (int map = 0; map < 2; map++) {
      // without the reset the second map's 41 points would pile onto the first map's.
      points.reset();
      for (int i = 0; i < 41; i++) {
        points.addPoint(1, i, 1);
      }
      // index 40 is the 41st point, one past the 40 first slots.
      points.placeMonster(40, new Actor((byte) 0));
      assertTrue(points.isActive(40));
    }
  }

  // a team's battle: ann leads, bob falls (his life 1); his Options show the world map over the field, back closes it;
  // Leave asks, fire takes him back to the map (517, 0x8207) while ann fights on
  static void leaveWhenDown() throws Exception {
    final Bot ann = Bot.enter("ann", "pw", "Ann");
    ann.send(GameServer.TEAM_INVITE, new GameServer.Out().i32(GameUtil.player.id).toByteArray());
    waitFor("the invitation", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.entries.size() == 1;
      }
    });
    GameHarness.press(GameHarness.STAR);
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.press(GameHarness.KEY_FIRE);
    waitFor("ann's team", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.followerChain.owner.id == ann.id;
      }
    });
    // life 1 on the server, so bob falls at the first hit.
    GameHarness.server.players.get(GameUtil.player.id).hp = 1;
    ann.send(GameServer.ENCOUNTER, new GameServer.Out().i16(2).toByteArray());
    waitFor("the battle", new GameHarness.Condition() {
      public boolean holds() {
        return canvas.currentScreen == battle;
      }
    });
    // ann stands and holds each round
    Thread annSide = new Thread() {
      public void run() {
        while (DuelTest.poll(ann, GameServer.BATTLE_END) == null) {
          byte[] round = DuelTest.poll(ann, GameServer.BATTLE_ROUND);
          if (round != null) {
            // the round's turn, little-endian in the first two bytes; each reply below repeats it.
            int turn = (round[0] & 0xff) | round[1] << 8;
            DuelTest.send(ann, GameServer.BATTLE_MOVE, new GameServer.Out().i16(turn).u8(0).i32(GameServer.BATTLE_START_X << 7).i32(GameServer.BATTLE_GROUND_Y << 7));
            // each step waits for the server's answer before the next, so ann keeps pace with the
            // rounds.
            ann.waitFor(GameServer.BATTLE_PATHS, 60000);
            DuelTest.send(ann, GameServer.BATTLE_ACTION, new GameServer.Out().i16(turn).u8(1).u8(-1).i32(0).u8(0).i16(0).i16(0));
            ann.waitFor(GameServer.BATTLE_ACTIONS, 60000);
            DuelTest.send(ann, GameServer.BATTLE_REPORT, new GameServer.Out().i16(turn).u8(0).u8(0).i32(0));
          }
        }
      }
    };
    // the loop ends only on BATTLE_END, and a daemon thread left waiting does not keep the test
    // run alive.
    annSide.setDaemon(true);
    annSide.start();
    // at most 600 × 100 ms, 60 s, for bob to fall (state 8).
    for (int i = 0; i < 600 && GameUtil.player.state != 8; i++) {
      if (battle.state == 5 || battle.state == 0 || battle.state == 2 && battle.previousState == 0 || battle.state == 1) {
        GameHarness.press(GameHarness.KEY_FIRE);
      }
      Thread.sleep(100);
    }
    waitForWatch();
    GameHarness.press(GameHarness.SOFT_LEFT);
    assertEquals(4, canvas.gameScreen.stage);
    assertEquals(15253908, GameHarness.pixel(40, 70));
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertEquals(0, canvas.gameScreen.stage);
    waitForWatch();
    GameHarness.press(GameHarness.SOFT_RIGHT);
    assertTrue(GameHarness.shows(GameUtil.getStringById(245), 120, 120, 0x6f3b03, 17));
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the map", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
    // ann's battle is still running after bob has left.
    assertTrue(GameHarness.server.players.get(ann.id).battle != null);
  }

  // the battle's pictures: a full cooldown's mask (no pixel of the key colour) made see-through is a fixed picture,
  // with no graphics to draw on; the buffer's background filled where asked; a sheet sprite (one picture, its tiles
  // clip rectangles) draws its frame
  static void pictures() throws Exception {
    PixelImage mask = new PixelImage(14, 14, 0);
    mask.makeTransparent(PixelImage.colorToRgb(16711935));
    assertNull(mask.getGraphics());
    PixelImage buffer = new PixelImage(8, 8, 0);
    buffer.fillBackground(2, 2, 3, 3, 0xff0000);
    assertEquals(0, rgb(buffer, 1, 1));
    // the fill covers 3 × 3 pixels from (2, 2), pixels 2 to 4: (1, 1) stays black and (4, 4) is
    // the last red one.
    assertEquals(0xff0000, rgb(buffer, 4, 4));
    Sprite sheet = new Sprite("icon.spk", false);
    sheet.compressed = false;
    sheet.imageRects = new short[][] {{0, 0, 4, 4}};
    sheet.frameImages[0] = new PixelImage(4, 4, 0xff0000);
    PixelImage onto = new PixelImage(8, 8, 0);
    sheet.drawFrame(onto.getGraphics(), 2, 2, 0);
    // the 4 × 4 frame drawn at (2, 2) covers pixels 2 to 5, so (3, 3) is inside.
    assertEquals(0xff0000, rgb(onto, 3, 3));
  }

  static int rgb(PixelImage image, int x, int y) {
    int[] seen = new int[1];
    image.getImage().getRGB(seen, 0, 1, x, y, 1, 1);
    // the mask drops the alpha byte, leaving the colour only.
    return seen[0] & 0xffffff;
  }

  // the fallen player watches the field (states 2 and 4), where his soft keys act
  static void waitForWatch() throws Exception {
    waitFor("the field watched", new GameHarness.Condition() {
      public boolean holds() {
        return GameUtil.player.state == 8 && (battle.state == 2 || battle.state == 4);
      }
    });
  }

  // the battle menu over the walk (left soft key), drawn; its "Skip turn" ends the walk and the round passes with no
  // shot: the next round's walk comes with the monster untouched. Then the menu left open until the walk is over
  // (its points spent): "Skip turn" skips this round's aim, and the next round's aim comes
  static void skipTurn() throws Exception {
    steadyFoe();
    GameHarness.press(GameHarness.SOFT_LEFT);
    Widget menu = canvas.widgets.getSelected();
    assertEquals(0x420807, GameHarness.pixel(menu.bounds[0] + 33, menu.bounds[1] + 58 + menu.bounds[3] / 2));
    int hp = foe().getHp();
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    nextRound();
    assertEquals(hp, foe().getHp());
    steadyFoe();
    GameHarness.press(GameHarness.SOFT_LEFT);
    // no walk points left, so the walk ends while the menu is still open.
    GameUtil.player.apValue = 0;
    waitForAim();
    GameHarness.press(GameHarness.KEY_DOWN);
    GameHarness.press(GameHarness.KEY_FIRE);
    nextRound();
    assertEquals(hp, foe().getHp());
    int turn = GameUtil.battleTurn;
    GameHarness.press(GameHarness.KEY_FIRE);
    waitForAim();
    GameHarness.frames(3);
    // after skipping the aim, the next aim comes with the same turn.
    assertEquals(turn, GameUtil.battleTurn);
    assertEquals(0, battle.previousState);
  }

  // the slime's shot this round with no error: one short by its spread can fall back on the slime itself
  static void steadyFoe() {
    synchronized (GameHarness.server) {
      for (GameServer.Foe f : GameHarness.server.players.get(GameUtil.player.id).battle.foes) {
        f.spread = 0;
      }
    }
  }

  static void nextRound() throws Exception {
    final int turn = GameUtil.battleTurn;
    waitFor("the next round", new GameHarness.Condition() {
      public boolean holds() {
        // the turn alone can move on before the walk begins, so both the turn and state 5 are
        // required.
        return GameUtil.battleTurn > turn && battle.state == 5;
      }
    });
  }

  static void waitForAim() throws Exception {
    waitFor("the aim", new GameHarness.Condition() {
      public boolean holds() {
        return battle.state == 2 && battle.previousState == 0;
      }
    });
  }

  // walks right into the next monster and flees at the first action, back to the map
  static void flee() throws Exception {
    meetMonster();
    while (battle.state != 0) {
      if (battle.state == 5 || battle.state == 2 && battle.previousState == 0) {
        GameHarness.press(GameHarness.KEY_FIRE);
      }
      Thread.sleep(100);
    }
    // type 40 is the weapons row and type 1 the flee button; the 30 presses bound the search.
    for (int i = 0; i < 30 && canvas.widgets.getSelected().type != 1; i++) {
      // from the weapons to the items, then down to the flee button
      GameHarness.press(canvas.widgets.getSelected().type == 40 ? GameHarness.KEY_LEFT : GameHarness.KEY_DOWN);
    }
    GameHarness.press(GameHarness.KEY_FIRE);
    GameHarness.waitUntil("the map", new GameHarness.Condition() {
      public boolean holds() {
        return GameHarness.inWorld();
      }
    }, 30000);
  }
}
