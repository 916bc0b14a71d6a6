import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for tests: a plain protocol client of the stand-in server (GameHarness.server), no game code.
 * Connects (2 id bytes, frame 5, 16-byte handshake with w0^w2 == w1^w3), then LE frames both ways:
 * u16 length (counts itself), u16 id, payload. Every frame received is kept until a waitFor takes it.
 * Payloads: build with GameServer.Out, read with in(bytes) (GameServer.In).
 *
 *   Bot bob = Bot.enter("bob", "pw", "Bob");          // register, log in with a new character, enter the world
 *   bob.send(259, new GameServer.Out().u8(1).i16(x).i16(y).toByteArray());
 *   byte[] moves = bob.waitFor(0x8123);                // the next 0x8123 it got
 */
public final class Bot {
  /**
   * the default wait in ms for waitFor.
   */
  public static final long WAIT = 10000;

  public int id;                      // the character's id, after login
  private final Socket socket;
  private final DataOutputStream out;
  private final List<byte[]> inbox = new ArrayList<byte[]>();   // each: u16 id LE, payload

  public Bot() throws IOException {
    this(GameHarness.server.getPort());
  }

  public Bot(int port) throws IOException {
    socket = new Socket(InetAddress.getLoopbackAddress(), port);
    socket.setTcpNoDelay(true);
    out = new DataOutputStream(socket.getOutputStream());
    // the two id bytes sent before anything else.
    out.write(new byte[] {'0', '1'});
    final DataInputStream in = new DataInputStream(socket.getInputStream());
    Thread reader = new Thread("Bot-reader") {
      public void run() {
        try {
          while (true) {
            // the length is little-endian and counts its own two bytes, so the body (id and
            // payload) is len - 2.
            int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] body = new byte[len - 2];
            in.readFully(body);
            synchronized (inbox) {
              inbox.add(body);
              inbox.notifyAll();
            }
          }
        } catch (IOException ex) {
          // closed
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    // the handshake is sent only after READY.
    waitFor(GameServer.READY);
    int r1 = (int) (Math.random() * Integer.MAX_VALUE);
    int r2 = (int) (Math.random() * Integer.MAX_VALUE);
    // w0 ^ w2 = (r1 ^ 0x5a5a) ^ r1 = 0x5a5a, and likewise w1 ^ w3, so both sides match. writeInt
    // is big-endian, unlike the frames.
    out.writeInt(r1 ^ 0x5a5a);
    out.writeInt(r2 ^ 0x5a5a);
    out.writeInt(r1);
    out.writeInt(r2);
    out.flush();
  }

  // registers the account (90), logs in making the character (80) and enters the world (257)
  public static Bot enter(String account, String password, String character) throws IOException {
    Bot b = new Bot();
    b.request(GameServer.REGISTER, new GameServer.Out().str(account).str(password).toByteArray());
    b.login(account, password, character);
    b.enterWorld();
    return b;
  }

  // 80 -> 0x8050 {i32 0, ActorData}: sets id
  public void login(String account, String password, String character) throws IOException {
    GameServer.In r = in(request(GameServer.LOGIN, new GameServer.Out().str(account).str(password).str(character).u8(0).str("")
        .toByteArray()));
    // a first i32 other than 0 is a refusal.
    if (r.i32() != 0) {
      throw new AssertionError("login refused");
    }
    id = r.i32();
  }

  // 257 -> 0x8101, 0x8102
  public void enterWorld() throws IOException {
    request(GameServer.ENTER_WORLD, new GameServer.Out().i16(0).toByteArray());
    waitFor(GameServer.WORLD_STATE);
  }

  /**
   * synchronized so frames from different threads do not interleave on the socket.
   */
  public synchronized void send(int msgId, byte[] payload) throws IOException {
    // 2 length bytes + 2 id bytes + payload; a 6-byte payload gives 10.
    int len = 4 + (payload == null ? 0 : payload.length);
    // write(int) sends only the low byte, so len then len >> 8 gives little-endian.
    out.write(len);
    out.write(len >> 8);
    out.write(msgId);
    out.write(msgId >> 8);
    if (payload != null) {
      out.write(payload);
    }
    out.flush();
  }

  // sends the request and waits for its reply (0x8000 | id); returns the reply's payload
  public byte[] request(int msgId, byte[] payload) throws IOException {
    send(msgId, payload);
    return waitFor(GameServer.REPLY | msgId);
  }

  // takes the oldest frame received with this id (waits up to WAIT ms); returns its payload
  public byte[] waitFor(int msgId) {
    return waitFor(msgId, WAIT);
  }

  public byte[] waitFor(int msgId, long millis) {
    long end = System.currentTimeMillis() + millis;
    synchronized (inbox) {
      while (true) {
        // frames are kept in arrival order; the first match is the oldest, and frames with other
        // ids stay for later calls.
        for (int i = 0; i < inbox.size(); i++) {
          byte[] body = inbox.get(i);
          if (((body[0] & 0xff) | (body[1] & 0xff) << 8) == msgId) {
            inbox.remove(i);
            byte[] payload = new byte[body.length - 2];
            System.arraycopy(body, 2, payload, 0, payload.length);
            return payload;
          }
        }
        // wait can return early when any frame arrives, so the time left is recomputed on each
        // pass.
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new AssertionError("bot " + id + ": no message 0x" + Integer.toHexString(msgId));
        }
        try {
          // waiting releases the inbox lock, so the reader thread can add frames.
          inbox.wait(left);
        } catch (InterruptedException ex) {
          throw new AssertionError("interrupted");
        }
      }
    }
  }

  // drops what was received so far
  public void clear() {
    synchronized (inbox) {
      inbox.clear();
    }
  }

  public static GameServer.In in(byte[] payload) {
    return new GameServer.In(payload, 0, payload.length);
  }

  public void close() throws IOException {
    socket.close();
  }
}
