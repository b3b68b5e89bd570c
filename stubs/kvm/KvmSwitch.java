/*
 * Stand-in for the IP KVM switch, a device that cannot be had here. It is not the switch: it
 * speaks the viewer's wire protocol on 127.0.0.1 so that the viewer can be run and tested. It
 * serves one viewer on each of the four frame ports (port base + 0..3), does the logins, draws a
 * plain picture of the computer each frame shows, answers the text requests from its own state,
 * reads a lent ISO image through the virtual media port (port base + 7), and prints one line for
 * each message it gets.
 *
 * java stubs/kvm/KvmSwitch.java [--port 5900] [--auth 1|2|3] [--user admin] [--password secret]
 *    [--computers "Server;Workstation;void;Laptop"] [--shortcuts "Ctrl+Esc;Alt+Tab"] [--flags 1]
 *    [--tls keystore.p12 --tls-pass secret [--client-auth]]
 */
package kvm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Runs a local imitation of the switch. start opens four frame ports and one media port on the
 * loopback address, each accepted connection gets its own thread, and serve passes it to a Frame
 * or a Media object after any TLS handshake. The shared frames array lets one viewer hold each
 * frame port at a time. The picture, the sizes and the text answers come from the command-line
 * settings and from the power and adjust state that all frames share. Received messages are
 * printed and also kept in heard so that in-process tests can check them, and stop closes the
 * listeners and the frame sockets.
 */
public final class KvmSwitch {

    /** Every line printed, for tests that run the stand-in in-process. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> settings = new HashMap<String, String>();
    public final int basePort;
    private final int scheme;
    private final String[] computers;
    private final boolean[] poweredOff;
    private final Frame[] frames = new Frame[4];
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final int[] adjust = {1, 0, 0, 0, 128, 32};
    private SSLContext tls;

    public static void main(String[] args) throws Exception {
        new KvmSwitch(args).start();
        Thread.currentThread().join();
    }

    public KvmSwitch(String... args) {
        settings.put("--port", "5900");
        settings.put("--auth", "1");
        settings.put("--user", "admin");
        settings.put("--password", "secret");
        settings.put("--computers", "Server;Workstation;void;Laptop");
        settings.put("--shortcuts", "Ctrl+Esc;Alt+Tab;Win+L");
        settings.put("--flags", "1");
        for (int i = 0; i < args.length; i++) {
            settings.put(args[i], "--client-auth".equals(args[i]) ? "yes" : args[++i]);
        }
        basePort = Integer.parseInt(settings.get("--port"));
        scheme = Integer.parseInt(settings.get("--auth"));
        computers = settings.get("--computers").split(";");
        poweredOff = new boolean[computers.length];
    }

    public void start() throws Exception {
        if (settings.containsKey("--tls")) {
            char[] pass = settings.get("--tls-pass").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(settings.get("--tls"))) {
                store.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, pass);
            TrustManager anyClient = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), new TrustManager[] {anyClient}, null);
        }
        for (int i = 0; i < 4; i++) {
            listen(i);
        }
        listen(7);
        print("listening on 127.0.0.1 ports " + basePort + ".." + (basePort + 3) + " and " + (basePort + 7)
                + (tls == null ? "" : " with TLS") + ", login scheme " + scheme);
    }

    public void stop() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        for (Frame frame : frames) {
            if (frame != null) {
                frame.socket.close();
            }
        }
    }

    private void listen(final int offset) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        final ServerSocket server = (tls == null) ? new ServerSocket(basePort + offset, 4, local)
                : tls.getServerSocketFactory().createServerSocket(basePort + offset, 4, local);
        if (settings.containsKey("--client-auth")) {
            ((SSLServerSocket) server).setNeedClientAuth(true);
        }
        servers.add(server);
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(offset, socket);
                            }
                        }).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(int offset, Socket socket) {
        try {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
                if (settings.containsKey("--client-auth")) {
                    print("client certificate " + ((X509Certificate) ((SSLSocket) socket).getSession()
                            .getPeerCertificates()[0]).getSubjectX500Principal());
                }
            }
            if (offset == 7) {
                new Media(socket).run();
            } else {
                new Frame(offset, socket).run();
            }
        } catch (Exception ex) {
            print((offset == 7 ? "media" : "frame " + (offset + 1)) + ": closed (" + ex + ")");
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void print(String line) {
        heard.add(line);
        System.out.println(line);
    }

    private static byte[] padded(String text, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) ' ');
        byte[] source = text.getBytes();
        System.arraycopy(source, 0, bytes, 0, Math.min(source.length, length));
        return bytes;
    }

    /** One viewer on one frame port. */
    private final class Frame {
        final int number;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        int computer;
        int width;
        int height;
        int bytesPerPixel = 2;
        int encoding = 0;
        Deflater deflater;
        int pointerX = -100;
        int pointerY = -100;
        int[] dirty;            // x0, y0, x1, y1 of what changed, or null
        boolean waiting;        // an incremental update request waits for a change

