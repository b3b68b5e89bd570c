/*
 * Shows one remote desktop from a KVM server that speaks an RFB-style protocol, and forwards local
 * keyboard and mouse input to it. connect performs the version and security-scheme exchange.
 * startThread then runs run on its own thread, which finishes initialisation, negotiates a pixel
 * format and loops over server messages. Rectangle decoders either write into a pixel array behind
 * a MemoryImageSource that is copied into the framebuffer image, or paint straight into the
 * framebuffer's Graphics. Screen size, depth and sendingKeys live on the shared ServerConnection,
 * and the input handlers send nothing until run sets sendingKeys.
 */
package lorbevo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * One panel per viewer index, acting as its own key, mouse and motion listener, as the body of the
 * update thread, and as a Scrollable so a scroll pane sizes it from getPreferredSize.
 */
final class FramebufferPanel extends JPanel implements KeyListener, MouseListener, MouseMotionListener, Runnable, Scrollable {

   private KView4 viewer;
   ServerConnection connection;
   private int index;
   /**
    * Empty set handed out by getFocusTraversalKeys; the shown code never adds to it.
    */
   private HashSet focusTraversalKeys = new HashSet();
   /**
    * Screen copy painted by paintComponent; it is null until createBuffers runs after server
    * initialisation, and it is replaced under this object's lock when the size changes.
    */
   Image framebuffer;
   /**
    * Wraps bytePixels or intPixels and is set animated, so newPixels pushes just the changed
    * rectangle to framebufferImage.
    */
   private MemoryImageSource pixelSource;
   private Graphics framebufferGraphics;
   private Image framebufferImage;
   private ColorModel byteColorModel;
   private ColorModel shortColorModel;
   /**
    * Exactly one of bytePixels and intPixels is non-null, chosen by bytesPerPixel, and both are
    * indexed as row * screenWidth + x.
    */
   private byte[] bytePixels;
   private int[] intPixels;
   /**
    * Index 0 is an invisible cursor, 1 a small dot and 2 the default arrow; setCursorShape picks
    * from these.
    */
   private Cursor[] cursors;
   /**
    * Makes sendEncodings send at most once for this panel.
    */
   private boolean encodingsSent = false;
   private Thread updateThread;
   /**
    * Title text for this panel; it starts as the server name, and text command 4 replaces it.
    */
   String desktopName;
   private boolean mouseListening;
   /**
    * Either 1 or 2, set by setPixelFormat; it decides which pixel array and color model the
    * decoders use.
    */
   private int bytesPerPixel;
   private Inflater inflater;  // Used by the zlib rectangle decoder.
   /**
    * Holds the compressed bytes of one zlib rectangle; it is grown only when a larger one arrives
    * and is reused otherwise.
    */
   private byte[] zlibBuffer;
   /**
    * Hextile colors carry from tile to tile within one rectangle because a tile may omit them;
    * readHextileRect resets both to black at the start of each rectangle.
    */
   private Color foreground;
   private Color background;


   /**
    * Builds the cursors and the two color models, and listens to the mouse unless the viewer is
    * view-only; nothing is read from the network here, so framebuffer stays null.
    */
   FramebufferPanel(KView4 viewer, int index) {
      super();
      this.viewer = viewer;  // Store KView4 pointer for later use
      this.index = index;

      createCursors();  // Create cursors for this instance
      // The masks put red in bits 0-2 (7), green in bits 3-5 (56 = 7 << 3) and blue in bits 6-7
      // (192 = 3 << 6), the same layout setPixelFormat asks for with eight-bit colors.
      byteColorModel = new DirectColorModel(8, 7, 56, 192);
      // In the 16-bit layout, red is bits 0-4 (31), green bits 5-10 (2016 = 63 << 5) and blue bits
      // 11-15 (63488 = 31 << 11).
      shortColorModel = new DirectColorModel(16, 31, 2016, 63488);
      this.mouseListening = false;
      inflater = new Inflater();
      if (!this.viewer.viewOnly) {
         this.setMouseListening(true);
      }
   }

   // Methods for implementing the Scrollable interface
   public final boolean getScrollableTracksViewportWidth() {
      // Returns true only when the viewport is wider than the desktop, so the scroll pane
      // stretches the panel instead of showing a horizontal bar; with a smaller viewport the panel
      // keeps its preferred width and scrolls.
      Dimension viewportSize = getParent().getSize();
      Dimension componentSize = getPreferredSize();
      return viewportSize.getWidth() > componentSize.getWidth();
   }

   public final boolean getScrollableTracksViewportHeight() {
      // Applies the same rule as the width check, to the height.
      Dimension viewportSize = getParent().getSize();
      Dimension componentSize = getPreferredSize();
      return viewportSize.getHeight() > componentSize.getHeight();
   }

