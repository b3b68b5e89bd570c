/*
 * One frame of the media link: a 32-byte little-endian header followed by an optional data block.
 * The header holds a fixed marker at offset 0, the type at 4, the request id at 8, the data length
 * at 12 and four int parameters at 16 to 28. send writes the header and then the data through a
 * ServerConnection, and receive fills this object from one with the same layout.
 */
package medium;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NetMessage {

    int type, requestId;
    int[] params;
    byte[] data;

    NetMessage(int type, int request, int[] params) {
        this.type = type;
        this.requestId = request;
        this.params = params;
        this.data = new byte[0];
    }

    /**
     * The type -1 marks a message that has not been filled by receive.
     */
    NetMessage() {
        this.type = -1;
        this.requestId = 0;
        this.params = new int[0];
        this.data = new byte[0];
    }

    final synchronized void send(ServerConnection conn) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(32);
        h.order(ByteOrder.LITTLE_ENDIAN);
        
        h.putInt(0, 0xAA66BB55);
        h.putInt(4, type);
        h.putInt(8, requestId);
        h.putInt(12, data.length);
        // Exactly four parameter slots are always written: with a one-element params array, slot
        // 16 gets params[0] and slots 20, 24 and 28 get 0; entries past the fourth are dropped.
        for(int i = 0; i < 4; i++) {
            if(i < params.length) {
                h.putInt(16 + (i << 2), params[i]);
            }
            else {
                h.putInt(16 + (i << 2), 0);
            }
        }
        // The data block is written only after the header, and only when it is non-empty, so the
        // receiver can use the length at offset 12 to know how much follows.
        conn.write(h.array());
        if(data.length != 0) {
            conn.write(data);
        }
    }

    final synchronized void receive(ServerConnection conn) throws IOException {
        byte[] buf = new byte[32];
        conn.readFully(buf);
        ByteBuffer h = ByteBuffer.wrap(buf);
        h.order(ByteOrder.LITTLE_ENDIAN);
        if(h.getInt(0) == 0xAA66BB55) {
            this.type = h.getInt(4);
            this.requestId = h.getInt(8);
            int len = h.getInt(12);
            // A negative length is rejected before the array is allocated, so new byte[len] below
            // never throws for it.
            if(len < 0) {
                throw new IOException("Message data length=" + len);
            }
            // After receive, params always has four entries, whatever the sender put in them.
            params = new int[4];
            this.params[0] = h.getInt(16);
            this.params[1] = h.getInt(20);
            this.params[2] = h.getInt(24);
            this.params[3] = h.getInt(28);
            this.data = new byte[len];
            if(this.data.length != 0) {
                conn.readFully(this.data);
            }
        }
        else {
            throw new IOException("Message length=" + 32 + ". Media flag=" + h.getInt(0));
        }
    }
}