        Frame(int offset, Socket socket) throws IOException {
            this.number = offset + 1;
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
            while (computers[computer].equals("void")) {
                computer++;
            }
        }

        void run() throws Exception {
            out.write("RFB 003.005\n".getBytes());
            byte[] version = new byte[12];
            in.readFully(version);
            print("frame " + number + ": viewer version " + new String(version).trim());
            synchronized (frames) {
                if (frames[number - 1] != null) {
                    byte[] reason = ("Frame " + number + " is in use by another viewer").getBytes();
                    out.writeInt(0);
                    out.writeInt(reason.length);
                    out.write(reason);
                    print("frame " + number + ": refused, busy");
                    return;
                }
                frames[number - 1] = this;
            }
            try {
                out.writeInt(scheme);
                if (scheme > 1 && !login()) {
                    return;
                }
                print("frame " + number + ": shared flag " + in.readUnsignedByte());
                setSize();
                out.writeShort(width);
                out.writeShort(height);
                out.write(new byte[] {16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 0, 5, 11, 0, 0, 0});
                byte[] name = computers[computer].getBytes();
                out.writeInt(name.length);
                out.write(name);
                while (true) {
                    receive(in.readUnsignedByte());
                }
            } finally {
                release();
            }
        }

        void release() {
            synchronized (frames) {
                if (frames[number - 1] == this) {
                    frames[number - 1] = null;
                }
            }
        }

        boolean login() throws Exception {
            byte[] challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
            out.write(challenge);
            String user = null;
            if (scheme == 3) {
                byte[] id = new byte[16];
                in.readFully(id);
                user = new String(id).trim();
            }
            byte[] response = new byte[16];
            in.readFully(response);
            byte[] key = Arrays.copyOf(settings.get("--password").getBytes(), 8);
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
            }
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            boolean ok = Arrays.equals(des.doFinal(challenge), response)
                    && (user == null || user.equals(settings.get("--user")));
            print("frame " + number + ": login " + (user == null ? "" : "of " + user + " ") + (ok ? "accepted" : "refused"));
            if (!ok) {
                release();
            }
            out.writeInt(ok ? 0 : 1);
            return ok;
        }

        void receive(int type) throws Exception {
            switch (type) {
                case 0: {
                    byte[] format = new byte[19];
                    in.readFully(format);
                    bytesPerPixel = format[3] / 8;
                    print("frame " + number + ": pixel format " + format[3] + " bpp");
                    break;
                }
                case 2: {
                    in.readUnsignedByte();
                    int[] list = new int[in.readUnsignedShort()];
                    for (int i = 0; i < list.length; i++) {
                        list[i] = in.readInt();
                    }
                    int level = 6;
                    for (int e : list) {
                        if (e >= -256 && e <= -247) {
                            level = e + 256;
                        }
                    }
                    encoding = 0;
                    for (int e : list) {
                        if (e == 0 || e == 5 || e == 6) {
                            encoding = e;
                            break;
                        }
                    }
                    deflater = new Deflater(level);
                    print("frame " + number + ": encodings " + Arrays.toString(list) + ", sending "
                            + (encoding == 0 ? "raw" : encoding == 5 ? "hextile" : "zlib level " + level));
                    break;
                }
                case 3: {
                    boolean incremental = in.readUnsignedByte() != 0;
                    byte[] area = new byte[8];
                    in.readFully(area);
                    print("frame " + number + ": " + (incremental ? "incremental" : "full") + " update request");
                    if (!incremental) {
                        dirty = new int[] {0, 0, width, height};
                    }
                    waiting = true;
                    flush();
                    break;
                }
                case 4: {
                    boolean down = in.readUnsignedByte() != 0;
                    int modifiers = in.readUnsignedByte();
                    in.readUnsignedByte();
                    int keysym = in.readInt();
                    print(String.format("frame %d: key %s keysym=0x%x%s modifiers=0x%x", number, down ? "down" : "up",
                            keysym, (keysym > 32 && keysym < 127) ? " '" + (char) keysym + "'" : "", modifiers));
                    break;
                }
                case 5: {
                    int buttons = in.readUnsignedByte();
                    int x = in.readUnsignedShort();
                    int y = in.readUnsignedShort();
                    print("frame " + number + ": pointer x=" + x + " y=" + y + " buttons=" + buttons);
                    int oldX = pointerX;
                    int oldY = pointerY;
                    pointerX = x;
                    pointerY = y;
                    change(oldX - 4, oldY - 4, oldX + 5, oldY + 5);
                    change(x - 4, y - 4, x + 5, y + 5);
                    break;
                }
                case 11: {
                    in.readFully(new byte[3]);
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    print("frame " + number + ": text \"" + new String(text) + "\"");
                    answer(new String(text));
                    break;
                }
                default:
                    throw new IOException("unknown message type " + type);
            }
        }

