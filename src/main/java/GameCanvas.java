/*
 * Runs the game's MIDP canvas. A thread started on the first showNotify repaints about every 70
 * ms, and paint switches on a byte state: state 0 hands each frame to currentScreen, and the other
 * states draw loading, connecting or exit prompts. Key and pointer callbacks fold input into the
 * bit masks keysDown, keysHeld and keysUp, and paint's finally block clears the down and up masks
 * after each frame. Every add and remove on the entries vector of PendingAction objects also
 * updates a scroll list widget. entries and frameSprite stay null until loadResources sets them
 * (resetGame also sets entries), and setState carries out the teardown each new state needs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Main game canvas class -- handles rendering, input, and game state
public final class GameCanvas extends Canvas implements Runnable {

	// Key mapping table, indexed by key code
	private static final byte[] keyCodes;

	// Key bit masks
	public static int keyMaskDown;
	/**
	 * Each mask ORs the bits of the keys that count as one action. For example keyMaskUp 0x804 is
	 * bit 2 (the 2 key, code 50) plus bit 11 (code -1).
	 */
	public static int keyMaskRightSoft;
	public static int keyMaskLeftSoft;
	public static int keyMaskLeft;
	public static int keyMaskBack;
	public static int keyMaskAccept;
	public static int keyMaskFire;
	public static int keyMaskRight;
	public static int keyMaskUp;

	public GameScreen gameScreen;

	// Font resources
	public static final byte fontHeight;

	// Sprite sheets and images
	PixelImage effectSprite, effectSprite2, effectSprite3;
	static PixelImage[] numberSprites;
	PixelImage addPointSprite;
	PixelImage matterSprite;
	PixelImage[] numberMenuSprites;
	PixelImage[] numberBlackSprites;
	PixelImage[] numberWhiteSprites;
	PixelImage[] backgroundSprites;

	/**
	 * keysDown and keysUp collect presses and releases since the last paint and are cleared in
	 * paint's finally block. keysHeld keeps a bit set from press until release.
	 */
	public int keysDown = 0;
	public int keysHeld = 0;
	public int keysUp = 0;

	/**
	 * Set when a pointer hold changed the selection, so the release that follows is consumed
	 * without further action.
	 */
	boolean handledPointer;

	/**
	 * Becomes true once handlePointer has seen a hold, and a release acts only while it is set.
	 */
	private boolean pointerActive;
	// Reference to parent MIDlet
	GameMIDlet midlet = null;
	private boolean started;
	/**
	 * run keeps looping only while this field equals the running thread, so assigning another
	 * value ends the loop. volatile makes that change visible to the loop.
	 */
	private volatile Thread gameThread;
	/**
	 * Read by paint's switch. After construction it is changed only through setState.
	 */
	private byte state;

	private long currentTime;

	/**
	 * Time in ms at which state 0 next sends request 4, pushed 30000 ms ahead each time it is
	 * reached.
	 */
	private long nextEventTime;
	/**
	 * Holds Network.pendingIds while state 6 replaces them with {5}, and state 3 later puts them
	 * back.
	 */
	private int[] savedListenIds;
	MessageBox textPrompt;

	// Primary graphics buffer
	public PixelImage bufferImage;

	/**
	 * Sixteen names, built in the static block from string 46 plus a number from 1 to 16.
	 */
	public static String[] serverNames;

	public byte pendingAction;

	// Currently active screen
	public GameState currentScreen;

	// Previous screen
	public GameState previousScreen;

	// Item index and row under the pointer
	private int[] selectedItem;

	// Code passed on the last screen switch
	public byte nextScreenCode;

	/**
	 * Rects are {x, y, width, height} on the 240x320 screen. back covers x 0..50 and y 301..320 at
	 * bottom left, and ok is the same size at bottom right starting at x 190.
	 */
	public short[] backButtonRect = {0, 301, 50, 19};
	public short[] okButtonRect = {190, 301, 50, 19};
	public PixelImage mapThumb;
	public SplashScene splashScene;
	public WorldScreen worldScreen;
	public LoginScreen loginScreen;
	public BattleScene battleScene;
	public Vector entries;
	public byte fromState;
	public byte loadPhase;

	private Sprite loadingSprite;
	Sprite frameSprite;
	/**
	 * One angle in degrees for each spinning dot that drawLoading draws.
	 */
	private short[] loadingAngles;
	public byte eventStep;

	public static int pointerX = 0;
	public static int pointerY = 0;

	public static Font defaultFont;
	public static Font largeFont;

	public PixelImage uiBuffer;

	/**
	 * Reused by run: it first holds the frame's start time, then the ms the frame took.
	 */
	private long frameStartTime;

	public ObjectList widgets;

	long lastActionTime = 0;

	/**
	 * Creates the screens, fonts, network client and loading sprite, with the splash scene as the
	 * first current screen. entries and frameSprite are left for loadResources.
	 */
	public GameCanvas(GameMIDlet gameMIDlet) {
		loadPhase = 0;
		pendingAction = 0;
		fromState = 0;
		nextScreenCode = 0;
		eventStep = 0;
		worldScreen = null;
		splashScene = null;
		battleScene = null;
		currentScreen = null;
		previousScreen = null;
		gameScreen = null;
		loginScreen = new LoginScreen(this);
		widgets = new ObjectList();
		selectedItem = (new int[] {
			-1, 0
		});
		bufferImage = null;
		mapThumb = null;
		uiBuffer = null;
		started = false;
		state = 0;
		currentTime = 0L;
		nextEventTime = 0L;
		savedListenIds = null;
		backgroundSprites = null;
		loadingSprite = null;
		loadingAngles = new short[12];
		numberBlackSprites = null;
		numberWhiteSprites = null;
		matterSprite = null;
		addPointSprite = null;
		effectSprite = null;
		effectSprite2 = null;
		effectSprite3 = null;
		handledPointer = false;
		pointerActive = false;
		textPrompt = null;
		setFullScreenMode(true);
		midlet = gameMIDlet;
		worldScreen = new WorldScreen(this);
		splashScene = new SplashScene(this);
		battleScene = new BattleScene(this);
		gameScreen = new GameScreen(this);
		currentScreen = splashScene;
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		GameUtil.networkClient = new NetworkClient();
		loadingSprite = new Sprite("loading.spk");
		// Angles 0, 30, ..., 330 place the twelve dots evenly around the circle.
		for (int i = 0; i < loadingAngles.length; i++) {
			loadingAngles[i] = (short)(i * 30);
		}

		GameUtil.randomValue = GameUtil.nextRandom();
		GameUtil.licenseText = GameUtil.readFirstLine();
	}


	// Add an entry, replacing an existing one with the same kind and amount
	public final void addEntry(PendingAction entry) {

		// Kind 4 is handled apart. It is added when the list is empty, inserted at index 0 when
		// the front entry is another kind, and dropped when the front entry is already kind 4, so
		// this path only ever places kind 4 at the front.
		ScrollList list = null;
		if (entry.kind == 4) {
			if (entries.size() == 0) {
				entries.addElement(entry);
			} else {
				if (((PendingAction)entries.elementAt(0)).kind != 4) {
					entries.insertElementAt(entry, 0);
				}
			}
			list = (ScrollList)widgets.findByType((byte)92);
			if (list != null) {
				list.setItemCount(entries.size());
			}
			return;
		}

		// For other kinds, an entry with the same kind and playerId is removed first, so the new
		// entry replaces it and moves to the end.
		int found = -1;
		int count = entries.size();
		for (int j = 0; j < count; j++) {
			PendingAction existing;
			if ((existing = (PendingAction)entries.elementAt(j)).kind == entry.kind && existing.playerId == entry.playerId) {
				found = j;
				break;
			}
		}
		if (found >= 0) {
			this.removeEntryAt(found);
		}
		this.entries.addElement(entry);
		// The text image is rendered only when the scroll list widget (type 92) is present, after
		// its count has been updated.
		list = (ScrollList)this.widgets.findByType((byte)92);
		if (list != null) {
			list.setItemCount(this.entries.size());

			entry.textImage = GameUtil.renderText(entry.text, 10, new int[] {0});

		}
	}

	/**
	 * Called once, from showNotify.
	 */
	private synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Returns graphics for the 176x210 off-screen buffer. It creates the buffer on first use and
	 * otherwise fills it with color, so the caller always starts from a filled buffer.
	 */
	public final Graphics getBufferGraphics(int color) {
		if (this.bufferImage == null) {
			this.bufferImage = new PixelImage(176, 210, color);
		} else {
			this.bufferImage.fillBackground(0, 0, 176, 210, color);
		}
		return this.bufferImage.getGraphics();
	}

	/**
	 * Replaces the canvas on the display with an LCDUI form. Its text field starts with
	 * prompt.label and allows at most prompt.cost characters. The prompt is kept in textPrompt,
	 * TextBoxListener receives the OK and cancel commands, and showHomeScreen brings the canvas
	 * back.
	 */
	public final void showTextPrompt(MessageBox prompt) {
		GameState.clearInputFlags();

		Form form = new Form(prompt.caption);
		Command okCommand = new Command(GameUtil.getStringById(55), Command.OK, 0);
		Command backCommand = new Command(GameUtil.getStringById(56), Command.CANCEL, 1);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		TextField field = new TextField(prompt.caption, prompt.label, prompt.cost, TextField.ANY);
		form.append(field);
		this.textPrompt = prompt;
		form.setCommandListener(new TextBoxListener(this, okCommand, field, backCommand));
		this.midlet.display.setCurrent(form);
	}


	// Render loading animation
	public final int[] drawLoading(Graphics graphics, int frame, int[] rect, int radius) {
		// Without the loading sprite, the whole screen is filled black and the centre of the
		// 240x320 screen, {120, 160}, is returned.
		if (this.loadingSprite != null) {
			int offsetX;
			int offsetY;
			// A null rect means the full screen at offset 0, 0, matching fillArea's null case.
			if (rect == null) {
				offsetX = 0;
				offsetY = 0;
			} else {
				offsetX = rect[0];
				offsetY = rect[1];
			}

			// Fill background
			fillArea(graphics, 16113847, rect);

			// Draw loading sprite
			this.loadingSprite.drawFrameRects(graphics, offsetX, offsetY, frame, 0);

			// Animate spinning dots
			if (radius > 0) {
				// Anchor point 0 of the frame, shifted by the rect offset, is the centre of the
				// ring of dots.
				this.loadingSprite.getFramePoint(frame, 0, GameUtil.scratchPoint);
				GameUtil.scratchPoint[0] += offsetX;
				GameUtil.scratchPoint[1] += offsetY;

				for (int i = 0; i < this.loadingAngles.length; i++) {
					// The >> 14 treats sin and cos results as fixed point with 14 fraction bits.
					// For example, a result of 8192 with radius 80 gives 80 * 8192 >> 14 = 40
					// pixels.
					int dx = radius * GameUtil.sin(this.loadingAngles[i]) >> 14;
					int dy = radius * GameUtil.cos(this.loadingAngles[i]) >> 14;

					// Draw rotating dot at computed position
					this.loadingSprite.drawFrameRects(graphics, GameUtil.scratchPoint[0] + dx, GameUtil.scratchPoint[1] + dy, i, 0);

					// Advance rotation angle (wrap at 360)
					this.loadingAngles[i]++;
					if (this.loadingAngles[i] >= 360) {
						this.loadingAngles[i] -= 360;
					}
				}

				// With a ring, anchor point 1 is returned, and without one, point 0. Both come
				// back in the shared GameUtil.scratchPoint array, which the next call overwrites.
				this.loadingSprite.getFramePoint(frame, 1, GameUtil.scratchPoint);
				GameUtil.scratchPoint[0] += offsetX;
				GameUtil.scratchPoint[1] += offsetY;
				return GameUtil.scratchPoint;
			} else {
				this.loadingSprite.getFramePoint(frame, 0, GameUtil.scratchPoint);
				GameUtil.scratchPoint[0] += offsetX;
				GameUtil.scratchPoint[1] += offsetY;
				return GameUtil.scratchPoint;
			}
		}

		fillArea(graphics, 0, (int[])null);
		return (new int[] {
			    120, 160
		    });
	}

	// Draw the buffer image, an optional colour strip and the frame
	public final void drawBar(Graphics graphics, int color) {
		// The buffer drawn at 32, 58 covers x 32..208 and y 58..268. The 6-pixel strip at y 262
		// lies over its last six rows, and the frame sprite goes on top of both. A negative color
		// skips the strip.
		this.bufferImage.draw(graphics, 32, 58, 20);
		if (color >= 0) {
			graphics.setColor(color);
			graphics.fillRect(32, 262, 176, 6);
		}
		// frameSprite is created in loadResources, so this needs that call first.
		this.frameSprite.drawFrameRects(graphics, 32, 58, 0, 0);
	}

	// Draw frame overlay sprite
	public final void drawFrame(Graphics graphics) {
		this.frameSprite.drawFrameRects(graphics, 32, 58, 0, 0);
	}

	// Draw sprite at center of given rectangle
	public static void drawCenter(Graphics graphics, int rect[]) {
		// The centre is x + width/2, y + height/2, computed with >> 1. For {0, 300, 50, 20} it is
		// 25, 310.
		GameUtil.uiSprite.drawImage(graphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), 0, 0);
		return;
	}

	/**
	 * A null rect fills the whole 240x320 screen. Otherwise rect is {x, y, width, height}.
	 */
	public static void fillArea(Graphics graphics, int color, int rect[]) {
		if (rect == null) {
			graphics.setColor(color);
			graphics.fillRect(0, 0, 240, 320);
			return;
		} else {
			graphics.setColor(color);
			graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
			return;
		}
	}

	private static int abs(int i) {
		if (i < 0) {
			return -i;
		}

		return i;
	}

	/**
	 * Returns the canvas held in GameState.game.
	 */
	public static GameCanvas getInstance() {
		return GameState.game;
	}

	/**
	 * Unlike the colour overload, this leaves an existing buffer's contents as they are, and a
	 * newly created buffer gets colour 0.
	 */
	public final Graphics getBufferGraphics() {
		if (this.bufferImage == null) {
			this.bufferImage = new PixelImage(176, 210, 0);
		}
		return this.bufferImage.getGraphics();
	}

	// Called when the canvas is hidden
	protected final void hideNotify() {
	}

	// Check whether any entries are queued
	public final boolean hasEntries() {
		// entries must already be set by loadResources or resetGame.
		if (entries.size() > 0) {
			return true;
		}
		return false;

	}

	// Handle key press -- convert key code and set bit mask
	protected final void keyPressed(int keyCode) {
		// Codes outside -127..127 are ignored. Negative codes are negated, so a code and its
		// negative share one table slot.
		if (keyCode > 127 || keyCode < -127) {
			return;
		}
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		// For example, code 53 gives bit 5, mask 0x20, and code -6 goes through slot 6 to bit 17,
		// mask 0x20000. An unmapped slot holds -1, and Java shifts 1 << -1 by 31, so every
		// unmapped key sets bit 31.
		keyCode = 1 << keyCodes[keyCode];
		keysDown |= keyCode;
		keysHeld |= keyCode;
	}

	// Handle key release
	protected final void keyReleased(int keyCode) {
		if (keyCode > 127 || keyCode < -127) {
			return;
		}
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		keyCode = 1 << keyCodes[keyCode];
		// A release sets the bit in keysUp and clears it from keysHeld.
		keysUp |= keyCode;
		keysHeld &= ~keyCode;
	}

	// Open a URL through the platform
	private boolean openUrl(String url) {

		// Returns false only when platformRequest throws. On success, an open connection is sent
		// code 2 and then closed.
		try {
			midlet.platformRequest(url);
		} catch (Exception ex) {
			return false;
		}

		if (GameUtil.networkClient.isOpen()) {
			Network.sendCode(2);
			GameUtil.networkClient.disconnect();
		}
		return true;
	}

	// Load all game resources (sprites and images)
	protected final void loadResources() {

		// Creates the sprites, images and shared panels. Because entries is replaced with a new
		// empty Vector of capacity 30, any queued entries are dropped, including when setState
		// calls this after a battle.
		GameUtil.pkLvSprite = new Sprite("pk_lv.spk");

		gameScreen.uiLayout = new Sprite("ui.spk", false);

		GameUtil.playerBoySprite = new Sprite("playerboy.spk");
		GameUtil.playerGirlSprite = new Sprite("playergirl.spk");

		GameUtil.faceSprite = new Sprite("face.spk");
		GameUtil.hairSprite = new Sprite("hair.spk");
		GameUtil.capSprite = new Sprite("cap.spk");
		GameUtil.armorSprite = new Sprite("armor.spk");
		GameUtil.armSprite = new Sprite("arm.spk");

		GameUtil.warEffectSprite = new Sprite("war_effect.spk");
		GameUtil.effectSprite = new Sprite("effect.spk");

		numberMenuSprites = Sprite.load("num_menu.spk");

		GameUtil.iconSprite = new Sprite("icon.spk", false);

		GameUtil.followerChains = new FollowerChain[50];

		GameUtil.gameMap = new GameMap();

		matterSprite = GameUtil.loadImage("matter.png");
		addPointSprite = GameUtil.loadImage("add_point.png");



		SlotStore.getInstance();

		numberBlackSprites = Sprite.load("num_black.spk");
		numberWhiteSprites = Sprite.load("num_white.spk");
		GameUtil.uiSprite = new Sprite("ui_module.spk");
		entries = new Vector(30);
		frameSprite = new Sprite("ui_frame.spk");
		numberSprites = Sprite.load("cons.spk");

		// Two 14x14 markers, one red and one black, both at alpha 128.
		int i = 14;
		GameUtil.redMarker = new PixelImage(i, i, 0xff0000);
		GameUtil.redMarker.setAlpha(128);
		GameUtil.blackMarker = new PixelImage(i, i, 0);
		GameUtil.blackMarker.setAlpha(128);

		GameUtil.chatScreen = new ChatScreen((byte) 33, 240, 320, 0, 0, 20);
		GameUtil.chatPanel = new Widget();
		GameUtil.noticePanel = new Widget();
		GameUtil.menuPanel = new Widget();
		GameUtil.tipPanel = new Widget();
		GameUtil.hintPanel = new Widget();

		GameUtil.faceImage = GameUtil.loadImage("face.png");
		GameUtil.loadSettings();
		GameUtil.loadActivityData();
	}

	// Open URL and exit application
	public final void openUrlAndExit(String url) {
		// The MIDlet is destroyed only when openUrl returned true. On failure the app keeps
		// running.
		if (this.openUrl(url)) {
			midlet.notifyDestroyed();
		}
	}

	// Main rendering -- dispatches on the current state
	protected final void paint(Graphics graphics) {
		try {
			synchronized (this) {
				// Incoming network data is processed at the start of every frame, under the canvas
				// monitor.
				GameUtil.networkClient.processIncoming();
				graphics.setFont(defaultFont);

				// -- Frame and tick counter updates --
				int i = 0;
				// frameCounter restarts at 0 when the increment overflows into negative values.
				if (++GameUtil.frameCounter < 0) {
					GameUtil.frameCounter = 0;
				}

				// Counter i cycles through 0..i-1, so from 0 the counter at index 3 goes 1, 2, 0,
				// 1 and so on.
				for (i = 2; i < GameUtil.tickCounters.length; i++) {
					if (++GameUtil.tickCounters[i] >= i) {
						GameUtil.tickCounters[i] = 0;
					}
				}

				// -- State machine: dispatch rendering based on current state --
				switch (this.state) {

					case 0:

						Network.flush();
						// In state 0, the current screen renders when flushOutgoing returns true.
						// When it returns false, the connecting box is drawn instead.
						if (GameUtil.networkClient.flushOutgoing()) {

							if (GameUtil.networkClient.isReady()) {
								// send a periodic request every 30 seconds
								currentTime = System.currentTimeMillis();
								// While the client is ready, request 4 is sent at most once every
								// 30 s, because each send moves the deadline 30000 ms ahead.
								if (currentTime >= nextEventTime) {
									nextEventTime = currentTime + 30000L;
									Network.send(4, null);
								}
							}

							// dispatch rendering to the current screen
							currentScreen.render(graphics);
						} else {
							drawConnecting(graphics);
						}

						break;

					case 2: {
						// States 2, 4 and 5 share this layout and differ only in the message id
						// (53, 52, 49). The left soft key (0x20000) or a tap in the bottom-left
						// 50x20 area returns to state 0 and the login start. The right soft key
						// (0x40000) or a tap at bottom right exits the MIDlet.
						int[] pos = drawLoading(graphics, 12, (int[])null, 80);

						GameUtil.drawWavyText(graphics, GameUtil.getStringById(53), pos[0], pos[1], 7289603, 17);
						GameScreen.drawFooterLabels(graphics, GameUtil.getStringById(54), GameUtil.getStringById(51));

						if (GameState.isKeyPressed(0x20000)) {
							setState((byte) 0);
							loginScreen.resetToStart();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								0, 300, 50, 20
							})) {
							setState((byte) 0);
							loginScreen.resetToStart();
						}

						if (GameState.isKeyPressed(0x40000)) {
							midlet.notifyDestroyed();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								190, 300, 50, 20
							})) {
							midlet.notifyDestroyed();
						}

						break;
					}

					case 3: // wait until no listened messages remain, then restore them and go back to state 0

						new StringBuffer().append("n.listenedMsgCount:").append(Network.listenedMsgCount).toString();
						// State 3 shows a waiting message while any listened messages remain.
						if (Network.listenedMsgCount > 0) {

							int[] pos = drawLoading(graphics, 12, (int[])null, 80);
							GameUtil.drawWavyText(graphics, GameUtil.getStringById(47), pos[0], pos[1], 7289603, 17);
							break;

						} else {
							// Restores the ids saved by setState(6), or sets the count to 0 when
							// none were saved. It then sends the handshake and returns to state 0,
							// with the next request due 30 s after the last stored currentTime.
							if (savedListenIds != null) {
								Network.pendingIds = savedListenIds;
								savedListenIds = null;
								Network.listenedMsgCount = Network.pendingIds.length;
							} else {
								Network.listenedMsgCount = 0;
							}
							GameUtil.networkClient.sendHandshake();
							nextEventTime = currentTime + 30000L;
							setState((byte) 0);
							break;
						}

					case 4: {
						int[] pos = drawLoading(graphics, 12, (int[])null, 80);

						GameUtil.drawWavyText(graphics, GameUtil.getStringById(52), pos[0], pos[1], 7289603, 17);
						GameScreen.drawFooterLabels(graphics, GameUtil.getStringById(54), GameUtil.getStringById(51));

						if (GameState.isKeyPressed(0x20000)) {
							setState((byte) 0);
							loginScreen.resetToStart();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								0, 300, 50, 20
							})) {
							setState((byte) 0);
							loginScreen.resetToStart();
						}

						if (GameState.isKeyPressed(0x40000)) {
							midlet.notifyDestroyed();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								190, 300, 50, 20
							})) {
							midlet.notifyDestroyed();
						}

						break;
					}

					case 5: {
						int[] pos = drawLoading(graphics, 12, (int[])null, 80);

						GameUtil.drawWavyText(graphics, GameUtil.getStringById(49), pos[0], pos[1], 7289603, 17);
						GameScreen.drawFooterLabels(graphics, GameUtil.getStringById(54), GameUtil.getStringById(51));

						if (GameState.isKeyPressed(0x20000)) {
							setState((byte) 0);
							loginScreen.resetToStart();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								0, 300, 50, 20
							})) {
							setState((byte) 0);
							loginScreen.resetToStart();
						}

						if (GameState.isKeyPressed(0x40000)) {
							midlet.notifyDestroyed();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								190, 300, 50, 20
							})) {
							midlet.notifyDestroyed();
						}

						break;
					}

					case 6: // step through the connection on the network client
						// State 6 follows GameUtil.loadStep: 0 draws the connecting box, 1 sends
						// the login packet and 2 moves to state 5. Any other value draws nothing
						// this frame.
						switch (GameUtil.loadStep) {
							case 0:
								drawConnecting(graphics);
								break;

							case 1:
								GameUtil.networkClient.sendLoginPacket();
								break;

							case 2:
								setState((byte) 5);
								break;
						}
						break;

					case 7: {
						int[] pos = drawLoading(graphics, 12, (int[])null, 80);
						GameUtil.drawWavyText(graphics, GameUtil.getStringById(50), pos[0], pos[1], 7289603, 17);
						// State 7 offers only the exit action and leaves the left footer label
						// null.
						GameScreen.drawFooterLabels(graphics, null, GameUtil.getStringById(51));

						if (GameState.isKeyPressed(0x40000)) {
							midlet.notifyDestroyed();
						} else if (GameState.wasPointerReleased() && GameState.isPointerIn(new int[] {
								190, 300, 50, 20
							})) {
							midlet.notifyDestroyed();
						}

						break;
					}
				}

				return;
			}
		} catch (Exception e) {
			// An exception is printed and the rest of the frame is dropped, but the finally block
			// still runs.
			e.printStackTrace();
			return;
		} finally {
			// Runs after every frame, including the normal return, so keysDown and keysUp hold
			// only one frame's edges. A pending save request clears the client's outgoing data
			// once and resets the flag.
			keysDown = 0;
			keysUp = 0;

			if (GameUtil.saveRequested) {

				if (GameUtil.networkClient != null) {
					GameUtil.networkClient.clearOutgoing();
				}

				GameUtil.saveRequested = false;
			}
		}
	}

	/**
	 * Draws the loading ring plus a dark 120x64 box at 60, 128, with strings 47 and 48 centred at
	 * x 120, y 144 and y 164.
	 */
	private void drawConnecting(Graphics g){
		drawLoading(g, 12, (int[])null, 80);
		int[] box = {60,200,120,64};
		g.setColor(66, 8, 7);
		g.fillRect(box[0], box[1]-72, box[2], box[3]);
		GameUtil.drawVectorText(g, GameUtil.getStringById(47), box[0]+60, box[1]-56, 16777215, 1, 17);
		GameUtil.drawVectorText(g, GameUtil.getStringById(48), box[0]+60, box[1]-36, 16777215, 1, 17);
	}

	// Handle pointer drag
	protected final void pointerDragged(int x, int y) {
		// Dragging only updates the pointer position and changes no key bits.
		pointerX = x;
		pointerY = y;
	}

	// Handle pointer press: convert to synthetic key press
	protected final void pointerPressed(int x, int y) {
		// Bit 0x100000 (bit 20) stands for the pointer in the key masks. buildKeyTable maps key
		// code 0 to the same bit.
		keysDown |= 0x100000;
		keysHeld |= 0x100000;
		pointerX = x;
		pointerY = y;
	}

	// Handle pointer release
	protected final void pointerReleased(int x, int y) {
		// A release is recorded only after a press set the held bit, so a release with no matching
		// press is ignored.
		if ((keysHeld & 0x100000) != 0) {
			keysUp |= 0x100000;
			keysHeld &= ~0x100000;
			pointerX = x;
			pointerY = y;
		}
	}

	// Remove the entry with the same kind and amount
	public final void removeEntry(PendingAction entry) {

		// Removes only the first entry that matches both kind and playerId. removeEntryAt updates
		// the scroll list count.
		int count = entries.size();
		for (int j = 0; j < count; j++) {
			PendingAction other = (PendingAction)entries.elementAt(j);
			if (entry.kind == other.kind &&
				entry.playerId == other.playerId) {
				removeEntryAt(j);
				return;
			}
		}

	}

	// Remove an entry by index
	public final void removeEntryAt(int index) {
		// An empty list or an index out of range returns without any change.
		if (entries.size() == 0 || index < 0 || index >= entries.size()) {
			return;
		}
		entries.removeElementAt(index);
		ScrollList list = (ScrollList)widgets.findByType((byte)92);
		if (list != null) {
			list.setItemCount(entries.size());
		}
	}

	// Remove all entries of kind 0 or 1
	public final void removeClosedEntries() {
		int count = entries.size();
		PendingAction entry;
		for (int j = 0; j < count; j++) {
			entry = (PendingAction)entries.elementAt(j);
			// After a removal, the index steps back and the count is read again, so the element
			// that shifted into slot j is checked too.
			if (entry.kind == 0 || entry.kind == 1) {
				removeEntryAt(j);
				count = entries.size();
				j--;
			}
		}

	}

	// Reset game state
	public final void resetGame() {
		// Clears inventory and player state, then replaces entries, the message lists and the chat
		// screen with new empty ones.
		Inventory.getInstance().clearAll();
		PlayerState.getInstance().resetState();

		entries = new Vector();
		GameScreen.getInstance().resetScreen();
		GameUtil.resetUserMail();
		GameUtil.messageTexts = new Vector();
		GameUtil.messageColors = new Vector();

		GameUtil.chatScreen = new ChatScreen((byte)33, 240, 320, 0, 0, 20);


		GameUtil.gridCellCount = 0;
		// Grid and page values return to 0 and 24, and saving is allowed again.
		GameUtil.pageCapacity = 24;
		GameUtil.canSave = true;
	}

	// Handle pointer-based UI interaction: click items, OK/back buttons
	public final void handlePointer() {
		// While the pointer is held, each call tests interactive items whose stamp equals the
		// list's current stamp, row by row. The search runs from the selected index to the end,
		// then from 0 up to that index.
		if (GameState.isPointerHeld()) {
			pointerActive = true;

			// Find which visible item element the pointer is over,
			// searching from the selected item onwards first
			int selected = widgets.getSelectedIndex();
			int hit[] = null;
			int count = widgets.size();
			if (count > 0) {
				int[] found = new int[2];
				boolean matched = false;
				// A selected index of 0 or less, or above count, skips the first pass, and
				// selected becomes count so that the second pass covers every item.
				if (selected <= count && selected > 0) {
					for (int index = selected; index < count; index++)
						if (widgets.getItem(index).isInteractive && widgets.stamps[index] == widgets.getStamp()) {
							for (int row = 0; row < widgets.items[index].rowCount; row++) {
								int rect[] = widgets.items[index].copyRow(row);
								// Edges are inclusive: a row {10, 20, 30, 15} is hit for x 10..40
								// and y 20..35.
								if (pointerX >= rect[0] && pointerX <= rect[0] + rect[2] &&
										pointerY >= rect[1] && pointerY <= rect[1] + rect[3]) {
									found[0] = index;
									found[1] = row;
									hit = found;
									matched = true;
									break;
								}
							}

							if (matched) {
								break;
							}
						}

				} else {
					selected = count;
				}
				if (!matched) {
					for (int index = 0; index < selected; index++)
						if (widgets.getItem(index).isInteractive && widgets.stamps[index] == widgets.getStamp()) {
							for (int row = 0; row < widgets.items[index].rowCount; row++) {
								int rect[] = widgets.items[index].copyRow(row);
								if (pointerX >= rect[0] && pointerX <= rect[0] + rect[2] &&
										pointerY >= rect[1] && pointerY <= rect[1] + rect[3]) {
									found[0] = index;
									found[1] = row;
									hit = found;
									matched = true;
									break;
								}
							}

							if (matched) {
								break;
							}
						}

					if (!matched) {
						hit = new int[] {
							-1, 0
						};
					}
				}
			} else {
				hit = new int[] {
					-1, 0
				};
			}
			selectedItem = hit;

			// If an item was found, handle selection or forward action
			if (selectedItem[0] >= 0) {
				// A hold on a different item selects it and sets handledPointer so the release
				// does nothing, while types 9 and 10 are left for the release. A hold on the item
				// already selected forwards its type with code 15 on every call while held.
				if (widgets.getSelectedIndex() != selectedItem[0]) {
					if (widgets.getItem(selectedItem[0]).type == 9 ||
							widgets.getItem(selectedItem[0]).type == 10) {
						return;
					}
					widgets.items[selectedItem[0]].onTick(selectedItem[1]);
					widgets.selectIndex(selectedItem[0]);
					handledPointer = true;
				} else
					currentScreen.onTransition(widgets.getItem(selectedItem[0]).type, (byte) 15);
			}
		}
		// On release, the OK and back areas take priority over items. They send codes 7 and 6 with
		// the selected item's type, or with -1 when nothing is selected.
		if (GameState.wasPointerReleased()) {

			if (!pointerActive) {
				return;
			}
			pointerActive = false;


			if (handledPointer) {
				handledPointer = false;
				return;
			}

			if (GameUtil.inRectShort(pointerX, pointerY, okButtonRect)) {
				if (widgets.getSelected() != null) {
					currentScreen.onTransition(widgets.getSelected().type, (byte) 7);
					return;
				}

				currentScreen.onTransition((byte) -1, (byte) 7);
				return;
			}

			if (GameUtil.inRectShort(pointerX, pointerY, backButtonRect)) {
				if (widgets.getSelected() != null) {
					currentScreen.onTransition(widgets.getSelected().type, (byte) 6);
					return;
				}

				currentScreen.onTransition((byte) -1, (byte) 6);
				return;
			}

			// Types 9 and 10 act on release with code 0. Any other item sends code 0 when it is
			// already selected and is otherwise selected.
			if (selectedItem[0] >= 0) {
				if (widgets.getItem(selectedItem[0]).type == 9) {
					currentScreen.onTransition(widgets.getItem(selectedItem[0]).type, (byte) 0);
					return;
				} else if (widgets.getItem(selectedItem[0]).type == 10) {
					currentScreen.onTransition(widgets.getItem(selectedItem[0]).type, (byte) 0);
					return;
				}
				if (widgets.getSelectedIndex() == selectedItem[0]) {
					// second tap on the selected item forwards it to the screen
					currentScreen.onTransition(widgets.getItem(selectedItem[0]).type, (byte) 0);
				} else {
					widgets.items[selectedItem[0]].onTick(selectedItem[1]);
					widgets.selectIndex(selectedItem[0]);
				}
			}
		}
	}

	// Main game loop (runs on separate thread, ~70ms per frame)
	public final void run() {

		// Each pass repaints when the canvas is shown, then waits out the rest of 70 ms, or only
		// yields when the frame took 70 ms or more. Exceptions, including an interrupted wait, are
		// swallowed so the loop continues.
		Thread thread = Thread.currentThread();
		while (thread == gameThread) {
			try {
				frameStartTime = System.currentTimeMillis();

				if (isShown()) {
					repaint();
					serviceRepaints();
				}

				frameStartTime = System.currentTimeMillis() - frameStartTime;
				if (frameStartTime < 70L) {
					synchronized (this) {
						// wait needs this object's monitor, hence the synchronized block. For
						// example, a frame that took 25 ms waits 45 ms.
						wait(70L - frameStartTime);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
			}
		}
	}

	// Push current screen and switch to a new screen
	public final void switchScreen(GameState screen, byte stateCode, byte nextCode) {
		// Only one previous screen is kept, so a second switch overwrites it.
		previousScreen = currentScreen;
		currentScreen = screen;
		currentScreen.changeState(stateCode);
		nextScreenCode = nextCode;
	}

	// Show the game canvas again
	public final void showHomeScreen() {
		midlet.display.setCurrent(GameState.game);
	}

	// Build the key code lookup table
	private static byte[] buildKeyTable() {

		// Slots not set below stay -1. Negative codes are stored under their absolute values, so
		// code -6 lands in slot 6.
		byte table[] = new byte[128];
		try {
			for (int i = 0; i < table.length; i++) {
				table[i] = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		table[48] = 0;//key 0
		table[49] = 1;//key 1
		table[50] = 2;//key 2
		table[51] = 3;//key 3
		table[52] = 4;//key 4
		table[53] = 5;//key 5
		table[54] = 6;//key 6
		table[55] = 7;//key 7
		table[56] = 8;//key 8
		table[57] = 9;//key 9
		
		table[abs(-3)] = 10;
		table[abs(-1)] = 11;
		table[abs(-4)] = 12;
		table[abs(-2)] = 13;
		table[abs(-5)] = 14;

		table[abs(42)] = 15;//star *
		table[abs(35)] = 16;//hash #
		
		table[abs(-6)] = 17;
		table[abs(-7)] = 18;
		table[abs(-11)] = 19;
		// Slot 0 gets bit 20, the same bit that pointerPressed sets.
		table[0] = 20;

		return table;
	}

	// Set game state and handle state-specific side effects
	public final void setState(byte newState) {
		// The state is stored before any side effects, and states without a case below only change
		// state.
		state = newState;
		switch (newState) {
			// State 2 closes an open connection and then falls through to the teardown it shares
			// with states 4 and 5.
			case 2:
				if (GameUtil.networkClient.isOpen()) {
					Network.sendCode(2);
					GameUtil.networkClient.disconnect();
				}
			case 4:
			case 5:
				// Leaving a battle ends it, frees war, entity and spawn sprites, clears the
				// selection and loaded map id, and runs loadResources again, which also empties
				// entries.
				if (currentScreen == battleScene) {

					battleScene.endBattle(false);
					GameUtil.unloadWarSprites();
					EntityManager.getInstance().releaseSprites();
					PartyManager.getInstance().rebuildIndex();
					SpawnPoints.getInstance().releaseSprites();
					GameUtil.resumeFlag = false;
					GameUtil.selectedId = -1;
					SpawnPoints.getInstance().loadedMapId = -1;
					loadResources();
					return;
				}

				if (currentScreen == worldScreen) {
					EntityManager.getInstance().releaseSprites();
					PartyManager.getInstance().reset();
				}
				return;
			case 6:
				// While connecting, state 6 listens only for message 5, and the old ids wait in
				// savedListenIds until state 3 restores them.
				savedListenIds = Network.pendingIds;
				Network.pendingIds = (new int[] {
					    5
				    });
				Network.listenedMsgCount = 1;
				GameUtil.loadStep = 0;
				GameUtil.networkClient.start();
				return;
		}

	}

	// Called when the canvas becomes visible
	protected final void showNotify() {
		// The game thread is started only on the first showNotify.
		if (!started) {
			started = true;
			startThread();
		}
	}

	// Update all entries -- remove those whose channel has expired
	public final void updateEntries() {
		// Only kinds 0 to 3 count down. When tick reports expiry the entry is removed and i is not
		// advanced, since the next entry has shifted into slot i.
		if (entries.size() > 0) {
			int i = 0;
			while (i < entries.size()) {
				PendingAction entry = (PendingAction)entries.elementAt(i);
				PendingAction entryCheck = entry;
				boolean expired;
				switch (entry.kind) {
					case 0:
					case 1:
					case 2:
					case 3:
						expired = entry.countdown.tick();
						break;

					default:
						expired = false;
						break;
				}

				if (expired) {
					removeEntryAt(i);
					// If the game screen is paused at stage 14 and showing an entry of the same
					// kind and playerId, its selected widget is removed as well.
					if (GameScreen.paused && gameScreen.stage == 14 &&
							widgets.getStamp() > 0 &&
							gameScreen.currentEntry.kind == entryCheck.kind &&
							gameScreen.currentEntry.playerId == entryCheck.playerId) {
						widgets.removeSelected();
					}
				} else {
					i++;
				}
			}
		}

	}

	static {
		keyCodes = buildKeyTable();

		// keyMaskLeft 0x410 is bit 4 (key 4) and bit 10 (code -3). keyMaskAccept 0x24020 is bits
		// 5, 14 and 17, adding the left soft key (-6) to keyMaskFire's bits. keyMaskBack and
		// keyMaskRightSoft are both bit 18 (code -7).
		keyMaskAccept = 0x24020;
		keyMaskFire = 0x4020;
		keyMaskBack = 0x40000;
		keyMaskRightSoft = 0x40000;
		keyMaskLeftSoft = 0x20000;
		keyMaskUp = 0x804;
		keyMaskLeft = 0x410;
		keyMaskRight = 0x1040;
		keyMaskDown = 0x2100;
		defaultFont = null;
		largeFont = null;
		// fontHeight is measured once from the small system font, before the constructor assigns
		// defaultFont.
		fontHeight = (byte)Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		serverNames = new String[] {
			GameUtil.getStringById(46) + "1",
			GameUtil.getStringById(46) + "2",
			GameUtil.getStringById(46) + "3",
			GameUtil.getStringById(46) + "4",
			GameUtil.getStringById(46) + "5",
			GameUtil.getStringById(46) + "6",
			GameUtil.getStringById(46) + "7",
			GameUtil.getStringById(46) + "8",
			GameUtil.getStringById(46) + "9",
			GameUtil.getStringById(46) + "10",
			GameUtil.getStringById(46) + "11",
			GameUtil.getStringById(46) + "12",
			GameUtil.getStringById(46) + "13",
			GameUtil.getStringById(46) + "14",
			GameUtil.getStringById(46) + "15",
			GameUtil.getStringById(46) + "16"
		};

		numberSprites = null;
	}
}
