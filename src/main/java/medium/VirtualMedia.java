/*
 * Exposes a disk opened through DiskLibrary to a remote server over a socket that carries
 * NetMessage frames. connectNet opens the link and starts a reader thread running run, which
 * answers the server's read, write, test, open and close requests against the disk handle and
 * handles status replies. connectDisk, disconnectDisk and updateMediaStatus each send a request,
 * record its id and block in waitNetReply until the reader sees a matching status reply or five
 * seconds pass. Every status change goes through setState, which stores text, state and flags and
 * wakes the event thread supplied at construction.
 */
package medium;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import lorbevo.KView4;

public class VirtualMedia implements Runnable {
    public static final boolean installed = true;
    /**
     * The reader thread; run keeps looping only while its own thread is the one stored here, and
     * this object's monitor guards pendingRequestId and replyReceived.
     */
    Thread netThread;
    private ServerConnection connection;
    private DISK_INFO diskInfo;
    private KView4 view;
    private String host;
    /**
     * connectionState values set in this class: 0 when the link cannot be opened, 1 with no server
     * or medium, 2 when the link is up with no medium, 3 when connected remotely and 4 when
     * connected locally.
     */
    private int port, mediumFlags, connectionState;
    private String mediumString;
    /**
     * Id of the request currently awaiting a status reply; replyReceived turns true when the
     * reader matches it.
     */
    private int pendingRequestId;
    private boolean replyReceived, eventStatus;
    private Thread eventThread;
    boolean diskLibraryOpened;

    /**
     * Pre-incremented before each request, so the first id is 1; the three request methods are
     * synchronized, so ids are handed out one at a time.
     */
    private int requestCounter;

    private DiskLibrary.HANDLE diskHandle;

    public VirtualMedia(KView4 view, String host, int port, Thread eventThread) {
        this.diskLibraryOpened = false;
        this.view = view;
        this.host = host;
        // The media link uses the given port plus 7, so a port of 100 connects to 107.
        this.port = port + 7;

        // A nonnegative result from openDiskLibrary counts as opened.
        diskLibraryOpened = DiskLibrary.openDiskLibrary() >= 0;

        this.diskHandle = DiskLibrary.INVALID_HANDLE_VALUE;
        
        this.eventThread = eventThread;
        // Created but not started; while it stays NEW, waitNetReply reads replies on the caller's
        // thread instead.
        this.netThread = new Thread(this);
        this.connection = new ServerConnection();
        setState("No Server Connection.", 1, 0);
    }

    private void setState(String msg, int state, int flags) {
        // The state fields are written under the event thread's monitor, and notify wakes that
        // thread if it is waiting on the same object.
        synchronized (eventThread) {
            mediumString = msg;
            connectionState = state;
            mediumFlags = flags;
            // eventStatus stays true until resetEventStatus clears it, so a change is still seen
            // if the event thread was not waiting.
            eventStatus = true;
            eventThread.notify();
        }
    }

    public boolean getEventStatus() {
        return this.eventStatus;
    }

    public void resetEventStatus() {
        this.eventStatus = false;
    }

    public boolean isNetConnected() {
        return connection.isConnected();
    }

    public boolean connectNet() {
        boolean connected = true;
        // When the link is already up, nothing changes and true is returned.
        if (!this.connection.isConnected()) {
            try {
                connection.view = view;
                connection.view.getToolkit();
                connection.host = host;
                connection.port = port;
                // A securityLevel of 0 opens a plain socket; any other level opens an SSL socket
                // from the view's factory.
                if (connection.view.securityLevel == 0) {
                    connection.sock = new Socket(connection.host, connection.port);
                    synchronized (connection) {
                        connection.connected = true;
                    }
                } else {
                    try {
                        SSLSocket socket = (SSLSocket) connection.view.ssf.createSocket(connection.host, connection.port);
                        // Client mode is set only for levels below 2; the handshake runs for every
                        // SSL level.
                        if (connection.view.securityLevel < 2) {
                            socket.setUseClientMode(true);
                        }
                        socket.startHandshake();
                        connection.sock = socket;
                        synchronized (connection) {
                            connection.connected = true;
                        }
                    } catch (Exception ex) {
                        // Any SSL failure becomes an IOException, which the outer catch turns into
                        // a false result and state 0.
                        throw new IOException("Could not connect to the KVM server");
                    }
                }
                // Both streams are built only after the socket exists; NetMessage reads the
                // 32-byte header and data through this 16 KB buffer.
                connection.input = new DataInputStream(new BufferedInputStream(connection.sock.getInputStream(), 16384));
                connection.output = connection.sock.getOutputStream();

                // The state moves to 2 before the reader starts, so a status reply it handles is
                // not overwritten by this step.
                setState("State: Disconnected.", 2, 0);
                netThread = new Thread(this);  // a closed link's thread has ended
                netThread.start();
            } catch (IOException ex) {
                Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
                connected = false;
            }
            if (!connected) {
                setState("This device does not support Virtual Media.", 0, 0);
            }
        }
        return connected;
    }