        void answer(String text) throws IOException {
            String name = computers[computer];
            if (text.equals("&")) {
                send("0" + settings.get("--flags"));
            } else if (text.equals("'")) {
                send("3" + settings.get("--computers"));
            } else if (text.equals("(")) {
                send("4" + name);
            } else if (text.equals("5")) {
                send("6" + settings.get("--shortcuts").replace(';', '\n'));
            } else if (text.equals(",")) {
                send(",Switch: KVM switch stand-in\nComputer: " + name + (poweredOff[computer] ? " (off)" : ""));
            } else if (text.equals(".")) {
                send("2" + adjust[0] + ";" + adjust[1] + ";" + adjust[2] + ";" + adjust[3] + ";" + adjust[4] + ";" + adjust[5]);
            } else if (text.startsWith("!")) {
                int chosen = Integer.parseInt(text.substring(1)) - 1;
                if (chosen >= 0 && chosen < computers.length && !computers[chosen].equals("void")) {
                    int oldWidth = width;
                    int oldHeight = height;
                    computer = chosen;
                    setSize();
                    print("frame " + number + ": switched to computer " + (chosen + 1) + " " + computers[chosen]);
                    send((width != oldWidth || height != oldHeight ? "1" + width + ";" + height + "&" : "")
                            + "4" + computers[chosen]);
                    change(0, 0, width, height);
                }
            } else if (text.equals("+") || text.equals("*")) {
                poweredOff[computer] = text.equals("+");
                send("9Computer " + name + " is powered " + (poweredOff[computer] ? "off" : "on"));
                change(0, 0, width, height);
            } else if (text.matches("25[67]")) {
                adjust[0] = text.equals("257") ? 1 : 0;
            } else if (text.matches("51[24]")) {
                adjust[1] = text.equals("514") ? 1 : 0;
            }
        }

        void setSize() {
            width = (computer % 2 == 0) ? 640 : 800;
            height = (computer % 2 == 0) ? 480 : 600;
        }

        void send(String text) throws IOException {
            byte[] bytes = text.getBytes();
            out.write(new byte[] {11, 0, 0, 0});
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        /** Marks an area as changed and sends it when the viewer waits for a change. */
        void change(int x0, int y0, int x1, int y1) throws IOException {
            x0 = Math.max(x0, 0);
            y0 = Math.max(y0, 0);
            x1 = Math.min(x1, width);
            y1 = Math.min(y1, height);
            if (x0 >= x1 || y0 >= y1) {
                return;
            }
            dirty = (dirty == null) ? new int[] {x0, y0, x1, y1} : new int[] {Math.min(dirty[0], x0),
                Math.min(dirty[1], y0), Math.max(dirty[2], x1), Math.max(dirty[3], y1)};
            flush();
        }

        void flush() throws IOException {
            if (!waiting || dirty == null) {
                return;
            }
            int x = dirty[0];
            int y = dirty[1];
            int w = dirty[2] - x;
            int h = dirty[3] - y;
            dirty = null;
            waiting = false;
            out.write(new byte[] {0, 0, 0, 1});
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            out.writeInt(encoding);
            if (encoding == 5) {
                for (int ty = y; ty < y + h; ty += 16) {
                    for (int tx = x; tx < x + w; tx += 16) {
                        int tw = Math.min(16, x + w - tx);
                        int th = Math.min(16, y + h - ty);
                        byte[] tile = pixels(tx, ty, tw, th);
                        if (uniform(tile)) {
                            out.write(2);
                            out.write(tile, 0, bytesPerPixel);
                        } else {
                            out.write(1);
                            out.write(tile);
                        }
                    }
                }
            } else if (encoding == 6) {
                deflater.setInput(pixels(x, y, w, h));
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                byte[] chunk = new byte[65536];
                int n;
                while ((n = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH)) > 0) {
                    packed.write(chunk, 0, n);
                }
                out.writeInt(packed.size());
                packed.writeTo(out);
            } else {
                out.write(pixels(x, y, w, h));
            }
            out.flush();
        }

        boolean uniform(byte[] tile) {
            for (int i = bytesPerPixel; i < tile.length; i++) {
                if (tile[i] != tile[i % bytesPerPixel]) {
                    return false;
                }
            }
            return true;
        }

