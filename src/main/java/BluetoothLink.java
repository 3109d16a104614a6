/*
 * Runs one L2CAP session with another phone on a background thread and buffers what the peer sends
 * for the game loop. start() closes any earlier session and starts a thread. That thread's run()
 * either waits as a discoverable server or opens the stored address as a client. It then loops on
 * receive, filing each packet by its leading code into a per-code slot whose first short marks it
 * as fresh. The game side polls receiveValue and receiveState, which read and clear those marks,
 * and writes through send; these and the receive loop share the object lock. stop() ends the loop
 * by setting closing and closing the connection.
 */
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;

public final class BluetoothLink implements Runnable {
    private HockeyCanvas owner;
    private LocalDevice localDevice = null;
    private volatile Thread thread = null;
    /**
     * 1 selects the server role in run(); any other value connects as a client to address.
     */
    private int mode;
    /**
     * Set when the peer sends code 4 with value 0; from then on send and both receive methods
     * throw unless paused.
     */
    private boolean remoteClosed;
    private volatile boolean running;
    private volatile boolean stopRequested;
    /**
     * The receive loop checks this; stop() sets it and run() clears it at the start of each
     * session.
     */
    private boolean closing = false;
    /**
     * While true, send drops packets and both receive methods report nothing new.
     */
    private boolean paused = false;
    private L2CAPConnectionNotifier serverNotifier;
    private volatile L2CAPConnection connection = null;
    /**
     * Static, so all instances share one set of slots indexed by packet code; slot 0 of each array
     * is the fresh mark and holds the code once a packet arrives. Each constructor replaces all
     * five arrays.
     */
    private static short[][] inputBuffers = new short[5][];
    private volatile byte[] receiveBuffer;
    private byte[] packetBuffer = new byte[54];
    /**
     * One 4-byte packet reused by every send, which is why send is synchronized.
     */
    private byte[] commandBuffer = new byte[4];
    private String address;
    
    public BluetoothLink(HockeyCanvas owner) {
        this.owner = owner;
        for (int i = 0; i < inputBuffers.length; i++) {
            // Slot 2 carries the full game state: a 54-byte packet gives 27 shorts, the first
            // taken by the mark, leaving 26 values. The other codes hold the mark plus one value.
            if (i == 2) {
                inputBuffers[i] = new short[(packetBuffer.length / 2)];
            } else {
                inputBuffers[i] = new short[2];
            }
        }
    }
    
