/*
 * GameServer: a plain STAND-IN for the game's server, which cannot be had. It is not a rebuild of that
 * server. It speaks the client's wire format (NetworkClient, Network) and answers the messages the
 * client needs, each from the request's content and from state kept in memory (accounts,
 * characters, positions, squads, monster slots, the tables and resources it holds). Nothing is saved
 * and no answer is canned. The handler table below lists the messages it answers.
 *
 * Run:   java -cp <classes> GameServer [port] [updates-folder]   (default port 7777; the client's MIDlet
 *        property Server-Address then reads socket://localhost:<port>). The folder
 *        holds the newer tables and resources it offers, the version in each file's name (see offer, README).
 *        The environment variable ARENA, when set, is the arena's bonus: every duel is then held in the arena
 * Tests: GameServer s = new GameServer(0); s.start(); ... s.getPort() ... s.stop();
 *
 * Connection: accept; read the 2 raw client-id bytes; send frame 5 (empty); read 16 raw handshake bytes
 * (four big-endian ints w0..w3 with w0^w2 == w1^w3); then frames both ways:
 *   u16 LE length (counts its own 2 bytes), u16 LE message id, payload (numbers LE; str = i16 LE byte
 *   length + UTF-8, length 0 = empty). A reply's id is 0x8000 | the request's id. No frame over 32767 bytes.
 * Plain JDK, Java 8; one thread per client; every handler runs under the server's lock.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

    // ---- start values of a new character (map and position: the world map w1.map of res/) ----
    static final int START_MAP = 1;
    static final int START_X = 120;          // px
    static final int START_Y = 479;          // px, the feet: bottom of tile row 29, above the ground rows 30-31
    static final int START_LEVEL = 1;
    static final int START_GOLD = 1000;
    static final int START_SUPPLIES = 0;
    static final int START_STACK_MAX = 99;   // largest stack of an item (PlayerState.stackLimit)
    static final int START_ENERGY = 100;     // battles left (PlayerState.energy), out of ENERGY_MAX
    static final int ENERGY_MAX = 100;
    static final int[] SKILL_SHOP = {1, 2, 3, 4, 5, 6};   // table-13 skills offered in the skill shop, level 0
    static final int SKILL_SHOP_COOLDOWN = 3600;            // seconds until the shop offers new skills
    // the look of a new character when nothing is worn (Actor.readFrom(null)): boy / girl
    static final int LOOK_BODY = 47;
    static final int[] LOOK_RANK = {55, 56};
    static final int[] LOOK_SLOT = {6, 30};
    static final int FIRST_CHARACTER_ID = 10001;

    // ---- message ids: requests; the reply to id is 0x8000 | id ----
    static final int BYE = 2;
    static final int HEARTBEAT = 4;
    static final int READY = 5;              // server -> client once the client id has arrived
    static final int LOGIN = 80;
    static final int TABLE_VERSIONS = 82;
    static final int TABLE_CHUNK = 83;       // server -> client only (0x8053)
    static final int RESOURCE_LIST = 84;
    static final int RESOURCE_CHUNK = 85;
    static final int REGISTER = 90;
    static final int ENTER_WORLD = 257;      // -> PLAYER_BLOCK, then WORLD_STATE
    static final int MOVE = 259;
    static final int MAP_READY = 292;
    static final int DOOR = 258;             // {i32 doorId}: a door whose target is on the same map (stage mode)
    static final int APPEARANCE = 260;       // {i32 memberId} -> 0x8108
    static final int QUERY_SQUAD = 274;      // {i32 ownerId} -> 0x8125
    static final int QUERY_ACTOR = 275;      // {i32 actorId} -> 0x8127
    static final int PORTAL = 290;           // {i32 doorId, i32 portalIndex} -> 0x8144, then 0x8104 and 0x8102
    static final int NEWCOMER = 0x8103;      // a squad appears on the map (WorldScreen 33027)
    static final int PORTAL_RESULT = 0x8144; // {i32 result: 0, or the text of the refusal} (WorldScreen 33092)
    static final int LOOK = 0x8108;          // the answer to 260 (WorldScreen 33032)
    static final int SQUAD_INFO = 0x8125;    // the answer to 274 (WorldScreen 33061)
    static final int ACTOR_INFO = 0x8127;    // the answer to 275 (WorldScreen 33063)
    static final int TRANSFER = 0x8104;      // {i32 result; 0: i16 mapId, i32 transferId, u8 tileX, u8 tileY}
    static final int MOVES = 0x8123;         // the moves of other squads (WorldScreen 33059)
    static final int CMD_LEAVE = 4;          // FollowerChain command: the squad leaves the map
    static final int LEAVE_BATTLE = 512;     // -> 0x8200, 0x8104, 0x8102: back on the map after a battle
    static final int ENCOUNTER = 277;        // {i16 monster slot} -> 0x812E {0}, 0x8201, 0x8204
    static final int BATTLE_MOVE = 513;      // a round's walk -> 0x8202
    static final int BATTLE_ACTION = 514;    // a round's action -> 0x8203
    static final int BATTLE_REPORT = 516;    // how the round ended -> 0x8204 or 0x8205
    static final int BATTLE_FLEE = 517;      // -> 0x8207
    static final int TEAM_BATTLE = 0x812E;   // {i32 0} the squad goes to battle; {i32 1, i16 map, i32 x, i32 y} refused
    static final int MONSTER_BACK = 0x8130;  // {i16 slot}: the monster stands in its slot again
    static final int MONSTER_GONE = 0x8131;  // {i16 slot}: it left
    static final int BATTLE_START = 0x8201;
    static final int BATTLE_PATHS = 0x8202;
    static final int BATTLE_ACTIONS = 0x8203;
    static final int BATTLE_ROUND = 0x8204;
    static final int BATTLE_END = 0x8205;
    static final int BATTLE_LEFT = 0x8206;
    static final int BATTLE_FLED = 0x8207;
    static final int REPLY = 0x8000;
    static final int PLAYER_BLOCK = 0x8101;  // the character's full state (WorldScreen 33025)
    static final int WORLD_STATE = 0x8102;   // the map's other squads and monster slots (WorldScreen 33026)
    // chat (ChatScreen.commit, loadEntry): requests {ChatBody}, 771 {i32 targetId, ChatBody}; ChatBody = str text,
    // i32 n, n x (i16 pos, str name, i32 value, u8 kind, u8 colour) is passed on as it came
    static final int CHAT_HORN = 769;        // -> 0x8301 {i32 0, or 1: no horn item}; 0x8302 to everyone in the world
    static final int CHAT_WORLD = 770;       // -> 0x8303 to the others on the map
    static final int CHAT_PRIVATE = 771;     // -> 0x8304 to the target; 0x8306 {i32 241} when it is offline
    static final int CHAT_TEAM = 772;        // -> 0x8305 to the rest of the squad
    static final int HORN_LINE = 0x8302;     // {i32 senderId, str senderName, ChatBody}; so are 0x8303 and 0x8305
    static final int WORLD_LINE = 0x8303;
    static final int PRIVATE_LINE = 0x8304;  // {i32 senderId, str senderName, i32 targetId, ChatBody}
    static final int TEAM_LINE = 0x8305;
    static final int TARGET_OFFLINE = 0x8306;
    static final int OFFLINE = 241;
    static final int HORN_EFFECT = 56;       // the item effect (table 7 effectType) of a horn
    // mail (GameScreen 33543, kept by the client in RMS '<name>usermail')
    static final int MAIL = 775;             // {str receiverName, str title, str body}: a player's mail, no answer
    static final int MAIL_ARRIVES = 0x8307;  // {str title, str body, i16 flags (0 a player's, 1 a reward), i32 time s}
    // teams (WorldScreen, GameScreen 14/44/45/55): a squad is a leader and up to TEAM_MAX - 1 followers
    static final int TEAM_INVITE = 261;      // {i32 targetId} -> 0x8109 to the target
    static final int TEAM_ANSWER = 262;      // {u8 1 accept, i32 inviterId} -> join, or 0x8110 {0, MemberInfo} refused
    static final int TEAM_APPLY = 263;       // {i32 leaderId} -> 0x8113 to the leader
    static final int TEAM_ADMIT = 264;       // {u8 1 accept, i32 applicantId} -> join, or 0x8114 {0}
    static final int TEAM_KICK = 272;        // {i32 memberId} -> the member parts (0x8118)
    static final int TEAM_LEAVE = 273;       // {} -> the player parts (0x8115); {i32 1} for a leader
    static final int TEAM_LIST = 322;        // {} -> 0x8142 {u8 n, n x ActorData}: to a leader with room, up to 3
                                             // players alone on its map, nearest first, to invite; else n = 0
    static final int INVITED = 0x8109;       // {i32 inviterId, str name, i16 level}
    static final int JOINED = 0x8110;        // {u8 1, MemberInfo leader, i16 x, i16 y, u8 n, n x MemberInfo of the others}
    static final int JOINED_OTHER = 0x8111;  // {MemberInfo, i32 leaderId}: to the others on the map
    static final int MEMBER_JOINED = 0x8112; // {MemberInfo}: to the members before
    static final int APPLIED = 0x8113;       // {i32 applicantId, str name, i16 level}
    static final int ADMITTED = 0x8114;      // {u8 1, MemberInfo}: to the leader who admitted; {u8 0} failed
    static final int LEFT = 0x8115;          // {i32 0, i16 x, i16 y}
    static final int MEMBER_LEFT = 0x8116;   // {i32 memberId}: to the rest of the squad
    static final int KICKED = 0x8118;        // {i16 x, i16 y}
    static final int LEFT_OTHER = 0x8119;    // {i32 memberId, i32 leaderId, i16 x, i16 y}: to the others on the map
    static final int FOLLOW = 0x8124;        // {u8 1, u8 cmd, i16 x, i16 y}: the leader's move, to its followers
    static final int MEMBER_HP = 0x813C;     // {i32 memberId, i32 hp, i32 hpMax}
    static final int SQUAD_GONE = 0x8127;    // {i32 1, i32 ownerId}: that squad is no more (WorldScreen 33063)
    static final int TEAM_MAX = 3;           // the team view holds three of the team (GameScreen.teamActors 3-5)
    // the bag (Inventory): containers 0 bag (32 slots), 1 storage (40), 2 equipped (4, the slot is the item's kind)
    static final int BAG = 0x812C;           // {4 x u8 locked-slot bits, u8 n, n x Item}: the bag (Inventory.loadInventory)
    static final int USE_ITEM = 0x0620;      // {u8 container, u8 slot} -> 0x8620 {u8 container, u8 slot, i32 0 or a text}
    static final int MOVE_ITEM = 0x0621;     // {u8 container, u8 slot, u8 toContainer, u8 toSlot}: the two swap, no answer
    static final int ITEM_EXPIRED = 1557;    // {u8 container, u8 slot}: its time ran out -> 0x8615 {u8 container, u8 slot}
    static final int ITEM_DROPPED = 1567;    // {u8 container, u8 slot}: the client dropped the run-out item
    static final int[] BAG_SLOTS = {32, 40, 4};
    static final int[][] START_ITEMS = {{7, 1, 3}, {7, 4, 2}, {4, 6, 1}};   // table, template id, count of a new character
    static final int EFFECT_LIFE = 22;       // item effects (table 7 effectType, Inventory.applyEffect): life back, by effectValue
    static final int EFFECT_BUFF = 41;       // 41-46: one of the six buffs (dataBytes) up, by effectCount, to 99 at most
    static final int EFFECT_CARD = 63;       // the timed card runs effectValue seconds more (PlayerState.startExtraTimer)
    // the character: attribute points, upgrade slots, levels
    static final int SPEND_POINTS = 0x0420;  // {u8 attribute (0 strength, 1 endurance, 2 vitality), i16 points} -> 0x8420
    static final int BUY_UPGRADE = 0x0421;   // {u8 offer} -> 0x8421 {i32 0 or a text}
    static final int PROGRESS = 0x8422;      // {i32 exp, i32 expNext, i16 level, i16 freePoints, i32 gold}: exp was given
    static final int POINTS_PER_LEVEL = 5;
    static final int UPGRADE_PRICE = 400;    // an offer of level l costs (l + 1) x 400 gold (UpgradeEntry)
    static final int LEVELS_PER_SLOT = 5;    // usable upgrade slots: level / 5, 10 at most (PlayerState.updateSlotCount)
    // the NPCs' tasks and shops
    static final int TASK_TAKE = 0x0150;     // {i32 task} -> 0x8150 {i32 0, i32 task} or {i32 text}
    static final int TASK_HAND_IN = 0x0151;  // {i32 task} -> 0x8151 {i32 0, i32 task, i32 gold} or {i32 text}
    static final int TASK_LOG = 0x8152;      // {QuestFlags, QuestList} (PartyManager.loadFlags, loadMembers), at 292
    static final int MAP_GRAPH = 0x8153;     // {i16 maps, i16 n, n x (i16 map, u8 k, k x i16 map, i16 level)}, on entering
    static final int TASKS_MAX = 6;          // tasks a character holds at most (PartyManager.hasRoom)
    static final int TASK_FLAG_BYTES = 32;   // QuestFlags bytes: the done bits of tasks 0-255
    static final int SHOP_GOODS = 0x0630;    // {i32 npc} -> 0x8630 the goods
    static final int SHOP_BUY = 0x0631;      // {i32 npc, i32 item, i16 count} -> 0x8631 {i32 0, i32 gold} or {i32 text}
    static final int SHOP_SELL = 0x0632;     // {u8 slot, i16 count} -> 0x8632 {i32 0, u8 slot, i16 count, i32 gold}

    // string ids (table 15) sent as results
    static final int TEXT_NO_CHARACTER = 63;
    static final int TEXT_BAD_LOGIN = 64;
    static final int TEXT_ACCOUNT_TAKEN = 65;
    static final int TEXT_REGISTERED = 66;
    static final int TEXT_CANNOT_GO = 215;
    static final int TEXT_CANNOT_USE = 27;
    static final int TEXT_NO_GOLD = 760;
    static final int TEXT_NO_SLOT = 761;
    static final int TEXT_NO_POINTS = 762;
    static final int TEXT_TASKS_FULL = 780;
    static final int TEXT_NO_TASK = 781;
    static final int TEXT_UNFINISHED = 782;

    // ---- the world maps (res/maps.txt, tables 6, 5 and 9; the level a map asks: table 6 level) ----
    // map id -> the SpawnPoints slots of its monster spawns (markers of maps.txt placed as table-5 category 0)
    static final int[][] MAP_MONSTERS = {{1, 2, 3}, {2, 1}};
    // the doors (table 9 id): door id, its map, its tile x, y; the map it leads to is its table-9 targetMapId (target);
    // one arrives on the target map at the door of that map that leads back
    static final int[][] DOORS = {{1, 1, 44, 29}, {2, 2, 4, 29}, {3, 1, 46, 29}};

    // ---- battles (res/tables.txt: battle map 1 is b1.map, table 12; enemy templates table 1, the same ids in table 2) ----
    // map id, monster slot, the enemy template of the monster standing there (table 5 placements of maps.txt)
    static final int[][] SLOT_ENEMIES = {{1, 2, 1}, {1, 3, 2}, {2, 1, 1}};
    // enemy template and its level (the experience and coins beating it gives: table 2 experience, coins)
    static final int[][] ENEMIES = {{1, 1}, {2, 1}};
    static final int BATTLE_MAP = 1;
    static final int BATTLE_GROUND_Y = 223;  // px: the feet on b1's ground
    static final int BATTLE_START_X = 176;   // the squad stands from the left, BATTLE_GAP apart, the monster right,
    static final int BATTLE_GAP = 40;        // b1's hill between them
    static final int BATTLE_FOE_X = 464;
    static final int NO_WEAR_CHANCE = 90;    // % that a round leaves a worn item whole
    // GameUtil.ruleTable: [5] and [6] cap the base damage and defence; the rest serve the balanced arena only
    static final int[] BATTLE_RULES = {0, 0, 0, 0, 0, 9999, 9999, 0, 0};
    static final int WIND_MAX = 6;
    static final int BATTLE_POWER_MAX = 176; // GameUtil.barMax
    // a monster's aim: 45 degrees up toward its target (315 right, 225 left), power^2 = distance * FOE_POWER, +- FOE_SPREAD
    static final int FOE_ANGLE_RIGHT = 315;
    static final int FOE_ANGLE_LEFT = 225;
    static final int FOE_POWER = 105;
    static final int FOE_SPREAD = 12;
    // duels: a player challenges another from its actions menu (GameScreen 55), who answers from the
    // notifications (GameScreen 14); then they fight as a battle with a player on each side (team A, team B)
    static final int CHALLENGE = 276;        // {i32 targetId} -> 0x812F to the target
    static final int CHALLENGE_ANSWER = 278; // {i32 challengerId, u8 1 accept, 0 refuse}
    static final int CHALLENGED = 0x812F;    // {i32 challengerId, str name, i16 level} (WorldScreen 33071)
    static final int DUEL = 0x812B;          // {i32 0}: to the battle, 0x8201 follows; {i32 1}: the challenge failed
    static final int[] DUEL_X = {240, 528};  // the challenger left, the challenged right: b1's hill between, in reach

    // ---- timers and codes (PlayerState.tickTimers, NameInputListener) ----
    static final int ONLINE_REWARD = 1034;   // {} -> 0x840A {i32 gold}: an online-time tier has ended
    static final int CARD_END = 1035;        // {} -> 0x840B {i32 seconds the timed card still has, 0: it has ended}
    static final int STAMINA = 1036;         // {} -> 0x840C {i16 stamina restored}
    static final int CODE = 1037;            // {str code} -> 0x840D {i32 text, i32 gold}
    static final int[] TIER_ENDS = {300, 1200, 3600, 7200};  // online seconds where the tiers end (updateTimerState)
    static final int[] TIER_GOLD = {100, 200, 300, 500};
    static final int STAMINA_MARK = 600;     // online seconds between two recoveries
    static final int STAMINA_AMOUNT = 5;
    static final String[] CODES = {"WELCOME123", "GIFT2024AB"};  // the codes it knows, each good once a character
    static final int CODE_GOLD = 500;
    static final int TEXT_CODE_OK = 688;
    static final int TEXT_CODE_UNKNOWN = 689;
    static final int TEXT_CODE_USED = 690;

    static final int MAX_FRAME = 32767;
    static final int CHUNK = 32000;          // data bytes per table or resource chunk frame

    /** A message handler: reads the request's payload and answers from the server's state. */
    public interface Handler {
        void handle(Session s, In in) throws IOException;
    }

    // ---- state, all in memory ----
    final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<Integer, Player> players = new HashMap<Integer, Player>();
    final Set<Session> sessions = new LinkedHashSet<Session>();
    final Map<Integer, Table> tables = new TreeMap<Integer, Table>();          // the tables it holds
    final Map<Integer, Resource> resources = new TreeMap<Integer, Resource>(); // the resources it holds
    final Map<Integer, Map<Integer, Boolean>> monsterSlots = new HashMap<Integer, Map<Integer, Boolean>>(); // map -> slot -> removed
    int nextCharacterId = FIRST_CHARACTER_ID;
    int nextInstanceId = 1;                  // the serial of the next piece of equipment
    static Map<String, Map<String, String>> records; // res/tables.txt: "table/id" -> field -> value
    // settings for tests: the online seconds and the timed-card seconds a new character starts with
    public int startPlaySeconds;
    public int startCardSeconds;
    // the bonus of the arena, where duels are fought when not 0
    public int arenaBonus;

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;

    public GameServer(int port) {
        requestedPort = port;
        registerHandlers();
    }

    // ---- the handler table ----
    private void registerHandlers() {
        on(BYE, (s, in) -> s.close());
        on(HEARTBEAT, (s, in) -> { });
        on(REGISTER, this::register);
        on(LOGIN, this::login);
        on(TABLE_VERSIONS, this::tableVersions);
        on(RESOURCE_LIST, this::resourceList);
        on(RESOURCE_CHUNK, this::resourceChunk);
        on(ENTER_WORLD, this::enterWorld);
        on(MOVE, this::move);
        on(MAP_READY, (s, in) -> sendTasks(s.player));   // the task log, each time the map is ready: on entering the
                                                          // world, after a door or a battle
        on(ONLINE_REWARD, this::onlineReward);
        on(CARD_END, this::cardEnd);
        on(STAMINA, this::stamina);
        on(CODE, this::code);
        on(CHAT_HORN, (s, in) -> chat(s, in, CHAT_HORN));
        on(CHAT_WORLD, (s, in) -> chat(s, in, CHAT_WORLD));
        on(CHAT_PRIVATE, (s, in) -> chat(s, in, CHAT_PRIVATE));
        on(CHAT_TEAM, (s, in) -> chat(s, in, CHAT_TEAM));
        on(MAIL, this::mail);
        on(TEAM_INVITE, this::invite);
        on(TEAM_ANSWER, this::answer);
        on(TEAM_APPLY, this::apply);
        on(TEAM_ADMIT, this::admit);
        on(TEAM_KICK, this::kick);
        on(TEAM_LEAVE, this::leaveTeam);
        on(TEAM_LIST, this::teamList);
        on(USE_ITEM, this::useItem);
        on(MOVE_ITEM, this::moveItem);
        on(ITEM_EXPIRED, this::itemExpired);
        on(ITEM_DROPPED, this::itemDropped);
        on(SPEND_POINTS, this::spendPoints);
        on(BUY_UPGRADE, this::buyUpgrade);
        on(TASK_TAKE, this::takeTask);
        on(TASK_HAND_IN, this::handInTask);
        on(SHOP_GOODS, this::shopGoods);
        on(SHOP_BUY, this::shopBuy);
        on(SHOP_SELL, this::shopSell);
        on(DOOR, this::door);
        on(PORTAL, this::portal);
        on(APPEARANCE, this::appearance);
        on(QUERY_SQUAD, this::querySquad);
        on(QUERY_ACTOR, this::queryActor);
        on(ENCOUNTER, this::encounter);
        on(LEAVE_BATTLE, this::leaveBattle);
        on(BATTLE_MOVE, this::battleMove);
        on(BATTLE_ACTION, this::battleAction);
        on(BATTLE_REPORT, this::battleReport);
        on(BATTLE_FLEE, this::battleFlee);
        on(CHALLENGE, this::challenge);
        on(CHALLENGE_ANSWER, this::answerChallenge);
    }

    public void on(int id, Handler h) {
        synchronized (this) {
            handlers.put(id, h);
        }
    }

    // 90 {str account, str password} -> 0x805A {i32 text: 65 taken, 66 registered}
    void register(Session s, In in) throws IOException {
        String account = in.str().trim();
        String password = in.str();
        Out o = new Out();
        if (account.length() == 0 || accounts.containsKey(account)) {
            o.i32(TEXT_ACCOUNT_TAKEN);
        } else {
            accounts.put(account, new Account(account, password));
            o.i32(TEXT_REGISTERED);
            log("registered account " + account);
        }
        s.send(REPLY | REGISTER, o);
    }

    // 80 {str account, str password, str charName, u8 sex, str title}
    //   -> 0x8050 {i32 result; 0: ActorData of the account's character}; 64 wrong account or password;
    //      63 no character yet and no (free) name given; with a free name the character is created.
    void login(Session s, In in) throws IOException {
        String account = in.str().trim();
        String password = in.str();
        String charName = in.str().trim();
        int sex = in.u8() == 0 ? 0 : 1;
        String title = in.str();
        Account a = accounts.get(account);
        Out o = new Out();
        if (a == null || !a.password.equals(password)) {
            o.i32(TEXT_BAD_LOGIN);
            s.send(REPLY | LOGIN, o);
            return;
        }
        if (a.character == null) {
            if (charName.length() == 0 || nameTaken(charName)) {
                o.i32(TEXT_NO_CHARACTER);
                s.send(REPLY | LOGIN, o);
                return;
            }
            a.character = newCharacter(charName, sex, title);
            log("account " + account + " created character " + a.character.id + " " + charName);
        }
        Player p = a.character;
        if (s.player != null) {
            leave(s.player, s);
        }
        if (p.session != null && p.session != s) {
            Session old = p.session;
            leave(p, old);
            old.close();
        }
        s.player = p;
        p.session = s;
        p.inWorld = false;
        p.loginTime = System.currentTimeMillis();
        o.i32(0);
        writeActor(o, p);
        s.send(REPLY | LOGIN, o);
        log("login " + account + " as " + p.name + " (" + p.id + ")");
    }

    // 82 TableVersionsReq {i32 n, n x (i32 tableId, i32 version)}
    //   -> 0x8052 {i32 n, n x (i32 tableId, i32 newVersion)} for the held tables newer than the client's,
    //      then 0x8053 {i32 tableId, i32 totalLen, i32 offset, i32 size, bytes} pieces of each
    void tableVersions(Session s, In in) throws IOException {
        int n = in.i32();
        Map<Integer, Integer> client = new HashMap<Integer, Integer>();
        for (int i = 0; i < n; i++) {
            int id = in.i32();
            client.put(id, in.i32());
        }
        List<Table> newer = new ArrayList<Table>();
        for (Table t : tables.values()) {
            Integer v = client.get(t.id);
            if (v != null && t.version > v) {
                newer.add(t);
            }
        }
        Out o = new Out();
        o.i32(newer.size());
        for (Table t : newer) {
            o.i32(t.id);
            o.i32(t.version);
        }
        s.send(REPLY | TABLE_VERSIONS, o);
        for (Table t : newer) {
            int offset = 0;
            do {
                int size = Math.min(CHUNK, t.blob.length - offset);
                Out c = new Out();
                c.i32(t.id);
                c.i32(t.blob.length);
                c.i32(offset);
                c.i32(size);
                c.bytes(t.blob, offset, size);
                s.send(REPLY | TABLE_CHUNK, c);
                offset += size;
            } while (offset < t.blob.length);
        }
    }

    // 84 ResListReq {i32 0, i32 version}
    //   -> 0x8054 {i32 n, n x (i32 resId, str fileName, i32 size), i32 newVersion}: the held resources newer
    //      than the client's version (n = 0 when none)
    void resourceList(Session s, In in) throws IOException {
        in.i32();
        int version = in.i32();
        List<Resource> newer = new ArrayList<Resource>();
        int newest = version;
        for (Resource r : resources.values()) {
            if (r.version > version) {
                newer.add(r);
                newest = Math.max(newest, r.version);
            }
        }
        Out o = new Out();
        o.i32(newer.size());
        for (Resource r : newer) {
            o.i32(r.id);
            o.str(r.name);
            o.i32(r.data.length);
        }
        o.i32(newest);
        s.send(REPLY | RESOURCE_LIST, o);
    }

    // 85 {i32 resId, i32 received} -> 0x8055 {i32 resId, i32 status (0 ok, 1 unknown), i32 offset, i16 len, bytes}
    void resourceChunk(Session s, In in) throws IOException {
        int id = in.i32();
        int received = in.i32();
        Resource r = resources.get(id);
        Out o = new Out();
        o.i32(id);
        if (r == null || received < 0 || received > r.data.length) {
            o.i32(1);
            o.i32(received);
            o.i16(0);
        } else {
            int len = Math.min(CHUNK, r.data.length - received);
            o.i32(0);
            o.i32(received);
            o.i16(len);
            o.bytes(r.data, received, len);
        }
        s.send(REPLY | RESOURCE_CHUNK, o);
    }

    // 257 {i16 mapId (the client's current map)} -> 0x8101 PlayerBlock, then 0x8102 the map's other squads
    // and monster slots. The character's own map and position are the ones used.
    void enterWorld(Session s, In in) throws IOException {
        in.i16();
        Player p = s.player;
        if (p == null) {
            log("257 before a login: not answered");
            return;
        }
        if (p.squad == null) {
            p.squad = new Squad(p);
        }
        p.inWorld = true;
        Out o = new Out();
        o.i32(0);
        writePlayerBlock(o, p);
        s.send(PLAYER_BLOCK, o);
        sendBag(p);
        sendMapGraph(p);
        sendWorld(p);
        sendNewcomer(p);
        deliverMail(p);
    }

    // 0x8103 {i32 ownerId, u8 n, i16 x, i16 y, n x ActorData} to the others on p's map: p's squad is there
    void sendNewcomer(Player p) throws IOException {
        Out o = new Out();
        o.i32(p.squad.leader.id);
        o.u8(1);
        o.i16(p.x);
        o.i16(p.y);
        writeActor(o, p);
        for (Player q : others(p)) {
            q.session.send(NEWCOMER, o);
        }
    }

    // the players in the world on p's map but p's squad
    List<Player> others(Player p) {
        List<Player> list = new ArrayList<Player>();
        for (Player q : players.values()) {
            if (q != p && q.inWorld && q.session != null && q.mapId == p.mapId && q.squad != p.squad) {
                list.add(q);
            }
        }
        return list;
    }

    // 0x8123 {i16 1, i32 ownerId, u8 1, u8 cmd, i16 x, i16 y}: p's squad's command, to the others on p's map
    void relay(Player p, int cmd) throws IOException {
        Out o = new Out();
        o.i16(1);
        o.i32(p.squad.leader.id);
        o.u8(1);
        o.u8(cmd);
        o.i16(p.x);
        o.i16(p.y);
        for (Player q : others(p)) {
            q.session.send(MOVES, o);
        }
    }

    // 0x8102 {i32 0, i16 nSquads, nSquads x (i32 ownerId, u8 n, i16 x, i16 y, n x ActorData),
    //         u8 nMon, nMon x (i16 slot, u8 removed)}: the squads on the player's map but the player's own
    void sendWorld(Player p) throws IOException {
        Set<Squad> squads = new LinkedHashSet<Squad>();
        for (Player q : players.values()) {
            if (q != p && q.inWorld && q.session != null && q.mapId == p.mapId && q.squad != null && q.squad != p.squad) {
                squads.add(q.squad);
            }
        }
        Out o = new Out();
        o.i32(0);
        o.i16(squads.size());
        for (Squad sq : squads) {
            List<Player> present = new ArrayList<Player>();
            for (Player m : sq.members) {
                if (m.inWorld && m.session != null && m.mapId == p.mapId) {
                    present.add(m);
                }
            }
            o.i32(sq.leader.id);
            o.u8(present.size());
            o.i16(sq.leader.x);
            o.i16(sq.leader.y);
            for (Player m : present) {
                writeActor(o, m);
            }
        }
        Map<Integer, Boolean> slots = monsters(p.mapId);
        o.u8(slots.size());
        for (Map.Entry<Integer, Boolean> e : slots.entrySet()) {
            o.i16(e.getKey());
            o.u8(e.getValue() ? 1 : 0);
        }
        p.session.send(WORLD_STATE, o);
    }

    // 259 {u8 motion, i16 x px, i16 y px}: the character's position (no answer)
    void move(Session s, In in) throws IOException {
        int motion = in.u8();
        int x = in.i16();
        int y = in.i16();
        Player p = s.player;
        if (p != null) {
            p.x = x;
            p.y = y;
            if (p.inWorld && p.squad != null) {
                relay(p, motion);
            }
            if (p.squad != null && p.squad.leader == p) {
                // the followers go with their leader
                Out o = new Out().u8(1).u8(motion).i16(x).i16(y);
                for (Player m : p.squad.members) {
                    if (m != p && m.session != null) {
                        m.x = x;
                        m.y = y;
                        m.session.send(FOLLOW, o);
                    }
                }
            }
        }
    }

    // 258 {i32 doorId} -> 0x8104: through a door whose target the client found on its own map
    void door(Session s, In in) throws IOException {
        int[] d = door(s.player, in.i32());
        if (d == null) {
            s.send(TRANSFER, new Out().i32(1));
            return;
        }
        transfer(s.player, d);
    }

    // 290 {i32 doorId, i32 portalIndex} -> 0x8144 {i32 0}, then 0x8104 and 0x8102 of the target map;
    // 0x8144 {i32 215} when the door is not on the character's map or its level is below the target map's
    void portal(Session s, In in) throws IOException {
        int[] d = door(s.player, in.i32());
        in.i32();
        if (d == null) {
            s.send(PORTAL_RESULT, new Out().i32(TEXT_CANNOT_GO));
            return;
        }
        s.send(PORTAL_RESULT, new Out().i32(0));
        transfer(s.player, d);
    }

    // the door if it is on p's map and every member of p's squad has the level of the map it leads to
    int[] door(Player p, int doorId) {
        if (p == null || !p.inWorld) {
            return null;
        }
        for (int[] d : DOORS) {
            if (d[0] == doorId && d[1] == p.mapId) {
                for (Player m : p.squad.members) {
                    if (m.level < mapLevel(target(d))) {
                        return null;
                    }
                }
                return d;
            }
        }
        return null;
    }

    // the level a map asks (table 6 level); none for a map the tables do not hold
    static int mapLevel(int mapId) {
        Map<String, String> r = record(6, mapId);
        return r.isEmpty() ? Integer.MAX_VALUE : num(r, "level");
    }

    // the map a door leads to (table 9 targetMapId)
    static int target(int[] d) {
        return num(record(9, d[0]), "targetMapId");
    }

    // moves p to the target of door d: the tile of the target map's door that leads back (the door's own
    // tile when none does); 0x8104 to p; on another map: the squad leaves the old map's others, p gets
    // 0x8102 of the new one and its others get p as a newcomer
    void transfer(Player p, int[] d) throws IOException {
        int to = target(d);
        int tileX = d[2];
        int tileY = d[3];
        for (int[] back : DOORS) {
            if (back[1] == to && target(back) == d[1]) {
                tileX = back[2];
                tileY = back[3];
            }
        }
        Out o = new Out();
        o.i32(0);
        o.i16(to);
        o.i32(d[0]);
        o.u8(tileX);
        o.u8(tileY);
        if (to != p.mapId) {
            relay(p, CMD_LEAVE);
        }
        int oldMap = p.mapId;
        p.mapId = to;
        p.x = (tileX << 4) + 8;
        p.y = (tileY << 4) + 15;
        p.session.send(TRANSFER, o);
        if (oldMap != p.mapId) {
            sendWorld(p);
            sendNewcomer(p);
        }
        log(p.name + " through door " + d[0] + " to map " + p.mapId + " (" + p.x + "," + p.y + ")");
    }

    // 260 {i32 memberId} -> 0x8108 {i32 squadOwnerId, i32 memberId, Appearance}
    void appearance(Session s, In in) throws IOException {
        Player m = players.get(in.i32());
        if (m != null && m.squad != null) {
            Out o = new Out();
            o.i32(m.squad.leader.id);
            o.i32(m.id);
            writeAppearance(o, m);
            s.send(LOOK, o);
        }
    }

    // 274 {i32 ownerId} -> 0x8125 {i32 0, MemberInfo leader, u8 n, n x MemberInfo of the others}; 1 = no such squad
    void querySquad(Session s, In in) throws IOException {
        Player l = players.get(in.i32());
        Out o = new Out();
        if (l == null || l.squad == null || l.squad.leader != l || !l.inWorld) {
            s.send(SQUAD_INFO, o.i32(1));
            return;
        }
        o.i32(0);
        writeMember(o, l);
        o.u8(l.squad.members.size() - 1);
        for (Player m : l.squad.members) {
            if (m != l) {
                writeMember(o, m);
            }
        }
        s.send(SQUAD_INFO, o);
    }

    // 275 {i32 actorId} -> 0x8127 {i32 0, i32 squadOwnerId, i32 memberId, u8 side, Appearance, str name, str,
    // str title, u8 grade, i16 level}; {i32 1, i32 actorId} when it is not in the world
    void queryActor(Session s, In in) throws IOException {
        int id = in.i32();
        Player m = players.get(id);
        Out o = new Out();
        if (m == null || m.squad == null || !m.inWorld) {
            s.send(ACTOR_INFO, o.i32(1).i32(id));
            return;
        }
        o.i32(0);
        o.i32(m.squad.leader.id);
        o.i32(m.id);
        o.u8(m.sex);
        writeAppearance(o, m);
        o.str(m.name);
        o.str("");
        o.str(m.title);
        o.u8(m.grade);
        o.i16(m.level);
        s.send(ACTOR_INFO, o);
    }

    // MemberInfo {i32 id, str name, i16 level, i16 pkLevel, u8 stunned, u8 lookVersion}
    static void writeMember(Out o, Player m) {
        o.i32(m.id);
        o.str(m.name);
        o.i16(m.level);
        o.i16(m.badge);
        o.u8(m.stunned);
        o.u8(m.lookVersion);
    }

    // a chat line from s's player, passed on to its receivers (see CHAT_*)
    void chat(Session s, In in, int id) throws IOException {
        Player p = s.player;
        if (p == null || !p.inWorld) {
            return;
        }
        Player target = id == CHAT_PRIVATE ? players.get(in.i32()) : null;
        Out o = new Out().i32(p.id).str(p.name);
        if (id == CHAT_PRIVATE) {
            if (target == null || target.session == null) {
                s.send(TARGET_OFFLINE, new Out().i32(OFFLINE));
                return;
            }
            o.i32(target.id);
        }
        byte[] body = in.rest();
        o.bytes(body, 0, body.length);
        if (id == CHAT_HORN) {
            // one horn (a table-7 item of effect 56) of the bag is used up
            Item horn = null;
            for (Item it : p.bag) {
                if (it.kind == 5 && num(record(7, it.templateId), "effectType") == HORN_EFFECT) {
                    horn = it;
                }
            }
            s.send(REPLY | CHAT_HORN, new Out().i32(horn == null ? 1 : 0));
            if (horn == null) {
                return;
            }
            if (--horn.count == 0) {
                p.bag.remove(horn);
            }
        }
        for (Player q : players.values()) {
            if (q == p || q.session == null || !q.inWorld) {
                continue;
            }
            if (id == CHAT_HORN) {
                q.session.send(HORN_LINE, o);
            } else if (id == CHAT_WORLD && q.mapId == p.mapId) {
                q.session.send(WORLD_LINE, o);
            } else if (id == CHAT_TEAM && q.squad == p.squad) {
                q.session.send(TEAM_LINE, o);
            } else if (id == CHAT_PRIVATE && q == target) {
                q.session.send(PRIVATE_LINE, o);
            }
        }
    }

    // 775 {str receiverName, str title, str body}: a mail from s's player to the character of that name
    void mail(Session s, In in) throws IOException {
        String name = in.str().trim();
        String title = in.str();
        String body = in.str();
        for (Player r : players.values()) {
            if (s.player != null && r.name.equalsIgnoreCase(name)) {
                sendMail(r, title, body, 0);
            }
        }
    }

    /** Gives p a mail (a player's, or a reward of a job with flags 1): now when p is in the world, else when p enters it. */
    public void sendMail(Player p, String title, String body, int flags) throws IOException {
        p.mail.add(new Out().str(title).str(body).i16(flags).i32((int) (System.currentTimeMillis() / 1000)));
        deliverMail(p);
    }

    void deliverMail(Player p) throws IOException {
        while (p.inWorld && p.session != null && !p.mail.isEmpty()) {
            p.session.send(MAIL_ARRIVES, p.mail.remove(0));
        }
    }

    // ---- battle: 277 starts it, 513/514/516 make each round, 517 flees, 512 goes back to the map ----
    // 277 {i16 slot}: the leader touched the monster standing in that slot of its map. The slot leaves the map, the
    // squad gets 0x812E {0}, then 0x8201 (team A = the squad, team C = the monster of the slot's enemy template)
    // and 0x8204 {0, wind}: round 1. Refused (no such monster, or already fighting): 0x812E {1, mapId, x, y}, 0x8102.
    void encounter(Session s, In in) throws IOException {
        int slot = in.i16();
        Player p = s.player;
        if (p == null) {
            return;
        }
        int template = slotTemplate(p.mapId, slot);
        if (template == 0 || p.battle != null || !p.inWorld || p.squad.leader != p || !Boolean.FALSE.equals(monsters(p.mapId).get(slot))) {
            s.send(TEAM_BATTLE, new Out().i32(1).i16(p.mapId).i32(p.x).i32(p.y));
            sendWorld(p);
            return;
        }
        Battle b = new Battle(p.mapId, slot, new Random());
        for (Player m : p.squad.members) {
            if (m.inWorld && m.session != null && m.mapId == p.mapId && m.battle == null) {
                m.battle = b;
                m.bx = BATTLE_START_X + BATTLE_GAP * b.players.size();
                m.by = BATTLE_GROUND_Y;
                m.battleHp = Math.min(m.hp, hpMax(m));
                b.players.add(m);
            }
        }
        int[] enemy = enemy(template);
        b.foes.add(new Foe(template, enemy[1], BATTLE_FOE_X, BATTLE_GROUND_Y));
        monsters(p.mapId).put(slot, true);
        pushMonster(p, MONSTER_GONE, slot);
        relay(p, CMD_LEAVE);
        Out start = battleStart(b);
        for (Player m : b.players) {
            m.inWorld = false;
            m.session.send(TEAM_BATTLE, new Out().i32(0));
            m.session.send(BATTLE_START, start);
        }
        nextRound(b);
        log(p.name + " fights enemy " + template + " of slot " + slot + " on map " + p.mapId);
    }

    // 0x8201 of battle b: the battle map, seeds, wear chance and rules, u8 arena (1: i16 its bonus follows), seed,
    // team A (b.players but b.sideB), team B (b.sideB: a duel's rivals), team C (b.foes, the monsters)
    Out battleStart(Battle b) {
        Out start = new Out();
        start.i16(BATTLE_MAP);
        start.i32(b.seed);
        for (int i = 0; i < 5; i++) {
            start.u8(NO_WEAR_CHANCE);
        }
        for (int i = 0; i < BATTLE_RULES.length; i++) {
            start.i16(BATTLE_RULES[i]);
        }
        start.u8(b.arenaBonus != 0 ? 1 : 0);
        if (b.arenaBonus != 0) {
            start.i16(b.arenaBonus);
        }
        start.i32(b.seed);
        for (int side = 0; side < 2; side++) {
            List<Player> team = new ArrayList<Player>();
            for (Player m : b.players) {
                if (b.sideB.contains(m) == (side == 1)) {
                    team.add(m);
                }
            }
            start.u8(team.size());
            for (Player m : team) {
                writeActor(start, m);
                start.i16(m.bx);
                start.i16(m.by);
                writeBattleStats(start, m);
            }
        }
        start.u8(b.foes.size());
        for (Foe f : b.foes) {
            start.i32(f.template);
            start.i16(f.x);
            start.i16(f.y);
            start.i16(f.level);
        }
        return start;
    }

    // 276 {i32 targetId}: p challenges q, who gets 0x812F and answers with 278 (q's client lets it go after 180 s,
    // PendingAction). Either one offline, busy or in a team (a duel is one against one): 0x812B {1} to p
    void challenge(Session s, In in) throws IOException {
        Player p = s.player;
        Player q = players.get(in.i32());
        if (p == null) {
            return;
        }
        if (q == null || q == p || !free(p) || !free(q)) {
            s.send(DUEL, new Out().i32(1));
            return;
        }
        q.challenges.add(p.id);
        q.session.send(CHALLENGED, new Out().i32(p.id).str(p.name).i16(p.level));
    }

    // in the world, alone in its squad and not fighting
    static boolean free(Player p) {
        return p.session != null && p.inWorld && p.battle == null && p.squad.members.size() == 1;
    }

    // 0x812B {1}: the challenge p made failed (text 227)
    static void failChallenge(Player p) throws IOException {
        if (p.session != null) {
            p.session.send(DUEL, new Out().i32(1));
        }
    }

    // 278 {i32 challengerId, u8 answer}: q answers p's challenge. Refused: 0x812B {1} to p. Accepted while both are
    // still free: 0x812B {0} to both, then 0x8201 (team A p, team B q; the arena's when arenaBonus is set) and 0x8204:
    // round 1 of the battle, which goes on as against monsters (513, 514, 516); else 0x812B {1} to both
    void answerChallenge(Session s, In in) throws IOException {
        Player q = s.player;
        Player p = players.get(in.i32());
        int answer = in.u8();
        if (q == null || p == null || !q.challenges.remove(p.id)) {
            return;
        }
        if (answer != 1 || !free(p) || !free(q)) {
            failChallenge(p);
            if (answer == 1) {
                failChallenge(q);
            }
            return;
        }
        Battle b = new Battle(p.mapId, -1, new Random());
        b.arenaBonus = arenaBonus;
        for (Player m : new Player[] {p, q}) {
            m.battle = b;
            m.bx = DUEL_X[b.players.size()];
            m.by = BATTLE_GROUND_Y;
            m.battleHp = Math.min(m.hp, hpMax(m));
            b.players.add(m);
            relay(m, CMD_LEAVE);
        }
        b.sideB.add(q);
        Out start = battleStart(b);
        for (Player m : b.players) {
            m.inWorld = false;
            m.session.send(DUEL, new Out().i32(0));
            m.session.send(BATTLE_START, start);
        }
        nextRound(b);
        log(p.name + " duels " + q.name + (b.arenaBonus != 0 ? " in the arena" : ""));
    }

    // a duel's round is over: a side whose fighters are all down or gone loses (0x8205 outcome 1 won, 2 lost, 3 both
    // down); the hp they had before stays theirs (the client restores it too)
    void decideDuel(Battle b) throws IOException {
        boolean aDown = true;
        boolean bDown = true;
        for (Player m : b.players) {
            if (b.sideB.contains(m)) {
                bDown &= m.battleHp <= 0;
            } else {
                aDown &= m.battleHp <= 0;
            }
        }
        if (!aDown && !bDown) {
            nextRound(b);
            return;
        }
        for (Player m : b.players) {
            boolean lost = b.sideB.contains(m) ? bDown : aDown;
            boolean won = b.sideB.contains(m) ? aDown : bDown;
            int outcome = won && !lost ? 1 : lost && !won ? 2 : 3;
            if (outcome == 1) {
                m.wins++;
            } else if (outcome == 2) {
                m.losses++;
            } else {
                m.draws++;
            }
            m.battle = null;
            m.session.send(BATTLE_END, new Out().u8(outcome).i32(m.mapId).i32(b.seed).i16(m.x).i16(m.y));
        }
        b.players.clear();
    }

    // 0x8204 {i16 turn, i16 wind}: the next round and its wind (the sign gives the direction)
    void nextRound(Battle b) throws IOException {
        Out o = new Out().i16(b.turn++).i16(b.random.nextInt(2 * WIND_MAX + 1) - WIND_MAX);
        for (Player m : b.players) {
            m.session.send(BATTLE_ROUND, o);
        }
    }

    // 513 {i16 turn, u8 n, n x i32 x, i32 x, i32 y}: p's walk. Once every fighter's is in: 0x8202 {u8 0, then for
    // every unit, team A then C: u8 n, n x i32 x} (the monsters stand)
    void battleMove(Session s, In in) throws IOException {
        Battle b = s.player == null ? null : s.player.battle;
        if (b == null || !b.players.contains(s.player)) {
            return;
        }
        in.i16();
        int[] path = new int[in.u8()];
        for (int i = 0; i < path.length; i++) {
            path[i] = in.i32();
        }
        s.player.bx = in.i32() >> 7;
        s.player.by = in.i32() >> 7;
        b.paths.put(s.player, path);
        if (b.paths.size() < b.players.size()) {
            return;
        }
        Out o = new Out().u8(0);
        for (Player m : b.players) {
            int[] walk = b.paths.get(m);
            o.u8(walk.length);
            for (int x : walk) {
                o.i32(x);
            }
        }
        for (int i = 0; i < b.foes.size(); i++) {
            o.u8(0);
        }
        b.paths.clear();
        for (Player m : b.players) {
            m.session.send(BATTLE_PATHS, o);
        }
    }

    // 514 {i16 turn, u8 flag (0 fire, 1 none, 2 flee), i8 item slot (-1 none), i32 target, i8 weapon slot (-1 none,
    // -2 the plain one, else a bag slot), i16 power, i16 angle}. Once every fighter's is in: 0x8203 {u8 0, then per
    // unit: u8 action (0 fire, 1 none, 2 fled), i32 item (the table-7 id of the bag stack in its item slot, one of
    // which is used up, as on the client; -1 none), i32 target; a fighter: i8 weapon (-1 none, -2 the plain one, else
    // the kind of the bag equipment in its weapon slot and its EquipBody), i16 power, i16 angle; a monster: u8 shots,
    // shots x (u8 kind, u8 0, u8 weapon, i16 power, i16 angle)} (BattleScene.readRoundActions).
    // The monsters aim at the nearest standing fighter. Who fled leaves the battle's count (its 517 follows).
    void battleAction(Session s, In in) throws IOException {
        Battle b = s.player == null ? null : s.player.battle;
        if (b == null || !b.players.contains(s.player)) {
            return;
        }
        in.i16();
        int flag = in.u8();
        int item = in.i8();
        b.actions.put(s.player, new int[] {flag, item, in.i32(), in.i8(), in.i16(), in.i16()});
        if (b.actions.size() < b.players.size()) {
            return;
        }
        Out o = new Out().u8(0);
        for (Player m : b.players) {
            int[] a = b.actions.get(m);
            Item it = item(m, 0, a[1]);
            Item weapon = item(m, 0, a[3]);
            o.u8(a[0]);
            o.i32(it == null || it.kind != 5 ? -1 : it.templateId);
            o.i32(a[2]);
            if (a[3] == -1 || weapon == null || weapon.kind == 5) {
                o.u8(a[3] == -1 ? -1 : -2);
            } else {
                weapon.writeBody(o.u8(weapon.kind));
            }
            o.i16(a[4]);
            o.i16(a[5]);
            if (it != null && it.kind == 5 && --it.count == 0) {
                m.bag.remove(it);
            }
        }
        for (Foe f : b.foes) {
            Player aim = nearest(b, f);
            o.u8(aim == null ? 1 : 0);
            o.i32(-1);
            o.i32(aim == null ? -1 : aim.id);
            if (aim == null) {
                o.u8(0);
                continue;
            }
            int dx = aim.bx - f.x;
            o.u8(1).u8(0).u8(0).u8(0);
            o.i16(Math.min(BATTLE_POWER_MAX, (int) Math.sqrt(Math.abs(dx) * FOE_POWER) + f.spread));
            o.i16(dx < 0 ? FOE_ANGLE_LEFT : FOE_ANGLE_RIGHT);
        }
        for (Player to : b.players) {
            to.session.send(BATTLE_ACTIONS, o);
        }
        for (Player m : new ArrayList<Player>(b.players)) {
            if (b.actions.get(m)[0] == 2) {
                b.players.remove(m);
            }
        }
        b.actions.clear();
        for (Foe f : b.foes) {
            f.spread = b.random.nextInt(2 * FOE_SPREAD + 1) - FOE_SPREAD;
        }
    }

    // the standing fighter closest to monster f, null when f is down or none stands
    static Player nearest(Battle b, Foe f) {
        Player best = null;
        for (Player m : b.players) {
            if (f.hp > 0 && m.battleHp > 0 && (best == null || Math.abs(m.bx - f.x) < Math.abs(best.bx - f.x))) {
                best = m;
            }
        }
        return best;
    }

    // 516 {i16 turn, u8 worn, u8 n, n x (i32 x, i32 y, i32 hp, u8 k, k x (u8 buff, i16 value)), i32 checksum}: how the
    // round ended on p's screen, every unit in order A, C. Once every fighter's is in, the hp decide: all monsters
    // down -> 0x8205 win, all fighters down -> 0x8205 loss, else 0x8204 the next round.
    void battleReport(Session s, In in) throws IOException {
        Battle b = s.player == null ? null : s.player.battle;
        if (b == null || !b.players.contains(s.player)) {
            return;
        }
        in.i16();
        in.u8();
        int n = in.u8();
        for (int i = 0; i < n; i++) {
            int x = in.i32() >> 7;
            int y = in.i32() >> 7;
            int hp = in.i32();
            for (int k = in.u8(); k > 0; k--) {
                in.u8();
                in.i16();
            }
            if (i < b.players.size()) {
                b.players.get(i).battleHp = hp;
            } else if (i - b.players.size() < b.foes.size()) {
                Foe f = b.foes.get(i - b.players.size());
                f.x = x;
                f.y = y;
                f.hp = hp;
            }
        }
        b.reports.add(s.player);
        if (b.reports.size() >= b.players.size()) {
            b.reports.clear();
            decide(b);
        }
    }

    void decide(Battle b) throws IOException {
        if (b.foes.isEmpty()) {
            decideDuel(b);
            return;
        }
        boolean foesDown = true;
        boolean fightersDown = true;
        for (Foe f : b.foes) {
            foesDown &= f.hp <= 0;
        }
        for (Player m : b.players) {
            fightersDown &= m.battleHp <= 0;
        }
        if (!foesDown && !fightersDown) {
            nextRound(b);
            return;
        }
        int outcome = foesDown ? 1 : 2;
        for (Player m : b.players) {
            m.battle = null;
            m.hp = Math.max(1, m.battleHp);
            m.energy = Math.max(0, m.energy - 1);
            if (foesDown) {
                m.wins++;
                for (Foe f : b.foes) {
                    Integer k = m.kills.get(f.template);
                    m.kills.put(f.template, k == null ? 1 : k + 1);
                    m.exp += num(record(2, f.template), "experience");
                    m.gold += num(record(2, f.template), "coins");
                }
                levelUp(m);
                if (!m.tasks.isEmpty()) {
                    sendTasks(m);        // the monsters count for its tasks
                }
            } else {
                m.losses++;
            }
            m.session.send(BATTLE_END, new Out().u8(outcome).i32(b.mapId).i32(b.seed).i16(m.x).i16(m.y));
        }
        b.players.clear();
        endBattle(b);
    }

    // 517 (p fled, after its 0x8203): 0x8207 {i32 mapId, i32 seed, i16 x, i16 y} to p, 0x8206 {i32 id} to the others
    void battleFlee(Session s, In in) throws IOException {
        Player p = s.player;
        Battle b = p == null ? null : p.battle;
        if (b == null) {
            return;
        }
        quitBattle(p);
        p.losses++;
        p.hp = Math.max(1, p.battleHp);
        p.energy = Math.max(0, p.energy - 1);
        s.send(BATTLE_FLED, new Out().i32(p.mapId).i32(b.seed).i16(p.x).i16(p.y));
    }

    // p leaves its battle before the end: the others get 0x8206 {i32 id}; the battle goes on without p
    void quitBattle(Player p) throws IOException {
        Battle b = p.battle;
        p.battle = null;
        b.players.remove(p);
        b.paths.remove(p);
        b.actions.remove(p);
        b.reports.remove(p);
        for (Player m : b.players) {
            m.session.send(BATTLE_LEFT, new Out().i32(p.id));
        }
        if (b.players.isEmpty()) {
            endBattle(b);
        } else if (b.reports.size() > 0 && b.reports.size() >= b.players.size()) {
            b.reports.clear();
            decide(b);
        }
    }

    // the battle is over: its monster stands in its slot again
    void endBattle(Battle b) throws IOException {
        if (b.slot < 0) {
            return;                // a duel: no monster
        }
        monsters(b.mapId).put(b.slot, false);
        for (Player q : players.values()) {
            if (q.inWorld && q.session != null && q.mapId == b.mapId) {
                q.session.send(MONSTER_BACK, new Out().i16(b.slot));
            }
        }
    }

    // 512 (the client leaves its battle screen) -> 0x8200, then 0x8104 {0, mapId, 0, tileX, tileY} and 0x8102:
    // back on the map where the battle began
    void leaveBattle(Session s, In in) throws IOException {
        Player p = s.player;
        if (p == null || p.inWorld) {
            return;
        }
        if (p.battle != null) {
            quitBattle(p);
        }
        s.send(REPLY | LEAVE_BATTLE, new Out());
        p.inWorld = true;
        s.send(TRANSFER, new Out().i32(0).i16(p.mapId).i32(0).u8(p.x >> 4).u8(p.y >> 4));
        sendWorld(p);
        sendNewcomer(p);
    }

    // 0x8131 / 0x8130 {i16 slot} to the others on p's map
    void pushMonster(Player p, int id, int slot) throws IOException {
        for (Player q : others(p)) {
            q.session.send(id, new Out().i16(slot));
        }
    }

    static int slotTemplate(int mapId, int slot) {
        for (int[] t : SLOT_ENEMIES) {
            if (t[0] == mapId && t[1] == slot) {
                return t[2];
            }
        }
        return 0;
    }

    static int[] enemy(int template) {
        for (int[] e : ENEMIES) {
            if (e[0] == template) {
                return e;
            }
        }
        return new int[] {template, 1};
    }

    // BattleStats (BattleUnit.readBattleStats): 32 x i16 equipment and skill stats (stats(p)), i32 hp, i16 baseHp,
    // i16 baseAp, i16 baseDp, i16 level, i16 damage, i16 defence, i16 stat 9, i16 energy bonuses (0: the client's own
    // stats have no part beyond what is worn and learnt, which the 32 hold)
    static void writeBattleStats(Out o, Player p) {
        for (int v : stats(p)) {
            o.i16(v);
        }
        o.i32(Math.min(p.hp, hpMax(p)));
        o.i16(p.vitality);
        o.i16(p.strength);
        o.i16(p.endurance);
        o.i16(p.level);
        for (int i = 0; i < 4; i++) {
            o.i16(0);
        }
    }

    // the character's 32 stats as the client computes its own (PlayerState.recalculateStats) but the parts that
    // readBattleStats adds from the attributes and the level: the learnt skills (table 13: the value of its level goes to
    // stat `statIndex`, a second value above 0 to the next stat), then what it wears and meets the needs of
    // (EquipmentItem.meetsRequirements(3)): stats 8-16 get the worn ones, 20-27 stats 0-7 with the worn ones
    static int[] stats(Player p) {
        int[] stats = new int[32];
        for (int i = 0; i < p.skills.length; i++) {
            Map<String, String> r = record(13, p.skills[i]);
            String[] values = p.skills[i] == 0 ? null : r.get("table").split(",");
            for (int k = 0; values != null && k < 2; k++) {
                int v = Integer.parseInt(values[(p.skillLevels[i] << 2) + k].trim());
                stats[num(r, "statIndex") + k] += k == 0 || v > 0 ? v : 0;
            }
        }
        int[] worn = new int[17];
        for (Item it : p.equipped) {
            int rank = num(record(4, it.templateId), "gender");
            if (p.level >= it.reqLevel && stats[17] + p.vitality >= it.reqVitality && stats[18] + p.strength >= it.reqStr
                    && stats[19] + p.endurance >= it.reqEndurance && (rank == p.sex || rank == 2) && it.durability > 0) {
                for (int k = 0; k < it.statIndex.length; k++) {
                    worn[it.statIndex[k]] += it.statValue[k];
                }
            }
        }
        for (int i = 0; i < 17; i++) {
            stats[i < 8 ? i + 20 : i] = stats[i] + worn[i];
        }
        return stats;
    }

    // 1034: the reward of the last tier that has ended by the character's online time, once each
    void onlineReward(Session s, In in) throws IOException {
        Player p = s.player;
        if (p == null) {
            return;
        }
        int tier = -1;
        for (int i = 0; i < TIER_ENDS.length && onlineSeconds(p) >= TIER_ENDS[i]; i++) {
            tier = i;
        }
        int gold = 0;
        if (tier >= 0 && !p.tiersPaid[tier]) {
            p.tiersPaid[tier] = true;
            gold = TIER_GOLD[tier];
            p.gold += gold;
            log(p.name + " online reward, tier " + tier + ": " + gold + " gold");
        }
        s.send(REPLY | ONLINE_REWARD, new Out().i32(gold));
    }

    // 1035: the card ends if its time is up by this server's clock, else the client hears what it has left
    void cardEnd(Session s, In in) throws IOException {
        Player p = s.player;
        if (p == null) {
            return;
        }
        int left = cardSeconds(p);
        if (left == 0) {
            p.cardEnd = 0;
        }
        s.send(REPLY | CARD_END, new Out().i32(left));
    }

    // 1036: STAMINA_AMOUNT (up to the maximum) for a 10-minute mark of online time not yet paid, while the character
    // is below its maximum and can still recover (as PlayerState.adjustEnergy: recoverable counts up to energyMax -
    // energyReserve)
    void stamina(Session s, In in) throws IOException {
        Player p = s.player;
        if (p == null) {
            return;
        }
        int amount = 0;
        if (p.staminaMarks < onlineSeconds(p) / STAMINA_MARK && p.energy < p.energyMax
                && p.recoverable < p.energyMax - p.energyReserve) {
            p.staminaMarks++;
            amount = Math.min(STAMINA_AMOUNT, p.energyMax - p.energy);
            p.energy += amount;
            p.recoverable = Math.min(p.recoverable + amount, p.energyMax - p.energyReserve);
        }
        s.send(REPLY | STAMINA, new Out().i16(amount));
    }

    // 1037 {str code}: a code of CODES gives CODE_GOLD, once a character
    void code(Session s, In in) throws IOException {
        Player p = s.player;
        if (p == null) {
            return;
        }
        String code = in.str();
        int text = TEXT_CODE_UNKNOWN;
        int gold = 0;
        for (String known : CODES) {
            if (known.equals(code)) {
                text = p.usedCodes.add(code) ? TEXT_CODE_OK : TEXT_CODE_USED;
            }
        }
        if (text == TEXT_CODE_OK) {
            gold = CODE_GOLD;
            p.gold += gold;
        }
        s.send(REPLY | CODE, new Out().i32(text).i32(gold));
    }

    // 261 {i32 targetId}: a leader with room invites a player who is alone
    void invite(Session s, In in) throws IOException {
        Player p = s.player;
        Player q = players.get(in.i32());
        if (p == null || q == null || q == p || !p.inWorld || !q.inWorld || q.session == null
                || p.squad.leader != p || p.squad.members.size() >= TEAM_MAX || q.squad.members.size() > 1) {
            return;
        }
        q.invites.add(p.id);
        q.session.send(INVITED, new Out().i32(p.id).str(p.name).i16(p.level));
    }

    // 262 {u8 reply, i32 inviterId}: the invited player answers (1 yes, 0 no); the invitation goes either way
    void answer(Session s, In in) throws IOException {
        Player q = s.player;
        int reply = in.u8();
        Player p = players.get(in.i32());
        if (q == null || p == null || !q.invites.remove(p.id) || reply != 1) {
            return;
        }
        if (!canJoin(p, q)) {
            Out o = new Out().u8(0);
            writeMember(o, p);
            s.send(JOINED, o);
            return;
        }
        join(p.squad, q, false);
    }

    // 263 {i32 leaderId}: a player alone asks to join that player's squad
    void apply(Session s, In in) throws IOException {
        Player q = s.player;
        Player p = players.get(in.i32());
        if (q == null || p == null || p == q || !q.inWorld || !p.inWorld || p.session == null
                || q.squad.members.size() > 1) {
            return;
        }
        Player l = p.squad.leader;
        l.applications.add(q.id);
        l.session.send(APPLIED, new Out().i32(q.id).str(q.name).i16(q.level));
    }

    // 264 {u8 reply, i32 applicantId}: the leader answers an application (1 yes, 0 no); it goes either way
    void admit(Session s, In in) throws IOException {
        Player p = s.player;
        int reply = in.u8();
        Player q = players.get(in.i32());
        if (p == null || q == null || !p.applications.remove(q.id) || reply != 1) {
            return;
        }
        if (!canJoin(p, q)) {
            s.send(ADMITTED, new Out().u8(0));
            return;
        }
        join(p.squad, q, true);
    }

    // p leads a squad with room, q is alone, both in the world on one map
    boolean canJoin(Player p, Player q) {
        return p.session != null && q.session != null && p.inWorld && q.inWorld && p.mapId == q.mapId
                && p.squad.leader == p && p.squad.members.size() < TEAM_MAX && q.squad.members.size() == 1;
    }

    // q joins squad sq at its leader's place; everyone on the map learns it, the squad its members' hp
    void join(Squad sq, Player q, boolean admitted) throws IOException {
        Player l = sq.leader;
        List<Player> before = new ArrayList<Player>(sq.members);
        sq.members.add(q);
        q.squad = sq;
        q.x = l.x;
        q.y = l.y;
        Out o = new Out().u8(1);
        writeMember(o, l);
        o.i16(l.x).i16(l.y).u8(before.size() - 1);
        for (Player m : before) {
            if (m != l) {
                writeMember(o, m);
            }
        }
        q.session.send(JOINED, o);
        Out info = new Out();
        writeMember(info, q);
        for (Player m : before) {
            if (m == l && admitted) {
                Out a = new Out().u8(1);
                writeMember(a, q);
                m.session.send(ADMITTED, a);
            } else {
                m.session.send(MEMBER_JOINED, info);
            }
        }
        Out other = new Out();
        writeMember(other, q);
        other.i32(l.id);
        Out gone = new Out().i32(1).i32(q.id);
        for (Player m : others(q)) {
            m.session.send(JOINED_OTHER, other);
        }
        // q's squad of one is no more
        for (Player m : players.values()) {
            if (m != q && m.inWorld && m.session != null && m.mapId == q.mapId) {
                m.session.send(SQUAD_GONE, gone);
            }
        }
        for (Player m : sq.members) {
            for (Player r : sq.members) {
                if (r != m) {
                    r.session.send(MEMBER_HP, new Out().i32(m.id).i32(Math.min(m.hp, hpMax(m))).i32(hpMax(m)));
                }
            }
        }
        log(q.name + " joined the team of " + l.name);
    }

    // 272 {i32 memberId}: the leader removes a member
    void kick(Session s, In in) throws IOException {
        Player p = s.player;
        Player q = players.get(in.i32());
        if (p != null && q != null && q != p && p.squad.leader == p && q.squad == p.squad) {
            part(q, true);
        }
    }

    // 273 {}: a member leaves its squad; a leader gets {i32 1}
    void leaveTeam(Session s, In in) throws IOException {
        Player q = s.player;
        if (q == null) {
            return;
        }
        if (q.squad.leader == q) {
            s.send(LEFT, new Out().i32(1));
            return;
        }
        part(q, false);
    }

    // q leaves its squad where it stands and is alone again; everyone on the map learns it
    void part(Player q, boolean kicked) throws IOException {
        Squad sq = q.squad;
        sq.members.remove(q);
        q.squad = new Squad(q);
        if (kicked) {
            q.session.send(KICKED, new Out().i16(q.x).i16(q.y));
        } else {
            q.session.send(LEFT, new Out().i32(0).i16(q.x).i16(q.y));
        }
        for (Player m : sq.members) {
            m.session.send(MEMBER_LEFT, new Out().i32(q.id));
        }
        Out o = new Out().i32(q.id).i32(sq.leader.id).i16(q.x).i16(q.y);
        for (Player m : others(q)) {
            if (m.squad != sq) {
                m.session.send(LEFT_OTHER, o);
            }
        }
        log(q.name + (kicked ? " was removed from" : " left") + " the team of " + sq.leader.name);
    }

    // 322 {}: the team list; to a leader with room the players alone on its map it may invite
    void teamList(Session s, In in) throws IOException {
        final Player p = s.player;
        if (p == null || !p.inWorld) {
            return;
        }
        List<Player> alone = new ArrayList<Player>();
        if (p.squad.leader == p && p.squad.members.size() < TEAM_MAX) {
            for (Player q : others(p)) {
                if (q.squad.members.size() == 1) {
                    alone.add(q);
                }
            }
            alone.sort((a, b) -> Math.abs(a.x - p.x) - Math.abs(b.x - p.x));
        }
        Out o = new Out().u8(Math.min(3, alone.size()));
        for (int i = 0; i < alone.size() && i < 3; i++) {
            writeActor(o, alone.get(i));
        }
        s.send(REPLY | TEAM_LIST, o);
    }

    // ---- the bag, storage and equipment ----
    // 0x812C {4 x u8 0 (no slot locked), u8 n, n x Item}: p's bag
    void sendBag(Player p) throws IOException {
        Out o = new Out().u8(0).u8(0).u8(0).u8(0).u8(p.bag.size());
        for (Item it : p.bag) {
            it.write(o);
        }
        p.session.send(BAG, o);
    }

    /** Puts the item into p's first free bag slot and sends p the bag when in the world; false when the bag is full. */
    public boolean give(Player p, Item it) throws IOException {
        it.slot = freeSlot(p, 0);
        if (it.slot < 0) {
            return false;
        }
        p.bag.add(it);
        if (p.inWorld && p.session != null) {
            sendBag(p);
        }
        return true;
    }

    static List<Item> container(Player p, int c) {
        return c == 0 ? p.bag : c == 1 ? p.storage : p.equipped;
    }

    static Item item(Player p, int c, int slot) {
        if (p == null || c > 2) {
            return null;
        }
        for (Item it : container(p, c)) {
            if (it.slot == slot) {
                return it;
            }
        }
        return null;
    }

    static int freeSlot(Player p, int c) {
        for (int i = 0; i < BAG_SLOTS[c]; i++) {
            if (item(p, c, i) == null) {
                return i;
            }
        }
        return -1;
    }

    // 0x0620 {u8 container, u8 slot} -> 0x8620 {u8 container, u8 slot, i32 0}: one of the stack there is used up and
    // does its effect; a timed card's answer ends in u8 0, the items it gives (none; Inventory.receiveItems);
    // {.., i32 27} when no item there has an effect out of battle
    void useItem(Session s, In in) throws IOException {
        Player p = s.player;
        int c = in.u8();
        int slot = in.u8();
        Item it = item(p, c, slot);
        Map<String, String> r = record(7, it == null ? 0 : it.templateId);
        int effect = it == null || it.kind != 5 ? -1 : num(r, "effectType");
        Out o = new Out().u8(c).u8(slot);
        if (effect != EFFECT_LIFE && effect != EFFECT_CARD && (effect < EFFECT_BUFF || effect > EFFECT_BUFF + 5)) {
            s.send(REPLY | USE_ITEM, o.i32(TEXT_CANNOT_USE));
            return;
        }
        if (effect == EFFECT_LIFE) {
            p.hp = Math.min(p.hp + num(r, "effectValue"), hpMax(p));
        } else if (effect == EFFECT_CARD) {
            p.cardEnd = Math.max(p.cardEnd, System.currentTimeMillis()) + num(r, "effectValue") * 1000L;
        } else {
            p.dataBytes[effect - EFFECT_BUFF] = Math.min(99, p.dataBytes[effect - EFFECT_BUFF] + num(r, "effectCount"));
        }
        if (--it.count == 0) {
            container(p, c).remove(it);
        }
        s.send(REPLY | USE_ITEM, effect == EFFECT_CARD ? o.i32(0).u8(0) : o.i32(0));
    }

    // 0x0621 {u8 container, u8 slot, u8 toContainer, u8 toSlot}: the items of the two places swap (Inventory.swapSlots:
    // equip, unequip, to the storage and back)
    void moveItem(Session s, In in) throws IOException {
        Player p = s.player;
        int c = in.u8();
        int slot = in.u8();
        int toContainer = in.u8();
        int toSlot = in.u8();
        if (p == null || c > 2 || toContainer > 2 || slot >= BAG_SLOTS[c] || toSlot >= BAG_SLOTS[toContainer]) {
            return;
        }
        Item a = item(p, c, slot);
        Item b = item(p, toContainer, toSlot);
        if (a != null) {
            container(p, c).remove(a);
            a.slot = toSlot;
            container(p, toContainer).add(a);
        }
        if (b != null) {
            container(p, toContainer).remove(b);
            b.slot = slot;
            container(p, c).add(b);
        }
    }

    // 1557 {u8 container, u8 slot}: the client's timer of that item ran out -> 0x8615 {u8 container, u8 slot} when
    // the item's time has run out here too
    void itemExpired(Session s, In in) throws IOException {
        int c = in.u8();
        int slot = in.u8();
        Item it = item(s.player, c, slot);
        if (it != null && it.expires != 0 && System.currentTimeMillis() >= it.expires) {
            s.send(REPLY | ITEM_EXPIRED, new Out().u8(c).u8(slot));
        }
    }

    // 1567 {u8 container, u8 slot}: the client dropped the run-out item; so does the server
    void itemDropped(Session s, In in) throws IOException {
        int c = in.u8();
        int slot = in.u8();
        Item it = item(s.player, c, slot);
        if (it != null && it.expires != 0 && System.currentTimeMillis() >= it.expires) {
            container(s.player, c).remove(it);
        }
    }

    // a new item of a template: of table 7 a stack of count; of table 4 equipment of grade 0, whose one stat is the
    // first of its layout (EquipmentItem: statLayoutText, stats<n>)
    Item newItem(int table, int templateId, int count) {
        Map<String, String> r = record(table, templateId);
        Item it = new Item();
        it.templateId = templateId;
        if (table == 7) {
            it.kind = 5;
            it.count = count;
            return it;
        }
        it.kind = num(r, "kind");
        it.instanceId = nextInstanceId++;
        it.reqLevel = num(r, "reqLevel");
        int stat = num(r, "statLayoutText") & 31;
        if (stat != 31) {
            it.statIndex = new int[] {stat};
            it.statValue = new int[] {stat == 10 && it.kind >= 6 ? 1 : num(r, "stats" + stat)};
        }
        it.reqVitality = num(r, "reqVitality");
        it.reqStr = num(r, "reqStrength");
        it.reqEndurance = num(r, "reqEndurance");
        it.maxDurability = num(r, "durability");
        it.durability = it.maxDurability;
        it.sizeClass = num(r, "rowCount");
        it.rarity = num(r, "exitMode");
        it.size = num(r, "timer");
        return it;
    }

    // a record of the static tables as res/tables.txt lists them ("table<TAB>id<TAB>field=value ..."); empty if none
    static synchronized Map<String, String> record(int table, int id) {
        if (records == null) {
            records = new HashMap<String, Map<String, String>>();
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                    GameServer.class.getResourceAsStream("/res/tables.txt"), StandardCharsets.UTF_8))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    String[] cols = line.split("\t");
                    if (line.startsWith("#") || cols.length < 2) {
                        continue;
                    }
                    Map<String, String> fields = new HashMap<String, String>();
                    for (int i = 2; i < cols.length; i++) {
                        fields.put(cols[i].substring(0, cols[i].indexOf('=')), cols[i].substring(cols[i].indexOf('=') + 1));
                    }
                    records.put(cols[0] + "/" + cols[1], fields);
                }
            } catch (IOException ex) {
                throw new IllegalStateException("res/tables.txt: " + ex);
            }
        }
        Map<String, String> r = records.get(table + "/" + id);
        return r == null ? new HashMap<String, String>() : r;
    }

    // a number field of a record (the first of a list), 0 when unset
    static int num(Map<String, String> r, String field) {
        String v = r.get(field);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.split(",")[0].trim());
    }

    // ---- the character: attribute points, upgrade slots, levels ----
    // 0x0420 {u8 attribute, i16 points} -> 0x8420 {i32 0, i16 vitality, i16 strength, i16 endurance, i16 free points}
    // (PlayerBlock's order); {i32 762} when the character has not that many free points
    void spendPoints(Session s, In in) throws IOException {
        Player p = s.player;
        int attribute = in.u8();
        int points = in.i16();
        if (p == null || attribute > 2 || points <= 0 || points > p.freePoints) {
            s.send(REPLY | SPEND_POINTS, new Out().i32(TEXT_NO_POINTS));
            return;
        }
        p.freePoints -= points;
        if (attribute == 0) {
            p.strength += points;
        } else if (attribute == 1) {
            p.endurance += points;
        } else {
            p.vitality += points;
        }
        s.send(REPLY | SPEND_POINTS, new Out().i32(0).i16(p.vitality).i16(p.strength).i16(p.endurance).i16(p.freePoints));
    }

    // 0x0421 {u8 offer} -> 0x8421 {i32 0}: the skill shop's offer goes into the first free usable upgrade slot for
    // (its level + 1) x 400 gold; {i32 760} without the gold, {i32 761} without a free usable slot or when it is held
    void buyUpgrade(Session s, In in) throws IOException {
        Player p = s.player;
        int offer = in.u8();
        if (p == null || offer >= p.shopSkills.length) {
            return;
        }
        int price = (p.shopLevels[offer] + 1) * UPGRADE_PRICE;
        int free = -1;
        boolean held = false;
        for (int i = 0; i < Math.min(p.skills.length, p.level / LEVELS_PER_SLOT); i++) {
            if (p.skills[i] == 0) {
                free = free < 0 ? i : free;
            } else if (p.skills[i] == p.shopSkills[offer] && p.skillLevels[i] == p.shopLevels[offer]) {
                held = true;
            }
        }
        int result = p.gold < price ? TEXT_NO_GOLD : free < 0 || held ? TEXT_NO_SLOT : 0;
        if (result == 0) {
            p.gold -= price;
            p.skills[free] = p.shopSkills[offer];
            p.skillLevels[free] = p.shopLevels[offer];
        }
        s.send(REPLY | BUY_UPGRADE, new Out().i32(result));
    }

    // p's exp grew: each full expNext(level) of it is a level up with POINTS_PER_LEVEL free points; then 0x8422 tells p
    void levelUp(Player p) throws IOException {
        while (p.exp >= expNext(p.level)) {
            p.exp -= expNext(p.level);
            p.level++;
            p.freePoints += POINTS_PER_LEVEL;
        }
        if (p.session != null) {
            p.session.send(PROGRESS, new Out().i32(p.exp).i32(expNext(p.level)).i16(p.level).i16(p.freePoints).i32(p.gold));
        }
    }

    // ---- the NPCs' tasks (table 8, listed by an NPC's table-3 taskIdText) and shops (table 3 shop = 1) ----
    // 0x0150 {i32 task}: p takes the task; the monsters beaten before do not count -> 0x8150 {i32 0, i32 task};
    // {i32 780} while six are held, {i32 781} for one held or done already, or above p's level
    void takeTask(Session s, In in) throws IOException {
        Player p = s.player;
        int id = in.i32();
        Map<String, String> r = record(8, id);
        int text = p.tasks.size() >= TASKS_MAX ? TEXT_TASKS_FULL
                : r.isEmpty() || p.tasks.containsKey(id) || p.tasksDone.contains(id) || p.level < num(r, "minLevel") ? TEXT_NO_TASK : 0;
        if (text != 0) {
            s.send(REPLY | TASK_TAKE, new Out().i32(text));
            return;
        }
        int[] from = new int[3];
        for (int k = 0; k < 3; k++) {
            Integer beaten = p.kills.get(num(r, "objective" + (k + 1) + "TargetId"));
            from[k] = beaten == null ? 0 : beaten;
        }
        p.tasks.put(id, from);
        s.send(REPLY | TASK_TAKE, new Out().i32(0).i32(id));
    }

    // 0x0151 {i32 task}: p hands a task in, every objective reached: the stack items it asks for leave the bag (the
    // lowest slots first, as Inventory.consumeAmount takes them), its reward is paid (goldReward gold, expReward exp)
    // -> 0x8151 {i32 0, i32 task, i32 gold}, then 0x8422; {i32 782} when it is not finished
    void handInTask(Session s, In in) throws IOException {
        Player p = s.player;
        int id = in.i32();
        Map<String, String> r = record(8, id);
        boolean finished = p.tasks.containsKey(id);
        for (int k = 0; finished && k < num(r, "objectiveCount"); k++) {
            finished = progress(p, id, k) >= num(r, "objective" + (k + 1) + "Count");
        }
        if (!finished) {
            s.send(REPLY | TASK_HAND_IN, new Out().i32(TEXT_UNFINISHED));
            return;
        }
        for (int k = 0; k < num(r, "objectiveCount"); k++) {
            for (int left = num(r, "objective" + (k + 1) + "Count"); num(r, "objective" + (k + 1) + "Kind") == 1 && left > 0; ) {
                Item first = null;
                for (Item it : p.bag) {
                    if (it.kind == 5 && it.templateId == num(r, "objective" + (k + 1) + "TargetId") && (first == null || it.slot < first.slot)) {
                        first = it;
                    }
                }
                int n = Math.min(left, first.count);
                left -= n;
                if ((first.count -= n) == 0) {
                    p.bag.remove(first);
                }
            }
        }
        p.tasks.remove(id);
        p.tasksDone.add(id);
        p.gold += num(r, "goldReward");
        p.exp += num(r, "expReward");
        s.send(REPLY | TASK_HAND_IN, new Out().i32(0).i32(id).i32(num(r, "goldReward")));
        levelUp(p);
        sendMail(p, r.get("titleName"), r.get("captionName"), 1);   // the task giver's thanks, as a reward mail
    }

    // how far p is with objective k of a task held: the monsters of it beaten since, or the items of it in the bag
    // (kind 0 equipment, 1 stack items, 2 monsters), at most the count asked
    int progress(Player p, int id, int k) {
        Map<String, String> r = record(8, id);
        int kind = num(r, "objective" + (k + 1) + "Kind");
        int target = num(r, "objective" + (k + 1) + "TargetId");
        int n = 0;
        if (kind == 2) {
            Integer beaten = p.kills.get(target);
            n = (beaten == null ? 0 : beaten) - p.tasks.get(id)[k];
        } else {
            for (Item it : p.bag) {
                if ((it.kind == 5) == (kind == 1) && it.templateId == target) {
                    n += it.kind == 5 ? it.count : 1;
                }
            }
        }
        return Math.min(n, num(r, "objective" + (k + 1) + "Count"));
    }

    // 0x8152 the task log: QuestFlags {i16 n, n x u8: bit (id & 7) of byte id >> 3 for each task done}, QuestList
    // {u8 n, n x (i32 task, u8 m, m x i16 progress)} of the tasks held
    void sendTasks(Player p) throws IOException {
        Out o = new Out().i16(TASK_FLAG_BYTES);
        for (int b = 0; b < TASK_FLAG_BYTES; b++) {
            int bits = 0;
            for (int i = 0; i < 8; i++) {
                bits |= p.tasksDone.contains(b * 8 + i) ? 1 << i : 0;
            }
            o.u8(bits);
        }
        o.u8(p.tasks.size());
        for (int id : p.tasks.keySet()) {
            int n = num(record(8, id), "objectiveCount");
            o.i32(id).u8(n);
            for (int k = 0; k < n; k++) {
                o.i16(progress(p, id, k));
            }
        }
        p.session.send(TASK_LOG, o);
    }

    // 0x8153 the maps, where their doors lead, and the level each asks (GameUtil.loadNodeGraph: the way the task arrow
    // shows across maps)
    void sendMapGraph(Player p) throws IOException {
        int maps = 0;
        while (!record(6, maps + 1).isEmpty()) {
            maps++;
        }
        Out o = new Out().i16(maps).i16(maps);
        for (int m = 1; m <= maps; m++) {
            List<Integer> to = new ArrayList<Integer>();
            for (int[] d : DOORS) {
                if (d[1] == m) {
                    to.add(target(d));
                }
            }
            o.i16(m).u8(to.size());
            for (int t : to) {
                o.i16(t);
            }
            o.i16(mapLevel(m));
        }
        p.session.send(MAP_GRAPH, o);
    }

    // the items an NPC with a shop sells: the table-7 items that have a value (defBonus)
    static List<Integer> goods(int npc) {
        List<Integer> goods = new ArrayList<Integer>();
        for (int id = 1; num(record(3, npc), "shop") == 1 && !record(7, id).isEmpty(); id++) {
            if (num(record(7, id), "defBonus") > 0) {
                goods.add(id);
            }
        }
        return goods;
    }

    // most of a table-7 item one bag slot holds (ItemStack: its stackLimit, else the character's stack size)
    static int stackMax(Player p, int id) {
        int range = num(record(7, id), "stackLimit");
        return range > 0 ? range : p.stackMax;
    }

    // 0x0630 {i32 npc} -> 0x8630 {u8 n, n x (i32 item, i16 most bought at once (a full stack), i16 kind 5, u8 flags 0,
    // i32 price (its value), u8 state 0)}: the NPC's goods
    void shopGoods(Session s, In in) throws IOException {
        List<Integer> goods = goods(in.i32());
        Out o = new Out().u8(goods.size());
        for (int id : goods) {
            o.i32(id).i16(stackMax(s.player, id)).i16(5).u8(0).i32(num(record(7, id), "defBonus")).u8(0);
        }
        s.send(REPLY | SHOP_GOODS, o);
    }

    // 0x0631 {i32 npc, i32 item, i16 count}: p buys count of an item the NPC sells, if p's gold is enough; they go onto
    // p's stacks of that item, then into free slots, and what fits is paid -> 0x8631 {i32 0, i32 gold paid}, the bag
    // (0x812C), and the task log to a character with tasks; {i32 760} when the gold is short, {i32 27} for what the
    // NPC does not sell
    void shopBuy(Session s, In in) throws IOException {
        Player p = s.player;
        int npc = in.i32();
        int id = in.i32();
        int count = in.i16();
        int price = num(record(7, id), "defBonus");
        if (!goods(npc).contains(id) || count <= 0 || price * count > p.gold) {
            s.send(REPLY | SHOP_BUY, new Out().i32(price * count > p.gold ? TEXT_NO_GOLD : TEXT_CANNOT_USE));
            return;
        }
        int max = stackMax(p, id);
        int placed = 0;
        for (int slot = 0; slot < BAG_SLOTS[0] && placed < count; slot++) {
            Item it = item(p, 0, slot);
            if (it != null && it.kind == 5 && it.templateId == id && it.count < max) {
                int n = Math.min(count - placed, max - it.count);
                it.count += n;
                placed += n;
            }
        }
        while (placed < count && freeSlot(p, 0) >= 0) {
            Item it = newItem(7, id, Math.min(count - placed, max));
            it.slot = freeSlot(p, 0);
            p.bag.add(it);
            placed += it.count;
        }
        p.gold -= price * placed;
        s.send(REPLY | SHOP_BUY, new Out().i32(0).i32(price * placed));
        sendBag(p);
        if (!p.tasks.isEmpty()) {
            sendTasks(p);
        }
    }

    // 0x0632 {u8 slot, i16 count}: p sells count of the bag item in that slot, each at the client's price of it
    // (ItemStack.getScore: its value, a tenth of it when flagsByte is 0; EquipmentItem.getSellPrice)
    // -> 0x8632 {i32 0, u8 slot, i16 count, i32 gold}, and the task log to a character with tasks; {i32 27} no item
    void shopSell(Session s, In in) throws IOException {
        Player p = s.player;
        int slot = in.u8();
        Item it = item(p, 0, slot);
        int count = Math.min(in.i16(), it == null ? 0 : it.kind == 5 ? it.count : 1);
        if (count <= 0) {
            s.send(REPLY | SHOP_SELL, new Out().i32(TEXT_CANNOT_USE));
            return;
        }
        int price;
        if (it.kind == 5) {
            Map<String, String> r = record(7, it.templateId);
            price = num(r, "flagsByte") == 0 ? num(r, "defBonus") / 10 : num(r, "defBonus");
        } else {
            int base = 0;
            for (int i = 0; i < it.statIndex.length; i++) {
                base = it.statIndex[i] == 8 ? (short) it.statValue[i] : base;
            }
            int ranged = ",2,3,4,9,".indexOf("," + num(record(4, it.templateId), "colCount") + ",");
            int rate = it.kind == 6 ? (ranged < 0 ? 6 : 4) : it.kind == 7 ? 7 : it.kind == 8 ? 5 : 4;
            price = base + (p.baseTime - it.reqLevel) * rate + (base >> 3);
        }
        if (it.kind != 5 || (it.count -= count) == 0) {
            p.bag.remove(it);
        }
        p.gold += price * count;
        s.send(REPLY | SHOP_SELL, new Out().i32(0).u8(slot).i16(count).i32(price * count));
        if (!p.tasks.isEmpty()) {
            sendTasks(p);
        }
    }

    // ---- state helpers ----
    boolean nameTaken(String name) {
        for (Player p : players.values()) {
            if (p.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    Player newCharacter(String name, int sex, String title) {
        Player p = new Player(nextCharacterId++, name, sex, title);
        p.playSeconds = startPlaySeconds;
        if (startCardSeconds > 0) {
            p.cardEnd = System.currentTimeMillis() + startCardSeconds * 1000L;
        }
        players.put(p.id, p);
        for (int[] k : START_ITEMS) {
            Item it = newItem(k[0], k[1], k[2]);
            it.slot = freeSlot(p, 0);
            p.bag.add(it);
        }
        return p;
    }

    /** The monster slot states of a map (slot -> removed); battles change them. */
    Map<Integer, Boolean> monsters(int mapId) {
        Map<Integer, Boolean> m = monsterSlots.get(mapId);
        if (m == null) {
            m = new TreeMap<Integer, Boolean>();
            for (int[] spawns : MAP_MONSTERS) {
                for (int i = 1; spawns[0] == mapId && i < spawns.length; i++) {
                    m.put(spawns[i], false);
                }
            }
            monsterSlots.put(mapId, m);
        }
        return m;
    }

    /** Gives a table (blob: i32 count, count x (i32 recordId, record)) that clients below version get. */
    public synchronized void putTable(int id, int version, byte[] blob) {
        tables.put(id, new Table(id, version, blob));
    }

    /** Gives a resource file that clients whose resource version is below version download. */
    public synchronized void putResource(int id, String name, int version, byte[] data) {
        resources.put(id, new Resource(id, name, version, data));
    }

    // offers the files of a folder, each named <name>.<version>.<ext>: t<n>.<version>.tb is table n in the form res/
    // holds it (build_res.py), any other the resource <name>.<ext> (a file of res/ the client then reads instead)
    void offer(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("no folder " + folder);
        }
        Arrays.sort(files);
        for (File f : files) {
            Matcher m = Pattern.compile("(.+)\\.(\\d+)(\\.[^.]+)").matcher(f.getName());
            if (!m.matches()) {
                log("not offered, no version in its name: " + f);
                continue;
            }
            String name = m.group(1) + m.group(3);
            int version = Integer.parseInt(m.group(2));
            byte[] data = Files.readAllBytes(f.toPath());
            if (name.matches("t\\d+\\.tb")) {
                putTable(Integer.parseInt(m.group(1).substring(1)), version, tableBlob(data));
            } else {
                putResource(resources.size() + 1, name, version, data);
            }
            log("offers " + name + ", version " + version);
        }
    }

    // a table file as res/ holds it (RecordTable): i32 n, i32 table, i32 version, i32 0, n x i32 offset of record i
    // from the end of its own entry (-1 none), the records in id order -> the blob of an update (putTable)
    static byte[] tableBlob(byte[] file) {
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        List<Integer> starts = new ArrayList<Integer>();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < b.getInt(0); i++) {
            if (b.getInt(16 + 4 * i) != -1) {
                ids.add(i);
                starts.add(20 + 4 * i + b.getInt(16 + 4 * i));
            }
        }
        starts.add(file.length);
        Out o = new Out().i32(ids.size());
        for (int k = 0; k < ids.size(); k++) {
            o.i32(ids.get(k)).bytes(file, starts.get(k), starts.get(k + 1) - starts.get(k));
        }
        return o.toByteArray();
    }

    // the session ends or another session takes the character
    void leave(Player p, Session s) {
        if (p.session != s) {
            return;
        }
        p.playSeconds += (int) ((System.currentTimeMillis() - p.loginTime) / 1000);
        if (p.inWorld && p.squad != null) {
            try {
                relay(p, CMD_LEAVE);
            } catch (IOException ex) {
                log("leave of " + p.name + ": " + ex);
            }
        }
        if (p.battle != null) {
            try {
                quitBattle(p);
            } catch (IOException ex) {
                log("leave of " + p.name + ": " + ex);
            }
        }
        p.session = null;
        p.inWorld = false;
    }

    // ---- payload writers, in the order the client reads ----
    // ActorData (Actor(DataInputStream): id, readNames, readState, readFrom)
    static void writeActor(Out o, Player p) {
        o.i32(p.id);
        o.str(p.name);
        o.str("");
        o.str(p.title);
        o.u8(p.grade);
        o.i16(p.level);
        o.u8(p.sex);
        writeAppearance(o, p);
    }

    // Appearance (Actor.readFrom); its level replaces the one of readNames
    static void writeAppearance(Out o, Player p) {
        o.i16(p.body);
        o.i16(p.hair);
        o.i16(p.face);
        o.i16(p.rank);
        o.i16(p.slot);
        o.i16(p.level);
        o.i16(p.badge);
        o.u8(p.stunned);
        o.u8(p.lookVersion);
    }

    // PlayerBlock (PlayerState.loadState, loadShop)
    static void writePlayerBlock(Out o, Player p) {
        o.i16(p.hair);             // strength -> Actor.hairStyle
        o.i16(p.face);             // agility -> Actor.faceStyle
        o.i16(p.rank);             // defense: rank shown with no armour
        o.i16(p.slot);             // dexterity: slot shown with no armour
        o.i32(p.exp);              // exp (the experience gauge)
        o.i32(expNext(p.level));   // levelExp (its full mark)
        o.i16(p.vitality);
        o.i16(p.strength);
        o.i16(p.endurance);
        o.i16(p.freePoints);
        o.i16(0);
        o.i16(0);
        o.i16(p.mapId);            // mapId -> the map loaded
        o.i32(p.baseTime = (int) (System.currentTimeMillis() / 1000)); // GameUtil.baseTime
        o.i16(p.x);                // startX -> posX
        o.i16(p.y);                // startY -> posY
        o.i32(p.gold);
        o.i32(p.supplies);
        o.i32(p.speedStat);
        o.i32(Math.min(p.hp, hpMax(p)));   // hp: current hp
        o.i16(p.stackMax);         // stackLimit
        o.i32(p.wins);
        o.i32(p.losses);
        o.i32(p.draws);
        o.i32(0);
        o.i16(p.shield);
        int card = cardSeconds(p);
        o.u8(card > 0 ? 1 : 0);
        if (card > 0) {
            o.i32(card);
        }
        o.i16(p.energyMax);
        o.i16(p.energyReserve);
        o.i16(p.energy);
        o.i16(p.recoverable);
        o.i32(onlineSeconds(p));   // main timer, seconds
        o.u8(p.extraFlag);
        for (int i = 0; i < 6; i++) {
            o.u8(p.dataBytes[i]);
        }
        o.u8(p.equipped.size());   // container 2
        for (Item it : p.equipped) {
            it.write(o);
        }
        o.i32(p.shopCooldown);     // loadShop
        for (int i = 0; i < 6; i++) {
            o.i32(p.shopSkills[i]);
            o.u8(p.shopLevels[i]);
        }
        for (int i = 0; i < 10; i++) { // learnt skills
            o.i32(p.skills[i]);
            if (p.skills[i] != 0) {
                o.u8(p.skillLevels[i]);
            }
        }
    }

    // the online seconds of the character, this session's included
    static int onlineSeconds(Player p) {
        return p.playSeconds + (int) ((System.currentTimeMillis() - p.loginTime) / 1000);
    }

    // the seconds the timed card has left, rounded up; 0: none
    static int cardSeconds(Player p) {
        long left = p.cardEnd - System.currentTimeMillis();
        return p.cardEnd == 0 || left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    // the client's hp cap (PlayerState.recalculateStats: stat 11 with lifeBonus; BattleUnit.readBattleStats maxHp)
    static int hpMax(Player p) {
        int[] stats = stats(p);
        return stats[11] + 192 + (p.vitality + stats[17] << 1) + p.level * 8;
    }

    static int expNext(int level) {
        return level * 100;
    }

    // ---- records ----
    static final class Account {
        final String name;
        final String password;
        Player character;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    static final class Player {
        final int id;
        String name;
        String title;
        int sex;                   // 0 boy, 1 girl (ActorData side)
        int grade;
        int level = START_LEVEL;
        int exp;
        int body = LOOK_BODY;      // Appearance: unitType, hairStyle, faceStyle, rank, slot, pkLevel, stunned, lookVersion
        int hair = -1;
        int face = -1;
        int rank;
        int slot;
        int badge;
        int stunned;
        int lookVersion;
        int strength;
        int endurance;
        int vitality;
        int freePoints;
        int mapId = START_MAP;
        int x = START_X;
        int y = START_Y;
        int gold = START_GOLD;
        int supplies = START_SUPPLIES;
        int speedStat;
        int hp;
        int stackMax = START_STACK_MAX;
        int wins;
        int losses;
        int draws;
        int shield;
        long cardEnd;              // when the timed card (item effect 63) runs out, ms; 0 = none
        int energyMax = ENERGY_MAX;
        int energyReserve;
        int energy = START_ENERGY;
        int recoverable;
        int playSeconds;
        final boolean[] tiersPaid = new boolean[TIER_ENDS.length];
        int staminaMarks;          // the 10-minute marks of online time paid
        final Set<String> usedCodes = new LinkedHashSet<String>();
        int extraFlag;
        final int[] dataBytes = new int[6];
        final List<Item> equipped = new ArrayList<Item>();
        final List<Item> bag = new ArrayList<Item>();
        final List<Item> storage = new ArrayList<Item>();
        int shopCooldown = SKILL_SHOP_COOLDOWN;
        final int[] shopSkills = new int[6];
        final int[] shopLevels = new int[6];
        final int[] skills = new int[10];
        final int[] skillLevels = new int[10];
        Squad squad;
        final Set<Integer> invites = new HashSet<Integer>();       // who invited this player (261), until it answers
        final Set<Integer> applications = new HashSet<Integer>();  // who asked to join this leader (263), until answered
        final Set<Integer> challenges = new HashSet<Integer>();    // who challenged this player (276), until answered
        Battle battle;             // the battle fought, null in the world
        int bx;                    // its place (px) and hp in that battle
        int by;
        int battleHp;
        final Map<Integer, Integer> kills = new HashMap<Integer, Integer>(); // enemy template -> monsters of it beaten
        final Map<Integer, int[]> tasks = new TreeMap<Integer, int[]>(); // tasks held -> kills of each objective's
                                                                         // monster when taken
        final Set<Integer> tasksDone = new LinkedHashSet<Integer>();
        int baseTime;              // GameUtil.baseTime as last sent (EquipmentItem.getSellPrice)
        Session session;           // null when offline
        boolean inWorld;
        long loginTime;
        final List<Out> mail = new ArrayList<Out>();   // mail not yet delivered

        Player(int id, String name, int sex, String title) {
            this.id = id;
            this.name = name;
            this.sex = sex;
            this.title = title;
            rank = LOOK_RANK[sex];
            slot = LOOK_SLOT[sex];
            hp = hpMax(this);
            for (int i = 0; i < 6; i++) {
                shopSkills[i] = SKILL_SHOP[i];
            }
        }
    }

    // a leader and followers; a character is its own squad until it joins a team
    static final class Squad {
        Player leader;
        final List<Player> members = new ArrayList<Player>();

        Squad(Player leader) {
            this.leader = leader;
            members.add(leader);
        }
    }

    // Item (Inventory.readItem): u8 kind, u8 slot, u8 flags, i32 timeLimit (-1 none), then by kind:
    // 0-3, 6-8 EquipBody (EquipmentItem.readFrom), 5 StackBody (ItemStack.readFrom)
    static final class Item {
        int kind;
        int slot;
        int flags;
        int timeLimit = -1;
        long expires;              // when its time runs out (ms), 0: never; written as the seconds left
        int templateId;            // table 4 (equipment) or table 7 (stackable item)
        int instanceId;
        int count;                 // StackBody
        int reqLevel;
        int[] statIndex = new int[0];
        int[] statValue = new int[0];
        int grade;
        int reqVitality;
        int reqStr;
        int reqEndurance;
        int maxDurability;
        int durability;
        int sizeClass;             // kinds 6-8
        int rarity;
        int size;

        void write(Out o) {
            o.u8(kind);
            o.u8(slot);
            o.u8(flags);
            o.i32(expires == 0 ? timeLimit : (int) Math.max(0, (expires - System.currentTimeMillis() + 999) / 1000));
            writeBody(o);
        }

        // StackBody (ItemStack.readFrom) or EquipBody (EquipmentItem.readFrom)
        void writeBody(Out o) {
            if (kind == 5) {
                o.i32(templateId);
                o.i32(count);
                return;
            }
            o.i32(templateId);
            o.i32(instanceId);
            o.i16(reqLevel);
            o.u8(statIndex.length);
            for (int i = 0; i < statIndex.length; i++) {
                o.u8(statIndex[i]);
                o.i16(statValue[i]);
            }
            o.u8(grade);
            o.i16(reqVitality);
            o.i16(reqStr);
            o.i16(reqEndurance);
            o.i16(maxDurability);
            o.i16(durability);
            if (kind >= 6) {
                o.u8(sizeClass);
                o.u8(rarity);
                o.u8(size);
            }
        }
    }

    // a battle against monsters: team A the squad that met them, team C the monsters; each round's walks, actions
    // and reports are gathered from every fighter before the answer goes out
    static final class Battle {
        final int mapId;           // the world map it began on, and the slot its monster left
        final int slot;
        final Random random;
        final int seed;
        int turn;
        final List<Player> players = new ArrayList<Player>();
        final List<Foe> foes = new ArrayList<Foe>();
        final Map<Player, int[]> paths = new HashMap<Player, int[]>();
        final Map<Player, int[]> actions = new HashMap<Player, int[]>();
        final Set<Player> reports = new HashSet<Player>();
        final Set<Player> sideB = new HashSet<Player>();   // a duel's team B, the rest of players team A
        int arenaBonus;            // a duel in the arena: its bonus (0: not the arena)

        Battle(int mapId, int slot, Random random) {
            this.mapId = mapId;
            this.slot = slot;
            this.random = random;
            seed = random.nextInt() & 0x7fffffff;
        }
    }

    // a monster of a battle: its enemy template (table 1), level, place (px) and the hp the clients report
    static final class Foe {
        final int template;
        final int level;
        int x;
        int y;
        int hp = 1;
        int spread;                // this round's error of its aim

        Foe(int template, int level, int x, int y) {
            this.template = template;
            this.level = level;
            this.x = x;
            this.y = y;
        }
    }

    static final class Table {
        final int id;
        final int version;
        final byte[] blob;

        Table(int id, int version, byte[] blob) {
            this.id = id;
            this.version = version;
            this.blob = blob;
        }
    }

    static final class Resource {
        final int id;
        final String name;
        final int version;
        final byte[] data;

        Resource(int id, String name, int version, byte[] data) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.data = data;
        }
    }

    // ---- payload reading and writing (little-endian) ----
    public static final class In {
        private final byte[] bytes;
        private int pos;
        private final int end;

        In(byte[] bytes, int pos, int end) {
            this.bytes = bytes;
            this.pos = pos;
            this.end = end;
        }

        private void need(int n) throws EOFException {
            if (pos + n > end) {
                throw new EOFException("payload too short");
            }
        }

        public int u8() throws EOFException {
            need(1);
            return bytes[pos++] & 0xff;
        }

        public int i8() throws EOFException {
            need(1);
            return bytes[pos++];
        }

        public int i16() throws EOFException {
            need(2);
            int v = (short) ((bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8);
            pos += 2;
            return v;
        }

        public int i32() throws EOFException {
            need(4);
            int v = (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16 | (bytes[pos + 3] & 0xff) << 24;
            pos += 4;
            return v;
        }

        public String str() throws EOFException {
            int len = i16();
            if (len <= 0) {
                return "";
            }
            need(len);
            String s = new String(bytes, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        public int remaining() {
            return end - pos;
        }

        public byte[] rest() {
            byte[] r = new byte[end - pos];
            System.arraycopy(bytes, pos, r, 0, r.length);
            pos = end;
            return r;
        }
    }

    public static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public Out u8(int v) {
            buf.write(v);
            return this;
        }

        public Out i16(int v) {
            buf.write(v);
            buf.write(v >> 8);
            return this;
        }

        public Out i32(int v) {
            buf.write(v);
            buf.write(v >> 8);
            buf.write(v >> 16);
            buf.write(v >> 24);
            return this;
        }

        public Out str(String s) {
            if (s == null || s.length() == 0) {
                return i16(0);
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            i16(bytes.length);
            buf.write(bytes, 0, bytes.length);
            return this;
        }

        public Out bytes(byte[] b, int off, int len) {
            buf.write(b, off, len);
            return this;
        }

        public byte[] toByteArray() {
            return buf.toByteArray();
        }
    }

    // ---- one client connection ----
    public final class Session implements Runnable {
        final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private volatile boolean closed;
        Player player;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                in.readFully(new byte[2]);   // the client id
                send(READY, new Out());
                int w0 = in.readInt();
                int w1 = in.readInt();
                int w2 = in.readInt();
                int w3 = in.readInt();
                if ((w0 ^ w2) != (w1 ^ w3)) {
                    log("bad handshake from " + socket.getRemoteSocketAddress());
                    return;
                }
                while (!closed) {
                    int len = (in.readUnsignedByte()) | (in.readUnsignedByte() << 8);
                    if (len < 4) {
                        log("bad frame length " + len);
                        return;
                    }
                    byte[] body = new byte[len - 2];
                    in.readFully(body);
                    int id = (body[0] & 0xff) | (body[1] & 0xff) << 8;
                    dispatch(this, id, new In(body, 2, body.length));
                }
            } catch (IOException ex) {
                if (!closed && running) {
                    log("connection ended: " + ex);
                }
            } finally {
                close();
            }
        }

        /** Sends one frame: u16 length (counting itself), u16 id, payload. */
        public void send(int id, Out payload) throws IOException {
            byte[] p = payload.toByteArray();
            int len = 4 + p.length;
            if (len > MAX_FRAME) {
                throw new IOException("frame " + Integer.toHexString(id) + " too long: " + len);
            }
            synchronized (this) {
                if (closed) {
                    return;
                }
                out.write(len);
                out.write(len >> 8);
                out.write(id);
                out.write(id >> 8);
                out.write(p);
                out.flush();
            }
        }

        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                socket.close();
            } catch (IOException ex) {
            }
            synchronized (GameServer.this) {
                if (player != null) {
                    leave(player, this);
                }
                sessions.remove(this);
            }
        }
    }

    void dispatch(Session s, int id, In in) {
        synchronized (this) {
            Handler h = handlers.get(id);
            if (h == null) {
                log("unhandled message " + id + " (" + in.remaining() + " bytes)");
                return;
            }
            try {
                h.handle(s, in);
            } catch (IOException ex) {
                log("message " + id + ": " + ex);
            } catch (RuntimeException ex) {
                log("message " + id + " failed: " + ex);
                ex.printStackTrace();
            }
        }
    }

    // ---- life cycle ----
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        acceptThread = new Thread(() -> {
            while (running) {
                try {
                    Socket c = serverSocket.accept();
                    Session s = new Session(c);
                    synchronized (GameServer.this) {
                        sessions.add(s);
                    }
                    Thread t = new Thread(s, "GameServer-client-" + c.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException ex) {
                    if (running) {
                        log("accept failed: " + ex);
                    }
                }
            }
        }, "GameServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on " + serverSocket.getInetAddress().getHostAddress() + ":" + getPort());
    }

    public int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
        }
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<Session>(sessions);
        }
        for (Session s : open) {
            s.close();
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void log(String line) {
        System.out.println("[GameServer] " + line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        final GameServer server = new GameServer(port);
        if (args.length > 1) {
            server.offer(new File(args[1]));
        }
        if (System.getenv("ARENA") != null) {
            server.arenaBonus = Integer.parseInt(System.getenv("ARENA"));
        }
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.acceptThread.join();
    }
}