        /** The picture: a colour for each computer, a darker band at the top, the pointer's mark. */
        byte[] pixels(int x, int y, int w, int h) {
            ByteBuffer buffer = ByteBuffer.allocate(w * h * bytesPerPixel).order(ByteOrder.LITTLE_ENDIAN);
            int base = poweredOff[computer] ? 0 : COLOURS[computer % COLOURS.length];
            for (int row = y; row < y + h; row++) {
                for (int col = x; col < x + w; col++) {
                    int rgb = base;
                    if (Math.abs(col - pointerX) <= 4 && Math.abs(row - pointerY) <= 4) {
                        rgb = 0xffffff;
                    } else if (row < 32) {
                        rgb = (base >> 1) & 0x7f7f7f;
                    }
                    int r = rgb >> 16;
                    int g = (rgb >> 8) & 0xff;
                    int b = rgb & 0xff;
                    if (bytesPerPixel == 1) {
                        buffer.put((byte) ((r >> 5) | ((g >> 5) << 3) | ((b >> 6) << 6)));
                    } else {
                        buffer.putShort((short) ((r >> 3) | ((g >> 2) << 5) | ((b >> 3) << 11)));
                    }
                }
            }
            return buffer.array();
        }
    }

    private static final int[] COLOURS = {0x2060c0, 0x20a040, 0xc06020, 0xa020a0, 0xc0c020, 0x20c0c0};

    /** The virtual media link: the viewer lends an image, which the switch then reads. */
    private final class Media {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final Map<Integer, Long> reads = new HashMap<Integer, Long>();
        int state;              // 0 no medium, 1 connected by this viewer
        int flags;
        String user = "";
        String path = "";
        int nextRequest = 1000;

        Media(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() throws IOException {
            print("media: viewer connected");
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                if (header.getInt(0) != 0xAA66BB55) {
                    throw new IOException("bad media message header");
                }
                int type = header.getInt(4);
                int request = header.getInt(8);
                byte[] data = new byte[header.getInt(12)];
                in.readFully(data);
                if (type == 1) {
                    print("media: status request");
                    status(request);
                } else if (type == 2) {
                    long size = (header.getInt(16) & 0xffffffffL) | ((long) header.getInt(20) << 32);
                    flags = header.getInt(28) | 4;
                    user = new String(data, 0, 32).trim();
                    path = new String(data, 32, data.length - 32).trim();
                    state = 1;
                    print("media: connect " + path + " size=" + size + " sector=" + header.getInt(24)
                            + " flags=" + header.getInt(28) + " user=" + user);
                    status(request);
                    read(size > 34816 ? 32768 : 0, (int) Math.min(size, 2048));
                } else if (type == 3) {
                    print("media: disconnect " + path);
                    state = 0;
                    status(request);
                } else if (type == 4) {
                    reply(request, header.getInt(16), data);
                } else {
                    print("media: message type " + type);
                }
            }
        }

        void status(int request) throws IOException {
            String info = (state == 1) ? path : "";
            ByteBuffer data = ByteBuffer.allocate(32 + info.length());
            data.put(padded(user, 16)).put(padded(socket.getInetAddress().getHostAddress(), 16)).put(info.getBytes());
            send(20, request, new int[] {state, 0, flags}, data.array());
        }

        /** Asks the viewer to test the medium and to read from it. */
        void read(long offset, int length) throws IOException {
            send(17, nextRequest++, new int[0], new byte[0]);
            reads.put(nextRequest, offset);
            send(18, nextRequest++, new int[] {(int) offset, (int) (offset >> 32), length}, new byte[0]);
        }

        void reply(int request, int status, byte[] data) {
            Long offset = reads.remove(request);
            if (offset == null) {
                print("media: test answer " + (status == 20 ? "medium ready" : "no medium (" + status + ")"));
            } else if (status != 16) {
                print("media: read at " + offset + " failed (" + status + ")");
            } else if (data.length > 40 && new String(data, 1, 5).equals("CD001")) {
                print("media: read at " + offset + ": CD001 volume \"" + new String(data, 40, 32).trim() + "\"");
            } else {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < Math.min(16, data.length); i++) {
                    hex.append(String.format("%02x", data[i]));
                }
                print("media: read at " + offset + ": " + data.length + " bytes " + hex);
            }
        }

        void send(int type, int request, int[] params, byte[] data) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(0xAA66BB55).putInt(type).putInt(request).putInt(data.length);
            for (int param : params) {
                header.putInt(param);
            }
            out.write(header.array());
            out.write(data);
            out.flush();
        }
    }
}