    public final void stop() {
        // Clearing running and setting closing comes first, so the receive loop ends even if a
        // close below throws; each close error is ignored and its field stays set.
        running = false;
        closing = true;
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception e) {
            }
        }
        try {
            if (serverNotifier == null) {
                return;	
            }
            serverNotifier.close();
            serverNotifier = null;
        } catch (Exception e2) {
        }
    }
    
    public final void start(int mode) {
        // Any previous session is closed first; its thread then skips its own stop() calls because
        // thread no longer points at it.
        stop();
        this.mode = mode;
        running = true;
        stopRequested = false;
        thread = new Thread(this);
        thread.start();
    }
    
    public final void run() {
        remoteClosed = false;
        closing = false;
        boolean wasConnected = false;
        // Mode 1 blocks in acceptAndOpen until a peer connects; any other mode opens the stored
        // address.
        if (mode == 1) {
            wasConnected = startServer();
        } else {
            wasConnected = connectAsClient();
        }
        // running only covers connection setup and goes false once connected or failed. A thread
        // that a later start() replaced leaves the new session's flags and connection alone.
        if (thread == Thread.currentThread()) running = false;
        if (!wasConnected) {
            if (thread == Thread.currentThread()) stop();
            return;
        }
        try {
            while (!closing) {
                // On platform 9 receive is only called once data is ready, polling every 10 ms so
                // a stop() during the wait is seen without a blocking read.
                if (owner.platform == 9) {
                    while (!connection.ready()) {
                        Thread.sleep(10);
                        if (closing) {
                            if (thread == Thread.currentThread()) stop();
                            return;
                        }
                    }
                }
                int receiveLength = connection.receive(receiveBuffer);
                // Packets shorter than 4 bytes, one code plus one value, are dropped.
                if (receiveLength < 4) {
                } else {
                    int readCode = ResourceHelper.readShort(receiveBuffer, 0);
                    // Any code outside 1 to 4 throws, which leaves the loop through the catch
                    // below and tears the session down.
                    if (readCode < 1 || readCode > 4) {
                        throw new IOException(new StringBuffer("Unexpected code read: ").append(readCode).toString());
                    }
                    synchronized (this) {
                        // Marks the slot fresh and copies the value shorts; for code 3 with bytes
                        // 3, 0, 44, 1 slot 3 becomes {3, 300}.
                        inputBuffers[readCode][0] = (short) readCode;
                        for (int j = 1; j < inputBuffers[readCode].length; j++) {
                            inputBuffers[readCode][j] = ResourceHelper.readShort(receiveBuffer, j * 2);
                        }
                    }
                    // Code 4 with value 0 is the peer's close notice.
                    if (readCode == 4 && inputBuffers[readCode][1] == 0) {
                        remoteClosed = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (thread == Thread.currentThread()) stop();
    }
    
    private boolean connectAsClient() {
        try {
            // An IOException from open falls through to the null check below; any other exception
            // fails at once.
            connection = (L2CAPConnection) Connector.open(address);
        } catch (IOException e) {
        } catch (Exception e) {
            return false;
        }
        if (connection == null) {
            return false;
        }
        try {
            // Reading the MTU can itself fail, which also counts as not connected.
            initBuffers();
            return true;
        } catch (IOException e2) {
            return false;
        }
    }
    
    private boolean startServer() {
        try {
            if (localDevice == null) {
                localDevice = LocalDevice.getLocalDevice();
            }
            // Makes this device findable by a general inquiry while it waits for a client.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            serverNotifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:9E809D40A48B11DBB37A0800200C9A66;name=EscapeHockey;ReceiveMTU=256;TransmitMTU=256");
            connection = serverNotifier.acceptAndOpen();
            // The peer's friendly name is resolved so the scoreboard entry can show it.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDevice(RemoteDevice.getRemoteDevice(connection), null);
            deviceInfo.resolveFriendlyName();
            // The connected peer joins the scoreboard.
            owner.scoreScreen.addScore(deviceInfo);
            initBuffers();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Sizes the receive buffer to the MTU and clears every fresh mark, so values left from an
     * earlier session are not read as new; it also unpauses the link.
     */
    private void initBuffers() throws IOException {
        int receiveMTU = connection.getReceiveMTU();
        receiveBuffer = new byte[receiveMTU];
        paused = false;
        for (int i = 0; i < inputBuffers.length; i++) {
            inputBuffers[i][0] = 0;
        }
    }
    
    /**
     * Sends a 4-byte packet holding the code and value. Errors surface as unchecked throws of
     * IOException; while paused nothing is sent. The key and game threads take turns with the
     * one command buffer.
     */
    public final synchronized void send(short code, int value) {
        try {
            if (!paused) {
                if (remoteClosed) {
                    throw new IOException(ResourceHelper.getString(159));
                } else if (connection == null) {
                    throw new IOException(ResourceHelper.getString(160));
                } else {
                    // Bytes 0-1 hold the code and 2-3 the value, low byte first, matching what
                    // run() parses; the value is cut to 16 bits.
                    int offset = ResourceHelper.writeShort(commandBuffer, code, 0);
                    ResourceHelper.writeShort(commandBuffer, value, offset);
                    try {
                        connection.send(commandBuffer);
                    } catch (IOException e) {
                        // A failed send closes the link before rethrowing.
                        stop();
                        throw new IOException(e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Applies the latest state packet to the given objects and returns true, or returns false when
     * paused or when no new packet has arrived since the last call.
     */
    public final boolean receiveState(Alien[] aliens, UfoEnemy ufoEnemy, ColumnWidget[] columnWidgets, Codec[] codecs) {
        try {
            if (paused) {
                return false;
            }
            if (remoteClosed) {
                throw new IOException(ResourceHelper.getString(159));
            } else if (connection == null) {
                throw new IOException(ResourceHelper.getString(160));
            } else {
                synchronized (this) {
                    if (inputBuffers[2][0] != 2) {
                        return false;
                    }
                    // Each reader takes its shorts and returns the next index, so this order must
                    // match the order in which the peer packed them.
                    int index = aliens[0].readState(inputBuffers[2], 1);
                    index = aliens[1].readState(inputBuffers[2], index);
                    index = ufoEnemy.readFrame(inputBuffers[2], index);
                    for (int i = 0; i < columnWidgets.length; i++) {
                        index = columnWidgets[i].readState(inputBuffers[2], index);
                    }
                    index = codecs[0].readState(inputBuffers[2], index);
                    index = codecs[5].readState(inputBuffers[2], index);
                    index = codecs[2].readState(inputBuffers[2], index);
                    codecs[7].readState(inputBuffers[2], index);
                    // Clearing the mark keeps the same state from being applied twice.
                    inputBuffers[2][0] = 0;
                }
                return true;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Returns the newest value for a code from 1 to 4 and clears its mark; -1 also comes back when
     * paused or when nothing new has arrived.
     */
    public final int receiveValue(int code) {
        try {
            if (paused) {
                return -1;
            }
            if (remoteClosed) {
                throw new IOException(ResourceHelper.getString(159));
            } else if (connection == null) {
                throw new IOException(ResourceHelper.getString(160));
            } else {
                short value = -1;
                synchronized (this) {
                    if (inputBuffers[code][0] == code) {
                        value = inputBuffers[code][1];
                        inputBuffers[code][0] = 0;
                    }
                }
                return value;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    public final boolean isRemoteClosed() {
        return remoteClosed;
    }
    
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    public final boolean isPaused() {
        return paused;
    }
    
    public final boolean isConnected() {
        // True while a connection object is held; stop() drops it only after a successful close.
        if (connection != null) {
          return true;
        }
        return false;
    }
    
    public final boolean isRunning() {
        return running;
    }
    
    public final void requestStop() {
        // Only records the request; this class never reads it.
        stopRequested = true;
    }
    
    public final boolean isStopRequested() {
        return stopRequested;
    }
    
    public final void setAddress(String address) {
        // connectAsClient passes this string to Connector.open, so it must be set before start()
        // in any mode other than 1.
        this.address = address;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the checked exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the method end.
        throw (T) thrown;
    }
}
