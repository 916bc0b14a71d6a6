/**
 * Background thread that polls the network client.
 */
final class ResourceLoaderThread implements Runnable {

    private final NetworkClient client;
    private Thread worker; // Polling thread; cleared to stop the loop


    ResourceLoaderThread(NetworkClient client) {
        super();
        this.client = client;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Polls every 100 ms until pollPackets reports nothing left or stop() clears worker. An
     * exception is printed and the loop goes on. If the client is still connected at the end, the
     * state is set to 4 and it is disconnected.
     */
    public final void run() {
        client.connecting = true;
        Thread thread = Thread.currentThread();
        while (this.worker == thread) {
            try {
                boolean packetsRemaining = NetworkClient.pollPackets(client);

                // Stop the thread once polling reports nothing more to do
                if (!packetsRemaining) {
                    this.worker = null;
                }

                synchronized (this) {
                    this.wait(100);
                }
                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (NetworkClient.isConnected(this.client)) {
            GameCanvas.getInstance().setState((byte) 4);
            this.client.disconnect();
        }
        this.client.connecting = false;
    }

    public final void stop() {
        this.worker = null;
    }



}
