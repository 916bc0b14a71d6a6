/*
 * Manages one socket connection to the game server through two byte-array queues. queueSend adds
 * to the outgoing queue and flushOutgoing writes it oldest first, while readPackets pulls
 * length-prefixed packets into the incoming queue, which processIncoming hands one at a time to
 * Network.handlePacket. start runs connect on a background thread, and the result is reported
 * through GameUtil.loadStep: 1 on success, 2 on failure. The address and client id come from
 * Network at construction and can be replaced with setServer. sendHandshake and sendLoginPacket
 * skip the queue and write straight to the stream, and only when connected.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkClient implements Runnable {
    private String clientId;
    private SocketConnection socket = null;
    private DataOutputStream output;
    private DataInputStream input;
    /**
     * Set true only by a successful connect, and false by disconnect or after three failed
     * attempts.
     */
    private boolean connected;
    /**
     * Public so other code can hold connect off; connect polls it every 100 ms until it clears.
     */
    public boolean connecting;
    private String address = null;
    private ResourceLoaderThread receiver;
    private Thread worker;
    /**
     * Both queues hold byte arrays and are consumed from index 0, so packets keep their arrival or
     * queue order.
     */
    private Vector outgoing;
    private Vector incoming;

    public NetworkClient() {
        this.outgoing = new Vector();
        this.incoming = new Vector();
        this.output = null;
        this.input = null;
        this.connected = false;
        this.connecting = false;
        this.receiver = null;
        this.address = Network.serverAddress;
        this.clientId = Network.clientId;
    }

    /**
     * Static wrappers give other classes access to the private read loop and the connected flag.
     */
    static boolean pollPackets(NetworkClient client) {
        return client.readPackets();
    }

    static boolean isConnected(NetworkClient client) {
        return client.connected;
    }

    public final void queueSend(byte[] buffer) {
        outgoing.addElement(buffer);
    }

    /**
     * First blocks while connecting is set, then makes up to three attempts (0, 1, 2) with no
     * pause between them. The first success opens both data streams, creates the receiver with
     * this client and sets connected. If all three attempts fail, the outgoing queue is replaced
     * by an empty one, so packets queued for this connection are not sent on a later one.
     */
    private synchronized boolean connect() {
        while (this.connecting) {
            synchronized (this) {
                try {
                    this.wait(100L);
                } catch (InterruptedException ex) {
                }
            }
        }

        int attempt = 0;

        while (attempt < 3) {
            try {
                this.socket = (SocketConnection) Connector.open(this.address, Connector.READ_WRITE, false);
                // Per the MIDP socket options, KEEPALIVE 0 turns keep-alive off, a nonzero DELAY
                // leaves small-packet batching on, and LINGER 5 lets close wait up to five seconds
                // for unsent data.
                this.socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
                this.socket.setSocketOption(SocketConnection.DELAY, 10);
                this.socket.setSocketOption(SocketConnection.LINGER, 5);
                this.input = ((InputConnection) this.socket).openDataInputStream();
                this.output = ((OutputConnection) this.socket).openDataOutputStream();
                this.receiver = new ResourceLoaderThread(this);
                this.connected = true;
                (new StringBuffer()).append("\u7b2c").append(attempt).append("\u6b21\u8fde\u63a5\u6210\u529f.\u5730\u5740:").append(this.address).toString();
                return true;
            } catch (Exception ex) {
                Throwable ex1;
                (ex1 = ex).getMessage();
                ex1.toString();
                (new StringBuffer()).append("\u7b2c").append(attempt).append("\u6b21\u8fde\u63a5\u5931\u8d25.\u5730\u5740:").append(this.address).toString();
                ex1.printStackTrace();
                ++attempt;
            }
        }

        this.outgoing = new Vector();
        this.connected = false;
        return false;
    }

    /**
     * connected is cleared first so the send paths stop touching the streams. Then the receiver is
     * stopped, and the socket and streams are closed and nulled in turn. Any exception ends the
     * sequence and is only printed.
     */
    public final void disconnect() {
        try {
            this.connected = false;
            if (this.receiver != null) {
                this.receiver.stop();
                this.receiver = null;
            }

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (this.output != null) {
                this.output.close();
                this.output = null;
            }

            (new StringBuffer()).append("\u672c\u6b21\u5ba2\u6237\u7aef\u7ecf\u5386\u6218\u6597\u6b21\u6570:").append(GameUtil.battleCount).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing while GameUtil.loading is set. Otherwise it dispatches the oldest packets first
     * and stops as soon as GameUtil.sendBlocked is set. It then clears the flag, so the remaining
     * packets wait for the next call.
     */
    public final void processIncoming() {
        if (this.incoming.size() > 0 && !GameUtil.loading) {
            while (this.incoming.size() != 0 && !GameUtil.sendBlocked) {
                Network.handlePacket((byte[]) this.incoming.elementAt(0));
                this.incoming.removeElementAt(0);
            }

            GameUtil.sendBlocked = false;
        }

    }

    public final boolean isOpen() {
        return this.connected;
    }

    public final boolean isReady() {
        return this.connected;
    }

    // each packet starts with a length that counts the two length bytes as well
    private boolean readPackets() {
        // Loops until no further length can be read: each body of length minus two bytes is read
        // in full and queued. A failure on the first length or inside a body returns false. A
        // length of zero or less, or a failure reading a later length, returns true with
        // everything read so far kept.
        byte[] buffer;
        short len;
        Exception ex;
        try {
            len = GameUtil.readShortCounted(this.input);
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return false;
        }

        while (true) {
            if (len > 0) {
                try {
                    // A length of 1 would give a negative array size, so it is turned into an
                    // IOException and the method returns false.
                    if (len < 2) {
                        throw new IOException("packet length " + len);
                    }

                    // Example: a length of 7 reads and queues a 5-byte body.
                    buffer = new byte[len - 2];
                    this.input.readFully(buffer, 0, buffer.length);

                    this.incoming.addElement(buffer);

                    try {
                        len = GameUtil.readShortCounted(this.input);
                        continue;
                    } catch (Exception ex2) {
                    }

                    return true;
                } catch (Exception ex3) {
                    ex = ex3;
                }
            } else {
                return true;
            }

            ex.printStackTrace();
            return false;
        }
    }

    public final void clearOutgoing() {
        this.outgoing.removeAllElements();
    }

    public final void run() {
        if (this.connect()) {
            GameUtil.loadStep = 1;
        } else {
            GameUtil.loadStep = 2;
        }

    }

    /**
     * Returns true at once for an empty queue. When not connected, it switches the canvas to state
     * 6 and returns false with the queue left intact. Otherwise it writes each buffer, removes it,
     * and flushes once at the end.
     */
    public final boolean flushOutgoing() {
        if (this.outgoing.size() == 0) {
            return true;
        } else {
            try {
                if (!this.connected) {
                    GameCanvas.getInstance().setState((byte) 6);
                    return false;
                }

                while (this.outgoing.size() != 0) {
                    byte[] buffer;
                    // Null entries are removed without being written.
                    if ((buffer = (byte[]) this.outgoing.elementAt(0)) != null) {
                        this.output.write(buffer);
                    }

                    // Removal comes after the write, so a buffer whose write throws stays at the
                    // front of the queue for the next flush.
                    this.outgoing.removeElementAt(0);
                }

                this.output.flush();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Sends 16 bytes in one write: two random ints, each XORed with Network.handshakeKey, followed
     * by the same two ints unchanged. Write errors are ignored.
     */
    public final void sendHandshake() {
        if (this.connected) {
            try {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream(builder);
                int f1 = GameUtil.nextRandom();
                int f2 = GameUtil.nextRandom();
                writer.writeInt(f1 ^ Network.handshakeKey);
                writer.writeInt(f2 ^ Network.handshakeKey);
                writer.writeInt(f1);
                writer.writeInt(f2);
                this.output.write(builder.toByteArray());
                this.output.flush();
            } catch (Exception ex) {
            }

        }
    }

    public final void setServer(String address, String id) {
        this.address = address;
        this.clientId = id;
    }

    /**
     * Sets canvas state 3 and records the action time even when not connected. When connected, it
     * sends the first two characters of clientId, so the id needs at least two characters.
     */
    public final void sendLoginPacket() {
        GameCanvas.getInstance().setState((byte) 3);
        GameCanvas.getInstance().lastActionTime = System.currentTimeMillis();
        if (this.connected) {
            char[] chars = this.clientId.toCharArray();
            // The cast keeps only the low 8 bits of each char.
            byte[] data = new byte[]{(byte) chars[0], (byte) chars[1]};

            try {
                this.output.write(data);
                this.output.flush();
            } catch (IOException ex) {
            }

        }
    }

    /**
     * Each call starts a new thread running connect.
     */
    public final void start() {
        this.worker = new Thread(this);
        this.worker.start();
    }
}