    public boolean disconnectNet() {
        boolean disconnected = false;
        // Returns true only if the link was up; closing the socket makes the reader's blocking
        // read fail, which ends its loop.
        if (connection.isConnected()) {
            connection.disconnect();
            disconnected = true;
        }
        return disconnected;
    }

    public void waitNetReply() {
        // Before connectNet has started the reader, one message is read here directly; it is
        // handled only if it is a status reply (type 0x14) for the pending id, and any other
        // message is dropped.
        if(netThread.getState() == Thread.State.NEW) {
            NetMessage msg;
            int reqID = this.pendingRequestId;
            if((msg=readMessage()) != null) {
                if(msg.type == 0x14) {
                    if(msg.requestId == reqID) {
                        handleMessage(msg);
                    }
                }
            }
        }
        else {
            try {
                long time = 0, timeout = 5 * 1000;
                // replyReceived is checked under the same monitor the reader uses to set it, so a
                // reply that arrives before the wait is not missed.
                synchronized (netThread) {
                    long start = System.currentTimeMillis();
                    if(!this.replyReceived) {
                        netThread.wait(timeout);
                        time = System.currentTimeMillis() - start;
                    }
                }
                // A timeout is only logged; callers then read connectionState as it stands.
                if (time >= timeout) {
                    Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, " No Net Reply.");
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public synchronized boolean connectDisk(DISK_INFO diskInfo, String userName) {
        boolean connected = false;
        // The disk is opened locally first; if that fails, no request is sent and false is
        // returned.
        this.diskHandle = DiskLibrary.openDisk(diskInfo);
        if(diskHandle != DiskLibrary.INVALID_HANDLE_VALUE) {
            this.diskInfo = diskInfo;
            
            int reqID = ++this.requestCounter;
            int[] intArray = new int[4];
            // The 64-bit size is split into low and high words: a qSize of 0x100000200 sends 0x200
            // in params[0] and 1 in params[1].
            intArray[0] = (int)diskInfo.qSize;
            intArray[1] = (int)(diskInfo.qSize >> 32);
            intArray[2] = diskInfo.nSectorSize;
            intArray[3] = diskInfo.Flags;
            NetMessage msg = new NetMessage(2, reqID, intArray);
            // Payload layout: the user name at the start of a 32-byte field whose unused bytes
            // stay zero, then the media description from offset 32.
            ByteBuffer buf = ByteBuffer.allocate(32 + diskInfo.szMediaDescription.length);
            buf.put(userName.getBytes());
            buf.position(32);
            buf.put(diskInfo.szMediaDescription);
            msg.data = buf.array();
            
            try {
                // The id is recorded before the send, so the reader can match a reply that arrives
                // at once.
                synchronized (netThread) {
                    this.replyReceived = false;
                    this.pendingRequestId = reqID;
                }

                msg.send(connection);
                
                waitNetReply();
            } catch (IOException ex) {
                Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Success means the reply set state 3; on a timeout or send failure the previous state
            // decides.
            connected = this.connectionState == 3;
        }
        return connected;
    }

    public synchronized boolean disconnectDisk() {
        boolean disconnected = false;
        NetMessage msg;
        // With the link down, no request is sent and the decision below uses the last known state.
        if (connection.isConnected()) {
            int reqID = ++this.requestCounter;
            msg = new NetMessage(3, reqID, new int[0]);
            try {
                synchronized (netThread) {
                    this.replyReceived = false;
                    this.pendingRequestId = reqID;
                }
                msg.send(connection);
                
                waitNetReply();
            } catch (IOException ex) {
                Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The local handle is closed only once the state is no longer 3, so a failed disconnection
        // keeps the disk open.
        if(this.connectionState != 3) {
            if(this.diskHandle != DiskLibrary.INVALID_HANDLE_VALUE) {
                DiskLibrary.closeDisk(this.diskHandle);
                this.diskHandle = DiskLibrary.INVALID_HANDLE_VALUE;
            }
            disconnected = true;
        }
        return disconnected;
    }

    public synchronized int updateMediaStatus() {
        NetMessage msg;
        if (connection.isConnected()) {
            int reqID = ++this.requestCounter;
            // Type 1 asks the server for the current status; the answer arrives through
            // handleMessage and setState, and the return value is always 0.
            msg = new NetMessage(1, reqID, new int[0]);
            try {
                synchronized (netThread) {
                    this.replyReceived = false;
                    this.pendingRequestId = reqID;
                }
                msg.send(connection);
                
                waitNetReply();
            } catch (IOException ex) {
                Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return 0;
    }

    public int getConnectionState() {
        return this.connectionState;
    }

    public int getMediumFlags() {
        return this.mediumFlags;
    }

    public String getMediumString() {
        return this.mediumString;
    }

    private NetMessage readMessage() {
        NetMessage msg = null;
        // Returns null when the link is down or a read fails; run treats null as the end of its
        // loop.
        if (this.connection.isConnected()) {
            try {
                msg = new NetMessage();
                msg.receive(connection);
            } catch (IOException ex) {
                Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
                msg = null;
            }
        }
        return msg;
    }

    private void sendReply(int requestID, int err, byte[] data) {
        NetMessage nmsg;
        int[] intArray = new int[1];
        intArray[0] = err;
        // Replies use type 4 with the status code in params[0] and the caller's request id, so the
        // server can match them.
        nmsg = new NetMessage(4, requestID, intArray);
        nmsg.data = data;
        try {
            nmsg.send(connection);
        } catch (IOException ex) {
            Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private int handleMessage(NetMessage msg) {
        String user, host, mediumInfo;
        String stateMessage;
        // params[0] carries the status kind and params[2] the medium flags; the flags are stored
        // even for kinds not handled below.
        int type = msg.params[0];
        byte[] data;
        this.mediumFlags = msg.params[2];
        switch (type) {
            case 0:
                this.setState("State: Medium Disconnectd from Server.", 1, this.mediumFlags);
                break;
            case 1:
            case 2:
                user = "";
                host = "";
                mediumInfo = "";
                // With fewer than 32 data bytes, user, host and medium info all stay empty.
                if (msg.data.length >= 32) {
                    data = msg.data;
                    // User and host are fixed 16-byte fields decoded with the platform charset;
                    // only the medium info is cut at its first zero byte.
                    user = new String(data, 0, 16);
                    host = new String(data, 16, 16);
                    mediumInfo = new String(data, 32, data.length - 32);
                    if (mediumInfo.indexOf(0) != -1) {
                        mediumInfo = mediumInfo.substring(0, mediumInfo.indexOf(0)); // only take characters up to the first '\0'
                    }
                }
                stateMessage = String.format("State: %s Connected.\nUser:%s\nHost: %s\nMedium:%s\nWrites: %s\nMedium Info: %s",
                        type == 1 ? "Remote" : "Local", user, host, (this.mediumFlags & 4) != 0 ? "CDROM" : "Disk", (this.mediumFlags & 1) != 0 ? "Enabled" : "Disabled", mediumInfo);
                // Kind 1 maps to state 3 and kind 2 to state 4.
                this.setState(stateMessage, type == 1 ? 3 : 4, this.mediumFlags);
                break;
            case 3:
                // Failure kinds change the message but keep the current state.
                this.setState("State: Connection Failed.", this.connectionState, this.mediumFlags);
                break;
            case 4:
                this.setState("State: Disconnection Failed.", this.connectionState, this.mediumFlags);
                break;
            case 33:
                this.setState("Unknown command status: " + msg.params[1], this.connectionState, this.mediumFlags);
                break;
        }
        // Kinds not listed update only mediumFlags, with no setState call.
        return type;
    }

    @Override
    public void run() {
        Thread currThread = Thread.currentThread();
        
        // Replacing netThread ends this loop after its next message; a failed read ends it at
        // once.
        while(currThread == netThread) {
            NetMessage msg;
            if((msg=readMessage()) != null && msg.type != -1) {
                switch (msg.type) {
                    // Type 21 closes the local handle and acknowledges with 22.
                    case 21:
                        DiskLibrary.closeDisk(diskHandle);
                        diskHandle = DiskLibrary.INVALID_HANDLE_VALUE;
                        this.sendReply(msg.requestId, 22, new byte[0]);
                        break;
                    case 22: {
                        // Type 22 reopens the disk only if it is closed, using the DISK_INFO from
                        // the last connectDisk, and acknowledges with 23.
                        if(diskHandle == DiskLibrary.INVALID_HANDLE_VALUE) {
                            diskHandle = DiskLibrary.openDisk(diskInfo);
                        }
                        this.sendReply(msg.requestId, 23, new byte[0]);
                        break;
                    }
                    case 18: {
                        int err = 16;
                        byte[] data;
                        int reqID = msg.requestId;
                        ByteBuffer buffer = ByteBuffer.allocate(8);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);

                        // params[0] and params[1] form a little-endian 64-bit offset: 0x200 and 0
                        // give 512. getLong reads from position 0 because the absolute puts do not
                        // move the position.
                        buffer.putInt(0, msg.params[0]);
                        buffer.putInt(4, msg.params[1]);
                        long offset = buffer.getLong();
                        // A negative length gets an empty buffer here and an error reply below.
                        ByteBuffer dst = ByteBuffer.allocate(Math.max(msg.params[2], 0));
                        int[] paramArray = new int[1];
                        
                        // Status 17 with no data reports a read failure; status 16 returns the
                        // whole buffer of the requested length.
                        if (msg.params[2] < 0 || DiskLibrary.readDisk(diskHandle, offset, dst, dst.capacity()) < 0) {
                        // Read error
                            err = 17;
                            data = new byte[0];
                        } else {
                            data = dst.array();
                        }
                        paramArray[0] = err;
                        NetMessage msg2 = new NetMessage(4, reqID, paramArray);
                        msg2.data = data;
                        try {
                            msg2.send(connection);
                        } catch (IOException ex) {
                            Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        break;
                    }
                    case 19: 
                      {
                        int err = 18;
                        int reqID = msg.requestId;
                        ByteBuffer buffer = ByteBuffer.allocate(8);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);

                        buffer.putInt(0, msg.params[0]);
                        buffer.putInt(4, msg.params[1]);
                        long offset = buffer.getLong();
                        // params[2] is the byte count; it must not exceed the received data, or
                        // the write is skipped and status 19 is sent.
                        int len = msg.params[2];
                        ByteBuffer dst = ByteBuffer.wrap(msg.data);
                        int[] paramArray = new int[1];
                        
                        int rc = (len < 0 || len > dst.capacity()) ? -1 : DiskLibrary.writeDisk(diskHandle, offset, dst, len);
                        if(rc < 0) {
                        // Write error 
                            err = 19;
                        }
                        paramArray[0] = err;
                        // The write reply carries only the status, 18 on success, and no data.
                        NetMessage msg2 = new NetMessage(4, reqID, paramArray);
                        try {
                            msg2.send(connection);
                        } catch (IOException ex) {
                            Logger.getLogger(VirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        break;
                      }
                    case 17: {
                        int err = 20;
                        // Type 17 tests the disk and replies 20 if the test passes, 21 if not.
                        if(!DiskLibrary.testDisk(diskHandle)) {
                            err = 21;
                        }
                        this.sendReply(msg.requestId, err, new byte[0]);
                        break;
                    }
                    case 20:
                        // A status reply updates the state first, then wakes the waiting requester
                        // only if its id is the pending one, so a late reply to an earlier request
                        // updates state without waking anyone.
                        handleMessage(msg);
                        synchronized(netThread) {
                            if(this.pendingRequestId == msg.requestId) {
                                this.replyReceived = true;
                                netThread.notify();
                            }
                        }
                }
            }
            else break;
        }
        
        // After the loop, the socket is closed if still open; the stored state is left unchanged.
        disconnectNet();
    }
}
