import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUtil {
    public static final short[][] shapeTable;
    public static final short[] baseCosts;
    public static final byte[][] defaultCodes;
    public static final byte[][] slotRanges;
    public static final byte[][] indexRanges;
    public static final byte[][] evenIndexSets;
    public static final short[] sizeTable;
    public static byte[] frameCounts;
    public static int selectedStage;
    /**
     * Extra horizontal pixels that drawGlyph accumulates within one text run. Each text drawer
     * resets it to 0 and adds it to the width it returns, and drawGlyph shifts every later glyph
     * in the run by this amount.
     */
    private static int charExtraWidth;
    public static final short[][] nodeLinks;
    public static final int[][] nodeLinkExtras;
    public static final int[] offsetTable;
    public static int checkValue;
    // the XOR of a map's collision layer that GameMap.loadMap expects
    public static int checksum;
    public static int cellSizeX;
    /**
     * The id list that isSpecialId searches; the static initializer fills it with three ids.
     */
    private static int[] specialIds;
    public static int rowsPerPage;
    public static int columnsPerPage;
    public static int cellSizeY;
    public static final String[] textLabels;
    public static final String[] statusNames;
    /**
     * Fixed byte runs that decodePng copies verbatim. Row 0 goes at the start of the file. Rows 1,
     * 2 and 4 go between a chunk length and its data and are covered by that chunk's CRC. Row 3 is
     * copied whole after three zero bytes. Row 5 ends the file.
     */
    private static short[][] pngChunks;
    public static byte settingCount;
    public static byte optionOff;
    public static byte othersSetting;
    public static byte othersHidden;
    private static byte spareByte;
    public static byte othersLevelsOnly;
    public static byte optionOn;
    public static final short[][] edgeTable;
    /**
     * Quarter-wave sine for whole degrees 0..90 in 1.14 fixed point: index 90 holds 16384 (1.0)
     * and index 30 holds 8192 (0.5). The sin, cos and angleFromVector methods derive every other
     * angle from this table by symmetry.
     */
    private static short[] sinTable;
    public static final short[][] shapeTableB;
    public static final String[] unitNames;
    public static final String[] tierNames;
    public static final String[] numberLabels = {"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15"};
    public static final short[][] edgeTableB;
    public static final int[][] moveTableExtrasA;
    public static final short[][] moveTable;
    public static final int[][] moveTableExtrasB;
    public static final short[][] gridLinks;
    public static String[] activityValues;
    public static int[] flagIds;
    public static byte[] activityFlags;
    public static String[] keyNames;
    public static int flagCount;
    public static int activityEntryCount;
    public static int[] partyIds;
    public static byte[] flagValues;
    public static int activityCursor;
    public static String[] activityNames;
    public static String[] activityKeys;
    public static int activityTotal;
    public static byte[] flagKinds;
    public static int[] keyExtras;
    public static Sprite aimSprite;
    public static int selectedTab;
    public static int tabOffset;
    public static Sprite burstSprite;
    public static boolean windowOpen;
    public static boolean inputLocked;
    public static boolean soundEnabled;
    public static int pageIndex;
    public static ChatScreen chatScreen;
    public static PixelImage iconImage;
    /**
     * Holds the colour for each queued marquee message at the same index as its text in
     * messageTexts. addMessage and addYellowMessage append to both vectors, and drawMessageBar
     * removes from the front of both together.
     */
    static Vector messageColors;
    public static int squadCCount;
    public static SceneActor[] squadC;
    public static Vector[] actorGroups;
    public static Sprite conveySprite;
    /**
     * The CRC lookup table; crc32 builds it on first use and clearCrcTable drops it. It holds 256
     * ints while loaded.
     */
    private static int[] crcTable;
    public static int menuIndex;
    public static int animTick;
    static Vector messageTexts;
    public static byte menuState;
    public static int projectileCount;
    /**
     * An unordered active list with projectileCount live entries at the front. Removals move the
     * last live entry into the freed slot.
     */
    public static Projectile[] projectiles;
    public static int selectedSlot;
    public static int slotPage;
    public static int slotCount;
    public static Sprite effectSprite;
    public static int waveIndex;
    public static SceneActor focusedActor;
    public static int pendingTarget;
    public static short targetMapId;
    public static int targetX;
    public static int targetY;
    public static int focusX;
    public static int focusY;
    public static boolean dialogShown;
    public static boolean dialogClosing;
    public static int exitMode;
    public static int dialogTimer;
    public static int zoomScale;
    private static boolean mailLoaded;
    public static boolean autoFollow;
    public static int itemRowHeight;
    public static int scoreBonus;
    public static int totalPlays;
    public static int getFont;
    public static int totalWins;
    public static PixelImage frameImage;
    public static PixelImage shadowImage;
    public static int turnCount;
    public static int powerStep;
    public static int powerMax;
    public static int powerMin;
    public static int powerValue;
    public static byte weatherType;
    /**
     * While true, every read...Counted call adds the bytes it consumed to byteCounter.
     * startByteCounter and stopByteCounter switch it on and off.
     */
    private static boolean countingBytes;
    private static boolean readTextArea;
    public static boolean menuVisible;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean allowInput;
    public static boolean shaking;
    public static boolean musicEnabled;
    public static boolean autoAim;
    /**
     * Set by initTextPanel. While true, adjustScroll keeps scrollOffset within 0..maxScroll;
     * otherwise the offset moves without bounds.
     */
    private static boolean scrollActive;
    public static boolean replayMode;
    public static boolean battleStarted;
    public static boolean layoutReady;
    public static boolean touchEventsEnabled;
    public static boolean pathActive;
    public static boolean hudHidden;
    public static boolean aimLocked;
    public static boolean guideShown;
    public static int mapWidth;
    public static int mapHeight;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static byte playerTeam;
    public static int turnTimer;
    public static byte loadProgress;
    public static BattleUnit player;
    public static int pathCount;
    /**
     * The polyline built by addPathPoint, with pathCount points in use. Capacity is fixed at 100
     * points by the initializer.
     */
    public static int[][] pathPoints;
    public static byte[] slotStates;
    public static int comboCount;
    public static int scoreValue;
    public static String[] rankTexts;
    public static int rankIndex;
    /**
     * The raw node graph read by loadNodeGraph. Each element is a short[] whose entry 0 is a node
     * id and whose remaining entries are linked ids. moveToMap passes it, together with nodeCount,
     * to NodeTree.build.
     */
    private static Vector nodeList;
    public static short[] nodeCosts;
    public static String[] nodeNames;
    public static int cursorX;
    public static int cursorY;
    private static int nodeCount;
    public static int maxScrollX;
    public static int maxScrollY;
    public static int minScrollX;
    public static int minScrollY;
    public static int scrollSpeed;
    public static int scrollX;
    public static int scrollY;
    public static boolean rebuildFlag;
    public static int lockedTarget;
    public static int pointerX;
    public static int squadTotal;
    public static int pointerY;
    public static int pointerState;
    public static GameMap gameMap;
    public static int windX;
    public static int windY;
    public static int windPower;
    public static int windAngle;
    public static FollowerChain followerChain;
    public static int roundNumber;
    public static int roundTimer;
    private static int textTopOffset;
    public static FollowerChain[] followerChains;
    public static int moveSteps;
    public static int moveStartX;
    public static int moveStartY;
    public static short[] slotCooldowns;
    public static SceneActor[] squadA;
    public static int squadACount;
    public static SceneActor[] squadB;
    public static int squadBCount;
    public static int prevScrollX;
    public static int prevScrollY;
    public static int killCount;
    public static byte resultState;
    private static Random rng;
    private static int byteCounter;
    public static int frameCounter;
    public static byte gameSpeed;
    public static int hitCount;
    public static int missCount;
    public static int barHeight;
    public static int lineHeight;
    public static byte barRows;
    /**
     * A bit set that controls screen layout. Bits 1 and 2 reserve space that getLayoutEdge
     * subtracts or adds. Bit 4 is set by drawMessageBar while a marquee message is on screen and
     * toggled off when the message leaves.
     */
    public static byte layoutFlags;
    public static int panelX;
    public static int panelY;
    /**
     * One row of defaults per setting, parallel to settingValues. isSettingDefault compares a
     * choice only with entry 0 of its row.
     */
    private static byte[][] settingDefaults;
    /**
     * The chosen index into the matching settingValues row for each setting. loadSettings and
     * saveSettings persist it as one byte per setting.
     */
    public static byte[] settingChoices;
    public static Sprite defSprite;
    public static Sprite arenaSprite;
    public static Sprite cannonSprite;
    public static Sprite tankSprite;
    public static Sprite balanceSprite;
    public static Sprite bulletSprite;
    public static Sprite bulletModelSprite;
    public static Sprite hudSpriteH;
    public static Sprite hudSpriteI;
    public static Sprite glassSprite;
    public static Sprite hudSpriteK;
    public static Sprite flameSprite;
    public static Sprite inWarSprite;
    public static Sprite phantomSprite;
    public static Sprite smokeSprite;
    public static Sprite waveSprite;
    public static Sprite iconSprite;
    public static Sprite rocketSprite;
    public static Sprite showWordSprite;
    public static Sprite numberSprite;
    public static Sprite walkUiSprite;
    public static Sprite warUiSprite;
    public static Sprite hitSprite;
    public static Sprite weaponSprite;
    public static Sprite skillSprite;
    public static AnimationPlayer phantomAnim;
    public static AnimationPlayer turnWalkAnim;
    public static AnimationPlayer turnWarAnim;
    public static int marqueeOffset;
    public static final String[] rankNames;
    private static String[] settingLabels;
    public static final String[][] settingValues;
    public static String serverText;
    /**
     * Pixel height of rendered text, measured once by renderText and 0 until then. textTopOffset
     * holds the number of blank rows above the ink.
     */
    private static int textHeight;
    public static int[] itemIds;
    public static short[] itemCounts;
    public static short[] itemTypes;
    public static byte[] itemFlags;
    public static int[] itemPrices;
    public static byte[] itemStates;
    public static byte[] dataBytes;
    public static int[] objectValues;
    public static String[] objectNames;
    public static int unreadObjectCount;
    public static int objectCount;
    public static boolean[] objectRead;
    public static int[] objectIds;
    public static String[] objectDescs;
    public static BattleUnit currentUnit;
    /**
     * State of the deterministic generator behind nextSeed and seededRandom; setSeed restarts it.
     */
    private static int randomSeed;
    public static byte unitTeam;
    public static int unitIndex;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotW;
    public static int[] slotH;
    public static int[][] gridA;
    public static int[][] gridB;
    public static int contentHeight;
    /**
     * The text panel rectangle as x, y, width, height. initTextPanel sets it, and the drawTextArea
     * variants use it as both clip and origin.
     */
    private static int[] textArea;
    /**
     * The largest scrollOffset allowed while scrollActive: content height minus panel height,
     * never below 0.
     */
    private static int maxScroll;
    private static String[] textLines;
    /**
     * How many pixels the text panel is scrolled down. initTextPanel starts it at minus the
     * requested offset, so text can begin below the panel top.
     */
    private static int scrollOffset;
    public static int mailPage;
    public static int mailCursor;
    public static long startTime;
    public static String[] tipTexts;
    /**
     * The x position of the current marquee message; it starts at 240 and moves left 5 pixels per
     * drawMessageBar call.
     */
    private static int marqueeX;
    public static int[] mailTimes;
    public static short[] mailFlags;
    public static String[] mailBodies;
    private static int unreadMailCount;
    public static int mailCount;
    public static boolean[] mailRead;
    public static String[] mailTitles;
    public static byte[] rewardTypes;
    public static int[] rewardValues;
    public static int stageState;
    public static int stageTimer;
    public static int stageScore;
    public static int stageBonus;
    public static int stageRank;
    public static int listRowHeight;
    public static byte difficulty;
    public static int retryCount;
    /**
     * The segment font read from word1.dat. Element 0 of each entry is a char code. Each later
     * short packs one line segment as four 4-bit fields, from the high nibble down: y1, x1, y2,
     * x2.
     */
    private static short[][] glyphs;
    /**
     * 8193 bucket bounds. Glyphs for chars whose low 13 bits equal b sit at indices glyphIndex[b]
     * through glyphIndex[b+1]-1; the extra final entry closes the last bucket.
     */
    private static short[] glyphIndex;
    private static int fontVersion;
    public static boolean dataDirty;
    public static String[] tableNames = {null, "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10", "t11", "t12",
            "t13", "t14", "t15"};
    public static int[] tableCacheSizes = {0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 256};
    public static NetworkClient networkClient;
    public static int loadStep;
    public static String licenseText;
    public static int randomValue;
    public static boolean canSave;
    public static boolean resumeFlag;
    public static boolean saveRequested;
    public static boolean waitingServer;
    public static boolean skipSave;
    public static boolean showBonus;
    public static int bonusValue;
    public static int selectedId;
    public static int gridCellCount;
    public static int pageCapacity;
    public static int[] scratchPoint = new int[2];
    public static int[] tmpPos = new int[2];
    public static int[] valueBuffer = new int[2];
    public static int[] spawnPos = new int[2];
    public static int[] rightBlockTile = new int[2];
    public static int[] leftBlockTile = new int[2];
    public static int[] collisionBox = new int[4];
    public static int[] scratch = new int[4];
    public static int[] scratch2 = new int[4];
    public static int[] scratchBox = new int[4];
    public static int[] tmpRect = new int[4];
    public static int[] tmpRect2 = new int[4];
    public static int[] offsetPoints = new int[4];
    public static int[] edgePoints = new int[4];
    public static int[] tickCounters = new int[16];
    public static PixelImage redMarker;
    public static PixelImage blackMarker;
    public static PixelImage faceImage;
    public static Sprite uiSprite;
    public static Sprite pkLvSprite;
    public static Sprite playerBoySprite;
    public static Sprite playerGirlSprite;
    public static Sprite faceSprite;
    public static Sprite hairSprite;
    public static Sprite capSprite;
    public static Sprite armorSprite;
    public static Sprite armSprite;
    public static Sprite warEffectSprite;
    public static Sprite effectSpriteB;
    public static Sprite windSprite;
    public static Sprite worldMap;
    public static Widget chatPanel;
    public static Widget hintPanel;
    public static Widget menuPanel;
    public static Widget noticePanel;
    public static Widget tipPanel;
    public static TextPanel infoPanel;
    public static EffectSprite activeBattle;
    public static Projectile targetUnit;
    public static EquipmentItem lastWeapon;
    public static ItemStack reviveItem;
    public static java.util.Hashtable assetCache = new java.util.Hashtable();
    public static String[] prefixNames = {""};
    public static int prefixIndex;
    public static String[] stageNames;
    public static String[] recordNames;
    public static int[] recordScores;
    public static int recordCount;
    public static int recordLimit = 20;
    public static int slotLimit = 20;
    public static String[] buffNames = {"Poison", "Silence", "Bind", "Stun", "Armor break", "Slow", "Disarm", "Lock"};
    public static int[] buffTimers = new int[6];
    public static int[] menuLocks = new int[4];
    public static short[] ruleTable = new short[9];
    public static boolean balanceMode;
    public static int avgLevel;
    public static int[] damageTable = {2, 2, 2, 2, 2, 2, 2, 2};
    public static int[] weightTable = {128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128};
    public static int xorKey = 0x5A3C;
    public static int barWidth = 30;
    public static int energyBarWidth = 30;
    public static int hpScale = 30;
    public static int apScale = 30;
    public static int apMax = 500;
    public static int barMax = 176;
    public static int gravity = 256;
    public static int walkSpeed = 176;
    public static int speedStep = 176;
    public static int jumpSpeed = -1664;
    public static int iconWidth = 20;
    public static int iconHeight = 20;
    public static int shadowPad;
    public static int marginLeft = 15360;
    public static int marginRight = 15360;
    public static int marginTop = 15360;
    public static int marginBottom = 15360;
    public static int panelWidth = 176;
    public static int panelHeight = 156;
    public static int viewMode;
    public static boolean spritesEnabled = true;
    public static boolean forceSprites;
    public static boolean showNamesOnly;
    public static boolean showQuestMarker = true;
    public static boolean statsEnabled = true;
    public static boolean useBigPic;
    public static boolean alwaysDraw = true;
    public static boolean combineEnabled;
    public static boolean pendingRedraw;
    public static boolean rescanRequested;
    public static boolean sendBlocked;
    public static boolean mapReady;
    public static boolean loading;
    public static byte loadingTarget;
    public static int battleTurn;
    public static int battleCount;
    public static int battleSeed;
    public static boolean battleLoaded;
    public static boolean battlePending;
    public static boolean isJJC;
    public static int lastAngle;
    public static int energyMax;
    public static int energyOffset;
    public static int displayedWind;
    public static int displayedWindDirection;
    public static int idleCount;
    public static int settledCount;
    public static int roundDamage;
    public static int roundHits;
    public static int roundKills;
    public static int selectedItemSlot = -1;
    public static int selectedWeaponSlot = -1;
    public static int selectedTarget = -1;
    public static int debugFlag_BUFF = -1;
    public static byte hitEvent;
    public static int bounceCount;
    public static int explosionCount;
    public static int shellSerial;
    public static int dataIndex;
    public static int stageId;
    public static int pendingMapId = -1;
    public static int inviterId;
    public static int applicantId;
    public static int replyType;
    public static int kickId;
    public static int followId;
    public static int queryId;
    public static int requestTargetId;
    public static int monsterId;
    public static int monsterSlot;
    public static int targetBuildingId;
    public static int targetPortal;
    public static int transferId;
    public static boolean transferring;
    public static boolean worldActive;
    public static int cameraState;
    public static boolean encounterEnabled;
    public static int encounterDelay = 24;
    public static int encounterTicks;
    public static boolean hasMoved;
    public static boolean jumpStarted;
    public static boolean landed;
    public static boolean teleported;
    public static boolean syncEnabled;
    public static int syncTicks;
    public static boolean levelUpPending;
    public static int lastMoveState;
    public static long lastTick;
    public static Object extraData;
    public static int baseTime;
    public static byte extraFlag;
    public static int logoIndex;
    public static int logoTicks;
    public static int doorTargetMapId;
    public static int nextSerial;
    public static int pendingCount;
    public static int lockedAmount;
    public static int lockedLimit;
    public static boolean lockedFlag;
    public static byte[] dataValues = new byte[6];
    public static int[][] sideSlots = {{0}, {0}};
    public static int[][] sideModes = {{0}, {0}};
    public static int[][] sideRanks = {{0}, {0}};
    public static int[][] sideTypes = {{0}, {0}};
    public static int[] statusValues = new int[2];
    public static short energyCost;

    static {
        // The initializer below calls getStringById and loadWordData, so SlotStore and the
        // word1.dat resource are read the moment GameUtil is first used. loadWordData catches its
        // own errors, so glyphs may come back null.
        baseCosts = new short[]{12, 50, 20, 20, 20, 20, 20, 20, 50, 20, 20, 20, 20, 20, 30, 30};
        selectedStage = 3;
        mailLoaded = false;
        charExtraWidth = 0;
        touchEventsEnabled = false;
        aimLocked = false;
        slotCooldowns = new short[9];
        optionOff = 0;
        optionOn = 1;
        othersSetting = 2;
        settingCount = 3;
        spareByte = 0;
        othersLevelsOnly = 1;
        othersHidden = 2;
        // There are three settings: labels here, value names in settingValues with two, two and
        // three choices, and defaults in settingDefaults. All three arrays must keep settingCount
        // rows.
        settingLabels = new String[]{getStringById(862), getStringById(863), getStringById(864)};
        settingValues = new String[][]{{getStringById(110), getStringById(111)}, {getStringById(112), getStringById(113)},
                {getStringById(114), getStringById(115), getStringById(116)}};
        // The third row reuses othersLevelsOnly and othersHidden, so those constants double as
        // choice indices 1 and 2 of that setting.
        settingDefaults = new byte[][]{{0, 1}, {0, 1}, {0, othersLevelsOnly, othersHidden}};
        // Every choice starts at 0; loadSettings overwrites them when the SetGame store exists.
        settingChoices = new byte[settingCount];
        rankNames = new String[]{getStringById(117), getStringById(118), getStringById(119), getStringById(120),
                getStringById(121), getStringById(122), getStringById(123), getStringById(124), getStringById(125),
                getStringById(126), getStringById(127), getStringById(128), getStringById(129), getStringById(130),
                getStringById(131), getStringById(132)};
        musicEnabled = false;
        specialIds = new int[]{5, 17, 28};
        weatherType = 0;
        shaking = false;
        selectedTab = 0;
        guideShown = false;
        statusNames = new String[]{"永久", "活动中", "活动结束"};
        activityFlags = new byte[7];
        activityNames = new String[7];
        activityTotal = 0;
        activityCursor = 0;
        startTime = System.currentTimeMillis();
        mailBodies = null;
        mailFlags = null;
        mailTimes = null;
        mailTitles = null;
        mailRead = new boolean[1];
        mailCount = 0;
        objectNames = null;
        objectDescs = null;
        itemIds = null;
        dataBytes = new byte[6];
        itemCounts = null;
        itemFlags = null;
        itemStates = null;
        itemPrices = null;
        itemTypes = null;
        objectIds = null;
        objectValues = null;
        objectRead = null;
        objectCount = 0;
        unreadObjectCount = 0;
        unreadMailCount = 0;
        frameCounts = new byte[]{4, 3, 3, 2, 3, 3, 2, 3};
        sizeTable = new short[]{80, 128, 80, 64, 128, 90, 128, 128};
        gridLinks = new short[][]{{-1, 1, -1, 5, 4}, {0, 9, 2, 7, 5}, {3, -1, -1, 1, 6}, {-1, 2, 4, -1, 7}, {-1, 21, 22, 3, 8},
                {6, -1, 0, -1, 9}, {-1, 5, -1, -1, 10}, {-1, 8, 1, -1, 11}, {7, -1, -1, -1, 12}, {1, 10, -1, -1, 13},
                {9, -1, 11, -1, 14}, {-1, -1, 12, 10, 15}, {-1, 14, 13, 11, 16}, {21, 16, 19, 12, 17},
                {12, 15, -1, -1, 18}, {14, -1, -1, -1, 19}, {13, -1, 17, -1, 20}, {-1, -1, 18, 16, 21},
                {-1, -1, -1, 17, 22}, {20, -1, -1, 13, 23}, {-1, 19, -1, -1, 24}, {4, 13, -1, -1, 25},
                {-1, -1, 23, 4, 26}, {24, -1, -1, 22, 27}, {30, 23, 25, -1, 28}, {28, 26, -1, 24, 29},
                {25, -1, 27, -1, 30}, {-1, -1, -1, 26, 31}, {-1, 25, 29, -1, 32}, {-1, -1, -1, 28, 33},
                {31, 24, -1, -1, 34}, {-1, 30, -1, 32, 35}, {-1, -1, 31, -1, 36}};
        tierNames = new String[]{getStringById(133), getStringById(134), getStringById(135)};
        evenIndexSets = new byte[][]{{0, 2, 4, 6, 8, 10, 12, 14}, {16, 18, 20, 22, 24, 26, 28, 30}};
        indexRanges = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {19, 20, 21, 22, 23, 24, 25, 26, 27, 28}};
        slotRanges = new byte[][]{{0, 1, 2, 3}, {23, 24, 25, 26}};
        defaultCodes = new byte[][]{{0, 0, 0, 0}, {30, 27, 42, 27}};
        unitNames = new String[]{getStringById(136), getStringById(137), getStringById(138), getStringById(139),
                getStringById(140), getStringById(141), getStringById(142), getStringById(143), getStringById(144)};
        columnsPerPage = 30;
        rowsPerPage = 30;
        gameOver = false;
        animTick = 0;
        slotStates = new byte[9];
        moveStartX = 0;
        moveStartY = 0;
        slotX = new int[4];
        slotY = new int[4];
        slotW = new int[4];
        slotH = new int[4];
        gridA = null;
        gridB = null;
        arenaSprite = null;
        replayMode = false;
        listRowHeight = 18;
        itemRowHeight = 18;
        short[][] routeLinks = {{0, 2, 0, 1, 0}, {1, 3, 0, 4, 1}, {0, 6, 3, 3, 2}, {1, 6, 2, 4, 3}, {4, 5, 1, 4, 4},
                {4, 6, 3, 5, 5}, {2, 16, 0, 7, 6}, {3, 16, 6, 8, 7}, {3, 9, 7, 10, 8}, {8, 16, 7, 10, 9},
                {5, 16, 8, 11, 10}, {5, 12, 10, 13, 11}, {11, 17, 10, 13, 12}, {5, 17, 11, 14, 13}, {5, 15, 13, 16, 14},
                {14, 17, 13, 16, 15}, {6, 16, 15, 17, 16}, {15, 18, 16, 17, 17}, {17, 19, 16, 18, 18},
                {18, 19, 16, 19, 19}};
        int[][] routeExtrasA = {{6, 7, 10, 13}, new int[0], new int[0], {17, 18, 19}};
        shapeTable = new short[][]{{1, 1, 4, 2, 0}, {0, 0, 5, 3, 1}, {3, 3, 0, 4, 2}, {2, 2, 1, 5, 3}, {5, 5, 2, 0, 4},
                {4, 4, 3, 1, 5}};
        shapeTableB = new short[][]{{1, 1, 0, 0, 0}, {0, 0, 1, 1, 1}, {0, 0, 0, 0, 2}, {0, 1, 1, 1, 3}};
        int[][] routeExtrasB = {new int[0], {1, 3}, new int[0], new int[0]};
        moveTable = new short[][]{{6, 1, 2, 2, 0}, {0, 5, 2, 2, 1}, {0, 3, 1, 3, 2}, {2, 4, 1, 4, 3}, {3, 7, 5, 5, 4},
                {1, 6, 4, 4, 5}, {5, 0, 7, 7, 6}, {4, 8, 6, 6, 7}, {7, 9, 6, 6, 8}, {8, 7, 6, 6, 9}};
        moveTableExtrasA = new int[][]{{1, 5}, new int[0], new int[0], {7, 8, 9}};
        moveTableExtrasB = new int[][]{new int[0], {6, 5}, new int[0], new int[0]};
        nodeLinks = new short[][]{{7, 1, 1, 2, 0}, {0, 3, 0, 2, 1}, {0, 4, 1, 3, 2}, {1, 5, 2, 4, 3}, {2, 6, 3, 5, 4},
                {3, 7, 4, 6, 5}, {4, 7, 5, 7, 6}, {5, 0, 6, 0, 7}};
        nodeLinkExtras = new int[][]{{5, 6}, new int[0], new int[0], new int[0]};
        edgeTable = new short[][]{{10, 1, 0, 2, 0}, {0, 2, 1, 2, 1}, {1, 3, 11, 2, 2}, {2, 4, 11, 3, 3}, {3, 5, 11, 4, 4},
                {4, 6, 11, 5, 5}, {5, 7, 12, 6, 6}, {6, 8, 12, 7, 7}, {7, 9, 12, 8, 8}, {8, 10, 12, 9, 9},
                {9, 0, 12, 0, 10}, {1, 12, 6, 6, 11}, {11, 12, 6, 6, 12}};
        edgeTableB = new short[][]{{0, 1, 1, 0, 0}, {0, 0, 0, 1, 1}, {2, 2, 0, 0, 2}, {3, 3, 1, 1, 3}};
        pngChunks = new short[][]{{137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82}, {80, 76, 84, 69},
                {116, 82, 78, 83}, {1, 116, 82, 78, 83, 0, 64, 230, 216, 102}, {73, 68, 65, 84},
                {73, 69, 78, 68, 174, 66, 96, 130}};
        crcTable = null;
        loadProgress = 0;
        unitTeam = 0;
        rng = new Random();
        // 91 entries, one per degree from 0 to 90. cos and sin index up to 90, so the table must
        // keep this length.
        sinTable = new short[]{0, 286, 571, 858, 1143, 1428, 1712, 1997, 2280, 2562, 2844, 3126, 3406, 3684, 3963, 4240, 4515,
                4790, 5062, 5332, 5603, 5872, 6137, 6401, 6663, 6923, 7182, 7438, 7692, 7942, 8192, 8437, 8681, 8922,
                9161, 9397, 9630, 9859, 10085, 10310, 10531, 10749, 10962, 11173, 11381, 11585, 11785, 11983, 12174,
                12365, 12550, 12732, 12910, 13084, 13254, 13421, 13582, 13741, 13893, 14044, 14188, 14329, 14465, 14598,
                14725, 14848, 14966, 15081, 15191, 15296, 15396, 15491, 15582, 15668, 15748, 15825, 15897, 15964, 16025,
                16082, 16134, 16182, 16223, 16261, 16293, 16321, 16344, 16361, 16374, 16380, 16384};
        byteCounter = 0;
        fontVersion = 0;
        countingBytes = false;
        readTextArea = false;
        // loadWordData also fills glyphIndex as a side effect, so drawGlyph depends on this call
        // having succeeded.
        glyphs = loadWordData();
        textLabels = new String[]{getStringById(10), getStringById(11), getStringById(12), getStringById(13),
                getStringById(14), getStringById(15), getStringById(16), getStringById(17)};
        rewardTypes = new byte[6];
        rewardValues = new int[6];
        String[] actionNames = {getStringById(145), getStringById(146), getStringById(147), getStringById(148),
                getStringById(149), getStringById(150), getStringById(151), getStringById(152), getStringById(153),
                getStringById(154), getStringById(155), getStringById(156), getStringById(157), getStringById(158),
                getStringById(159), getStringById(160), getStringById(161), getStringById(162), getStringById(163),
                getStringById(164), getStringById(165), getStringById(166)};
        int[] actionColors = {65382, 5570815, 16733440, 4521881, 10092543, 7864251};
        String[] valueKeys = {"n", "d", "d", "t", "\u65632", "s", "", "", "", "c", "r"};
        String[] labelKeys = {"n", "p", "gm", "z", "m", "d", "c", "l"};
        skillSprite = null;
        windowOpen = false;
        rankIndex = 0;
        cursorY = 0;
        cursorX = 0;
        scoreValue = 0;
        windX = 0;
        windY = 0;
        offsetTable = new int[]{0, -1024, -1408, -1664, -1920, -2176};
        mailCursor = 0;
        mailPage = 0;
        scrollX = 0;
        scrollY = 0;
        prevScrollX = 0;
        prevScrollY = 0;
        powerMax = 768;
        powerMin = -1920;
        powerStep = 256;
        windPower = 0;
        soundEnabled = true;
        windAngle = 0;
        battleStarted = false;
        zoomScale = 256;
        dialogTimer = 60;
        retryCount = 0;
        turnTimer = 0;
        playerTeam = 2;
        difficulty = 2;
        exitMode = 0;
        gameMap = null;
        iconSprite = null;
        smokeSprite = null;
        waveSprite = null;
        hudSpriteI = null;
        hudSpriteK = null;
        hudSpriteH = null;
        tankSprite = null;
        weaponSprite = null;
        glassSprite = null;
        cannonSprite = null;
        hitSprite = null;
        aimSprite = null;
        burstSprite = null;
        effectSprite = null;
        defSprite = null;
        conveySprite = null;
        turnWalkAnim = null;
        turnWarAnim = null;
        showWordSprite = null;
        phantomSprite = null;
        phantomAnim = null;
        balanceSprite = null;
        flameSprite = null;
        bulletSprite = null;
        rocketSprite = null;
        bulletModelSprite = null;
        inWarSprite = null;
        player = null;
        moveSteps = 0;
        turnCount = 0;
        squadACount = 0;
        squadBCount = 0;
        squadCCount = 0;
        squadTotal = 0;
        squadA = null;
        squadB = null;
        squadC = null;
        mapWidth = 0;
        mapHeight = 0;
        projectileCount = 0;
        // Initial capacity is 5. addEffect doubles it when full, and clearProjectiles replaces it
        // with 20 empty slots.
        projectiles = new Projectile[5];
        stageTimer = 0;
        stageScore = 0;
        missCount = 0;
        powerValue = 0;
        hitCount = 0;
        gameSpeed = 1;
        stageBonus = 0;
        slotPage = 0;
        selectedSlot = -1;
        inputLocked = false;
        stageState = 0;
        comboCount = 0;
        waveIndex = 0;
        pageIndex = 0;
        killCount = 0;
        lockedTarget = -1;
        pointerY = 0;
        pointerX = 0;
        roundNumber = 0;
        cellSizeX = 48;
        cellSizeY = 48;
        frameCounter = 0;
        // pathPoints holds at most 100 points, so callers must keep pathCount below 100 before
        // calling addPathPoint.
        pathPoints = new int[100][2];
        pathCount = 0;
        pathActive = false;
        randomSeed = 0;
        dialogShown = false;
        dialogClosing = false;
        pointerState = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        textTopOffset = 0;
        textHeight = 0;
        textArea = new int[4];
        panelY = 0;
        panelX = 0;
        unitIndex = 0;
        targetMapId = 17;
        pendingTarget = 0;
        focusX = 500;
        focusY = 400;
        focusedActor = null;
        autoFollow = true;
        nodeList = null;
        nodeCosts = null;
        nodeCount = 20;
        layoutReady = false;
        messageTexts = new Vector();
        messageColors = new Vector();
        layoutFlags = 0;
        barRows = 2;
        // lineHeight is the font height plus one pixel, and barHeight is barRows (2) such lines; a
        // 15-pixel font gives 16 and 32. This reads GameCanvas.fontHeight during class
        // initialisation.
        barHeight = (lineHeight = GameCanvas.fontHeight + 1) * barRows;
        marqueeX = 240;
        menuVisible = false;
        tabOffset = 0;
        scoreBonus = 0;
        menuIndex = 0;
        autoAim = false;
        allowInput = true;
        rebuildFlag = false;
        checkValue = 45698;
        tipTexts = new String[]{getStringById(168), getStringById(169), getStringById(170), getStringById(171),
                getStringById(172), getStringById(173), getStringById(174), getStringById(175), getStringById(176),
                getStringById(177), getStringById(178), getStringById(179), getStringById(180), getStringById(181),
                getStringById(182), getStringById(183), getStringById(184), getStringById(185), getStringById(186),
                getStringById(187), getStringById(188), getStringById(189), getStringById(190), getStringById(191),
                getStringById(192), getStringById(193), getStringById(194), getStringById(195), getStringById(196),
                getStringById(197)};
        stageRank = 0;
        dataDirty = false;
    }

    /**
     * loadProgress is a byte, so a sum above 127 wraps to a negative value. Both a negative result
     * and anything above 99 clamp to 99: 98 + 5 gives 99, and 120 + 10 (wrapping to -126) also
     * gives 99. The value never reaches 100 here.
     */
    private static void addLoadProgress(int amount) {
        if ((loadProgress += amount) > 99 || loadProgress < 0) {
            loadProgress = 99;
        }
    }

    /**
     * 两个区间[startA,endA]与[startB,endB]的重叠长度
     */
    public static int overlapLength(int startA, int endA, int startB, int endB) {
        // Takes the later start and the earlier end and returns their difference, so disjoint
        // ranges give a negative value equal to the gap. Examples: [2,8] and [5,20] give 8 - 5 =
        // 3; [2,3] inside [0,10] gives 1; [0,5] and [10,20] give -5. Equal starts fall through to
        // the last two branches, which use the smaller end.
        int length;
        if (startA > startB) {
            if (endA > endB) {
                length = endB - startA;
            } else {
                length = endA - startA;
            }
        } else if (startA < startB) {
            if (endA > endB) {
                length = endB - startB;
            } else {
                length = endA - startB;
            }
        } else if (endA <= endB && endA < endB) {
            length = endA - startB;
        } else {
            length = endB - startB;
        }
        return length;
    }

    /**
     * flagIds, flagValues, flagKinds and partyIds are parallel arrays of flagCount entries. The id
     * is found by linear search and must be present. The new value is stored at its index before
     * any side effect runs.
     */
    public static void setFlag(int flagId, byte value) {
        int index = -1;
        for (int i = 0; i < flagCount; i++) {
            if (flagIds[i] == flagId) {
                index = i;
                break;
            }
        }
        flagValues[index] = value;
        // Kind 1 mirrors the value into musicEnabled, which is true only for 1. Kind 2 tells
        // PartyManager the value for the matching party id, passing true for any value other than
        // 1. Other kinds only store the value.
        switch (flagKinds[index]) {
            case 1:
                musicEnabled = flagValues[index] == 1;
                return;
            case 2:
                PartyManager.getInstance().setFlag(partyIds[index], value != 1);
                break;
            default:
                break;
        }
    }

    /**
     * Any nonzero stored value counts as set. An id missing from flagIds reads as false.
     */
    public static boolean isFlagSet(int flagId) {
        for (int i = 0; i < flagCount; i++) {
            if (flagIds[i] == flagId) {
                return flagValues[i] != 0;
            }
        }
        return false;
    }

    public static boolean isOnlineMode() {
        return networkClient != null && networkClient.isOpen();
    }

    public static boolean syncJumpStart() {
        // Sends message 259 unless lastMoveState is 2, and returns whether it sent.
        if (lastMoveState != 2) {
            Network.send(259);
            return true;
        }
        return false;
    }

    /**
     * A String goes through writeString: a little-endian short byte count plus UTF-8, with count 0
     * for null or empty. A byte[] gets the same little-endian short count followed by its raw
     * bytes. Any other type writes nothing.
     */
    public static void writeData(DataOutputStream out, Object data) throws IOException {
        if (data instanceof String) {
            writeString(out, (String) data);
        } else if (data instanceof byte[]) {
            byte[] bytes = (byte[]) data;
            writeShortValue(out, bytes.length);
            out.write(bytes);
        }
    }

    public static void drawBackdrop(Graphics g) {
        GameCanvas.fillArea(g, 16113847, null);
    }

    public static void finishLoading() {
        // Releases the CRC table used by decodePng and raises loadingTarget to at least 50; a
        // higher target is left unchanged.
        clearCrcTable();
        if (loadingTarget < 50) {
            loadingTarget = 50;
        }
    }

    public static void addEffect(Projectile projectile) {
        // When the array is full its capacity doubles, so the initial 5 slots grow to 10, then 20,
        // and so on. The projectile then goes in at projectileCount.
        if (projectileCount >= projectiles.length) {
            Projectile[] resized = new Projectile[projectiles.length << 1];
            for (int i = 0; i < projectiles.length; i++) {
                resized[i] = projectiles[i];
            }
            projectiles = resized;
        }
        projectiles[projectileCount] = projectile;
        projectileCount++;
    }

    public static int[] appendInt(int[] arr, int value) {
        // Returns a new array one element longer with value last; the input array is left
        // unmodified. A null input gives a one-element array.
        if (arr == null) {
            return new int[]{value};
        }
        int[] result = new int[arr.length + 1];
        System.arraycopy(arr, 0, result, 0, arr.length);
        result[arr.length] = value;
        return result;
    }

    public static void addPathPoint(int x, int y) {
        // Keeps only the points where horizontal direction turns. While x keeps moving the same
        // way as the last segment, the last point is moved rather than a new one added. Example:
        // after (0,0) and (5,1), the point (8,2) replaces (5,1) because both steps go right; (6,3)
        // is then appended because it turns left.
        if (pathCount != 0) {
            // With one point stored, a second is added only when x differs. A point at the same x
            // just updates the first point's y.
            if (pathCount == 1) {
                if (x != pathPoints[0][0]) {
                    pathPoints[1][0] = x;
                    pathPoints[1][1] = y;
                    pathCount++;
                    return;
                }
                if (y != pathPoints[0][1]) {
                    pathPoints[0][1] = y;
                }
                return;
            }
            int previousDx = pathPoints[pathCount - 1][0] - pathPoints[pathCount - 2][0];
            int dx = x - pathPoints[pathCount - 1][0];
            // A zero dx extends the segment in either direction. A zero previousDx matches neither
            // test, so the point is appended.
            if (previousDx > 0 && dx >= 0) {
                pathPoints[pathCount - 1][0] = x;
                pathPoints[pathCount - 1][1] = y;
                return;
            }
            if (previousDx < 0 && dx <= 0) {
                pathPoints[pathCount - 1][0] = x;
                pathPoints[pathCount - 1][1] = y;
                return;
            }
        }
        // Reached for the very first point, or when the direction turns.
        pathPoints[pathCount][0] = x;
        pathPoints[pathCount][1] = y;
        pathCount++;
    }

    public static void sendChatInfo(String info) {
        // The target, name, mode and text fields are set before addEntry, because addEntry
        // receives no message data of its own and takes it from chatScreen.
        chatScreen.targetId = -5;
        chatScreen.targetName = ChatScreen.systemName;
        chatScreen.mode = 3;
        chatScreen.text = info;
        chatScreen.addEntry(new Vector[0]);
    }

    public static String[] appendString(String[] values, String value) {
        // Same contract as appendInt: a new array with value last, and one element for a null
        // input. wrapText builds its line list through this, copying the array once per line.
        if (values == null) {
            return new String[]{value};
        }
        String[] buf = new String[values.length + 1];
        for (int i = 0; i < buf.length - 1; i++) {
            buf[i] = values[i];
        }
        buf[buf.length - 1] = value;
        return buf;
    }

    public static void addMessage(String message, int color) {
        // Text and colour must be appended together so that drawMessageBar reads matching entries
        // at index 0.
        messageTexts.addElement(message);
        messageColors.addElement(new Integer(color));
    }

    public static void addYellowMessage(String message) {
        messageTexts.addElement(message);
        messageColors.addElement(new Integer(16776960));
    }

    public static void exitToScene() {
        // exitMode 0 always queues two loads and adds a third when the player owns a follower
        // chain of more than one and rebuildFlag is set. exitMode 1 queues only that third load,
        // under the same condition. Both modes switch to the world screen; any other mode only
        // sets the flag.
        WorldScreen worldScreen = GameCanvas.getInstance().worldScreen;
        if (exitMode == 0) {
            if (player == followerChain.owner && followerChain.followerCount > 1 && rebuildFlag) {
                GameState.startLoading(null, new int[]{33028, 33026, 33089});
            } else {
                GameState.startLoading(null, new int[]{33028, 33026});
            }
            GameCanvas.getInstance().switchScreen(worldScreen, (byte) 1, (byte) -1);
        } else if (exitMode == 1) {
            if (player == followerChain.owner && followerChain.followerCount > 1 && rebuildFlag) {
                GameState.startLoading(null, new int[]{33089});
            }
            GameCanvas.getInstance().switchScreen(worldScreen, (byte) 1, (byte) -1);
        }
        // The flag is set after the test, so a call that finds rebuildFlag false skips the extra
        // load, and later calls see true until something clears it.
        rebuildFlag = true;
    }

    public static int[] parseIntArray(String str) {
        // Parses comma-separated non-negative decimal numbers without spaces or signs, taking each
        // character as a digit by subtracting '0'. Examples: "12,3,45" gives {12,3,45}. A trailing
        // comma is not counted, so "1,2," gives {1,2}. The empty string gives {0}.
        if (str == null) {
            return null;
        }
        int length = str.length();
        char[] chars = str.toCharArray();
        int count = 1;
        int n = 0;
        if (str == null) {
            return null;
        }
        for (int j = 0; j < length; ++j) {
            if (chars[j] == ',' && j != length - 1) {
                ++count;
            }
        }
        int[] data = new int[count];
        int i = 0;
        for (int j = 0; j < length; ++j) {
            if (chars[j] != ',') {
                n = n * 10 + (chars[j] - 48);
            } else {
                data[i] = n;
                ++i;
                n = 0;
            }
        }
        if (i < data.length) {
            data[i] = n;
        }
        return data;
    }

    public static void clearProjectiles() {
        // Replaces the array rather than clearing it, so capacity becomes 20 even if it had grown
        // larger.
        projectiles = new Projectile[20];
        projectileCount = 0;
    }

    public static void deleteUserMail(String ownerName) {
        // Deletes the store named ownerName + "usermail", the same name that saveUserMail and
        // loadUserMail build from player.label. If no store matches, nothing happens.
        String[] availableStores = RecordStore.listRecordStores();
        String targetStoreName = new StringBuffer().append(ownerName).append("usermail").toString();
        for (int i = 0; availableStores != null && i < availableStores.length; ++i) {
            try {
                if (availableStores[i].equals(targetStoreName)) {
                    RecordStore.deleteRecordStore(availableStores[i]);
                    break;
                }
            } catch (RecordStoreNotFoundException rsnfe) {
                rsnfe.printStackTrace();
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }

    public static void disableLayout() {
        layoutReady = false;
    }

    public static void adjustScroll(boolean up, int value) {
        // up subtracts value and down adds it. While scrollActive the result is clamped to
        // 0..maxScroll: an offset of 80 with maxScroll 92, scrolled down by 20, stops at 92.
        // Otherwise no bounds apply.
        if (scrollActive) {
            if (!up) {
                scrollOffset += value;
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            } else {
                scrollOffset -= value;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            scrollOffset += up ? -value : value;
        }
    }

    public static final short cos(int angle) {
        // Normalises the angle into 0..360, leaving 360 itself unchanged, then reads the
        // quarter-wave sinTable through cos(a) = sin(90 - a) with a sign flip per quadrant.
        // Results are in 1.14 fixed point: cos(60) is 8192 and cos(120) is -8192.
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            // A negative angle becomes 360 - (|a| mod 360): -90 becomes 270 and -360 becomes 360.
            angle = 360 - -angle % 360;
        }
        if (angle < 180) {
            if (angle < 90) {
                return sinTable[90 - angle];
            }
            return (short) -sinTable[angle - 90];
        }
        if (angle < 270) {
            return (short) -sinTable[270 - angle];
        }
        return sinTable[angle - 270];
    }

    public static Image tintImage(Image image, int mask) {
        // ANDs every ARGB pixel with mask except those exactly equal to 16777215. getRGB returns
        // alpha in the top byte, so that exception matches only fully transparent 0x00FFFFFF
        // pixels, not opaque white. The mask covers alpha too: a mask without alpha bits makes
        // pixels transparent, while 0xFFFF0000 keeps alpha and red only.
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        int[] tinted = new int[size];
        // If getRGB fails, the pixels stay 0 and the result is fully transparent.
        try {
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < size; i++) {
            if (pixels[i] == 16777215) {
                tinted[i] = pixels[i];
            } else {
                tinted[i] = pixels[i] & mask;
            }
        }
        return Image.createRGBImage(tinted, width, height, true);
    }

    public static PixelImage[] splitTiles(int tileWidth, int tileHeight, PixelImage source, int mode) {
        // Cuts the source into 16x16 tiles in row-major order, whatever the tile size arguments
        // say. A 64x32 source yields 8 tiles, with tile 5 taken from column 1 of row 1. Integer
        // division drops partial tiles at the right and bottom edges.
        int columns = source.getWidth() / 16;
        int rows = source.getHeight() / 16;
        PixelImage[] tiles = new PixelImage[rows * columns];
        int keyColor = PixelImage.colorToRgb(mode);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                tiles[index] = new PixelImage(16, 16, mode);
                // Drawing the whole source at a negative offset places the wanted 16x16 window at
                // the tile's origin; anchor 20 is TOP|LEFT.
                tiles[index].drawOnto(source, -(col << 4), -(row << 4), 20);
                // A mode whose key colour is 0 skips the transparency pass.
                if (keyColor != 0) {
                    tiles[index].makeTransparent(keyColor);
                }
            }
        }
        return tiles;
    }

    public static String[] wrapText(String text, int maxWidth, Font font, boolean byWord) {
        // Splits text into lines no wider than maxWidth by appending one piece at a time: a single
        // char, or with byWord a run of ASCII letters from nextWord. When a piece would overflow,
        // the line closes without it and the piece starts the next line. A newline closes the
        // current line and is consumed.
        if (text == null) {
            return null;
        }
        String[] lines = null;
        char[] chars = text.toCharArray();
        int pos = 0;
        boolean done = false;
        String line = "";
        while (!done) {
            while (!done) {
                if (chars[pos] == '\n') {
                    pos++;
                    if (pos >= chars.length) {
                        done = true;
                    }
                    break;
                }
                String previous = line;
                String piece;
                if (byWord) {
                    // In word mode a space at the start of a line is dropped, so wrapped lines do
                    // not begin with a blank. A space at the very end of the text ends wrapping.
                    if (chars[pos] == ' ' && previous.length() == 0) {
                        pos++;
                        if (pos >= chars.length) {
                            done = true;
                            break;
                        }
                        piece = nextWord(chars, pos, maxWidth, font);
                    } else {
                        piece = nextWord(chars, pos, maxWidth, font);
                    }
                } else {
                    piece = new StringBuffer().append(chars[pos]).append("").toString();
                }
                // textWidth measures with the font when one is given, otherwise at 6 pixels per
                // char.
                if (textWidth(line = new StringBuffer().append(line).append(piece).toString(), font) > maxWidth) {
                    line = previous;
                    break;
                }
                if ((pos += piece.length()) >= chars.length) {
                    done = true;
                }
            }
            // Each pass of the outer loop emits exactly one line, so consecutive newlines produce
            // empty lines.
            lines = appendString(lines, line);
            line = "";
        }
        return lines;
    }

    public static boolean[] removeBooleanAt(boolean[] array, int index) {
        // Returns a new array without the element at index. An empty or one-element array yields
        // null rather than an empty array, so callers must treat null as empty. The byte, int,
        // short and String variants below follow the same contract.
        if (array == null || array.length == 0 || array.length == 1) {
            return null;
        }
        if (index == array.length - 1) {
            return dropLastBoolean(array);
        }
        boolean[] boolArray = new boolean[array.length - 1];
        for (int i = 0; i < index; ++i) {
            boolArray[i] = array[i];
        }
        for (int i = index + 1; i < array.length; ++i) {
            boolArray[i - 1] = array[i];
        }
        return boolArray;
    }

    public static boolean[] dropLastBoolean(boolean[] array) {
        // Copies all but the last element. Like the remove variants, it returns null for arrays of
        // length 0 or 1.
        if (array == null || array.length == 0 || array.length == 1) {
            return null;
        }
        boolean[] boolArray = new boolean[array.length - 1];
        for (int i = 0; i < boolArray.length; ++i) {
            boolArray[i] = array[i];
        }
        return boolArray;
    }

    public static byte[] removeByteAt(byte[] array, int index) {
        // Same contract as removeBooleanAt; the last-index case copies inline instead of calling a
        // drop helper.
        if (array == null || array.length == 0 || array.length == 1) {
            return null;
        }
        if (index == array.length - 1) {
            byte[] byteArray = new byte[array.length - 1];
            for (int i = 0; i < byteArray.length; ++i) {
                byteArray[i] = array[i];
            }
            return byteArray;
        }
        byte[] byteArray = new byte[array.length - 1];
        for (int i = 0; i < index; ++i) {
            byteArray[i] = array[i];
        }
        for (int i = index + 1; i < array.length; ++i) {
            byteArray[i - 1] = array[i];
        }
        return byteArray;
    }

    public static int[] removeIntAt(int[] oldValues, int toRemoveIndex) {
        if (oldValues == null || oldValues.length == 0 || oldValues.length == 1) {
            return null;
        }
        if (toRemoveIndex == oldValues.length - 1) {
            return dropLastInt(oldValues);
        }
        int[] newValues = new int[oldValues.length - 1];
        for (int i = 0; i < toRemoveIndex; ++i) {
            newValues[i] = oldValues[i];
        }
        for (int i = toRemoveIndex + 1; i < oldValues.length; ++i) {
            newValues[i - 1] = oldValues[i];
        }
        return newValues;
    }

    public static int[] dropLastInt(int[] oldValues) {
        if (oldValues == null || oldValues.length == 0 || oldValues.length == 1) {
            return null;
        }
        int[] newValues = new int[oldValues.length - 1];
        for (int i = 0; i < newValues.length; ++i) {
            newValues[i] = oldValues[i];
        }
        return newValues;
    }

    public static short[] removeShortAt(short[] shArray, int index) {
        if (shArray == null || shArray.length == 0 || shArray.length == 1) {
            return null;
        }
        if (index == shArray.length - 1) {
            return dropLastShort(shArray);
        }
        short[] array = new short[shArray.length - 1];
        for (int i = 0; i < index; ++i) {
            array[i] = shArray[i];
        }
        for (int i = index + 1; i < shArray.length; ++i) {
            array[i - 1] = shArray[i];
        }
        return array;
    }

    public static short[] dropLastShort(short[] array) {
        if (array == null || array.length == 0 || array.length == 1) {
            return null;
        }
        short[] shArray = new short[array.length - 1];
        for (int i = 0; i < shArray.length; ++i) {
            shArray[i] = array[i];
        }
        return shArray;
    }

    public static String[] removeStringAt(String[] oldValues, int toRemoveIndex) {
        if (oldValues == null || oldValues.length == 0 || oldValues.length == 1) {
            return null;
        }
        // Unlike the other remove variants, an index at or past the end returns the original array
        // unchanged.
        if (toRemoveIndex < oldValues.length) {
            if (toRemoveIndex == oldValues.length - 1) {
                return dropLastString(oldValues);
            }
            String[] newValues = new String[oldValues.length - 1];
            for (int i = 0; i < toRemoveIndex; ++i) {
                newValues[i] = oldValues[i];
            }
            for (int i = toRemoveIndex + 1; i < oldValues.length; ++i) {
                newValues[i - 1] = oldValues[i];
            }
            return newValues;
        }
        return oldValues;
    }

    public static String[] dropLastString(String[] oldValues) {
        if (oldValues == null || oldValues.length == 0 || oldValues.length == 1) {
            return null;
        }
        String[] newValues = new String[oldValues.length - 1];
        for (int i = 0; i < newValues.length; ++i) {
            newValues[i] = oldValues[i];
        }
        return newValues;
    }

    public static void updateProjectiles() {
        // Counts each projectile's rounds down by one. An entry reaching 0 is removed by moving
        // the last live entry into its slot and nulling the tail, and --i re-examines that slot so
        // the moved entry is also counted this pass. Order is not preserved: with A,B,C and B
        // expiring, the list becomes A,C. Only an exact 0 removes an entry.
        for (int i = 0; i < projectileCount; ++i) {
            --projectiles[i].rounds;
            if (projectiles[i].rounds == 0) {
                --projectileCount;
                projectiles[i] = projectiles[projectileCount];
                projectiles[projectileCount] = null;
                --i;
            }
        }
    }

    public static void damageProjectile(int index, int amount) {
        // Removes the projectile once strength falls to 0 or below, using the same swap-with-last
        // as updateProjectiles. After removal, the entry at index is a different projectile.
        Projectile projectile = projectiles[index];
        projectile.strength -= amount;
        if (projectile.strength <= 0) {
            projectileCount--;
            projectiles[index] = projectiles[projectileCount];
            projectiles[projectileCount] = null;
        }
    }

    public static void drawCaption(Graphics graphics) {
        boolean centered = true;
        ScrollingText caption;
        if ((caption = (ScrollingText) GameCanvas.getInstance().widgets.findByType((byte) 15)) != null) {
            if (caption.lines.length > 1) {
                centered = false;
            }
            drawPanel(graphics, 16113847, 6163211, caption.rows[0][0], caption.rows[0][1], caption.rows[0][2],
                    caption.rows[0][3], 2);
            int y = caption.scrollY;
            for (int i = 0; i < caption.lines.length; i++) {
                if (centered) {
                    drawVectorText(graphics, caption.lines[i], caption.textX + (caption.maxWidth >> 1), y, 0, 1, 17);
                } else {
                    drawVectorText(graphics, caption.lines[i], caption.textX, y, 0, 1, 20);
                }
                y += 14;
            }
        }
    }

    public static void drawSubtitle(Graphics graphics) {
        // Works like drawCaption but for the type-20 widget from showSubtitle. Text uses the
        // system font in black, fontHeight + 2 apart, clipped to the panel minus 2 pixels at top
        // and bottom. The clip is then reset to the full 240x320 screen.
        boolean centered = true;
        ScrollingText subtitle;
        if ((subtitle = (ScrollingText) GameCanvas.getInstance().widgets.findByType((byte) 20)) != null) {
            if (subtitle.lines.length > 1) {
                centered = false;
            }
            drawPanel(graphics, 16113847, 6163211, subtitle.rows[0][0], subtitle.rows[0][1], subtitle.rows[0][2],
                    subtitle.rows[0][3], 2);
            graphics.setClip(subtitle.rows[0][0], subtitle.rows[0][1] + 2, subtitle.rows[0][2],
                    subtitle.rows[0][3] - 4);
            int y = subtitle.scrollY;
            for (int i = 0; i < subtitle.lines.length; i++) {
                if (centered) {
                    graphics.setColor(0);
                    graphics.drawString(subtitle.lines[i], subtitle.textX + (subtitle.maxWidth >> 1), y, 17);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(subtitle.lines[i], subtitle.textX, y, 20);
                }
                y += GameCanvas.fontHeight + 2;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int color,
                                          int outlineColor) {
        // Draws four copies offset by one pixel left, right, up and down in outlineColor, then the
        // text in color on top, which gives a one-pixel outline.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static int drawDigits(Graphics graphics, PixelImage[] digits, String text, int x, int y, int color, int anchor) {
        // Draws a number using 4-pixel-wide digit images (index = char - '0', index 10 for the
        // minus) over a filled strip in color. Width is 4 per char plus 1: "123" is 13 pixels, so
        // HCENTER moves x left by 6. The VCENTER and BOTTOM anchors lift y by 3 and 7.
        char[] chars = text.toCharArray();
        int width = (chars.length << 2) + 1;
        charExtraWidth = 0;
        // 0x32 selects the VCENTER, TOP and BOTTOM bits, and only an exact VCENTER or BOTTOM moves
        // y. The mask 0xd below does the same for HCENTER, LEFT and RIGHT.
        switch (anchor & 0x32) {
            case 2:
                y -= 3;
                break;
            case 32:
                y -= 7;
                break;
            default:
                break;
        }
        switch (anchor & 0xd) {
            case 1:
                x -= width >> 1;
                break;
            case 8:
                x -= width;
                break;
            default:
                break;
        }
        graphics.setColor(color);
        int i = 0;
        // A leading minus gets its own small fill and image 10, and its 4 pixels come off the
        // width. "-5" therefore returns 5, not 9.
        if (chars[0] == '-') {
            graphics.fillRect(x + 1, y + 3, 3, 1);
            digits[10].draw(graphics, x, y + 2, 20);
            x += 4;
            width -= 4;
            i++;
        }
        graphics.fillRect(x + 1, y + 1, width - 2, 5);
        for (; i < chars.length; i++) {
            digits[chars[i] - 48].draw(graphics, x, y, 20);
            x += 4;
        }
        // charExtraWidth was reset above and digit images do not add to it, so this returns the
        // computed width.
        return width + charExtraWidth;
    }

    public static int drawNumber(Graphics graphics, PixelImage[] digits, int value, int x, int y, int color, int anchor) {
        // Formats with String.valueOf, so negative values take drawDigits' minus path.
        return drawDigits(graphics, digits, String.valueOf(value), x, y, color, anchor);
    }

    public static boolean drawTextAreaCentered(Graphics graphics, int color, int shadowColor) {
        int lineStep = GameCanvas.fontHeight + 1;
        clipTo(graphics, textArea[0], textArea[1], textArea[2], textArea[3]);
        int last;
        if ((last = (scrollOffset + textArea[3]) / lineStep + 1) >= textLines.length) {
            last = textLines.length - 1;
        }
        int x = textArea[0] + (textArea[2] >> 1);
        int y = textArea[1];
        graphics.setColor(color);
        int first;
        if ((first = scrollOffset / lineStep) < 0) {
            first = 0;
        }
        for (int i = first; i <= last; i++) {
            graphics.drawString(textLines[i], x, y + i * lineStep - scrollOffset, 17);
        }
        resetClip(graphics);
        // True when at least one line was in range; an empty line list gives false.
        return first <= last && last >= 0;
    }

    public static boolean drawTextArea(Graphics graphics, int color, int shadowColor) {
        // Uses the same line selection as drawTextAreaCentered, but left-aligned at textArea's x.
        int lineStep = GameCanvas.fontHeight + 1;
        clipTo(graphics, textArea[0], textArea[1], textArea[2], textArea[3]);
        int last;
        if ((last = (scrollOffset + textArea[3]) / lineStep + 1) >= textLines.length) {
            last = textLines.length - 1;
        }
        int x = textArea[0];
        int y = textArea[1];
        graphics.setColor(color);
        int first;
        if ((first = scrollOffset / lineStep) < 0) {
            first = 0;
        }
        for (int i = first; i <= last; i++) {
            graphics.drawString(textLines[i], x, y + i * lineStep - scrollOffset, 20);
        }
        resetClip(graphics);
        return first <= last && last >= 0;
    }

    public static boolean drawTextAreaLined(Graphics graphics, int background, int textColor, int lineColor,
                                            int shadowColor) {
        // Fills the panel with background first. Rule lines are drawn under every row up to
        // lastRow, the unclamped last row, so ruling continues below the end of the text while the
        // text stops at its last line.
        int lineStep = GameCanvas.fontHeight + 1;
        clipTo(graphics, textArea[0], textArea[1], textArea[2], textArea[3]);
        graphics.setColor(background);
        graphics.fillRect(textArea[0], textArea[1], textArea[2], textArea[3]);
        int last;
        int lastRow = last = (scrollOffset + textArea[3]) / lineStep + 1;
        if (last >= textLines.length) {
            last = textLines.length - 1;
        }
        int x = textArea[0];
        int y = textArea[1];
        int first;
        if ((first = scrollOffset / lineStep) < 0) {
            first = 0;
        }
        for (int i = first; i <= lastRow; i++) {
            if (i <= last) {
                graphics.setColor(textColor);
                graphics.drawString(textLines[i], x, y + i * lineStep - scrollOffset, 20);
            }
            graphics.setColor(lineColor);
            // Each rule sits one pixel below the bottom of the default font's line for row i.
            graphics.drawLine(x, y + GameCanvas.defaultFont.getHeight() + 1 + i * lineStep - scrollOffset,
                    x + textArea[2], y + GameCanvas.defaultFont.getHeight() + 1 + i * lineStep - scrollOffset);
        }
        resetClip(graphics);
        return first <= last && last >= 0;
    }

    public static int drawWavyText(Graphics graphics, String text, int x, int y, int color, int anchor) {
        // Centres the text on x using the 6-pixel advance, ignoring anchor, and lifts one
        // character by 0, 1, 2 or 1 pixels across four ticks of animTick; the raised character
        // moves on every 4 ticks. Example: animTick 9 raises char (9 >> 2) % len = 2 by 9 & 3 = 1
        // pixel.
        char[] chars = text.toCharArray();
        int width = 0;
        charExtraWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            width += 6;
        }
        int cursor = x - (width >> 1);
        graphics.setColor(color);
        int raisedIndex = (animTick >> 2) % text.length();
        int lift;
        // A phase of 3 maps to 1, so the lift rises and falls: 0, 1, 2, 1.
        if ((lift = animTick & 3) == 3) {
            lift = 1;
        }
        for (int i = 0; i < chars.length; i++) {
            if (i == raisedIndex) {
                drawGlyph(graphics, chars[i], cursor, y - lift);
            } else {
                drawGlyph(graphics, chars[i], cursor, y);
            }
            cursor += 6;
        }
        return width + charExtraWidth;
    }

    public static int drawSpacedText(Graphics graphics, String text, int x, int y, int color, int spacing, int anchor,
                                     int style) {
        // The advance is 6 + spacing per char, and the width omits the trailing gap: 3 chars with
        // spacing 2 give 3*8 - 2 = 22. Anchors shift by this nominal width before drawing, so
        // centring does not include the extra pixels drawGlyph may add.
        int step = spacing + 6;
        char[] chars = text.toCharArray();
        int width = -spacing;
        charExtraWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            width += step;
        }
        switch (anchor & 0x32) {
            case 2:
                y -= 3;
                break;
            case 32:
                y -= 6;
                break;
            default:
                break;
        }
        switch (anchor & 0xd) {
            case 1:
                x -= width >> 1;
                break;
            case 8:
                x -= width;
                break;
            default:
                break;
        }
        graphics.setColor(color);
        for (int i = 0; i < chars.length; i++) {
            drawGlyph(graphics, chars[i], x, y);
            x += step;
        }
        return width + charExtraWidth;
    }

    public static int drawGlyphText(Graphics graphics, String text, int x, int y, int color, boolean fixedWidth) {
        // Both branches advance 6 per char, so the returned width is always 6 times the length.
        char[] chars = text.toCharArray();
        graphics.setColor(color);
        int startX = x;
        if (fixedWidth) {
            for (int i = 0; i < chars.length; i++) {
                drawGlyph(graphics, chars[i], x, y);
                x += 6;
            }
        } else {
            for (int i = 0; i < chars.length; i++) {
                drawGlyph(graphics, chars[i], x, y);
                x += 6;
            }
        }
        return x - startX;
    }

    public static int drawVectorText(Graphics graphics, String text, int x, int y, int color, int style, int anchor) {
        // Anchors use the nominal width of 6 per char. The returned value adds the charExtraWidth
        // that drawGlyph built up, so it can exceed the width used for positioning.
        char[] chars = text.toCharArray();
        int width = 0;
        charExtraWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            width += 6;
        }
        switch (anchor & 0x32) {
            case 2:
                y -= 3;
                break;
            case 32:
                y -= 6;
                break;
            default:
                break;
        }
        switch (anchor & 0xd) {
            case 1:
                x -= width >> 1;
                break;
            case 8:
                x -= width;
                break;
            default:
                break;
        }
        graphics.setColor(color);
        for (int i = 0; i < chars.length; i++) {
            drawGlyph(graphics, chars[i], x, y);
            x += 6;
        }
        return width + charExtraWidth;
    }

    public static void drawMultilineText(Graphics graphics, String text, int x, int y, int color, int style,
                                         int anchor) {
        char[] chars = text.toCharArray();
        // Centres on x using only the first line's width (7 per char minus 1). Each newline
        // returns to that start and moves down 7 pixels, so later lines of different lengths are
        // left-aligned with the first.
        int width = -1;
        for (int i = 0; i < chars.length && chars[i] != '\n'; i++) {
            width += 7;
        }
        int cursor;
        int startX = cursor = x - (width >> 1);
        graphics.setColor(color);
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                cursor = startX;
                y += 7;
            } else {
                drawGlyph(graphics, chars[i], cursor, y);
                cursor += 7;
            }
        }
    }

    public static void drawVectorTextOutlined(Graphics graphics, String text, int x, int y, int color, int style,
                                              int anchor) {
        // Draws four white copies offset by one pixel and the coloured text on top. Every call
        // uses anchor 17 (HCENTER|TOP), so the text is centred on x with its top at y.
        drawVectorText(graphics, text, x + 1, y, 16777215, 1, 17);
        drawVectorText(graphics, text, x - 1, y, 16777215, 1, 17);
        drawVectorText(graphics, text, x, y - 1, 16777215, 1, 17);
        drawVectorText(graphics, text, x, y + 1, 16777215, 1, 17);
        drawVectorText(graphics, text, x, y, color, 1, 17);
    }

    private static void drawSymbol(Graphics graphics, PixelImage[] digits, int index, int color, int x, int y) {
        // Fills a backing shape in color at (x+1, y+1), sized for the symbol at that index, then
        // draws digits[index] over it. Indexes below 10 get the 3x5 digit block.
        graphics.setColor(color);
        if (index < 10) {
            graphics.fillRect(x + 1, y + 1, 3, 5);
        } else {
            switch (index) {
                case 10:
                    graphics.fillRect(x + 1, y + 1, 3, 1);
                    break;
                case 11:
                    graphics.fillRect(x + 1, y + 1, 3, 3);
                    break;
                case 12:
                    graphics.fillRect(x + 1, y + 1, 1, 3);
                    break;
                case 13:
                    graphics.fillRect(x + 1, y + 1, 7, 7);
                    break;
                case 14:
                    graphics.fillRect(x + 1, y + 3, 2, 3);
                    graphics.fillRect(x + 3, y + 1, 1, 2);
                    break;
                case 15:
                case 16:
                    graphics.fillRect(x + 1, y + 1, 2, 5);
                    break;
                default:
                    break;
            }
        }
        digits[index].draw(graphics, x, y, 20);
    }

    private static void drawFrame(Graphics graphics, int color, int x, int y, int width, int height) {
        // Draws a one-pixel outline of the rectangle as four fills; width and height include the
        // border.
        graphics.setColor(color);
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y, 1, height);
        graphics.fillRect(x, y + height - 1, width, 1);
        graphics.fillRect(x + width - 1, y, 1, height);
    }

    public static void drawNumberGroup(Graphics graphics, byte kind, int x, int y, int anchor, PixelImage[] digits,
                                       int[] values, int[] colors) {
        // Draws groups of numbers with symbol images between them. Each later piece starts where
        // drawNumber reported the previous width ended, overlapping by one pixel wherever the code
        // subtracts 1.
        switch (kind) {
            case 0: {
                int color = colors[0];
                // Anchor 17 centres the joint: the first number is right-aligned to end at x+1,
                // symbol 14 sits at x, and the second number starts at x+4.
                if (anchor == 17) {
                    drawNumber(graphics, digits, values[0], x + 1, y, color, 24);
                    drawSymbol(graphics, digits, 14, color, x, y);
                    x += 4;
                    drawNumber(graphics, digits, values[1], x, y, color, 20);
                    return;
                }
                int cursor = x + (drawNumber(graphics, digits, values[0], x, y, color, 20) - 1);
                drawSymbol(graphics, digits, 14, color, cursor, y);
                cursor += 4;
                drawNumber(graphics, digits, values[1], cursor, y, color, 20);
                return;
            }
            case 1: {
                int mainColor = colors[0];
                int subColor = colors[1];
                // A zero third value draws only the first number, in the main colour. Otherwise it
                // draws the first number, symbol 15, the second number, symbol 11 one pixel lower,
                // the third number and symbol 16, alternating between the sub and main colours.
                if (values[2] == 0) {
                    drawNumber(graphics, digits, values[0], x, y, mainColor, 20);
                    return;
                }
                int cursor = x + (drawNumber(graphics, digits, values[0], x, y, subColor, 20) + 1);
                drawSymbol(graphics, digits, 15, mainColor, cursor, y);
                cursor += 3;
                int next = cursor + (drawNumber(graphics, digits, values[1], cursor, y, mainColor, 20) - 1);
                drawSymbol(graphics, digits, 11, subColor, next, y + 1);
                next += 4;
                drawSymbol(graphics, digits, 16, mainColor,
                        next + (drawNumber(graphics, digits, values[2], next, y, subColor, 20) - 1), y);
                return;
            }
            case 2: {
                // Kind 2 draws symbol 11 followed by the single value.
                drawSymbol(graphics, digits, 11, colors[0], x, y + 1);
                x += 4;
                drawNumber(graphics, digits, values[0], x, y, colors[0], 20);
                break;
            }
            default:
                break;
        }
    }

    public static void drawMarqueeColored(Graphics graphics, String text, int[] colors, int[] starts, int x, int y,
                                          int width) {
        Font font;
        int fullWidth = (font = GameCanvas.defaultFont).stringWidth(text);
        int offset = 0;
        graphics.setClip(x, y, width, font.getHeight() + 2);
        if (fullWidth > width) {
            for (int i = 0; i < colors.length; i++) {
                graphics.setColor(colors[i]);
                String part;
                if (i == colors.length - 1) {
                    part = text.substring(starts[i]);
                } else {
                    part = text.substring(starts[i], starts[i + 1]);
                }
                graphics.drawString(part, x + marqueeOffset + offset, y, 20);
                offset += font.stringWidth(part);
            }
            // Example: with width 200 and text 300 pixels wide, the offset jumps back to 200 once
            // it passes -300.
            if (-(marqueeOffset -= 3) > fullWidth) {
                marqueeOffset = width;
            }
        } else {
            for (int i = 0; i < colors.length; i++) {
                graphics.setColor(colors[i]);
                String part;
                if (i == colors.length - 1) {
                    part = text.substring(starts[i]);
                } else {
                    part = text.substring(starts[i], starts[i + 1]);
                }
                graphics.drawString(part, x + offset, y, 20);
                offset += font.stringWidth(part);
            }
        }
        // The clip is reset to the full 240x320 screen, not to its previous value.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawColoredSegments(Graphics graphics, String text, int[] colors, int[] starts, int x, int y,
                                           int width) {
        Font font = GameCanvas.defaultFont;
        int offset = 0;
        graphics.setClip(x, y, width, font.getHeight() + 2);
        for (int i = 0; i < colors.length; i++) {
            graphics.setColor(colors[i]);
            String part;
            if (i == colors.length - 1) {
                part = text.substring(starts[i]);
            } else {
                part = text.substring(starts[i], starts[i + 1]);
            }
            graphics.drawString(part, x + offset, y, 20);
            offset += font.stringWidth(part);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawMessageBar(Graphics graphics, int bottom) {
        // Shows only the oldest queued message, one line above bottom over the chat background,
        // sliding left 5 pixels per call from x=240. Once its right end passes x=0, the message is
        // dequeued and the next one starts at 240. Bit 4 of layoutFlags is set while a message
        // shows and toggled off when it leaves.
        if (messageTexts.size() > 0) {
            layoutFlags |= 4;
            int y = bottom - lineHeight;
            String message = ((String) messageTexts.elementAt(0)).toString();
            int width = GameCanvas.defaultFont.stringWidth(message);
            chatScreen.background.draw(graphics, 0, y, 20);
            graphics.setColor(((Integer) messageColors.elementAt(0)).intValue());
            graphics.drawString(message, marqueeX, y + 1, 20);
            if ((marqueeX -= 5) + width < 0) {
                messageTexts.removeElementAt(0);
                messageColors.removeElementAt(0);
                marqueeX = 240;
                layoutFlags ^= 4;
            }
        }
    }

    /**
     * 按字库中的线段数据绘制单个字符
     */
    private static void drawGlyph(Graphics graphics, char ch, int x, int y) {
        // Finds ch in its glyphIndex bucket (the low 13 bits of the code), then draws each packed
        // segment offset by x + charExtraWidth. A missing glyph draws a 10x10 box and adds no
        // width.
        if (ch == ' ') {
            return;
        }
        short[] glyph = null;
        int bucket = ch & 0x1fff;
        short end = glyphIndex[bucket + 1];
        short code = (short) ch;
        for (int i = glyphIndex[bucket]; i < end; i++) {
            if (code == glyphs[i][0]) {
                glyph = glyphs[i];
                break;
            }
        }
        int extra = -6;
        try {
            if (glyph != null) {
                for (int i = 1; i < glyph.length; i++) {
                    graphics.drawLine(((glyph[i] & 0xf00) >> 8) + x + charExtraWidth, ((glyph[i] & 0xf000) >> 12) + y,
                            (glyph[i] & 0xf) + x + charExtraWidth, ((glyph[i] & 0xf0) >> 4) + y);
                }
                for (int i = 1; i < glyph.length; i++) {
                    // extra is the rightmost x2 minus 6, starting from -6, and charExtraWidth
                    // grows by extra + 1. A glyph reaching x=5 adds 0 and one reaching x=8 adds 3,
                    // so the callers' fixed 6-pixel step plus this amount keeps wide glyphs from
                    // overlapping.
                    if ((glyph[i] & 0xf) - 6 > extra) {
                        extra = (glyph[i] & 0xf) - 6;
                    }
                }
                charExtraWidth = (charExtraWidth += extra) + 1;
                return;
            }
            graphics.drawRect(x, y, 10, 10);
        } catch (Exception ex) {
            new StringBuffer().append("word: ").append(ch).append(" is not in datas.").toString();
        }
    }

    public static void drawPanel(Graphics graphics, int fillColor, int borderColor, int x, int y, int width, int height,
                                 int style) {
        // Builds a filled box with cut corners from overlapping one-pixel frames of shrinking
        // size. A borderColor of -1 draws the fill only; otherwise a border ring in borderColor
        // surrounds the fill. Style 1 removes just the corner pixel; other styles remove a small
        // stepped corner.
        if (borderColor == -1) {
            if (style != 1) {
                drawFrame(graphics, fillColor, x + 2, y, width - 4, height);
                drawFrame(graphics, fillColor, x, y + 2, width, height - 4);
                graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
                return;
            }
            drawFrame(graphics, fillColor, x, y + 1, width, height - 2);
            graphics.fillRect(x + 1, y, width - 2, height);
        } else {
            if (style == 1) {
                drawFrame(graphics, borderColor, x, y + 1, width, height - 2);
                drawFrame(graphics, borderColor, x + 1, y, width - 2, height);
                drawFrame(graphics, fillColor, x + 1, y + 2, width - 2, height - 4);
                graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
                return;
            }
            drawFrame(graphics, borderColor, x + 1, y + 1, width - 2, height - 2);
            drawFrame(graphics, borderColor, x + 2, y, width - 4, height);
            drawFrame(graphics, borderColor, x, y + 2, width, height - 4);
            drawFrame(graphics, fillColor, x + 1, y + 3, width - 2, height - 6);
            drawFrame(graphics, fillColor, x + 3, y + 1, width - 6, height - 2);
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
    }

    public static boolean moveToMap(int mapId, int actorId) {
        // Sets the travel target and decides where to aim. On the current map with pendingTarget >
        // 0, it focuses on the building whose id is actorId, converting its position with >> 7;
        // with pendingTarget 0 or below it only clears layoutReady. On another map it builds the
        // route tree rooted at the current map and aims at the first hop.
        boolean success = true;
        targetMapId = (short) mapId;
        NodeTree tree = NodeTree.build(nodeList, nodeCount, (short) GameMap.currentMapId);
        if (GameMap.currentMapId == mapId) {
            if (pendingTarget > 0) {
                EntityManager manager = EntityManager.getInstance();
                Building found = null;
                for (int i = 0; i < manager.buildings.length; i++) {
                    if (manager.buildings[i] != null && manager.buildings[i].id == actorId) {
                        found = manager.buildings[i];
                        break;
                    }
                }
                focusedActor = found;
                if (found != null) {
                    focusX = focusedActor.posX >> 7;
                    focusY = focusedActor.posY >> 7;
                } else {
                    success = false;
                }
            } else {
                layoutReady = false;
            }
        } else {
            NodeTree node;
            if ((node = tree.find(mapId)) != null) {
                // Walks up the parents from the target until reaching the node whose parent is the
                // current map. For the route 1 -> 4 -> 9 with target 9, node 9's parent is 4, so
                // it steps to 4, whose parent is 1, and takes actor 4's position as the target.
                for (; node.parent != null; node = node.parent) {
                    new StringBuffer().append("-->").append(node.id).toString();
                    if (node.parent.id == GameMap.currentMapId) {
                        SceneActor actor;
                        targetX = (actor = EntityManager.getInstance().findByIndex(node.id)).posX >> 7;
                        targetY = actor.posY >> 7;
                        break;
                    }
                }
            } else {
                success = false;
            }
            new StringBuffer().append("-->").append(GameMap.currentMapId).toString();
        }
        // Any failure clears layoutReady, as the same-map case without a target does.
        if (!success) {
            layoutReady = false;
        }
        return success;
    }

    public static boolean containsInt(int value, int[] array) {
        // Linear search; a null array returns false.
        boolean found = false;
        if (array != null) {
            for (int element : array) {
                if (element == value) {
                    return true;
                }
            }
            return found;
        }
        return found;
    }

    public static String urlEncode(String url) {
        // Chars above 128 become their UTF-8 bytes, each written as % plus lowercase hex, so é
        // becomes %c3%a9. All other chars, including spaces and reserved ASCII, are copied
        // unchanged. On an encoding error, the part built so far is returned.
        char[] chars = url.toCharArray();
        String result = "";
        try {
            for (int i = 0; i < chars.length; ++i) {
                if (chars[i] > (char) 128) {
                    byte[] byteArray = new StringBuffer().append(chars[i]).append("").toString().getBytes("UTF-8");
                    for (int j = 0; j < byteArray.length; ++j) {
                        result += "%" + Integer.toHexString(byteArray[j] & 255);
                    }
                } else {
                    result += chars[i];
                }
            }
            return result;
        } catch (Exception ex) {
        }
        return result;
    }

    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int angleFromVector(int distance, boolean isCurve, int gx, int gy) {
        // Returns the direction of (gx, gy) in whole degrees from 0 to 360, given distance as the
        // vector's length. ratio is |gy|/distance in sinTable's 1.14 scale, and a 7-step binary
        // search over 0..90 picks the closer of two neighbours. Example: gx=-3, gy=4, distance 5
        // gives ratio 13107, which lands on 53 degrees; gy >= 0 with gx < 0 turns it into 180 - 53
        // = 127.
        int ratio;
        int angle;
        // Ratios above 16382 count as 90. Ratios below 143, about half of sinTable[1], count as 0.
        if ((ratio = (abs(gy) << 14) / distance) > 16382) {
            angle = 90;
        } else if (ratio >= 143) {
            int high = 90;
            int low = 0;
            int mid = 45;
            for (byte i = 0; i < 7; i++) {
                if (ratio > sinTable[mid]) {
                    low = mid;
                } else {
                    high = mid;
                }
                mid = high + low >> 1;
            }
            if (sinTable[high] - ratio > ratio - sinTable[mid]) {
                angle = mid;
            } else {
                angle = high;
            }
        } else {
            angle = 0;
        }
        // Quadrant fix-up: a non-negative gy keeps 0..180, with a negative gx mirrored to 180 - a.
        // A negative gy gives 180 + a or 360 - a.
        if (gy >= 0) {
            if (gx < 0) {
                angle = 180 - angle;
            }
        } else if (gx < 0) {
            angle += 180;
        } else {
            angle = 360 - angle;
        }
        return angle;
    }

    public static SceneActor[] collectNearbyActors() {
        // Collects buildings near the player, then appends SquadManager.nearbyUnits(). Buildings
        // with direction 2 must lie within 1280 horizontally and 512 vertically in position units;
        // others must lie within 2560 both ways. These are strict less-than tests. Returns null
        // rather than an empty array when nothing is found.
        EntityManager manager;
        SceneActor[] nearby;
        if ((manager = EntityManager.getInstance()).buildings != null) {
            Vector vector = new Vector(20);
            for (int i = 0; i < manager.buildings.length; i++) {
                SceneActor actor;
                if ((actor = manager.buildings[i]).direction == 2) {
                    if (abs(actor.posX - player.posX) < 1280 && abs(actor.posY - player.posY) < 512) {
                        vector.addElement(actor);
                    }
                } else if (abs(actor.posX - player.posX) < 2560 && abs(actor.posY - player.posY) < 2560) {
                    vector.addElement(actor);
                }
            }
            SceneActor[] found = new SceneActor[vector.size()];
            vector.copyInto(found);
            nearby = found;
        } else {
            nearby = new SceneActor[0];
        }
        SceneActor[] extras = SquadManager.nearbyUnits();
        SceneActor[] all = new SceneActor[nearby.length + extras.length];
        int count = 0;
        if (nearby != null) {
            for (int i = 0; i < nearby.length; i++) {
                all[count] = nearby[i];
                count++;
            }
        }
        if (extras != null) {
            for (int i = 0; i < extras.length; i++) {
                all[count] = extras[i];
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        return all;
    }

    private static int buildBlurKernel(int[] positions, int[] weights, int startOffset, int size) {
        // Splits the source span [startOffset, startOffset + size), both in 8.8 fixed point, into
        // whole source pixels with coverage weights out of 256, and returns how many it wrote.
        // Example: start 384 (1.5) and size 512 (2.0) give pixels 1, 2 and 3 with weights 128, 256
        // and 128, which sum to size.
        int step;
        if ((step = 256 - (startOffset & 0xff)) > size) {
            step = size;
        }
        int index = startOffset >> 8;
        int count = 0;
        while (size > 0) {
            positions[count] = index;
            weights[count] = step;
            if ((size -= step) < 0) {
                // The last pixel receives only the remainder that still fits.
                weights[count] = size + 256;
                return count + 1;
            }
            if (step != 256) {
                step = 256;
            }
            count++;
            index++;
        }
        return count;
    }

    public static int nextSeed() {
        // Advances the shared deterministic seed. The same setSeed value always yields the same
        // sequence, unlike nextRandom, which draws from java.util.Random.
        return randomSeed = nextSeedValue(randomSeed);
    }

    public static int seededRandom(int a, int b) {
        // Returns a value in the inclusive range, with the arguments in either order:
        // seededRandom(3,5) and seededRandom(5,3) both return 3..5 from seed % 3 + 3.
        // nextSeedValue keeps the seed non-negative, so the remainder is non-negative too.
        nextSeed();
        if (b > a) {
            return randomSeed % (b - a + 1) + a;
        }
        return randomSeed % (a - b + 1) + b;
    }

    public static String getStringById(int id) {
        // Reads entry id of table 15 from SlotStore and returns its text. The static initializer
        // relies on this for every label it builds.
        return ((TextRecord) SlotStore.getInstance().getEntry((byte) 15, id, true)).value;
    }

    public static int stopByteCounter() {
        // Stops counting and returns the total since startByteCounter. One readIntCounted plus a
        // 5-byte readStringCounted gives 4 + 2 + 5 = 11.
        countingBytes = false;
        return byteCounter;
    }

    public static String[] splitLines(String text, int width) {
        // Breaks text into lines at a fixed 6 pixels per char, each line under 220 pixels, which
        // is 36 chars; newlines and word boundaries are not considered. 80 chars give lines of 36,
        // 36 and 8. An empty text gives no lines.
        Vector vector = new Vector();
        char[] chars = text.toCharArray();
        new StringBuffer();
        int length = chars.length;
        int pos = 0;
        while (pos < length) {
            int lineWidth = 0;
            StringBuffer buffer = new StringBuffer();
            for (; pos < chars.length; pos++) {
                lineWidth += 6;
                if (lineWidth >= 220) {
                    break;
                }
                buffer.append(chars[pos]);
            }
            vector.addElement(buffer.toString());
        }
        int size;
        String[] lines = new String[size = vector.size()];
        for (int i = 0; i < size; i++) {
            lines[i] = vector.elementAt(i).toString();
        }
        return lines;
    }

    public static final DataInputStream openResourceRaw(String name) {
        // Wraps whatever getResourceAsStream returns, which is null for a missing name.
        return new DataInputStream(GameUtil.class.getResourceAsStream(name));
    }

    public static DataInputStream openRecordStream(String name) {
        // Loads record 1 of the named store into memory. Returns null when the store is missing or
        // empty; accessRecordStore creates an empty store in that case.
        byte[] data;
        if ((data = accessRecordStore(true, null, name)) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            return new DataInputStream(bais);
        }
        return null;
    }

    public static DataInputStream toDataStream(byte[] bts) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bts);
        return new DataInputStream(bais);
    }

    public static final DataInputStream openResourceFrom(String path, String name) {
        // Tries ResourceCache first by bare name. Only when it has nothing is path + name opened
        // from the classpath, with a null path meaning /res/.
        DataInputStream dis;
        if ((dis = ResourceCache.getInstance().openResource(name)) == null) {
            if (path == null) {
                path = "/res/";
            }
            dis = openResourceRaw(new StringBuffer().append(path).append(name).toString());
        }
        return dis;
    }

    public static int countUnread() {
        // Recounts both unread totals from mailRead and objectRead over the first mailCount and
        // objectCount entries, stores each, and returns their sum.
        unreadObjectCount = 0;
        unreadMailCount = 0;
        for (int i = 0; i < mailCount; i++) {
            if (!mailRead[i]) {
                unreadMailCount++;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (!objectRead[i]) {
                unreadObjectCount++;
            }
        }
        return unreadObjectCount + unreadMailCount;
    }

    public static int getListSize() {
        return textLines.length;
    }

    public static int getScrollPos() {
        return scrollOffset;
    }

    public static int measureFixedWidth(String text, int spacing) {
        // Counts 6 pixels per char, whatever the spacing or glyph shapes.
        char[] chars = text.toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            width += 6;
        }
        return width;
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    public static int getSeed() {
        return randomSeed;
    }

    public static byte digitCount(int value) {
        // Counts decimal digits by repeated division. 0 gives 0, and a negative value counts its
        // magnitude because division truncates: -120 gives 3.
        byte count = 0;
        for (; value != 0; value /= 10) {
            count++;
        }
        return count;
    }

    public static int wrapRange(int value, int a, int b) {
        // Maps value into the inclusive range between a and b with value % span + lower:
        // wrapRange(17, 3, 5) is 17 % 3 + 3 = 5.
        if (b > a) {
            return value % (b - a + 1) + a;
        }
        return value % (a - b + 1) + b;
    }

    public static int nextRandom() {
        // Masks off the sign bit so results lie in 0..Integer.MAX_VALUE and can be used with %
        // directly.
        return rng.nextInt() & 0x7fffffff;
    }

    public static int nextSeedValue(int seed) {
        // Computes (seed + 1) * 134775813 in 64-bit arithmetic and keeps the low 31 bits; starting
        // from 0, the first value is 134775813.
        long value = seed;
        return (int) ((value + 1L) * 134775813L & 0x7fffffffL);
    }

    public static int randomBetween(int a, int b) {
        // Returns a value in the inclusive range with the arguments in either order, like
        // seededRandom, but draws from the shared java.util.Random.
        if (b > a) {
            return nextRandom() % (b - a + 1) + a;
        }
        return nextRandom() % (a - b + 1) + b;
    }

    public static String[] buildSettingSummary() {
        // Builds one "label(value)" string per setting, with the value picked by settingChoices.
        // settingSummary builds the same string for a single index.
        String[] summary = new String[settingCount];
        for (int i = 0; i < settingCount; i++) {
            summary[i] = new StringBuffer().append(settingLabels[i]).append("(").append(settingValues[i][settingChoices[i]])
                    .append(")").toString();
        }
        return summary;
    }

    public static String settingSummary(int index) {
        return new StringBuffer().append(settingLabels[index]).append("(")
                .append(settingValues[index][settingChoices[index]]).append(")").toString();
    }

    public static int getLayoutEdge(byte section, boolean fromBottom) {
        // Returns the y of a layout edge for a screen section. layoutFlags bit 1 reserves
        // barHeight and bit 2 reserves lineHeight; section 1 ignores both, section 2 uses bit 1,
        // section 4 uses both, and other sections get 320 or barHeight. With lineHeight 16,
        // barHeight 32 and flags 3, section 4 gives 320 - 32 - 16 = 272 from the bottom and 16 +
        // 32 + 16 = 64 from the top.
        int edge;
        if (fromBottom) {
            edge = 320;
            switch (section) {
                case 1:
                    edge = 320;
                    break;
                case 2:
                    if ((layoutFlags & 1) != 0) {
                        edge = 320 - barHeight;
                    }
                    break;
                case 4:
                    if ((layoutFlags & 1) != 0) {
                        edge = 320 - barHeight;
                    }
                    if ((layoutFlags & 2) != 0) {
                        edge -= lineHeight;
                    }
                    break;
                default:
                    break;
            }
        } else {
            edge = barHeight;
            switch (section) {
                case 1:
                    edge = barHeight;
                    break;
                case 2:
                    edge = lineHeight;
                    if ((layoutFlags & 1) != 0) {
                        edge += barHeight;
                    }
                    break;
                case 4:
                    edge = lineHeight;
                    if ((layoutFlags & 1) != 0) {
                        edge += barHeight;
                    }
                    if ((layoutFlags & 2) != 0) {
                        edge += lineHeight;
                    }
                    break;
                default:
                    break;
            }
        }
        return edge;
    }

    /**
     * 将文字渲染为图片，高度超过targetHeight时按比例缩小
     */
    public static PixelImage renderText(String text, int targetHeight, int[] colors) {
        // The first call measures the ink extent by drawing a sample glyph black on white and
        // scanning for the first and last non-white pixels. The blank rows above become
        // textTopOffset and the ink height plus one becomes textHeight; every later call reuses
        // both.
        Font font = GameCanvas.defaultFont;
        if (textHeight == 0) {
            Font measureFont = font;
            int sampleWidth = font.stringWidth(getStringById(167));
            int sampleHeight = measureFont.getHeight();
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(sampleWidth, sampleHeight)).getGraphics()).setFont(measureFont);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, sampleWidth, sampleHeight);
            graphics.setColor(0);
            graphics.drawString("\u8d62", 0, 0, 20);
            int[] pixels = new int[sampleWidth * sampleHeight];
            image.getRGB(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
            int first;
            // getRGB returns opaque white as -1, so the scans stop at the first pixel that is not
            // white.
            for (first = 0; first < pixels.length && pixels[first] == -1; first++) {
            }
            textTopOffset = first / sampleWidth;
            int last;
            for (last = pixels.length - 1; last > 0 && pixels[last] == -1; last--) {
            }
            // Example: ink on rows 3 through 16 of the sample gives textTopOffset 3 and textHeight
            // 16 + 1 - 3 + 1 = 15.
            textHeight = last / sampleWidth + 1 - textTopOffset + 1;
        }
        int width = font.stringWidth(text);
        int height = textHeight;
        int color = colors == null ? 0 : colors[0];
        // When the text fits, colors picks the form. Two entries give text in colors[0] on a
        // colors[1] background. Three entries add a one-pixel colors[2] border with 1 pixel of
        // padding. Anything else, including null, gives a transparent image in colors[0].
        if (height <= targetHeight) {
            switch (colors == null ? 0 : colors.length) {
                case 2: {
                    PixelImage result;
                    Graphics graphics;
                    (graphics = (result = new PixelImage(width, height, colors[1])).getGraphics()).setColor(colors[0]);
                    graphics.drawString(text, 0, textTopOffset, 20);
                    return result;
                }
                case 3: {
                    PixelImage result;
                    Graphics graphics;
                    (graphics = (result = new PixelImage(width + 2, height + 2, colors[1])).getGraphics())
                            .setColor(colors[2]);
                    graphics.drawRect(0, 0, width + 1, height + 1);
                    graphics.setColor(colors[0]);
                    graphics.drawString(text, 1, textTopOffset + 1, 20);
                    return result;
                }
                default: {
                    Image image;
                    Graphics graphics;
                    (graphics = (image = Image.createImage(width, height)).getGraphics()).setFont(font);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setColor(0);
                    graphics.drawString(text, 0, -textTopOffset, 20);
                    int[] pixels = new int[width * height];
                    image.getRGB(pixels, 0, width, 0, 0, width, height);
                    for (int i = 0; i < pixels.length; i++) {
                        // Converts black-on-white into coverage: alpha = 255 minus the blue
                        // channel, so black ink is opaque and white is fully transparent, then ORs
                        // in the text colour.
                        pixels[i] = 255 - (pixels[i] & 0xff) << 24 | color;
                    }
                    Image result = Image.createRGBImage(pixels, width, height, true);
                    return new PixelImage(result);
                }
            }
        }
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(width, height)).getGraphics()).setFont(font);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0);
        graphics.drawString(text, 0, -textTopOffset, 20);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] rowStarts;
        (rowStarts = new int[height])[0] = 0;
        for (int i = 1; i < height; i++) {
            rowStarts[i] = rowStarts[i - 1] + width;
        }
        // If the text is too tall, it is downscaled by box filtering. scale is height/targetHeight
        // in 8.8 fixed point: height 20 to target 10 gives scale 512, and 100-pixel-wide text
        // becomes (100 << 16) / 512 >> 8 = 50 wide.
        int scale = (height << 8) / targetHeight;
        int scaledWidth;
        int[] scaled = new int[(scaledWidth = (width << 16) / scale >> 8) * targetHeight];
        int kernelSize;
        // Each output pixel covers at most scale/256 + 2 source pixels per axis, which bounds the
        // size of the kernel arrays.
        int[] rowIndices = new int[kernelSize = (scale >> 8) + 2];
        int[] rowWeights = new int[kernelSize];
        int[] colIndices = new int[kernelSize];
        int[] colWeights = new int[kernelSize];
        int out = 0;
        int sourceX = 0;
        int sourceY = 0;
        // Pixels are prescaled so a full scale-by-scale block of white sums to about 255. For
        // scale 512, white becomes 255 * 64, and four weight-256 contributions give 4 * 63 = 252.
        int weightScale = 16777215 / (scale * scale);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xff) * weightScale;
        }
        for (int row = 0; row < targetHeight; row++) {
            int rowCount = buildBlurKernel(rowIndices, rowWeights, sourceY, scale);
            for (int col = 0; col < scaledWidth; col++) {
                int colCount = buildBlurKernel(colIndices, colWeights, sourceX, scale);
                int sum = 0;
                for (int r = 0; r < rowCount; r++) {
                    int base = rowStarts[rowIndices[r]];
                    for (int k = 0; k < colCount; k++) {
                        sum += pixels[base + colIndices[k]] * rowWeights[r] * colWeights[k] >> 24;
                    }
                }
                int alpha;
                // An alpha of 10 or less becomes fully transparent; the all-white block above
                // gives 255 - 252 = 3 and is dropped.
                if ((alpha = 255 - sum) > 10) {
                    scaled[out] = alpha << 24 | color;
                } else {
                    scaled[out] = 0;
                }
                sourceX += scale;
                out++;
            }
            sourceX = 0;
            sourceY += scale;
        }
        Image result = Image.createRGBImage(scaled, scaledWidth, targetHeight, true);
        if (colors == null) {
            return new PixelImage(result);
        }
        // The scaled image gets the same two- and three-colour framing as the unscaled path.
        switch (colors.length) {
            case 2: {
                PixelImage framed;
                Graphics framedGraphics;
                (framedGraphics = (framed = new PixelImage(scaledWidth, targetHeight, colors[1])).getGraphics())
                        .drawImage(result, 0, 0, 20);
                return framed;
            }
            case 3: {
                PixelImage framed;
                Graphics framedGraphics;
                (framedGraphics = (framed = new PixelImage(scaledWidth + 2, targetHeight + 2, colors[1])).getGraphics())
                        .setColor(colors[2]);
                framedGraphics.drawRect(0, 0, scaledWidth + 1, targetHeight + 1);
                framedGraphics.drawImage(result, 1, 1, 20);
                return framed;
            }
            default:
                return new PixelImage(result);
        }
    }

    public static int textWidth(String text, Font font) {
        // Without a font it uses the segment font's fixed 6-pixel advance. It also resets
        // charExtraWidth, which stays 0 because nothing is drawn, so the result is 6 times the
        // length.
        if (font != null) {
            return font.stringWidth(text);
        }
        char[] chars = text.toCharArray();
        int width = 0;
        charExtraWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            width += 6;
        }
        return width + charExtraWidth;
    }

    private static String nextWord(char[] chars, int pos, int maxWidth, Font font) {
        // Returns the next piece for word wrapping: a run of ASCII letters, cut short as soon as
        // it would exceed maxWidth, or otherwise the single char at pos. For "ab cd" it returns
        // "ab" at position 0 and " " at position 2.
        String word = "";
        if (chars[pos] >= 'A' && chars[pos] <= 'Z' || chars[pos] >= 'a' && chars[pos] <= 'z') {
            do {
                String previous = word;
                if (textWidth(word = new StringBuffer().append(word).append(chars[pos]).toString(), font) > maxWidth) {
                    return previous;
                }
                pos++;
            } while (pos < chars.length && (chars[pos] >= 'A' && chars[pos] <= 'Z' || chars[pos] >= 'a' && chars[pos] <= 'z'));
            return word;
        }
        word = new StringBuffer().append(word).append(chars[pos]).toString();
        return word;
    }

    public static void initTextPanel(String text, int x, int y, int width, int height, boolean autoWrap, boolean convert,
                                     int offset) {
        // Sets up the shared panel state used by the drawTextArea variants, adjustScroll,
        // getListSize and getScrollPos. It stores the rectangle, wraps text to width with the
        // default font, and derives maxScroll. Example: 12 lines at lineStep 16 give contentHeight
        // 192, so a 100-pixel panel has maxScroll 92.
        textArea[0] = x;
        textArea[1] = y;
        textArea[2] = width;
        textArea[3] = height;
        scrollOffset = -offset;
        textLines = wrapText(text, width, GameCanvas.defaultFont, autoWrap);
        if ((contentHeight = (GameCanvas.fontHeight + 1) * textLines.length) < 0) {
            contentHeight = 0;
        }
        if ((maxScroll = contentHeight - height) < 0) {
            maxScroll = 0;
        }
        scrollActive = true;
    }

    public static void loadNodeGraph(DataInputStream stream) throws IOException {
        // Reads little-endian values: node count, entry count, then for each entry an id, a byte
        // link count, that many linked ids and a cost. Costs are stored by id in an array of
        // nodeCount + 1, so ids must lie within 0..nodeCount.
        nodeList = new Vector(20);
        nodeCount = readShortCounted(stream);
        short entryCount = readShortCounted(stream);
        nodeCosts = new short[nodeCount + 1];
        for (int i = 0; i < entryCount; i++) {
            short nodeId = readShortCounted(stream);
            byte linkCount;
            short[] node;
            (node = new short[(linkCount = readByteCounted(stream)) + 1])[0] = nodeId;
            for (int j = 0; j < linkCount; j++) {
                node[j + 1] = readShortCounted(stream);
            }
            nodeList.addElement(node);
            nodeCosts[nodeId] = readShortCounted(stream);
        }
    }

    public static boolean intersectsRect(int[] rect, int x, int y, int width, int height) {
        // Edges are inclusive, so rectangles that only touch count as intersecting: a box ending
        // at x=10 meets one starting at x=10.
        if (y + height >= rect[1] && y <= rect[1] + rect[3] && x + width >= rect[0] && x <= rect[0] + rect[2]) {
            return true;
        }
        return false;
    }

    public static boolean isOnScreen(int x, int y, int width, int height, int viewX, int viewY, int viewWidth,
                                     int viewHeight) {
        // Tests the box against the fixed 240x320 screen, with inclusive edges.
        if (320 >= y && 0 <= y + height && 240 >= x && 0 <= x + width) {
            return true;
        }
        return false;
    }

    public static boolean circleHitsRect(int cx, int cy, int radius, int rx, int ry, int rw, int rh) {
        // Checks each rectangle side in turn. If the centre is closer than radius to that side's
        // line, it is a hit when the centre lies strictly within the side's span or when a corner
        // on that side is strictly inside the circle. Example: centre (0,0), radius 5 and rect
        // (3,-2,10,4): the left side is 3 away and y=0 lies between -2 and 2, so the result is
        // true.
        int left = cx - rx;
        int top = cy - ry;
        int right = cx - (rx + rw);
        int bottom = cy - (ry + rh);
        int radiusSq = radius * radius;
        if (abs(left) < radius) {
            if (ry < cy && cy < ry + rh) {
                return true;
            }
            if (top * top + left * left < radiusSq || bottom * bottom + left * left < radiusSq) {
                return true;
            }
        }
        if (abs(top) < radius) {
            if (rx < cx && cx < rx + rw) {
                return true;
            }
            if (top * top + left * left < radiusSq || top * top + right * right < radiusSq) {
                return true;
            }
        }
        if (abs(right) < radius) {
            if (ry < cy && cy < ry + rh) {
                return true;
            }
            if (top * top + right * right < radiusSq || bottom * bottom + right * right < radiusSq) {
                return true;
            }
        }
        if (abs(bottom) < radius) {
            if (rx < cx && cx < rx + rw) {
                return true;
            }
            if (bottom * bottom + left * left < radiusSq || bottom * bottom + right * right < radiusSq) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLowLevel() {
        if (player.level < 10) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialId(int id) {
        boolean found = false;
        for (int i = 0; i < specialIds.length; i++) {
            if (specialIds[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isStageActive() {
        // Stage states 1, 2 and 3 count as active; 0 and every other value do not.
        if (stageState != 1 && stageState != 2 && stageState != 3) {
            return false;
        }
        return true;
    }

    /**
     * [x,y]是否在矩形[x1,y1,w,h]内
     */
    public static boolean inRect(int x, int y, int x1, int y1, int w, int h) {
        // Both ends are inclusive: a 10-wide rect at x1=0 accepts x from 0 through 10.
        if (x < x1 || x > x1 + w || y < y1 || y > y1 + h) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean inRectShort(int x, int y, short[] r) {
        // The same inclusive test, with the rect packed as x, y, w, h.
        if (x < r[0] || x > r[0] + r[2] || y < r[1] || y > r[1] + r[3]) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean inRectInt(int x, int y, int[] r) {
        if (x < r[0] || x > r[0] + r[2] || y < r[1] || y > r[1] + r[3]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 矩形2是否在矩形1内
     */
    public static boolean rectInsideRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Inclusive, so a rectangle equal to the outer one counts as inside.
        if (y2 >= y1 && y2 + h2 <= y1 + h1 && x2 >= x1 && x2 + w2 <= x1 + w1) {
            return true;
        }
        return false;
    }

    public static boolean isEmulator() {
        // Returns true when both probe classes load, when total memory is exactly 8000000 bytes,
        // or when the microedition.platform property is "j2me". The second class is tried only if
        // the first one loads.
        try {
            Class.forName("emulator.Emulator");
            Class.forName("com.sprintpcs.util.System");
            return true;
        } catch (ClassNotFoundException e) {
            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                return true;
            }
            String platform = System.getProperty("microedition.platform");
            if ("j2me".equals(platform)) {
                return true;
            }
            return false;
        }
    }

    public static boolean isSettingDefault(byte index) {
        // Compares only against the first default in the row, which is 0 for every setting here,
        // so it returns true when choice 0 is selected.
        if (settingChoices[index] == settingDefaults[index][0]) {
            return true;
        }
        return false;
    }

    public static final PixelImage readImage(DataInputStream dis, byte[][] palette) {
        // Any failure in decoding or in building the image yields null.
        PixelImage img = null;
        try {
            img = new PixelImage(decodePng(dis, palette));
        } catch (Exception e) {
        }
        return img;
    }

    private static PixelImage loadImageFrom(String resID, PixelImage defImage, int level) {
        // First rebuilds a PNG with decodePng (no palette table) and wraps it. If that throws, the
        // resource is reopened and all its bytes are passed to PixelImage as they are. Either way
        // load progress rises by 1, and defImage is returned unchanged when both attempts fail.
        try {
            byte[] data = decodePng(openResourceFrom("/res/", resID), null);
            defImage = new PixelImage(data);
        } catch (Exception ex) {
            try {
                DataInputStream dis;
                byte[] data = new byte[(dis = openResourceFrom("/res/", resID)).available()];
                dis.readFully(data);
                defImage = new PixelImage(data);
            } catch (Exception ex2) {
                new StringBuffer().append("Image :\"").append(resID).append("\" load fail.").toString();
            }
            addLoadProgress(1);
            return defImage;
        }
        addLoadProgress(1);
        return defImage;
    }

    public static final PixelImage loadImage(String resID) {
        // Loads from /res/ with no fallback image, so a failed load returns null.
        new StringBuffer().append("load Image: ").append(resID).append(" .........").toString();
        return loadImageFrom(resID, null, 1);
    }

    /**
     * 由精简后的图片数据重建完整的PNG字节（补回文件头、块名和CRC）
     */
    public static final byte[] decodePng(DataInputStream dis, byte[][] palette) {
        // The input holds a big-endian total file size, a palette flag, the packed header fields,
        // optional palette and transparency data, then a data block. The output array is exactly
        // that size, and any byte not written stays 0.
        byte[] textByte = "1245".getBytes();
        try {
            byte[] file = new byte[dis.readInt()];
            boolean hasPalette = dis.readBoolean();
            int k = 0;
            // The first 16 bytes come from pngChunks[0]. After them, bytes 18-19 and 22-23 are
            // read XORed with the bytes of "1245", bytes 24-25 are read as they are, and the
            // skipped bytes stay 0.
            for (int i = 0; i < pngChunks[0].length; i++) {
                file[k++] = (byte) pngChunks[0][i];
            }
            k += 2;
            file[k++] = (byte) (textByte[0] ^ dis.readByte());
            file[k++] = (byte) (textByte[1] ^ dis.readByte());
            k += 2;
            file[k++] = (byte) (textByte[2] ^ dis.readByte());
            file[k++] = (byte) (textByte[3] ^ dis.readByte());
            file[k++] = dis.readByte();
            file[k++] = dis.readByte();
            k += 3;
            // The CRC covers bytes 12 to 28 and is written big-endian at 29 to 32, so the next
            // chunk starts at 33.
            int end = writeIntBytes(file, crc32(file, 12, 17), k);
            if (hasPalette) {
                boolean usePalette = dis.readBoolean();
                short colorCount;
                // Each colour takes three bytes. With usePalette, a colour is one index byte into
                // the caller's palette rows; otherwise it is three literal bytes. The CRC covers
                // the four bytes from pngChunks[1] plus the colour bytes.
                int paletteLength = (colorCount = dis.readShort()) * 3;
                int paletteCursor;
                int paletteStart = paletteCursor = writeIntBytes(file, paletteLength, end);
                paletteLength += 4;
                for (int i = 0; i < pngChunks[1].length; i++) {
                    file[paletteCursor++] = (byte) pngChunks[1][i];
                }
                if (usePalette) {
                    for (int i = 0; i < colorCount; i++) {
                        int index = dis.readByte() & 0xff;
                        file[paletteCursor++] = palette[index][0];
                        file[paletteCursor++] = palette[index][1];
                        file[paletteCursor++] = palette[index][2];
                    }
                } else {
                    for (int i = 0; i < colorCount; i++) {
                        file[paletteCursor++] = dis.readByte();
                        file[paletteCursor++] = dis.readByte();
                        file[paletteCursor++] = dis.readByte();
                    }
                }
                end = writeIntBytes(file, crc32(file, paletteStart, paletteLength), paletteCursor);
                short tRNSlen;
                // A length of -1 means there is no transparency block.
                if ((tRNSlen = dis.readShort()) != -1) {
                    // Length 1 leaves three zero bytes and copies pngChunks[3] whole; no CRC is
                    // computed here.
                    if (tRNSlen == 1) {
                        end += 3;
                        for (int i = 0; i < pngChunks[3].length; i++) {
                            file[end++] = (byte) pngChunks[3][i];
                        }
                    } else {
                        int alphaCursor;
                        int alphaStart = alphaCursor = writeIntBytes(file, tRNSlen, end);
                        int alphaLength = tRNSlen + 4;
                        for (int i = 0; i < pngChunks[2].length; i++) {
                            file[alphaCursor++] = (byte) pngChunks[2][i];
                        }
                        // Other lengths write tRNSlen - 1 bytes of 0xFF and leave the final byte
                        // 0: length 4 gives FF FF FF 00.
                        for (int i = 0; i < tRNSlen - 1; i++) {
                            file[alphaCursor++] = -1;
                        }
                        alphaCursor++;
                        end = writeIntBytes(file, crc32(file, alphaStart, alphaLength), alphaCursor);
                    }
                }
            }
            int dataLength = dis.readInt();
            // The stored data length includes four trailing bytes. The chunk length written is
            // therefore dataLength - 4, and the last four bytes of the read land in the CRC
            // position after the data.
            int cursor = writeIntBytes(file, dataLength - 4, end);
            for (int i = 0; i < pngChunks[4].length; i++) {
                file[cursor++] = (byte) pngChunks[4][i];
            }
            dis.readFully(file, cursor, dataLength);
            // Skips four zero bytes, then appends pngChunks[5] to finish the file.
            int tail = cursor + (dataLength + 4);
            for (int i = 0; i < pngChunks[5].length; i++) {
                file[tail++] = (byte) pngChunks[5][i];
            }
            return file;
        } catch (Exception ex) {
            // Any read error, a total size that is too small, or a palette index with no palette
            // table returns null.
            return null;
        }
    }

    public static void loadWarSprites() {
        // Creates the war-mode sprites and reloads whichever of the five shared appearance sprites
        // unloadWarSprites or unloadSprites reset. Those five sprites must already exist.
        inWarSprite = new Sprite("in_war.spk");
        new AnimationPlayer(inWarSprite, 0);
        arenaSprite = new Sprite("arena.spk", false);
        walkUiSprite = new Sprite("ui_module_walk.spk");
        if (faceSprite.isUnloaded()) {
            faceSprite.reload(true);
        }
        if (hairSprite.isUnloaded()) {
            hairSprite.reload(true);
        }
        if (capSprite.isUnloaded()) {
            capSprite.reload(true);
        }
        if (armorSprite.isUnloaded()) {
            armorSprite.reload(true);
        }
        if (armSprite.isUnloaded()) {
            armSprite.reload(true);
        }
    }

    public static void loadSprites() {
        // Counterpart of unloadSprites, which sets these fields back to null.
        weaponSprite = new Sprite("weapon.spk", false);
        glassSprite = new Sprite("glass.spk", false);
        Sprite sprite1 = new Sprite("turn_walk.spk");
        Sprite sprite2 = new Sprite("turn_war.spk");
        turnWalkAnim = new AnimationPlayer(sprite1, 0);
        turnWarAnim = new AnimationPlayer(sprite2, 0);
        balanceSprite = new Sprite("balance.spk");
        aimSprite = new Sprite("aim.spk");
        burstSprite = new Sprite("burst.spk");
        defSprite = new Sprite("def.spk");
        conveySprite = new Sprite("convey.spk");
        showWordSprite = new Sprite("show_word.spk");
        phantomSprite = new Sprite("phantom.spk");
        phantomAnim = new AnimationPlayer(phantomSprite, 0);
        bulletSprite = new Sprite("bullet.spk");
        rocketSprite = new Sprite("rocket.spk");
        bulletModelSprite = new Sprite("bullet_model.spk", false);
        warUiSprite = new Sprite("ui_module_war.spk");
    }

    private static short[][] loadWordData() {
        // word1.dat holds 8193 shorts for glyphIndex, a short glyph count, then for each glyph a
        // byte length and that many shorts. These are big-endian DataInputStream reads, unlike the
        // little-endian read...Counted helpers. Errors are printed, and whatever was built so far
        // is returned.
        short[][] words = null;
        try {
            DataInputStream dis = openResourceFrom("/res/", "word1.dat");
            glyphIndex = new short[8193];
            if (dis != null) {
                for (int i = 0; i < glyphIndex.length; ++i) {
                    glyphIndex[i] = dis.readShort();
                }
                words = new short[dis.readShort()][];
                for (int i = 0; i < words.length; ++i) {
                    words[i] = new short[dis.readByte()];
                    for (int j = 0; j < words[i].length; ++j) {
                        words[i][j] = dis.readShort();
                    }
                }
                new StringBuffer().append(words.length).append(" words was loaded.").toString();
                dis.close();
                return words;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return words;
    }

    public static void restartStage() {
        // Marks the layout ready, then lets moveToMap clear it again if the stored target cannot
        // be reached.
        layoutReady = true;
        moveToMap(targetMapId, pendingTarget);
    }

    public static void showCaption(String caption) {
        // Adds the type-15 widget that drawCaption looks up. showSubtitle below does the same with
        // the type-20 widget for drawSubtitle.
        GameCanvas.getInstance().widgets.add(new ScrollingText((byte) 15, 120, 60, 88, 102, 3, new short[]{0, 0, 0, 0, 0}, caption, 100, true));
        GameCanvas.getInstance().widgets.markLast();
    }

    public static void showSubtitle(String subtitle) {
        GameCanvas.getInstance().widgets.add(new ScrollingText((byte) 20, 180, 80, 88, 102, 3, new short[]{0, 0, 0, 0, 0}, subtitle, 160, false));
        GameCanvas.getInstance().widgets.markLast();
    }

    public static boolean[] prependBoolean(boolean[] a, boolean b) {
        // Returns a new array with b first and the old elements shifted up by one; a null input
        // gives a one-element array. The byte, int, short and String versions below behave the
        // same way.
        if (a == null) {
            return new boolean[]{b};
        }
        boolean[] buf = new boolean[a.length + 1];
        buf[0] = b;
        for (int i = 1; i < buf.length; ++i) {
            buf[i] = a[i - 1];
        }
        return buf;
    }

    public static byte[] prependByte(byte[] a, byte b) {
        if (a == null) {
            return new byte[]{b};
        }
        byte[] buf = new byte[a.length + 1];
        buf[0] = b;
        for (int i = 1; i < buf.length; ++i) {
            buf[i] = a[i - 1];
        }
        return buf;
    }

    public static int[] prependInt(int[] a, int b) {
        if (a == null) {
            return new int[]{b};
        }
        int[] buf = new int[a.length + 1];
        buf[0] = b;
        for (int i = 1; i < buf.length; ++i) {
            buf[i] = a[i - 1];
        }
        return buf;
    }

    public static short[] prependShort(short[] a, short b) {
        if (a == null) {
            return new short[]{b};
        }
        short[] buf = new short[a.length + 1];
        buf[0] = b;
        for (int i = 1; i < buf.length; ++i) {
            buf[i] = a[i - 1];
        }
        return buf;
    }

    public static String[] prependString(String[] a, String newElem) {
        if (a == null) {
            String[] buf = new String[1];
            buf[0] = newElem;
            return buf;
        }
        String[] buf = new String[a.length + 1];
        buf[0] = newElem;
        for (int i = 1; i < buf.length; ++i) {
            buf[i] = a[i - 1];
        }
        return buf;
    }

    public static void loadActivityData() {
        // Reads the DataActivity store in the order saveActivityData writes it: seven flag-byte
        // and name pairs, the total, an entry count followed by that many key and value strings,
        // then the cursor. A missing store changes nothing. A read error stops partway and leaves
        // the fields partly updated.
        try {
            byte[] data;
            if ((data = accessRecordStore(true, null, "DataActivity")) == null) {
                return;
            }
            DataInputStream dis = toDataStream(data);
            for (int i = 0; i < 7; ++i) {
                activityFlags[i] = readByteCounted(dis);
                activityNames[i] = readStringCounted(dis);
            }
            activityTotal = readIntCounted(dis);
            activityKeys = new String[activityEntryCount = readIntCounted(dis)];
            activityValues = new String[activityEntryCount];
            for (int i = 0; i < activityEntryCount; ++i) {
                activityKeys[i] = readStringCounted(dis);
                activityValues[i] = readStringCounted(dis);
            }
            activityCursor = readIntCounted(dis);
            dis.close();
        } catch (Exception ex) {
        }
    }

    public static byte readByteCounted(DataInputStream dis) throws IOException {
        byte value = dis.readByte();
        if (countingBytes) {
            ++byteCounter;
        }
        return value;
    }

    public static int readIntCounted(DataInputStream dis) throws IOException {
        // Reads little-endian, so bytes 01 00 00 00 give 1, not the 16777216 that readInt would
        // return.
        int value = (dis.readByte() & 0xff) | (dis.readByte() & 0xff) << 8 | (dis.readByte() & 0xff) << 16
                | (dis.readByte() & 0xff) << 24;
        if (countingBytes) {
            byteCounter += 4;
        }
        return value;
    }

    public static String readFirstLine() {
        // Reads /res/lk.txt as two-byte big-endian chars, discards the first char, and returns the
        // rest up to the first newline. At end of file or on error it returns what it has read so
        // far.
        DataInputStream dis = openResourceRaw("/res/lk.txt");
        String line = "";
        try {
            dis.readChar();
            char ch;
            while ((ch = dis.readChar()) != '\n') {
                line = new StringBuffer().append(line).append(ch).toString();
            }
            return line;
        } catch (Exception ex) {
            return line;
        }
    }

    public static void loadSettings() {
        // Reads three little-endian ints from the s.dt resource, then one byte per setting from
        // the SetGame store. Every exception is swallowed, so a missing s.dt also skips loading
        // the stored settings.
        try {
            DataInputStream dis;
            getFont = readIntCounted(dis = openResourceFrom("/res/", "s.dt"));
            totalWins = readIntCounted(dis);
            totalPlays = readIntCounted(dis);
            dis.close();
            byte[] data;
            if ((data = accessRecordStore(true, null, "SetGame")) == null) {
                return;
            }
            DataInputStream settingsStream = toDataStream(data);
            for (int i = 0; i < settingCount; ++i) {
                settingChoices[i] = readByteCounted(settingsStream);
            }
            settingsStream.close();
        } catch (Exception ex) {
        }
    }

    public static short readShortCounted(DataInputStream dis) throws IOException {
        // Reads a little-endian signed short: bytes FF 7F give 32767 and bytes 00 80 give -32768.
        short value = (short) ((dis.readByte() & 0xff) | (dis.readByte() & 0xff) << 8);
        if (countingBytes) {
            byteCounter += 2;
        }
        return value;
    }

    public static String readStringCounted(DataInputStream dis) throws IOException {
        // Reads a little-endian short byte count, then that many UTF-8 bytes. A count of 0 gives
        // null, so an empty string written by writeString reads back as null. It counts 2 bytes
        // for the length plus the string's bytes.
        short length = readShortCounted(dis);
        if (length == 0) {
            return null;
        }
        if (countingBytes) {
            byteCounter += length;
        }
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    public static void loadUserMail() {
        // Runs only once until resetUserMail clears mailLoaded. The store name is player.label
        // plus "usermail". It holds a little-endian count, then for each mail a boolean, two
        // modified-UTF-8 strings, a big-endian short and a big-endian int, mirroring saveUserMail.
        if (!mailLoaded) {
            mailLoaded = true;
            byte[] data;
            if ((data = accessRecordStore(true, null, new StringBuffer().append(player.label).append("usermail").toString())) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream mailDis = new DataInputStream(bais);
                try {
                    mailRead = new boolean[mailCount = readIntCounted(mailDis)];
                    mailTitles = new String[mailCount];
                    mailBodies = new String[mailCount];
                    mailTimes = new int[mailCount];
                    mailFlags = new short[mailCount];
                    for (int i = 0; i < mailCount; ++i) {
                        mailRead[i] = mailDis.readBoolean();
                        mailTitles[i] = mailDis.readUTF();
                        mailBodies[i] = mailDis.readUTF();
                        mailFlags[i] = mailDis.readShort();
                        mailTimes[i] = mailDis.readInt();
                    }
                    mailDis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If any mail is unread, a PendingAction is queued on GameCanvas. With no store,
            // mailCount keeps its previous value.
            boolean allRead = true;
            for (int i = 0; i < mailCount; ++i) {
                if (!mailRead[i]) {
                    allRead = false;
                    break;
                }
            }
            if (!allRead) {
                GameCanvas.getInstance().addEntry(new PendingAction());
            }
        }
    }

    public static String readStringField(DataInputStream dis) throws IOException {
        // Same format and byte counting as readStringCounted.
        short length = readShortCounted(dis);
        if (length == 0) {
            return null;
        }
        if (countingBytes) {
            byteCounter += length;
        }
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    public static void clearCrcTable() {
        // crc32 rebuilds the table on its next call.
        crcTable = null;
    }

    public static void releaseUnit(BattleUnit unit) {
        // Releases the equipped item and each of the first usedItemCount used items, except for
        // the player, whose items are kept.
        if (unit != player && unit.equipped != null) {
            unit.equipped.release();
        }
        if (unit != player && unit.usedItemCount > 0) {
            for (int i = 0; i < unit.usedItemCount; ++i) {
                unit.usedItems[i].release();
            }
        }
    }

    public static void unloadWarSprites() {
        // Drops the war sprites and resets the five shared appearance sprites, which
        // loadWarSprites reloads later.
        walkUiSprite = null;
        inWarSprite = null;
        arenaSprite = null;
        faceSprite.reset();
        hairSprite.reset();
        capSprite.reset();
        armorSprite.reset();
        armSprite.reset();
    }

    public static void unloadSprites() {
        // Besides dropping the sprites from loadSprites, this clears the map buffers and the war
        // panel, then releases the items of every unit in the three squads. Each squad entry must
        // be a BattleUnit.
        glassSprite = null;
        weaponSprite = null;
        aimSprite = null;
        burstSprite = null;
        defSprite = null;
        conveySprite = null;
        turnWalkAnim = null;
        turnWarAnim = null;
        showWordSprite = null;
        balanceSprite = null;
        bulletSprite = null;
        rocketSprite = null;
        bulletModelSprite = null;
        warUiSprite = null;
        faceSprite.reset();
        hairSprite.reset();
        capSprite.reset();
        armorSprite.reset();
        armSprite.reset();
        GameCanvas.getInstance().battleScene.warPanel = null;
        gameMap.mapBuffer = null;
        gameMap.overviewImage = null;
        gameMap.roleSprite = null;
        int count = 0;
        SceneActor[] units = null;
        // Walks squads A, B and C in turn, each with its own count.
        for (int group = 0; group < 3; ++group) {
            switch (group) {
                case 0:
                    count = squadACount;
                    units = squadA;
                    break;
                case 1:
                    count = squadBCount;
                    units = squadB;
                    break;
                case 2:
                    count = squadCCount;
                    units = squadC;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < count; ++i) {
                releaseUnit((BattleUnit) units[i]);
            }
        }
    }

    /**
     * 删除指定位置的字符
     *
     * @param chars    原字符列表
     * @param position 需要删除的位置
     * @param limit    需要删除的长度
     * @return
     */
    public static char[] removeChars(char[] chars, short position, int limit) {
        // Examples on "abcdef": position 2 with limit 3 gives "abf", and position 4 with limit 5
        // gives "abcd", because a removal reaching the end truncates to position. A position
        // outside the array returns the same array object.
        if (chars == null || chars.length == 0) {
            return null;
        } else if (((position < 0 ? 1 : 0) | (position >= chars.length ? 1 : 0)) != 0) {
            return chars;
        }
        int removeEnd = limit + position;
        char[] result;
        if (removeEnd < chars.length) {
            result = new char[chars.length - limit];
            int d = position;
            for (int i = removeEnd; i < chars.length; i++) {
                result[d] = chars[i];
                d++;
            }
        } else {
            result = new char[position];
        }
        for (int i = 0; i < position; i++) {
            result[i] = chars[i];
        }
        return result;
    }

    public static void resetUserMail() {
        // Forgets all loaded mail and object data and clears mailLoaded, so the next loadUserMail
        // reads the store again. mailRead becomes a one-element array rather than null.
        mailLoaded = false;
        if (mailBodies != null) {
            for (int i = 0; i < mailBodies.length; ++i) {
                mailBodies[i] = null;
            }
            mailBodies = null;
        }
        mailFlags = null;
        mailTimes = null;
        mailTitles = null;
        mailRead = new boolean[1];
        mailCount = 0;
        if (objectNames != null) {
            for (int i = 0; i < objectNames.length; ++i) {
                objectNames[i] = null;
            }
        }
        objectNames = null;
        objectDescs = null;
        itemIds = null;
        dataBytes = new byte[6];
        objectIds = null;
        objectValues = null;
        objectCount = 0;
    }

    public static void centerCameraOn(int worldX, int worldY) {
        // Converts world coordinates to pixels with >> 7 and subtracts half the viewport so the
        // point lands in the middle, then clamps to the scroll limits. World x 64000 is pixel 500,
        // which with a 240-wide viewport gives scrollX 380 before clamping.
        scrollX = (worldX >> 7) - (gameMap.viewportWidth >> 1);
        scrollY = (worldY >> 7) - (gameMap.viewportHeight >> 1);
        clampScrollX(scrollX);
        clampScrollY(scrollY);
    }

    // reads record 1 of the store, or writes data as it (the data back once written; null when it failed)
    public static final byte[] accessRecordStore(boolean read, byte[] data, String recordStoreName) {
        // A write deletes the store first, so the store is recreated empty and the data is added
        // as its first record; setRecord is reached only if that delete failed. A read opens with
        // create set, so a missing store is created empty and null is returned. A write with null
        // data returns null at once.
        byte[] result = null;
        if (data == null && !read) {
            return null;
        }
        if (!read) {
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }
        }
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                if (!read) {
                    store.addRecord(data, 0, data.length);
                }
            } else if (read) {
                result = store.getRecord(1);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            if (!read) {
                result = data;
            }
        } catch (Exception e) {
            // On any error the store is closed if it was opened, and null is returned.
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
        return result;
    }

    public static void saveActivityData() {
        // Writes the format that loadActivityData reads. activityKeys and activityValues need at
        // least activityEntryCount entries, and null strings are written as a zero count.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 7; ++i) {
                writeByteValue(daos, activityFlags[i]);
                writeString(daos, activityNames[i]);
            }
            writeIntValue(daos, activityTotal);
            writeIntValue(daos, activityEntryCount);
            for (int i = 0; i < activityEntryCount; ++i) {
                writeString(daos, activityKeys[i]);
                writeString(daos, activityValues[i]);
            }
            writeIntValue(daos, activityCursor);
            accessRecordStore(false, baos.toByteArray(), "DataActivity");
            daos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void saveSettings() {
        // Writes one byte per setting, in the order loadSettings reads them, replacing the whole
        // SetGame store.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < settingCount; ++i) {
                writeByteValue(daos, settingChoices[i]);
            }
            accessRecordStore(false, baos.toByteArray(), "SetGame");
            daos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void saveUserMail() {
        // The count is written little-endian with writeIntValue, but the per-mail fields use
        // DataOutputStream's own big-endian and modified-UTF-8 writers; loadUserMail reads the
        // same mix. Titles and bodies must be non-null for writeUTF.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            writeIntValue(daos, mailCount);
            for (int i = 0; i < mailCount; ++i) {
                daos.writeBoolean(mailRead[i]);
                daos.writeUTF(mailTitles[i]);
                daos.writeUTF(mailBodies[i]);
                daos.writeShort(mailFlags[i]);
                daos.writeInt(mailTimes[i]);
            }
            accessRecordStore(false, baos.toByteArray(), new StringBuffer().append(player.label).append("usermail").toString());
            daos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取方向
     *
     * @param x X坐标位置
     * @param y Y坐标位置
     * @return 方向值
     */
    public static byte getDirection(int x, int y) {
        // Classifies a point against the current view into eight outside sectors, with edges
        // counting as inside. The left column gives 10 above, 11 level and 12 below; the right
        // column gives 8 above, 7 level and 14 below. Directly above is 9, directly below is 13,
        // and a visible point gives -1.
        if (x < scrollX) {
            if (y < scrollY) {
                return 10;
            }
            if (y > scrollY + gameMap.viewportHeight) {
                return 12;
            }
            return 11;
        }
        if (x > scrollX + gameMap.viewportWidth) {
            if (y < scrollY) {
                return 8;
            }
            if (y > scrollY + gameMap.viewportHeight) {
                return 14;
            }
            return 7;
        }
        if (y < scrollY) {
            return 9;
        }
        if (y > scrollY + gameMap.viewportHeight) {
            return 13;
        }
        return -1;
    }

    public static void setSeed(int seed) {
        // Restarts the deterministic sequence used by nextSeed and seededRandom.
        new StringBuffer().append(seed).append("  seed").toString();
        randomSeed = seed;
    }

    public static void clipTo(Graphics graphics, int x, int y, int width, int height) {
        // Records that the clip is no longer the full screen, so resetClip knows it must restore
        // it.
        PixelImage.clipApplied = false;
        graphics.setClip(x, y, width, height);
    }

    /**
     * 将Clip恢复到（0，0，240，320）
     *
     * @param g
     */
    public static void resetClip(Graphics g) {
        // Skips the setClip call when the flag shows the full-screen clip is already in place.
        if (!PixelImage.clipApplied) {
            g.setClip(0, 0, 240, 320);
            PixelImage.clipApplied = true;
        }
    }

    public static void setCursorTarget(int mapID, int actorId) {
        // A pendingTarget of -1 means a later moveToMap on the same map focuses no building;
        // actorId is not stored.
        targetMapId = (short) mapID;
        pendingTarget = -1;
    }

    public static void clampScrollX(int x) {
        // Saves the old value in prevScrollX, then clamps into minScrollX..maxScrollX: with limits
        // 0 and 500, -20 becomes 0 and 620 becomes 500. clampScrollY does the same vertically.
        prevScrollX = scrollX;
        scrollX = x;
        if (x < minScrollX) {
            scrollX = minScrollX;
        }
        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        }
    }

    public static void clampScrollY(int y) {
        prevScrollY = scrollY;
        scrollY = y;
        if (y < minScrollY) {
            scrollY = minScrollY;
        }
        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }
    }

    public static void updateUnitAnim(BattleUnit unit, boolean isZombie) {
        // Chooses the aiming animation from unit.angle. shellKind 3 always uses state 7. shellKind
        // 0 uses state 7, facing direction 0 for angles 90..269 and direction 1 otherwise. An
        // angle of exactly 90 or 270 takes its facing from unit.side instead of from the angle.
        if (unit.shellKind == 3) {
            unit.setState((byte) 7);
            return;
        }
        if (unit.shellKind == 0) {
            if (unit.angle >= 90 && unit.angle < 270) {
                unit.setState((byte) 7);
                unit.setDirection((byte) 0);
            } else {
                unit.setState((byte) 7);
                unit.setDirection((byte) 1);
            }
            return;
        }
        if (unit.angle == 90) {
            switch (unit.side) {
                case 0: {
                    if (isZombie) {
                        if (unit.state != 9 || unit.getTransform() != 0) {
                            unit.setState((byte) 9);
                            unit.setDirection((byte) 0);
                        }
                    } else {
                        unit.setState((byte) 18);
                        unit.setDirection((byte) 0);
                    }
                    return;
                }
                case 1: {
                    if (isZombie) {
                        if (unit.state != 9 || unit.getTransform() != 2) {
                            unit.setState((byte) 9);
                            unit.setDirection((byte) 1);
                        }
                    } else {
                        unit.setState((byte) 18);
                        unit.setDirection((byte) 1);
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
        if (unit.angle == 270) {
            switch (unit.side) {
                case 0: {
                    if (isZombie) {
                        if (unit.state != 17 || unit.getTransform() != 0) {
                            unit.setState((byte) 17);
                            unit.setDirection((byte) 0);
                        }
                    } else {
                        unit.setState((byte) 26);
                        unit.setDirection((byte) 0);
                    }
                    return;
                }
                case 1: {
                    if (isZombie) {
                        if (unit.state != 17 || unit.getTransform() != 2) {
                            unit.setState((byte) 17);
                            unit.setDirection((byte) 1);
                        }
                    } else {
                        unit.setState((byte) 26);
                        unit.setDirection((byte) 1);
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
        // Other angles fall into bands about 22 degrees wide. The right half (0..89 and 271..360)
        // faces direction 1 and the left half faces direction 0. Normal states run from 18 nearest
        // 90, through 22 level with the horizon, to 26 nearest 270; zombie states are the same
        // minus 9. Example: 130 degrees falls in the 124 band, giving direction 0 and state 20 (11
        // for zombies).
        if (unit.angle >= 349 && unit.angle <= 360) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 22);
                unit.setDirection((byte) 1);
            } else if (unit.state != 13 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 13);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 327) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 23);
                unit.setDirection((byte) 1);
            } else if (unit.state != 14 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 14);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 304) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 24);
                unit.setDirection((byte) 1);
            } else if (unit.state != 15 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 15);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 282) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 25);
                unit.setDirection((byte) 1);
            } else if (unit.state != 16 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 16);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 271) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 26);
                unit.setDirection((byte) 1);
            } else if (unit.state != 17 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 17);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 259) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 26);
                unit.setDirection((byte) 0);
            } else if (unit.state != 17 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 17);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 237) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 25);
                unit.setDirection((byte) 0);
            } else if (unit.state != 16 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 16);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 214) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 24);
                unit.setDirection((byte) 0);
            } else if (unit.state != 15 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 15);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 192) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 23);
                unit.setDirection((byte) 0);
            } else if (unit.state != 14 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 14);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 169) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 22);
                unit.setDirection((byte) 0);
            } else if (unit.state != 13 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 13);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 147) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 21);
                unit.setDirection((byte) 0);
            } else if (unit.state != 12 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 12);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 124) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 20);
                unit.setDirection((byte) 0);
            } else if (unit.state != 11 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 11);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 102) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 19);
                unit.setDirection((byte) 0);
            } else if (unit.state != 10 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 10);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 90) {
            if (!isZombie) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 18);
                unit.setDirection((byte) 0);
            } else if (unit.state != 9 || unit.getTransform() != 0) {
                unit.setDirection((byte) 0);
                unit.setState((byte) 9);
                unit.setDirection((byte) 0);
            }
        } else if (unit.angle >= 79) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 18);
                unit.setDirection((byte) 1);
            } else if (unit.state != 9 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 9);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 57) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 19);
                unit.setDirection((byte) 1);
            } else if (unit.state != 10 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 10);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 34) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 20);
                unit.setDirection((byte) 1);
            } else if (unit.state != 11 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 11);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 12) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 21);
                unit.setDirection((byte) 1);
            } else if (unit.state != 12 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 12);
                unit.setDirection((byte) 1);
            }
        } else if (unit.angle >= 0) {
            if (!isZombie) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 22);
                unit.setDirection((byte) 1);
            } else if (unit.state != 13 || unit.getTransform() != 2) {
                unit.setDirection((byte) 1);
                unit.setState((byte) 13);
                unit.setDirection((byte) 1);
            }
        } else {
            // Angles below 0 or above 360 leave the unit unchanged.
            new StringBuffer().append(unit.label).append(":没有找到").append(unit.angle).append("度对应的动作").toString();
        }
    }

    public static final short sin(int angle) {
        // Uses the same normalisation as cos, with quadrants mirroring the table: sin(150) =
        // sinTable[30] = 8192 and sin(210) = -8192.
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = 360 - -angle % 360;
        }
        if (angle < 180) {
            if (angle < 90) {
                return sinTable[angle];
            }
            return sinTable[180 - angle];
        }
        if (angle < 270) {
            return (short) -sinTable[angle - 180];
        }
        return (short) -sinTable[360 - angle];
    }

    public static void updateShellSway(int shapeType, Shell shell, int speedFactor) {
        // Moves offsetX back and forth between -1280 and 1280 in steps of 640 >> speedFactor,
        // keeping offsetY = 1280 - |offsetX|, which traces a triangle arc. With speedFactor 1 the
        // steps are 320, and offsetY peaks at 1280 when offsetX is 0.
        int amplitude = 640 >> speedFactor;
        if (shell.rising) {
            shell.offsetX += amplitude;
            if (shell.offsetX > 1280) {
                shell.rising = false;
                // An overshoot undoes this call's step, and the falling block below immediately
                // steps the other way.
                shell.offsetX -= amplitude;
            } else {
                shell.offsetY = 1280 - abs(shell.offsetX);
            }
        }
        if (!shell.rising) {
            shell.offsetX -= amplitude;
            if (shell.offsetX < -1280) {
                shell.rising = true;
                // Below -1280 it adds two steps: one to undo the overshoot and one upward.
                shell.offsetX += amplitude << 1;
            }
            shell.offsetY = 1280 - abs(shell.offsetX);
        }
    }

    public static void updateShellPath(int shapeType, Shell shell, int speedFactor) {
        // Wobbles the shell sideways to its flight. The velocity angle plus 90 gives the
        // perpendicular, and swing oscillates between -1280 and 1280, projected onto that
        // direction in the 1.14 trig scale. A zero velocity uses angle 90, so the perpendicular is
        // 180.
        int distance;
        int angle;
        if ((distance = sqrt(shell.velX * shell.velX + shell.velY * shell.velY)) != 0) {
            angle = angleFromVector(distance, true, shell.velX, shell.velY);
        } else {
            angle = 90;
        }
        angle += 90;
        if (angle >= 360) {
            angle -= 360;
        }
        if (shell.rising) {
            // On the call where substep equals 1 << speedFactor, swing gets an extra 320 - (320 >>
            // speedFactor) * ((1 << speedFactor) - 1). For speedFactor 2 that is 320 - 240 = 80,
            // on top of the usual 80.
            if (shell.substep == 1 << speedFactor) {
                shell.swing -= (320 >> speedFactor) * ((1 << speedFactor) - 1);
                shell.swing += 320;
            }
            shell.swing += 320 >> speedFactor;
            if (shell.swing > 1280) {
                // Past a limit the overshoot is reflected back: 1360 becomes 1200, and -1360
                // becomes -1200.
                shell.swing = 1280 - (shell.swing - 1280);
                shell.rising = !shell.rising;
            }
        } else {
            if (shell.substep == 1 << speedFactor) {
                shell.swing += (320 >> speedFactor) * ((1 << speedFactor) - 1);
                shell.swing -= 320;
            }
            shell.swing -= 320 >> speedFactor;
            if (shell.swing < -1280) {
                shell.swing = -shell.swing - 1280 - 1280;
                shell.rising = !shell.rising;
            }
        }
        // Example: velocity (10, 0) gives angle 0 and perpendicular 90, so offsetX is 0 and
        // offsetY equals swing.
        shell.offsetX = shell.swing * cos(angle) >> 14;
        shell.offsetY = shell.swing * sin(angle) >> 14;
    }

    /**
     * 整数平方根（逐位求解）
     */
    public static int sqrt(int value) {
        // Builds the floor square root one bit at a time from bit 15 down, keeping square equal to
        // root * root. Each trial is (root + bit)^2, expanded as square + 2*root*bit + bit*bit and
        // written with shifts. Example: sqrt(10) = 3 and sqrt(16) = 4.
        int bit = 32768;
        int root = 0;
        int square = 0;
        for (int shift = 15; shift >= 0; shift--) {
            int trial;
            if ((trial = square + (root << shift + 1) + (bit << shift)) <= value) {
                root |= bit;
                square = trial;
            }
            bit >>= 1;
        }
        return root;
    }

    public static void startByteCounter() {
        // Resets the total and enables counting in every read...Counted helper.
        countingBytes = true;
        byteCounter = 0;
    }

    /**
     * PNG块使用的CRC32
     */
    private static int crc32(byte[] data, int offset, int length) {
        // Standard reflected CRC-32: polynomial 0xEDB88320, initial value all ones, final
        // inversion. The table is built on first use and kept until clearCrcTable.
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) == 1) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[i] = value;
            }
        }
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[offset + i]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    public static void writeByteValue(DataOutputStream daos, int value) throws IOException {
        daos.writeByte((byte) value);
    }

    public static void writeIntValue(DataOutputStream dos, int value) throws IOException {
        // Writes little-endian to match readIntCounted, so 1 is written as 01 00 00 00.
        dos.writeByte(value & 0xff);
        dos.writeByte(value >>> 8 & 0xff);
        dos.writeByte(value >>> 16 & 0xff);
        dos.writeByte((value & ~0xffffff) >>> 24);
    }

    private static int writeIntBytes(byte[] data, int value, int offset) {
        // Writes big-endian into the array, as PNG lengths and CRCs require, and returns the
        // offset after the four bytes so calls can be chained.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
        return offset + 4;
    }

    public static void writeShortValue(DataOutputStream dos, int value) throws IOException {
        // Truncates to 16 bits and writes little-endian to match readShortCounted; 70000 is
        // written as 0x1170.
        short v = (short) value;
        dos.writeByte(v & 0xff);
        dos.writeByte(v >>> 8 & 0xff);
    }

    public static void writeString(DataOutputStream dos, String str) throws IOException {
        // Null and empty strings both write a zero count, which readStringCounted turns into null.
        // The count is the UTF-8 byte length, not the char count.
        if (str != null && str != "") {
            byte[] bytes = str.getBytes("UTF-8");
            writeShortValue(dos, bytes.length);
            dos.write(bytes);
            return;
        }
        writeShortValue(dos, 0);
    }

    public static void writeStringAlt(DataOutputStream dos, String str) throws IOException {
        // Produces the same output as writeString.
        if (str != null && str != "") {
            byte[] bytes = str.getBytes("UTF-8");
            writeShortValue(dos, bytes.length);
            dos.write(bytes);
            return;
        }
        writeShortValue(dos, 0);
    }
}
