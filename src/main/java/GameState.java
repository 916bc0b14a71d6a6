/*
 * Base class for game screens that share one GameCanvas and move through two transition modes
 * before drawing normal content. switchTo sets state -3, which sends requests through startLoading
 * and keeps calling onEvent until no network replies are outstanding. changeState sets state -2,
 * which starts a worker thread running update plus network waiting, while render animates a
 * loading bar with a random tip. When the worker finishes it sets loadPhase 2, so the next render
 * calls onLoad. Key and pointer queries read the canvas bit masks that all states share.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameState implements java.lang.Runnable {
  /**
   * Static and shared by all states. Only the first constructed state sets it, and later
   * constructors ignore their argument.
   */
  public static GameCanvas game = null;
  private String[] lines;
  private int lineX;
  private int lineY;

  /**
   * -3 means waiting on a network exchange started by switchTo, and -2 means the loading screen
   * started by changeState. Any other value makes render call drawContent.
   */
  protected byte state;

  /**
   * Static, so one loading thread exists at a time across all states. run clears it when it ends.
   */
  private static java.lang.Thread worker = null;

  private int tipIndex = 0;

  public GameState(GameCanvas gameInstance) {
    if (game == null) {
      game = gameInstance;
    }
  }

  /**
   * Zeroing loadPhase makes the next render in state -2 run the setup branch. Zeroing the progress
   * values restarts the bar from empty.
   */
  public void changeState(byte code) {
    state = -2;
    game.loadPhase = 0;
    game.pendingAction = code;
    GameUtil.loadingTarget = 0;
    GameUtil.loadProgress = 0;
    state = -2;
  }

  public static void resetInput() {
    game.keysDown = 0;
    game.keysHeld = 0;
    game.keysUp = 0;
    game.widgets.clear();
  }

  /**
   * The default draws nothing. During state -3 render calls it with the state being left, so
   * subclasses can keep that screen visible while waiting.
   */
  public void paint(Graphics graphics, byte state) {

  }

  public static boolean isKeyPressed(int keyMask) {
    if ((game.keysDown & keyMask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isKeyHeld(int keyMask) {
    // keysDown is included, so a key first pressed this frame already counts as held.
    if (((game.keysDown | game.keysHeld) & keyMask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean wasKeyReleased(int keyMask) {
    if ((game.keysUp & keyMask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isPointerIn(int[] area) {
    // area is {x, y, width, height} with inclusive edges. For example, {10, 20, 30, 40} accepts x
    // from 10 to 40 and y from 20 to 60.
    if (GameCanvas.pointerX >= area[0] && GameCanvas.pointerX <= area[0] + area[2] && GameCanvas.pointerY >= area[1] && GameCanvas.pointerY <= area[1] + area[3]) {
      return true;
    }
    return false;
  }

  public static boolean isPointerHeld() {
    // Uses the same 0x100000 bit of the key masks that wasPointerReleased tests.
    if (((game.keysDown | game.keysHeld) & 0x100000) != 0) {
      return true;
    }
    return false;
  }

  public static boolean wasPointerReleased() {
    if ((game.keysUp & 0x100000) != 0) {
      return true;
    }
    return false;
  }

  public abstract void update(byte code);

  public abstract void onEvent(byte screen, byte action, int step);

  public final void render(Graphics graphics) {
    switch (state) {
      case -3:
        Graphics graphics1 = graphics;
        GameState gameState = this;
        // While replies are outstanding, only the old screen is painted. The 90 second limit is
        // measured from lastActionTime, which startLoading resets.
        if (Network.listenedMsgCount > 0) {
          gameState.paint(graphics1, game.fromState);
          // Give up waiting after 90 seconds
          if (System.currentTimeMillis() - game.lastActionTime > 90000L) {
            game.setState((byte) 2);
          }
        } else {
          gameState.paint(graphics1, game.fromState);
          // Once the replies have arrived, onEvent handles the next step. If it has started new
          // requests, eventStep advances and the state stays -3 for another round. Otherwise the
          // step counter resets.
          gameState.onEvent(game.fromState, game.pendingAction, game.eventStep);
          if (Network.listenedMsgCount > 0) {
            game.eventStep++;
            game.loadPhase = 0;
            gameState.state = -3;
          } else {
            game.eventStep = 0;
          }
        }
        return;

      case -2:
        Graphics graphics2 = graphics;
        GameState gameState2 = this;
        switch (game.loadPhase) {
          case 0:
            // A nextScreenCode of -2 skips the onExit call on the screen being left.
            if (game.nextScreenCode != -2 && game.previousScreen != null) {
              game.previousScreen.onExit(game.nextScreenCode);
            }
            GameUtil.loading = true; // Set flag
            // The worker runs run() on this object, which performs update and then waits for the
            // network and the bar.
            worker = new Thread(gameState2); // Create new thread
            worker.start(); // Start thread
            game.loadPhase = 1; // Set screen state
            gameState2.tipIndex = GameUtil.randomBetween(0, GameUtil.tipTexts.length - 1); // Pick a random tip
            gameState2.lines = GameUtil.splitLines(GameUtil.tipTexts[gameState2.tipIndex], 220); // Wrap the tip into lines
            gameState2.lineX = 15;
            gameState2.lineY = 270;
            break;

          // Phase 1 only falls through to the bar drawing while the worker runs.
          case 1:
            break;

          case 2:
            // In phase 2, set by the worker when it finishes, render calls onLoad with the pending
            // action and draws no loading screen.
            gameState2.onLoad(game.pendingAction);
            // Fall through (default)

          default:
            return;
        }
        // The bar gains 5 per rendered frame and never passes loadingTarget. That target stays 0
        // until the worker sets 100, so the bar fills over at least 20 frames after that.
        if ((GameUtil.loadProgress += 5) > GameUtil.loadingTarget) {
          GameUtil.loadProgress = GameUtil.loadingTarget; // Set max progress
        }
        // Draw loading background and get rect
        int[] rect = game.drawLoading(graphics2, 12, null, 80);
        // Look up the loading title text
        TextRecord title = (TextRecord) SlotStore.getInstance().getEntry((byte) 15, 1, true);
        GameUtil.drawWavyText(graphics2, title.value, rect[0], rect[1], 0x6f3b03, 17);
        // Draw loading lines
        for (int i = 0; i < gameState2.lines.length; ++i) {
          GameUtil.drawVectorText(graphics2, gameState2.lines[i], gameState2.lineX, gameState2.lineY + i * 12, 0x6f3b03, 1, 20);
        }
        return;

      default:
        drawContent(graphics);
        return;
    }
  }

  public abstract void onExit(byte code);

  /**
   * Unlike resetInput, this leaves the canvas widgets in place.
   */
  public static void clearInputFlags() {
    game.keysDown = 0;
    game.keysHeld = 0;
    game.keysUp = 0;
  }

  public abstract void onEnter(byte code);

  public abstract void onTransition(byte fromState, byte toState);

  public void run() {
    // The lock on this is needed because wait may only be called by the monitor's owner.
    synchronized (this) {
      switch (state) {
        case -2:
          GameState gameState = this;
          gameState.update(game.pendingAction);
          GameUtil.finishLoading();
          GameUtil.loading = false; // Reset flag
          try {
            // The worker polls every 50 ms until every listened reply has been counted down, or it
            // gives up after 90 seconds.
            while (Network.listenedMsgCount > 0) {
              gameState.wait(50L);
              if (System.currentTimeMillis() - game.lastActionTime > 90000L) {
                game.setState((byte) 2); // Time-out handling
                break;
              }
            }
            GameUtil.loadingTarget = 100; // Set progress target
            // The worker waits until render has animated the bar up to 100, so loading never ends
            // before the bar shows full.
            while (GameUtil.loadProgress < 100) {
              gameState.wait(10L); // Wait for the progress bar to fill
            }
          } catch (java.lang.InterruptedException e) {
            e.printStackTrace();
          }
          // This hands control back to render, whose phase 2 branch calls onLoad.
          game.loadPhase = 2;
          break;
      }
    }
    worker = null;
  }

  protected final void requestTransition(byte from, byte to) {
    game.switchScreen(this, from, to);
  }

  public abstract void onLoad(byte state);

  /**
   * Each asset id is sent at once. The configs array becomes the list of pending ids, and its
   * length becomes the number of replies that render and run wait for. A null configs array means
   * no waiting.
   */
  public static void startLoading(int[] assets, int[] configs) {
    if (assets != null) {
      for (int i = 0; i < assets.length; i++) {
        Network.send(assets[i]);
      }
    }
    if (configs != null) {
      Network.pendingIds = configs;
      Network.listenedMsgCount = configs.length;
    } else {
      Network.pendingIds = null;
      Network.listenedMsgCount = 0;
    }
    game.lastActionTime = System.currentTimeMillis();
  }

  public abstract void drawContent(Graphics graphics);

  public void writeRequest(int id, java.io.DataOutputStream out) throws java.io.IOException {
  }

  public void handlePacket(int id, java.io.DataInputStream in) throws java.io.IOException {
  }

  public void notifyType(byte type) {
  }

  /**
   * Records the current state as fromState so render in state -3 can keep painting it, and sets
   * eventStep to 0 so onEvent starts from its first step.
   */
  public final void switchTo(byte targetState, int[] assets, int[] configs) {
    game.fromState = state;
    game.pendingAction = targetState;
    // While GameScreen is paused, the state being left is pushed onto its back stack.
    if (GameScreen.paused) {
      GameScreen.getInstance().pushBack(state);
    }
    state = -3;
    game.loadPhase = 0;
    startLoading(assets, configs);
    game.eventStep = 0;
  }
}
