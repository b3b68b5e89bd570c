/*
 * Holds one socket and its streams for the media link. VirtualMedia fills the fields directly when
 * it connects, and NetMessage then reads and writes through readFully and write. The connected
 * flag is read and cleared under this object's lock.
 */
package medium;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import lorbevo.KView4;

public final class ServerConnection {

    String host;
    int port;
    KView4 view;
    Socket sock;
    DataInputStream input;
    OutputStream output;
    boolean connected = false;
    
    final synchronized void disconnect() {
        try {
            sock.close();
            connected = false;
        } catch (Exception ex) {
        }
    }

    final synchronized boolean isConnected() {
        return connected;
    }
    
    public final void readFully(byte[] b) throws IOException {
        input.readFully(b);
    }
    
    public final void write(byte[] b) throws IOException {
        output.write(b);
    }
}
