/*
 * GameServer: a plain STAND-IN for the game's server, which cannot be had. It is not a rebuild of that
 * server. It speaks the client's wire format (NetworkClient, Network) and answers the messages the
 * client's jobs need, each from the request's content and from state kept in memory (accounts,
 * characters, positions, squads, monster slots, the tables and resources it holds). Nothing is saved
 * and no answer is canned. Each job's issue adds the messages it needs to the handler table below.
 *
 * Run:   java -cp <classes> GameServer [port]      (default port 7777; the client's MIDlet property
 *        Server-Address then reads socket://localhost:<port>)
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GameServer {

    // ---- start values of a new character (map and position: the world map w1.map of res/) ----
    static final int START_MAP = 1;
    static final int START_X = 120;          // px
    static final int START_Y = 479;          // px, the feet: bottom of tile row 29, above the ground rows 30-31
    static final int START_LEVEL = 1;
    static final int START_GOLD = 1000;
    static final int START_SUPPLIES = 0;
    static final int START_STACK_MAX = 99;   // largest stack of an item (PlayerState.morale)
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
    static final int REPLY = 0x8000;
    static final int PLAYER_BLOCK = 0x8101;  // the character's full state (WorldScreen 33025)
    static final int WORLD_STATE = 0x8102;   // the map's other squads and monster slots (WorldScreen 33026)

    // string ids (table 15) sent as results
    static final int TEXT_NO_CHARACTER = 63;
    static final int TEXT_BAD_LOGIN = 64;
    static final int TEXT_ACCOUNT_TAKEN = 65;
    static final int TEXT_REGISTERED = 66;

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

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;

    public GameServer(int port) {
        requestedPort = port;
        registerHandlers();
    }

    // ---- the handler table: later job issues add their messages here ----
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
        on(MAP_READY, (s, in) -> { });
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
        s.account = a;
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
        sendWorld(p);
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
            p.motion = motion;
            p.x = x;
            p.y = y;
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
        players.put(p.id, p);
        return p;
    }

    /** The monster slot states of a map (slot -> removed); battle issues change them. */
    Map<Integer, Boolean> monsters(int mapId) {
        Map<Integer, Boolean> m = monsterSlots.get(mapId);
        if (m == null) {
            m = new TreeMap<Integer, Boolean>();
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

    // the session ends or another session takes the character
    void leave(Player p, Session s) {
        if (p.session != s) {
            return;
        }
        p.playSeconds += (int) ((System.currentTimeMillis() - p.loginTime) / 1000);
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
        o.i16(p.hair);             // strength -> Actor.target
        o.i16(p.face);             // agility -> Actor.mode
        o.i16(p.rank);             // defense: rank shown with no armour
        o.i16(p.slot);             // dexterity: slot shown with no armour
        o.i32(p.exp);              // maxHp (the experience gauge)
        o.i32(expNext(p.level));   // level (its full mark)
        o.i16(p.attrC);
        o.i16(p.attrA);
        o.i16(p.attrB);
        o.i16(p.freePoints);
        o.i16(0);
        o.i16(0);
        o.i16(p.mapId);            // weight -> the map loaded
        o.i32((int) (System.currentTimeMillis() / 1000)); // GameUtil.baseTime
        o.i16(p.x);                // vitality -> posX
        o.i16(p.y);                // luck -> posY
        o.i32(p.gold);
        o.i32(p.supplies);
        o.i32(p.speedStat);
        o.i32(Math.min(p.hp, hpMax(p)));   // mood: current hp
        o.i16(p.stackMax);         // morale
        o.i32(p.wins);
        o.i32(p.losses);
        o.i32(p.draws);
        o.i32(0);
        o.i16(p.shield);
        o.u8(p.extraTimer > 0 ? 1 : 0);
        if (p.extraTimer > 0) {
            o.i32(p.extraTimer);
        }
        o.i16(p.energyMax);
        o.i16(p.energyReserve);
        o.i16(p.energy);
        o.i16(p.recoverable);
        o.i32(p.playSeconds + (int) ((System.currentTimeMillis() - p.loginTime) / 1000)); // main timer, seconds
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

    // the client's hp cap (PlayerState.recalculateStats, fatigueCap without equipment)
    static int hpMax(Player p) {
        return 192 + (p.attrC << 1) + p.level * 8;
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
        int body = LOOK_BODY;      // Appearance: unitType, target, mode, rank, slot, hpBar, stunned, version
        int hair = -1;
        int face = -1;
        int rank;
        int slot;
        int badge;
        int stunned;
        int lookVersion;
        int attrA;
        int attrB;
        int attrC;
        int freePoints;
        int mapId = START_MAP;
        int x = START_X;
        int y = START_Y;
        int motion;
        int gold = START_GOLD;
        int supplies = START_SUPPLIES;
        int speedStat;
        int hp;
        int stackMax = START_STACK_MAX;
        int wins;
        int losses;
        int draws;
        int shield;
        int extraTimer;            // seconds, 0 = none
        int energyMax = ENERGY_MAX;
        int energyReserve;
        int energy = START_ENERGY;
        int recoverable;
        int playSeconds;
        int extraFlag;
        final int[] dataBytes = new int[6];
        final List<Item> equipped = new ArrayList<Item>();
        int shopCooldown = SKILL_SHOP_COOLDOWN;
        final int[] shopSkills = new int[6];
        final int[] shopLevels = new int[6];
        final int[] skills = new int[10];
        final int[] skillLevels = new int[10];
        Squad squad;
        Session session;           // null when offline
        boolean inWorld;
        long loginTime;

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

    // a leader and followers; a character is its own squad until a team issue joins them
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
        int templateId;            // table 4 (equipment) or table 7 (stackable item)
        int instanceId;
        int count;                 // StackBody
        int reqLevel;
        int[] statIndex = new int[0];
        int[] statValue = new int[0];
        int grade;
        int reqInt;
        int reqStr;
        int reqDex;
        int maxDurability;
        int durability;
        int sizeClass;             // kinds 6-8
        int rarity;
        int size;

        void write(Out o) {
            o.u8(kind);
            o.u8(slot);
            o.u8(flags);
            o.i32(timeLimit);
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
            o.i16(reqInt);
            o.i16(reqStr);
            o.i16(reqDex);
            o.i16(maxDurability);
            o.i16(durability);
            if (kind >= 6) {
                o.u8(sizeClass);
                o.u8(rarity);
                o.u8(size);
            }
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
        private final byte[] b;
        private int pos;
        private final int end;

        In(byte[] b, int pos, int end) {
            this.b = b;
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
            return b[pos++] & 0xff;
        }

        public int i8() throws EOFException {
            need(1);
            return b[pos++];
        }

        public int i16() throws EOFException {
            need(2);
            int v = (short) ((b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8);
            pos += 2;
            return v;
        }

        public int i32() throws EOFException {
            need(4);
            int v = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
            pos += 4;
            return v;
        }

        public String str() throws EOFException {
            int len = i16();
            if (len <= 0) {
                return "";
            }
            need(len);
            String s = new String(b, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        public int remaining() {
            return end - pos;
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
        String clientTag = "";
        Account account;
        Player player;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                byte[] tag = new byte[2];
                in.readFully(tag);
                clientTag = new String(tag, StandardCharsets.ISO_8859_1);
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
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.acceptThread.join();
    }
}