   public final Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
   }

   /**
    * Scrolling moves one pixel per unit step and five per block step, whatever the orientation or
    * direction.
    */
   public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 1;
   }

   public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 5;
   }

   /**
    * Builds the 3x3 dot image in the top-left corner of the platform's preferred cursor size,
    * which may be larger; the rest of that grid stays transparent.
    */
   private void createCursors() {
      cursors = new Cursor[3];

      cursors[2] = new Cursor(Cursor.DEFAULT_CURSOR);  // Use a default cursor, not programmer cursor

      // The first image is a white pixel with a black border; the second stays fully transparent.
      int[] cursorPixels1;
      int[] cursorPixels2;
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Dimension dimCursor = toolkit.getBestCursorSize(3, 3);
      cursorPixels1 = new int[dimCursor.width * dimCursor.height];
      cursorPixels2 = new int[cursorPixels1.length];
      for (int k = 0; k < cursorPixels1.length; k++) {
         cursorPixels1[k] = 0x00000000;  // Completely transparent
         cursorPixels2[k] = 0x00000000;  // Completely transparent
      }
      // Updated the pixels with the visible pixel indices.
      cursorPixels1[0] = 0xff000000;
      cursorPixels1[1] = 0xff000000;
      cursorPixels1[2] = 0xff000000;
      // Row k starts at k * dimCursor.width, so these three rows form a black ring around one
      // white pixel at (1, 1); with a 32-wide cursor the centre is index 33.
      cursorPixels1[dimCursor.width] = 0xff000000;
      cursorPixels1[dimCursor.width + 1] = 0xffffffff;
      cursorPixels1[dimCursor.width + 2] = 0xff000000;
      cursorPixels1[2 * dimCursor.width] = 0xff000000;
      cursorPixels1[2 * dimCursor.width + 1] = 0xff000000;
      cursorPixels1[2 * dimCursor.width + 2] = 0xff000000;

      Image cursorImage1 = this.createImage(new MemoryImageSource(dimCursor.width, dimCursor.height,
       cursorPixels1, 0, dimCursor.width));
      Image cursorImage2 = this.createImage(new MemoryImageSource(dimCursor.width, dimCursor.height,
       cursorPixels2, 0, dimCursor.width));
      // The hot spot is the white centre pixel, so a click lands where the dot appears.
      Point hotSpot = new Point(1, 1);

      // If the toolkit rejects the images, the exception is printed and entries 0 and 1 stay null.
      try {
         cursors[1] = toolkit.createCustomCursor(cursorImage1, hotSpot, "Dot Cursor");
         cursors[0] = toolkit.createCustomCursor(cursorImage2, hotSpot, "No Cursor");
      }
      catch (IndexOutOfBoundsException aob) {
         System.out.println(aob);
      }
   }

   /**
    * Performs the opening handshake on a new ServerConnection. It checks the server's 12-byte
    * version line, answers with version 3.5, then reads the 32-bit security scheme. Schemes 1 to 3
    * are stored on the viewer, and the method returns with the stream positioned just after that
    * word; scheme 0 or any other value ends in an exception.
    */
   public final void connect(String host, int port) {
      try {
         connection = new ServerConnection(host, port, viewer);
         // Read the protocol version announced by the server
         byte[] version = new byte[12];
         connection.input.readFully(version);
         // Only the "RFB " prefix, the dot at index 7 and the trailing newline are checked, and
         // the digits are not parsed; a line such as RFB 003.008 plus a newline passes.
         if ("RFB ".equals(new String(version, "US-ASCII").substring(0, 4)) && version[7] == '.'
          && version[11] == '\n') {
            connection.output.write("RFB 003.005\n".getBytes());
            int scheme = connection.input.readInt();
            switch (scheme) {
               case 0: {
                  // Connection refused; the server sends the reason
                  byte[] reason = readBlock(connection.input.readInt());
                  // The server's refusal text becomes the exception message.
                  throw new Exception(new String(reason));
               }
               case 1:
               case 2:
               case 3:
                  viewer.authScheme = scheme;
                  return;
               default:
                  throw new Exception("Unknown authentication scheme from KVM server: " + scheme);
            }
         }
         throw new Exception("Host " + connection.host + " port " + connection.port + " is not a KVM server");
      }
      catch (Throwable ex) {
         // Any failure, checked or not, leaves connect unchanged through rethrow, so callers see
         // the original IOException or Exception even though none is declared.
         throw rethrow(ex);
      }
   }

   public final void setCursorShape(int index) {
      // Cursors are maintained in an initialized array of cursors.
      //   0 = No mouse cursor
      //   1 = Dot cursor
      //   2 = Standard arrow cursor
      if ((index < 0) || (index > 2)) {
   	   // Out-of-range values fall back to the arrow instead of failing; for example, both 5 and -1
   	   // show cursors[2].
   	   setCursor(cursors[2]);
   	   return;
      }
      setCursor(cursors[index]);
   }

   public final Dimension getPreferredSize() {
      // Scale is a percentage applied with integer division: 1024 x 768 at 150 gives 1536 x 1152,
      // and at 33 gives 337 x 253.
      if (!viewer.scaling) {
   	   return new Dimension(connection.screenWidth, connection.screenHeight);
      }
      else {
      // Compute a scaled dimension
         int scale = viewer.scale;
         return new Dimension((connection.screenWidth * scale/100), (connection.screenHeight * scale/100));
      }
   }

   public final void update(Graphics g) {
      paintComponent(g);
   }

   public final void paintComponent(Graphics g) {
      super.paintComponent(g);

      synchronized (this) {  // createBuffers swaps the buffer under the same lock
         if (framebuffer == null) {
            return;  // made once the server's initialisation has arrived
         }
         if (!viewer.scaling) {
            g.drawImage(framebuffer, 0, 0, null);
         }
         else {
         // Implement scaling using the drawImage method
            int scale = viewer.scale;
            int sWidth = framebuffer.getWidth(null);
            int sHeight = framebuffer.getHeight(null);
            // The destination size uses the same integer percentage as getPreferredSize, so the
            // image fills exactly the preferred area; at scale 50, an 800-wide buffer draws 400
            // wide.
            int dWidth = sWidth * scale/100;
            int dHeight = sHeight * scale/100;
            g.drawImage(framebuffer, 0, 0, dWidth, dHeight, 0, 0, sWidth, sHeight, null);
         }
      }
   }

   /**
    * Adds or removes this panel as mouse and motion listener only on a real change, so repeated
    * calls never register it twice or deliver each event twice.
    */
   public final synchronized void setMouseListening(boolean mouseListening) {
      if (mouseListening && (!this.mouseListening)) {
         this.mouseListening = true;
         this.addMouseListener(this);
         this.addMouseMotionListener(this);
      } else if (!mouseListening && this.mouseListening) {
         this.mouseListening = false;
         this.removeMouseListener(this);
         this.removeMouseMotionListener(this);
      }
   }

  /**
   * Asks the server for one of two true-color layouts and records the matching bytesPerPixel
   * before calling createBuffers, which reads that field to choose the pixel array.
   */
  private void setPixelFormat() throws IOException {
   // Set pixel format to 8 bits per pixel

      if (viewer.eightBitColors) {
         // The values 7, 7, 3, 3 and 6 match byteColorModel's masks: maximums 7, 7 and 3, with
         // green shifted by 3 and blue by 6.
         connection.sendPixelFormat(8, 8, 7, 7, 3, 3, 6);
         bytesPerPixel = 1;
      }
      else {
      // Or, set pixel format to 16 bits per pixel.
         connection.sendPixelFormat(16, 16, 31, 63, 31, 5, 11);
         bytesPerPixel = 2;
      }
      createBuffers();
   }

   /**
    * Sizes everything from connection.screenWidth and screenHeight. The framebuffer image is
    * replaced only when it is missing or a different size, but the pixel array and
    * MemoryImageSource are rebuilt on every call, so a depth change alone also gets arrays of the
    * right type. Pixels held in the old array are not carried over.
    */
   private void createBuffers() {
   // Create or Recreate screen buffers

      // Check if initially creating the buffer or recreating it.
      int width = connection.screenWidth;
      int height = connection.screenHeight;
      if (this.framebuffer == null) {  // Initially creating the frame buffer
         framebuffer = this.viewer.createImage(width, height);
         framebufferGraphics = framebuffer.getGraphics();
      }
      else if ((this.framebuffer.getWidth(null) != width) || (this.framebuffer.getHeight(null) != height)) {
      // The frame buffer exists, but we're recreating it (for example, different size).
         synchronized (this) {
         framebuffer = this.viewer.createImage(width, height);
         framebufferGraphics = framebuffer.getGraphics();
         }
      }

      pixelSource = null;
      framebufferImage = null;

      if (bytesPerPixel == 1) {
         intPixels = null;
         bytePixels = new byte[width * height];
         pixelSource = new MemoryImageSource(width,  height, byteColorModel, bytePixels, 0, width);
      }
      else {
         bytePixels = null;
         intPixels = new int[width * height];
         pixelSource = new MemoryImageSource(width, height, shortColorModel, intPixels, 0, width);
      }
      // Animated mode lets readRawRect and readZlibRect push just a changed rectangle through
      // newPixels.
      pixelSource.setAnimated(true);
      framebufferImage = createImage(pixelSource);

      // invalidate causes the container to re-layout its sub-components.
      invalidate();
      this.viewer.fitWindowToScreen();
   }

   /**
    * Sends the client's encoding list from viewer.encodings, once only and only after run has set
    * sendingKeys. The layout is type byte 2, a zero padding byte, a big-endian 16-bit count, then
    * each encoding as a big-endian 32-bit value; with three encodings the message is 4 + 12 = 16
    * bytes.
    */
   private void sendEncodings() {
      try {
         // Sent once per connection: message type 2 followed by the 32-bit values.
         if ((connection != null) && (connection.sendingKeys) && (!encodingsSent)) {
            int[] sequence = viewer.encodings;
            int count = viewer.encodingCount;
            byte[] message = new byte[4 + 4 * count];
            message[0] = 2;
            // message[1] stays 0 as padding.
            message[2] = (byte) (count >> 8);
            message[3] = (byte) count;
            for (int i = 0; i < count; i++) {
               message[4 + 4 * i] = (byte) (sequence[i] >> 24);
               message[5 + 4 * i] = (byte) (sequence[i] >> 16);
               message[6 + 4 * i] = (byte) (sequence[i] >> 8);
               message[7 + 4 * i] = (byte) sequence[i];
            }
            connection.output.write(message);
            encodingsSent = true;
         }
      }
      catch (IOException ioe) {}
   }

   /**
    * Must follow a successful connect, since run reads and writes connection straight away.
    */
   final void startThread() {
      updateThread = new Thread(this);
      updateThread.start();
   }

   /**
    * Runs on the update thread until the stream or a message fails. Every exit goes through
    * viewer.fatalError: EOF is reported as a closed connection, and other failures are reported by
    * their message or, if that is empty, by their type.
    */
   public final void run() {
   // Process messages from the KVM Sever

      try {
         // Client initialisation: shared-desktop flag
         if (connection.viewer.shareDesktop) {
            connection.output.write(1);
         } else {
            connection.output.write(0);
         }
         if (connection.viewer.startupTarget != null) {
            connection.viewer.startupHandler.onConnected();
         }

         // Server initialisation: screen size, pixel format and desktop name
         connection.screenWidth = connection.input.readUnsignedShort();
         connection.screenHeight = connection.input.readUnsignedShort();
         connection.input.readUnsignedByte();
         connection.depth = connection.input.readUnsignedByte();
         connection.input.readUnsignedByte();
         connection.input.readUnsignedByte();
         connection.input.readUnsignedShort();
         connection.input.readUnsignedShort();
         connection.input.readUnsignedShort();
         connection.input.readUnsignedByte();
         connection.input.readUnsignedByte();
         connection.input.readUnsignedByte();
         byte[] padding = new byte[3];
         connection.input.readFully(padding);
         byte[] nameBytes = readBlock(connection.input.readInt());
         connection.serverName = new String(nameBytes);
         // A name beginning with Error: is treated as a refusal, and its remainder becomes the
         // message.
         if (connection.serverName.startsWith("Error:")) {
            throw new Exception(connection.serverName.substring(6));
         }
         // Setting sendingKeys opens the gate checked by sendEncodings, handleKey and handleMouse,
         // so it must come before sendEncodings or nothing is sent.
         connection.sendingKeys = true;
         desktopName = connection.serverName;
         sendEncodings();
         connection.sendChar('&');
         connection.sendChar('\'');
         connection.sendChar('(');
         connection.sendChar('5');

         // The pixel format and buffers are set before the first update request, because the
         // decoders write into the arrays that createBuffers makes.
         setPixelFormat();
         setCursorShape(viewer.cursorType);
         setOpaque(true);
         addKeyListener(this);
         // The first request is non-incremental and asks for the whole screen.
         connection.sendUpdateRequest(connection.screenWidth, connection.screenHeight, false);

         // Only types 0 and 11 are accepted; any other type throws and ends the thread through
         // fatalError.
         while (true) {   // Process KVM Server Messages
            int messageType;
            messageType = connection.input.readUnsignedByte();
      	   switch (messageType) {
      	      case 0:  // Framebuffer update
                  handleFramebufferUpdate();
               break;

      	      case 11:  // Server text
                  handleServerText();
               break;

           default:
      	         throw new Exception("Unknown KVM Server Message Type " + messageType);
            }
         }

      } // End of try block
      catch (EOFException eof) {
         viewer.fatalError("Network error: server closed connection", eof);
      }
      catch (IOException ioex) {
         String message = ioex.getMessage();
         if ((message == null) || (message.length() == 0)) {
            viewer.fatalError(ioex.toString(), ioex);
         } else {
            viewer.fatalError("Network Error: " + message, ioex);
         }
      }
      catch (Exception ex) {
         String message = ex.getMessage();
         if ((message == null) || (message.length() == 0)) {
            viewer.fatalError(ex.toString(), ex);
         } else {
            viewer.fatalError("Error: " + message, ex);
         }
      }
   }

  /**
   * Decodes one update message: a padding byte, a 16-bit rectangle count, then for each rectangle
   * a header and its encoded pixels, each painted and then repainted on screen. Afterwards it asks
   * for the next update, which keeps updates flowing.
   */
  private void handleFramebufferUpdate() throws Exception {

         // Read the padding byte from the Client Message Input Channel
         connection.input.readByte();

         // Number of rectangles in this frame update
         connection.rectangleCount = connection.input.readUnsignedShort();

         // For each rectangle in the frame update, update the frame buffer
         // according to the rectangle's encoding.
         for (int i = 0; i < connection.rectangleCount; i++) {
            connection.rectX = connection.input.readUnsignedShort();
            connection.rectY = connection.input.readUnsignedShort();
            connection.rectWidth = connection.input.readUnsignedShort();
            connection.rectHeight = connection.input.readUnsignedShort();
            connection.encoding = connection.input.readInt();
            // Bounds are checked only for encodings 0 to 6, so rows written at row * screenWidth +
            // x stay inside the arrays; on a 1024-wide screen, x 1000 with width 30 fails because
            // 1030 > 1024.
            if ((connection.encoding >= 0) && (connection.encoding <= 6)) {
               if ((connection.rectX + connection.rectWidth > connection.screenWidth)
                || (connection.rectY + connection.rectHeight > connection.screenHeight)) {
                  throw new Exception("Framebuffer update rectangle too large: " + connection.rectWidth + "x"
                   + connection.rectHeight + " at (" + connection.rectX + "," + connection.rectY + ")");
               }
            }
            int x = connection.rectX;
            int y = connection.rectY;
            int w = connection.rectWidth;
            int h = connection.rectHeight;

             switch (connection.encoding) {
                case 0:  // Raw
                   readRawRect(x, y, w, h);
                   repaintRect(x, y, w, h);
                   break;

                case 5:  // Hextile
                   readHextileRect(x, y, w, h);
                   repaintRect(x, y, w, h);
                   break;

                case 6:  // Zlib
                   readZlibRect(x, y, w, h);
                   repaintRect(x, y, w, h);
                   break;

                default:
                   throw new Exception("Unknown rectangle encoding\t" + connection.encoding);
             }
          }

          // When the viewer's eightBitColors setting no longer matches the current depth, the
          // format is renegotiated and a full non-incremental update is requested so the screen is
          // redrawn in the new format; otherwise the next request is incremental.
          if (viewer.eightBitColors != (bytesPerPixel == 1)) {
             setPixelFormat();
             connection.sendUpdateRequest(connection.screenWidth, connection.screenHeight, false);
          }
          else {
             connection.sendUpdateRequest(connection.screenWidth, connection.screenHeight, true);
          }

          repaint();
    }


	/**
	 * Reads message type 11: three padding bytes, a 32-bit length and the text, which is trimmed
	 * and split on '&'. Each non-empty piece is a command whose first character selects the action
	 * and whose rest is its argument; for example, 4Office sets the desktop name to Office.
	 * Unknown leading characters are ignored.
	 */
	private void handleServerText() throws IOException {

      connection.input.readFully(new byte[3]);  // Padding(3 bytes) of text message, discarded

      int length = connection.input.readInt();  // Length of text message
      byte[] textString = readBlock(length);
      String tString = new String(textString);
      tString = tString.trim();

      connection.sendChar(' ');
      String[] p = tString.split("&");
      for (String q: p) {
         if (q.length() == 0) {
            continue;
         }
         switch (q.charAt(0)) {
            case ',':  // Connection information
	            String frameResp;
	            frameResp =
	             "Connected to: "
	             + connection.serverName
	             + "\nHost: "
	             + viewer.host
	             + "\nTCP Port:"
	             + viewer.basePort
	             + "\nFrame: "
	             + viewer.selectedFrame
	             + "\nSharing option: "
	             + (viewer.shareDesktop ? "shared" : "not shared")
	             + "\nEncryption: "
                + (viewer.securityLevel == 1
	              ? "256-bit encryption"
	              : ((viewer.securityLevel == 2) ? " 256-bit encryption and PKI authentication": "no encryption"))
	             + "\nDesktop geometry: "
	             + connection.screenWidth
	             + " x "
	             + connection.screenHeight
	             + "\nUsing depth: "
	             + connection.depth
	             + "\n" + q.substring(1) + "\n";
	            JOptionPane.showMessageDialog(null, frameResp, "Connection Information",
	             JOptionPane.INFORMATION_MESSAGE);
	            break;

            case '0':  // Toolbar flags
		         try {
		            // Bit 0 of the decimal flag value enables the power items: argument 5 gives 5
		            // & 1 = 1 and enables them, while 4 disables them.
		            this.viewer.toolbarFlags = Integer.parseInt(q.substring(1));
		            if (viewer.toolbar != null) {
		               viewer.toolbar.setPowerItemsEnabled((viewer.toolbarFlags & 0x0001) == 1);
		            }
		         } catch (NumberFormatException nfe) {
		            // rely on default flags
		         }
               break;

            case '1':  // Desktop size
               String newSizeStr = q.substring(1);
               // The argument must be width;height, such as 1280;1024. The indexOf > 0 test also
               // rejects an empty width, and a part that is not a number stops before
               // createBuffers.
               if (newSizeStr.indexOf(';') > 0) {
	               String[] sizeArray = newSizeStr.split(";");
	               if (sizeArray.length == 2)
	                  try {
	                  connection.screenWidth = Integer.parseInt(sizeArray[0]);
	                  connection.screenHeight = Integer.parseInt(sizeArray[1]);
	                  // createBuffers rebuilds the arrays at the new size, because the decoders
	                  // index them with screenWidth.
	                  this.createBuffers();
	               }
	               catch (NumberFormatException x) {
	                  // keep the current size on a malformed value
	               }
            }
            break;

            case '2':  // Active title
               String framePlus = q.substring(1);
               this.viewer.screenAdjustDialog.loadSettings(framePlus);
               break;

            case '3': {  // Computer list
		         String s = q.substring(1);
		         String[] listArray = s.split(";");
		         int i = 0;
		         // Entries named void are skipped, but positions keep the original slot: A;void;B
		         // gives names A and B at positions 0 and 2 and a count of 2. Filling stops when
		         // either viewer array is full.
		         for (int j = 0; (j < listArray.length) && (i < viewer.computerPositions.length)
		          && (i < viewer.computerNames.length); j++) {
		            if (!listArray[j].equals("void")) {
		               this.viewer.computerPositions[i] = j;
		               this.viewer.computerNames[i].replace(0, 32, listArray[j]);
		               i++;
		            }
		         }
		         viewer.computerCount = i;
		         viewer.makeComputerList();

		         // A pending startup choice is consumed once, by resetting it to -1, and sent over
		         // the active frame's connection as ! plus the one-based slot; startupComputer 1
		         // at position 2 sends !3.
		         if ((viewer.startupComputer >= 0) && (viewer.startupComputer < viewer.computerCount)) {
	            // A pending frame selection is sent once the list is known.
		            int k = viewer.startupComputer;
		            viewer.startupComputer = -1;
		            ServerConnection activeConnection = viewer.viewers[viewer.activeFrame].connection;
		            activeConnection.resetInputState();
		            String command = "!" + String.valueOf(viewer.computerPositions[k] + 1);
		            try {
		               activeConnection.sendText(command);
		            } catch (IOException ioe) {}
		         }
               break;
            }

		      case '4':  // Desktop name
               desktopName = q.substring(1);
               // Refreshes the window title for this panel's index from the new desktopName.
               viewer.updateTitle(this.index);
               break;

           case '6': {  // Server text lines
               String newText = q.substring(1);
               String[] textArray = newText.split("\n");
               int j = 0;
               // Lines beyond the length of shortcutNames are dropped, and shortcutCount becomes
               // the number stored.
               for (String l : textArray) {
                  if (j >= viewer.shortcutNames.length) {
                     break;
                  }
                  viewer.shortcutNames[j].replace(0, 32, l);
                  j++;
               }
               viewer.shortcutCount = j;
               break;
           }

            case '9':  // Alert message
               JOptionPane.showMessageDialog(null, q.substring(1), "Alert Message",
                JOptionPane.INFORMATION_MESSAGE);
   		      break;

            default:
               break;

         }
      }
   }

  /**
   * Raw pixels arrive row by row, w pixels per row, and each row lands at row * screenWidth + x.
   * At 8 bits they are read straight into bytePixels.
   */
  private void readRawRect(int x, int y, int w, int h) throws IOException {
   // Read (x,y) raw encoded pixel data from the server

      if (bytesPerPixel == 1) {
         for (int offsetY = y; offsetY < y + h; offsetY++) {
            connection.input.readFully(bytePixels, (offsetY * connection.screenWidth) + x, w);
         }
      }
      else {
      // 16-bit pixels arrive in little-endian order.
         byte[] b = new byte[w * 2];
         // One reusable buffer of 2w bytes holds a row, and getShort reads it as little-endian
         // pairs, so bytes 0x1F, 0x00 become 0x001F; rewind readies the buffer for the next row.
         ByteBuffer sb = ByteBuffer.wrap(b);
         sb.order(ByteOrder.LITTLE_ENDIAN);
         for (int offsetY = y; offsetY < y + h; offsetY++) {
            connection.input.readFully(b);
            int offset = (offsetY * connection.screenWidth) + x;
            for(int i = 0; i < w; i++) {
               intPixels[offset + i] = sb.getShort();
            }
            sb.rewind();
         }
      }
      // newPixels pushes only the changed area into framebufferImage. The clip then limits drawing
      // the whole image to that area, and is restored to the full screen for later drawing such as
      // hextile fills.
      pixelSource.newPixels(x, y, w, h);
      framebufferGraphics.setClip(x, y, w, h);
      framebufferGraphics.drawImage(framebufferImage, 0, 0, null);
      framebufferGraphics.setClip(0, 0, connection.screenWidth, connection.screenHeight);
   }

   /**
    * Splits the rectangle into 16x16 tiles, left to right and top to bottom, with smaller tiles on
    * the right and bottom edges; width 40 gives tile widths 16, 16 and 8.
    */
   private void readHextileRect(int originalX, int originalY, int w, int h) throws IOException {
      foreground = new Color(0);
      background = new Color(0);
      for (int offsetY = originalY; offsetY < originalY + h; offsetY += 16) {
         int incY = 16;
         if (originalY + h - offsetY < 16) {
            incY = originalY + h - offsetY;
         }
         for (int offsetX = originalX; offsetX < originalX + w; offsetX += 16) {
            int incX = 16;
            if (originalX + w - offsetX < 16) {
               incX = originalX + w - offsetX;
            }
            readHextileTile(offsetX, offsetY, incX, incY);
         }
      }
   }

   /**
    * Reads the subencoding byte, where value 1 means a raw tile, 2 a new foreground, 4 a new
    * background, 8 that subrects follow, and 16 that each subrect has its own color. Colors are
    * converted through the same color model as the pixel arrays but painted straight into
    * framebufferGraphics.
    */
   private void readHextileTile(int x, int y, int w, int h) throws IOException {
      int subenc = connection.input.readUnsignedByte();
      int numSubrects = 0;
      int pixel;

      // A raw tile is read exactly like a raw rectangle of the tile's size and ignores all other
      // flags.
      if ((subenc & 1) != 0) {
         readRawRect(x, y, w, h);  // Raw subrect
         return;
      }

      byte[] cpixel = new byte[bytesPerPixel];
      if ((subenc & 2) != 0) {  // new foreground color
         connection.input.readFully(cpixel);
         if (bytesPerPixel == 1) {
            pixel = cpixel[0] & 0xFF;
            foreground = new Color(byteColorModel.getRGB(pixel));
         }
         else {
            // Two-byte pixels are little-endian, matching the raw decoder.
            pixel = (cpixel[0] & 0xFF) | ((cpixel[1] & 0xFF) << 8);
            foreground = new Color(shortColorModel.getRGB(pixel));
         }
      }

      framebufferGraphics.setColor(foreground);
      // The whole tile is first filled with foreground, which keeps the color from an earlier tile
      // when flag 2 is clear.
      framebufferGraphics.fillRect(x, y, w, h);  // fill the whole tile first

      if ((subenc & 4) != 0) {  // new background color
         connection.input.readFully(cpixel);
         if (bytesPerPixel == 1) {
            pixel = cpixel[0] & 0xFF;
            background = new Color(byteColorModel.getRGB(pixel));
         }
         else {
            pixel = (cpixel[0] & 0xFF) | ((cpixel[1] & 0xFF) << 8);
            background = new Color(shortColorModel.getRGB(pixel));
         }
      }

      if ((subenc & 8) == 0) {
         return;   // No subrects
      }

      // The subrect count is one unsigned byte, from 0 to 255.
      numSubrects = connection.input.readUnsignedByte();

      if ((subenc & 16) == 0) {  // Subrects are all the same color
         framebufferGraphics.setColor(background);
   	   while (numSubrects-- > 0) {
            int xy = connection.input.readUnsignedByte();
            int wh = connection.input.readUnsignedByte();
            // Each subrect is two bytes. xy holds the x offset in its high nibble and the y offset
            // in its low nibble, and wh holds width-1 and height-1; xy 0x23 with wh 0x41 fills a
            // 5x2 block at (x+2, y+3).
            framebufferGraphics.fillRect(x + (xy >> 4), y + (xy & 0xf), (wh >> 4) + 1, (wh & 0xf) + 1);
   	   }
      }
      else {
         if (bytesPerPixel == 1) {
         // Each pixel occupies 1 byte
            while (numSubrects-- > 0) {
               // The per-subrect color comes before its geometry, and it also remains background
               // for later tiles.
               pixel = connection.input.readUnsignedByte();
               background = new Color(byteColorModel.getRGB(pixel));
               framebufferGraphics.setColor(background);
               int xy = connection.input.readUnsignedByte();
               int wh = connection.input.readUnsignedByte();
               framebufferGraphics.fillRect(x + (xy >> 4), y + (xy & 0xf), (wh >> 4) + 1, (wh & 0xf) + 1);
            }
         }
         else {
         // Each pixel occupies 2 bytes
            while (numSubrects-- > 0) {
               connection.input.readFully(cpixel);
               pixel = (cpixel[0] & 0xFF) | ((cpixel[1] & 0xFF) << 8);
               background = new Color(shortColorModel.getRGB(pixel));
               framebufferGraphics.setColor(background);
               int xy = connection.input.readUnsignedByte();
               int wh = connection.input.readUnsignedByte();
               framebufferGraphics.fillRect(x + (xy >> 4), y + (xy & 0xf), (wh >> 4) + 1, (wh & 0xf) + 1);
            }
         }
      }
   }

   /**
    * Reads a 32-bit compressed length and that many bytes, then inflates them row by row into the
    * pixel array. inflater lives across rectangles, so each rectangle continues the same zlib
    * stream instead of starting a new one.
    */
   private void readZlibRect(int originalX, int originalY, int w, int h) throws IOException,
    DataFormatException {

      int nBytes = connection.input.readInt();  // Read number of bytes of compressed data in subrect
   	// A zero or negative length consumes nothing more and leaves the pixels unchanged.
   	if (nBytes <= 0) {
   	   return;
   	}

   	if (zlibBuffer == null || zlibBuffer.length < nBytes) {
   	   zlibBuffer = new byte[nBytes];
   	}
   	connection.input.readFully(zlibBuffer, 0, nBytes);
      inflater.setInput(zlibBuffer, 0, nBytes);

      if (bytesPerPixel == 1) {
         for (int offsetY = originalY; offsetY < originalY + h; offsetY++) {
            int offset = (offsetY * connection.screenWidth) + originalX;
            inflater.inflate(bytePixels, offset, w);
         }
      }
      else {
      // 16-bit pixels arrive in little-endian order.
         byte[] b = new byte[w * 2];
         ByteBuffer sb = ByteBuffer.wrap(b);
         sb.order(ByteOrder.LITTLE_ENDIAN);
         for (int offsetY = originalY; offsetY < originalY + h; offsetY++) {
            inflater.inflate(b);
            int offset = (offsetY * connection.screenWidth) + originalX;
            for(int i = 0; i < w; i++) {
               intPixels[offset + i] = sb.getShort();
            }
            sb.rewind();
         }
      }
      // Copies the inflated area into framebuffer the same way readRawRect does.
      pixelSource.newPixels(originalX, originalY, w, h);
      framebufferGraphics.setClip(originalX, originalY, w, h);
   	framebufferGraphics.drawImage(framebufferImage, 0, 0, null);
      framebufferGraphics.setClip(0, 0, connection.screenWidth, connection.screenHeight);
   }


  /**
   * Maps framebuffer coordinates to screen coordinates with the scale percentage; at 150, the
   * rectangle (10, 20, 30, 40) repaints (15, 30, 45, 60).
   */
  private void repaintRect(int x, int y, int w, int h) {
      if (!viewer.scaling) {
         repaint(x, y, w, h);
      }
      else {
         int scale = viewer.scale;
         repaint((x * scale/100), (y * scale/100), (w * scale/100), (h * scale/100));
      }
   }

   public final void keyPressed(KeyEvent e) {
      handleKey(e);
   }

   public final void keyReleased(KeyEvent e) {
      handleKey(e);
   }

   /**
    * Acts only while connection.deadKeyPending is set: a typed character from 1 to 254 with no key
    * code becomes a synthetic press and release sent to the server. Every typed event is consumed.
    */
   public final void keyTyped(KeyEvent e) {
      char ch = e.getKeyChar();
      int code = e.getKeyCode();

      if ((ch > 0) && (ch < 255) && (code == KeyEvent.VK_UNDEFINED) && (connection.deadKeyPending)) {
         int flags = e.getModifiers();
         try {
            KeyEvent pressEvent = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, flags, code, ch);
            connection.sendKeyEvent(pressEvent);
            KeyEvent releaseEvent = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, flags, code, ch);
            connection.sendKeyEvent(releaseEvent);
         } catch (IOException ioe) {}
      }
      e.consume();
   }

   public final void mousePressed(MouseEvent e) {
      handleMouse(e, false, true);
   }

   public final void mouseClicked(MouseEvent e) {}

   public final void mouseReleased(MouseEvent e) {
      handleMouse(e, false, false);
   }

   public final void mouseEntered(MouseEvent e) {}

   public final void mouseExited(MouseEvent e) {}

   public final void mouseMoved(MouseEvent e) {
      handleMouse(e, true, false);
   }

   public final void mouseDragged(MouseEvent e) {
      handleMouse(e, true, false);
   }

   /**
    * Does nothing until run sets sendingKeys, and consumes the event either way so Swing does not
    * act on it.
    */
   private void handleKey(KeyEvent e) {

      if  ((this.connection != null) && (this.connection.sendingKeys)) {
         if (!mouseListening) {	// Handle refresh events when interactive user input is disabled
            char ch = e.getKeyChar();
            int code = e.getID();
            // In this mode only a press of r or R is acted on, and it requests a full
            // non-incremental refresh.
            if ((ch == 'r' || ch == 'R') && (code == KeyEvent.KEY_PRESSED) ) {
               try {
                  connection.sendUpdateRequest(connection.screenWidth, connection.screenHeight, false);
               }
               catch (IOException ioe) {}
            }
         }
         else {
      	// Interactive user input is enabled
            synchronized(connection) {
               try {
                  connection.sendKeyEvent(e);
               }
               catch (IOException ioe) {}
               connection.notify();
            }
         }
      }
      e.consume();
   }

   /**
    * Drops events outside the drawn desktop, takes keyboard focus, handles multi-view frame
    * switching, then forwards the event.
    */
   private void handleMouse(MouseEvent e, boolean move, boolean press) {

      if (this.connection == null || this.framebuffer == null) {
         return;
      }
      if (this.connection.sendingKeys) {
         int width = framebuffer.getWidth(null);
         int height = framebuffer.getHeight(null);
         int x = e.getX();
         int y = e.getY();
         if (!viewer.scaling) {
            // The test uses >, so x equal to the width still passes; at scale 50 on a 1024-wide
            // buffer, x 513 is dropped.
            if ((x > width) || (y > height)) {
            // Ignore events happening outside of the client area of our window.
               return;
            }
         }
         else {
         // Ignore events outside the scaled image.
            int scale = viewer.scale;
            if ((x > (width * scale/100)) || (y > (height * scale/100))) {
               return;
            }
         }
         if (!isFocusOwner()) {
            requestFocus();
         }

         if (viewer.multiView) {
         // toggle windows when ctrl-<shift>-mouse clicked on component
            synchronized(viewer) {
               // sendChar('8') goes out only when input moves to a different panel than the last
               // one; viewer.lastFrame tracks this under the viewer's lock.
               if (viewer.lastFrame != this.index) {
                  viewer.lastFrame = this.index;
                  try {
                     connection.sendChar('8');
                  }
                  catch (IOException ioe) {}
               }
            }
            if (!move) {
               if (press) {
                  if (e.getButton() == MouseEvent.BUTTON1) {
                     viewer.selectFrame(this.index);
                     // A Ctrl+Shift+left press toggles single view and returns, so that click is
                     // not forwarded to the server.
                     if (e.isShiftDown() && e.isControlDown()) {
                     // components validated, forcing a layout on the frames.
                        this.invalidate();
                        viewer.toggleSingleView(this.index);
                        return;
                     }
                  }
               }
            }
         }
   	   // Uses the same monitor as handleKey, so mouse and key messages go out one at a time.
   	   synchronized(connection) {
   	      try {
   	         connection.sendMouseEvent(e);
   	      } catch (IOException ioe) {}
   	      connection.notify();
   	   }
      }
   }

   public final Set getFocusTraversalKeys(int id) {
      // For forward and backward traversal it returns the empty focusTraversalKeys, so Tab and
      // Shift-Tab reach keyPressed and the server; other ids keep Swing's defaults.
      if ((id != KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS) && (id != KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS)) {
         return super.getFocusTraversalKeys(id);
      }
      return focusTraversalKeys;
   }

   // Reads a length-prefixed block, growing the buffer only as data arrives.
   private byte[] readBlock(int length) throws IOException {
      // A negative length, such as a signed readInt of a value above 2^31-1, is refused. Data is
      // copied in 8192-byte chunks, so memory grows with the bytes actually received: 20000 reads
      // 8192, 8192 and 3616. A length of zero returns an empty array.
      if (length < 0) {
         throw new IOException("Invalid message length: " + length);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      byte[] chunk = new byte[8192];
      int remaining = length;
      while (remaining > 0) {
         int n = Math.min(remaining, chunk.length);
         connection.input.readFully(chunk, 0, n);
         out.write(chunk, 0, n);
         remaining -= n;
      }
      return out.toByteArray();
   }

   // Rethrows any failure unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast is erased at run time, so any Throwable is thrown unchanged. T is
      // inferred as RuntimeException at the call site, and the RuntimeException return type lets
      // callers write throw rethrow(ex).
      throw (T) thrown;
   }
}
