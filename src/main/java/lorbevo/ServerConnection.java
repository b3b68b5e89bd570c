/*
 * Holds one socket to the KVM server and turns viewer requests and AWT input events into byte
 * frames written to it. The constructor connects over plain TCP when viewer.securityLevel is 0 and
 * over TLS otherwise, and exposes input as a buffered DataInputStream for reading. sendMouseEvent
 * and sendKeyEvent clear the shared eventBuffer, append one or more frames, and write them in a
 * single call, so those calls must not overlap. Key handling keeps state between events (a
 * held-back Control, AltGr, dead keys, and the shift and caps bits), and resetInputState clears
 * only part of it.
 */
package lorbevo;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

final class ServerConnection {
   String host;
   int port;
   private Socket sock;
   DataInputStream input;
   OutputStream output;
   boolean sendingKeys = false;
   KView4 viewer;
   private boolean closed;
   /**
    * Carried into every key frame's modifier byte by queueKey. Numeric keypad digits set it and
    * keypad navigation keys clear it; the Shift key itself never changes it.
    */
   private boolean shiftDown;
   private boolean capsLockOn;
   /**
    * Set when a right Alt press was queued for an AltGr key. The next key release then queues the
    * matching right Alt release.
    */
   private boolean altGraphPending = false;
   /**
    * Set when a key press yields no sendable keysym. Cleared when any key frame is sent, or by
    * resetInputState.
    */
   boolean deadKeyPending = false;
   /**
    * True while a left Control press is held back until the next event decides its fate.
    */
   private boolean ctrlPending = false;
   private boolean deadKeyDown = false;
   /**
    * Set by a dead key so the next non-Shift key gets the adjustments in sendKeyEvent.
    */
   private boolean afterDeadKey = false;
   String serverName;
   int screenWidth;
   int screenHeight;
   int depth;
   int rectX;
   int rectY;
   int rectWidth;
   int rectHeight;
   int encoding;
   int rectangleCount;
   private int buttonMask = 0;
   private Toolkit toolkit;
   /**
    * Shared by both event senders and sendDeadKey, with bufferLength counting the bytes queued
    * since the last reset. One key event queues at most five 8-byte frames, far below 256.
    */
   private byte[] eventBuffer = new byte[256];
   private int bufferLength;

   ServerConnection(String host, int port, KView4 viewer) throws IOException {
      this.viewer = viewer;
      this.toolkit = viewer.getToolkit();
      this.host = host;
      this.port = port;
      // Level 0 opens a plain socket, and its IOException propagates unchanged.
      if (this.viewer.securityLevel == 0) {
         sock = new Socket(this.host, this.port);
      } else {
         Socket socket = null;

         // Any other level builds a TLS socket from viewer.ssf, limited to TLS 1.3 and 1.2, and
         // handshakes at once. Connection and handshake failures therefore surface here, wrapped
         // in a new IOException with a fixed prefix.
         try {
            socket = this.viewer.ssf.createSocket(this.host, this.port);
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
            // Client mode is set explicitly only for levels below 2.
            if (this.viewer.securityLevel < 2) {
               ((SSLSocket) socket).setUseClientMode(true);
            }

            ((SSLSocket) socket).startHandshake();
         } catch (IOException e) {
            throw new IOException("Could not connect to the KVM server:" + e.getMessage());
         }
         sock = socket;
      }
      // Reads are buffered 16 KiB at a time. output is not wrapped, so each write call goes
      // straight to the socket.
      input = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 16384));
      output = sock.getOutputStream();
   }

   /**
    * closed is set only when sock.close returns normally; if close throws, isClosed keeps
    * reporting false.
    */
   final synchronized void close() {
      try {
         sock.close();
         closed = true;
      } catch (IOException e) {
         // ignored, the socket is unusable anyway
      }
   }

   final synchronized boolean isClosed() {
      return closed;
   }

   /**
    * Builds a 10-byte frame: lead byte 3, the incremental flag, four zero bytes, then width and
    * height as 16-bit big-endian values. Sizes above 65535 lose their high bits; width 1024
    * becomes 0x04, 0x00.
    */
   final void sendUpdateRequest(int width, int height, boolean incremental) throws IOException {
      byte[] updateRequestBuffer = new byte[10];
      updateRequestBuffer[0] = 3;
      updateRequestBuffer[1] = (byte) (incremental ? 1 : 0);
      updateRequestBuffer[2] = 0;
      updateRequestBuffer[3] = 0;
      updateRequestBuffer[4] = 0;
      updateRequestBuffer[5] = 0;
      updateRequestBuffer[6] = (byte) (width >> 8);
      updateRequestBuffer[7] = (byte) width;
      updateRequestBuffer[8] = (byte) (height >> 8);
      updateRequestBuffer[9] = (byte) height;
      this.output.write(updateRequestBuffer);
   }

   /**
    * Builds a 20-byte frame in which unset slots, including bytes 1–3 and 17–19, stay zero from
    * array creation. The maxima are 16-bit big-endian, and byte 5 holds the depth parameter, not
    * the field. Byte 14, just before the green and blue shifts, is always zero.
    */
   final void sendPixelFormat(int bitsPerPixel, int depth, int redMax, int greenMax, int blueMax, int greenShift, int blueShift) throws IOException {
      byte[] pixelFormatBuffer = new byte[20];
      pixelFormatBuffer[0] = 0;
      pixelFormatBuffer[4] = (byte) bitsPerPixel;
      pixelFormatBuffer[5] = (byte) depth;
      pixelFormatBuffer[6] = 0;
      pixelFormatBuffer[7] = 1;
      pixelFormatBuffer[8] = (byte) (redMax >> 8);
      pixelFormatBuffer[9] = (byte) redMax;
      pixelFormatBuffer[10] = (byte) (greenMax >> 8);
      pixelFormatBuffer[11] = (byte) greenMax;
      pixelFormatBuffer[12] = (byte) (blueMax >> 8);
      pixelFormatBuffer[13] = (byte) blueMax;
      pixelFormatBuffer[14] = 0;
      pixelFormatBuffer[15] = (byte) greenShift;
      pixelFormatBuffer[16] = (byte) blueShift;
      this.output.write(pixelFormatBuffer);
   }

   final void sendText(String text) throws IOException {
      // getBytes uses the platform default charset, so the bytes sent for non-ASCII text depend on
      // that charset.
      byte[] bytes = text.getBytes();
      // The frame is lead byte 11, three zero bytes, the payload length as 32-bit big-endian, then
      // the payload; "ab" gives 10 bytes with length bytes 0, 0, 0, 2.
      byte[] textMessage = new byte[8 + bytes.length];
      textMessage[0] = 11;
      textMessage[4] = (byte) (bytes.length >> 24);
      textMessage[5] = (byte) (bytes.length >> 16);
      textMessage[6] = (byte) (bytes.length >> 8);
      textMessage[7] = (byte) bytes.length;

      System.arraycopy(bytes, 0, textMessage, 8, bytes.length);

      this.output.write(textMessage);
   }

   final void sendChar(char c) throws IOException {
      this.sendText(String.valueOf(c));
   }

   final void sendMouseEvent(MouseEvent event) throws IOException {
      int mods = event.getModifiers();
      // Mask values for the middle and right buttons, swapped when reverseMouseButtons is set; the
      // left button is always 1.
      int mb2 = 2;
      int mb3 = 4;
      if (viewer.reverseMouseButtons) {
         mb2 = 4;
         mb3 = 2;
      }
      //------------------------
      // Handle mouse button presses and releases
      //------------------------
      if (event.getID() == MouseEvent.MOUSE_PRESSED) {
         // determine RFBbuttonMask from event's modifiers
         if ((mods & InputEvent.BUTTON2_MASK) != 0) {
            // At most one button bit is ever set: a press replaces the mask, with middle taking
            // precedence over right and anything else counting as left.
            buttonMask = mb2;
         } else if ((mods & InputEvent.BUTTON3_MASK) != 0) {
            buttonMask = mb3;
         } else {
            buttonMask = 1;
         }
      } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
         // Any release clears every button, even if another is still held. Moves and drags reuse
         // the last mask.
         buttonMask = 0;
      }

      //------------------------
      // Prepare event buffer
      //------------------------
      // Clear the buffer
      bufferLength = 0;

      // Send a pending left Control press
      if (ctrlPending) {
         // A Control press held back by sendKeyEvent goes out first, in the same write, so the
         // server sees Control down before the click.
         ctrlPending = false;
         queueKey(0xffe3, true);
      }

      int x = event.getX();
      int y = event.getY();
      // Negative coordinates are clamped to 0. There is no upper clamp, and values above 65535
      // lose their high bits in the frame.
      if (x < 0) {
         x = 0;
      }

      if (y < 0) {
         y = 0;
      }

      if (viewer.scaling) {
         // Maps from the scaled view back to screen pixels with integer division: at scale 50, x
         // 300 becomes 600; at scale 150, x 100 becomes 66.
         x = x * 100 / viewer.scale;
         y = y * 100 / viewer.scale;
      }

      //------------------------
      // Write data to the event buffer
      //------------------------
      eventBuffer[bufferLength++] = 5;
      // The frame is lead byte 5, the mask, then x and y as 16-bit big-endian. With a pending
      // Control the write is 14 bytes, otherwise 6.
      eventBuffer[bufferLength++] = (byte) (buttonMask);
      eventBuffer[bufferLength++] = (byte) (x >> 8);
      eventBuffer[bufferLength++] = (byte) x;
      eventBuffer[bufferLength++] = (byte) (y >> 8);
      eventBuffer[bufferLength++] = (byte) y;

      //------------------------
      // Send event buffer
      //------------------------
      output.write(eventBuffer, 0, bufferLength);
   }

   /**
    * Translates one AWT key event into zero or more key frames written together at the end.
    * Several paths return without writing: a held-back left Control, the AltGr key, and keys with
    * no usable keysym.
    */
   final void sendKeyEvent(KeyEvent event) throws IOException {
      //------------------------
      // Get the event properties
      //------------------------
      int mods = event.getModifiersEx();
      char keyChar = event.getKeyChar();
      int vk_code = event.getKeyCode();
      int keysym = 0;
      boolean pressed = (event.getID() == KeyEvent.KEY_PRESSED);
      boolean isNumpadKey = (event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD);
      boolean isRightKey = (event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT);
      // AltGr counts as down either from its own mask or when Ctrl and Alt are both held.
      boolean altGraphPressed = ((mods & InputEvent.ALT_GRAPH_DOWN_MASK) == InputEvent.ALT_GRAPH_DOWN_MASK) || ((mods & (InputEvent.CTRL_DOWN_MASK
                                 | InputEvent.ALT_DOWN_MASK)) == (InputEvent.
                                                                  CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));

      //------------------------
      // Prepare event buffer
      //------------------------
      // Clear the buffer
      bufferLength = 0;

      // A left Control press is held back until the next key: it is dropped
      // if a right Alt press follows
      if (ctrlPending) {
         ctrlPending = false;
         // A right Alt press straight after a held left Control drops the Control; any other key
         // event sends the Control press ahead of itself. A right Control press is never held
         // back.
         if (!((vk_code == KeyEvent.VK_ALT) && pressed && isRightKey)) {
            queueKey(0xffe3, true);
         }
      } else if ((vk_code == KeyEvent.VK_CONTROL) && pressed && !isRightKey) {
         // Nothing is written for this event; the next key or mouse event decides whether the
         // press is sent.
         ctrlPending = true;
         return;
      }

      if (keyChar == '\0') {
         // A NUL char becomes CHAR_UNDEFINED, so the key code is used instead in the lookup below.
         keyChar = (char) 0xffff;
      }

      //------------------------
      // Get keysym from keycode
      //------------------------
      switch (vk_code) {
         //------------------------
         // Control keys
         //------------------------
      case KeyEvent.VK_SHIFT:
         keysym = (isRightKey) ? 0xffe2 : 0xffe1;
         break;
      case KeyEvent.VK_CONTROL:
         keysym = (isRightKey) ? 0xffe4 : 0xffe3;
         break;
      case KeyEvent.VK_ALT:
         keysym = (isRightKey) ? 0xffea : 0xffe9;
         break;
      case KeyEvent.VK_META:
         keysym = (isRightKey) ? 0xffe8 : 0xffe7;
         break;
      case KeyEvent.VK_ALT_GRAPH:
         // The AltGr key sends nothing by itself; its effect reaches the server through
         // altGraphPressed on the next key.
         return;
         //------------------------
         // Arrow keys
         //------------------------
      case KeyEvent.VK_UP:
         keysym = 0xff52;
         break;
      case KeyEvent.VK_RIGHT:
         keysym = 0xff53;
         break;
      case KeyEvent.VK_DOWN:
         keysym = 0xff54;
         break;
      case KeyEvent.VK_LEFT:
         keysym = 0xff51;
         break;
      case KeyEvent.VK_KP_UP:
         // Keypad navigation keys clear shiftDown, which changes the modifier byte of this frame
         // and of every later one.
         shiftDown = false;
         keysym = 0xff97;
         break;
      case KeyEvent.VK_KP_DOWN:
         shiftDown = false;
         keysym = 0xff99;
         break;
      case KeyEvent.VK_KP_LEFT:
         shiftDown = false;
         keysym = 0xff96;
         break;
      case KeyEvent.VK_KP_RIGHT:
         shiftDown = false;
         keysym = 0xff98;
         break;
         //------------------------
         // Printable control characters
         //------------------------
      case KeyEvent.VK_BACK_SPACE:
         keysym = 0xff08;
         break;
      case KeyEvent.VK_TAB:
         keysym = 0xff09;
         break;
      case KeyEvent.VK_ENTER:
         keysym = 0xff0d;
         break;
      case KeyEvent.VK_ESCAPE:
         keysym = 0xff1b;
         break;
         //------------------------
         // Locking and editing keys
         //------------------------
      case KeyEvent.VK_CAPS_LOCK:
         keysym = 0xffe5;
         // Ctrl+Caps Lock leaves the tracked state alone. Otherwise the state is read from the
         // toolkit, and where that is unsupported it is simply flipped on each press.
         if (pressed && !event.isControlDown()) {
            try {
               capsLockOn = (toolkit.getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
            } catch (UnsupportedOperationException ex) {
               capsLockOn = !capsLockOn;
            }
         }
         break;
      case KeyEvent.VK_NUM_LOCK:
         keysym = 0xff7f;
         break;
      case KeyEvent.VK_INSERT:
         if (isNumpadKey) {
            shiftDown = false;
            keysym = 0xff9e;
         } else {
            keysym = 0xff63;
         }
         break;
      case KeyEvent.VK_DELETE:
         if (isNumpadKey) {
            shiftDown = false;
            keysym = 0xff9f;
         } else {
            // A main-block Delete gets 0xffff. Being nonzero, it skips the keychar lookup below
            // and is sent as is.
            keysym = 0xffff;
         }
         break;
      case KeyEvent.VK_HOME:
         if (isNumpadKey) {
            shiftDown = false;
            keysym = 0xff95;
         } else {
            keysym = 0xff50;
         }
         break;
      case KeyEvent.VK_END:
         if (isNumpadKey) {
            shiftDown = false;
            keysym = 0xff9c;
         } else {
            keysym = 0xff57;
         }
         break;
      case KeyEvent.VK_PAGE_UP:
         if (isNumpadKey) {
            shiftDown = false;
            keysym = 0xff9a;
         } else {
            keysym = 0xff55;
         }
         break;
      case KeyEvent.VK_PAGE_DOWN:
         if (isNumpadKey) {
            shiftDown = false;
            keysym = 0xff9b;
         } else {
            keysym = 0xff56;
         }
         break;
         //------------------------
         // Numpad keys
         //------------------------
      case KeyEvent.VK_MULTIPLY:
         keysym = 0xffaa;
         break;
      case KeyEvent.VK_ADD:
         keysym = 0xffab;
         break;
      case KeyEvent.VK_SUBTRACT:
         keysym = 0xffad;
         break;
      case KeyEvent.VK_DIVIDE:
         keysym = 0xffaf;
         break;
      case KeyEvent.VK_SEPARATER:
         keysym = 0xffac;
         break;
      case KeyEvent.VK_DECIMAL:
         keysym = 0xffae;
         // Keypad digits and the decimal key set shiftDown, the opposite of the navigation keys
         // above.
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD0:
         keysym = 0xffb0;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD1:
         keysym = 0xffb1;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD2:
         keysym = 0xffb2;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD3:
         keysym = 0xffb3;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD4:
         keysym = 0xffb4;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD5:
         keysym = 0xffb5;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD6:
         keysym = 0xffb6;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD7:
         keysym = 0xffb7;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD8:
         keysym = 0xffb8;
         shiftDown = true;
         break;
      case KeyEvent.VK_NUMPAD9:
         keysym = 0xffb9;
         shiftDown = true;
         break;
         //------------------------
         // Function keys
         //------------------------
      case KeyEvent.VK_F1:
         keysym = 0xffbe;
         break;
      case KeyEvent.VK_F2:
         keysym = 0xffbf;
         break;
      case KeyEvent.VK_F3:
         keysym = 0xffc0;
         break;
      case KeyEvent.VK_F4:
         keysym = 0xffc1;
         break;
      case KeyEvent.VK_F5:
         keysym = 0xffc2;
         break;
      case KeyEvent.VK_F6:
         keysym = 0xffc3;
         break;
      case KeyEvent.VK_F7:
         keysym = 0xffc4;
         break;
      case KeyEvent.VK_F8:
         keysym = 0xffc5;
         break;
      case KeyEvent.VK_F9:
         keysym = 0xffc6;
         break;
      case KeyEvent.VK_F10:
         keysym = 0xffc7;
         break;
      case KeyEvent.VK_F11:
         keysym = 0xffc8;
         break;
      case KeyEvent.VK_F12:
         keysym = 0xffc9;
         break;
         //------------------------
         // Dead keys
         //------------------------
      case KeyEvent.VK_DEAD_GRAVE:
      case KeyEvent.VK_DEAD_ACUTE:
      case KeyEvent.VK_DEAD_CIRCUMFLEX:
      case KeyEvent.VK_DEAD_TILDE:
      case KeyEvent.VK_DEAD_MACRON:
      case KeyEvent.VK_DEAD_BREVE:
      case KeyEvent.VK_DEAD_ABOVEDOT:
      case KeyEvent.VK_DEAD_DIAERESIS:
      case KeyEvent.VK_DEAD_ABOVERING:
      case KeyEvent.VK_DEAD_DOUBLEACUTE:
      case KeyEvent.VK_DEAD_CARON:
      case KeyEvent.VK_DEAD_CEDILLA:
      case KeyEvent.VK_DEAD_OGONEK:
      case KeyEvent.VK_DEAD_IOTA:
      case KeyEvent.VK_DEAD_VOICED_SOUND:
      case KeyEvent.VK_DEAD_SEMIVOICED_SOUND:

         // The dead-key codes are consecutive in KeyEvent, so the offset from VK_DEAD_GRAVE picks
         // the keysym: VK_DEAD_ACUTE gives 0xfe51.
         sendDeadKey(0xfe50 + (vk_code - KeyEvent.VK_DEAD_GRAVE), pressed);
         return;

      case KeyEvent.VK_PLUS:
         keysym = '+';
         break;
      default:
         // Use the key character or key code below
         keysym = 0;
         break;
      }

      //------------------------
      // Get keysym from keychar
      //------------------------
      if (keysym == 0) {
         // Uses the typed char when there is one, and otherwise the key code.
         if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            keysym = keyChar;
         } else {
            keysym = vk_code;
         }

         // 0, 127 and values of 0xffff or more are not sent; a press of such a key sets
         // deadKeyPending instead.
         if ((keysym == 0) || (keysym == 127) || (keysym >= 0xffff)) {
            if (pressed) {
               deadKeyPending = true;
            }
            return;
         }

         // Turn control characters back into the letter typed with CTRL
         if (keysym < 32) {
            if (event.isControlDown()) {
               // With Ctrl held, control characters map back to lowercase letters: Ctrl+A arrives
               // as char 1 and is sent as 97, 'a'.
               keysym += 96;
            }
         }
      }

      //------------------------
      // Send key event to server
      //------------------------
      deadKeyPending = false;
      // Send Alt GR before and after keypress
      if (pressed && altGraphPressed) {
         // A right Alt press goes ahead of the key. altGraphPending then adds the right Alt
         // release after the next key release, whichever key that is.
         queueKey(0xffea, true);
         altGraphPending = true;
      }
      //--------------------------
      // Process keychar, keycode and modifiers after a dead key
      //--------------------------
      if (afterDeadKey) {
         if (pressed) {
            // After a dead key, a press that produced a char above 127 on a key code below 127
            // sends the code instead; a composed 'é' (233) on VK_E is sent as 0x45.
            if (keysym > 127 && vk_code < 127) {
               keysym = vk_code;
            }
         } else if (vk_code >= 0x30 && vk_code <= 0x39 || vk_code >= 0x41 && vk_code <= 0x5a) {
            // Releasing a digit or letter key after a dead key queues a press of that key first,
            // so the server gets a full press and release.
            queueKey(keysym, true);
         }
      }
      //--------------------------
      // Send regular key event to server
      //--------------------------
      if (vk_code != KeyEvent.VK_SHIFT) {
         // A Shift event between a dead key and the next key does not end the dead-key state.
         afterDeadKey = false;
      }

      queueKey(keysym, pressed);

      if (!pressed && altGraphPending) {
         queueKey(0xffea, false);
         altGraphPending = false;
      }

      //------------------------
      // Send event buffer
      //------------------------
      output.write(eventBuffer, 0, bufferLength);
   }

   /**
    * Appends one 8-byte key frame without writing it: lead byte 4, the down flag, a modifier byte,
    * a zero, then the keysym as 32-bit big-endian. The modifier byte is 0x80, plus 0x02 while
    * shiftDown and 0x01 while capsLockOn, so both together give 0x83.
    */
   private void queueKey(int keysym, boolean pressed) {
      //------------------------
      // Write event data to the buffer
      //------------------------
      eventBuffer[bufferLength++] = 4;
      eventBuffer[bufferLength++] = (byte) (pressed ? 1 : 0);
      int modifierBits = (shiftDown ? 0x82 : 0x80) | (capsLockOn ? 0x01 : 0x00);
      eventBuffer[bufferLength++] = (byte) modifierBits;
      eventBuffer[bufferLength++] = 0;
      eventBuffer[bufferLength++] = (byte) (keysym >> 24);
      eventBuffer[bufferLength++] = (byte) (keysym >> 16);
      eventBuffer[bufferLength++] = (byte) (keysym >> 8);
      eventBuffer[bufferLength++] = (byte) keysym;
   }

   /**
    * Writes at once, together with anything already queued in this event, such as a held-back
    * Control press.
    */
   private void sendDeadKey(int keysym, boolean pressed) throws IOException {
      // A release without a preceding press gets a press first
      if (!this.deadKeyDown && !pressed) {
         // A release without a tracked press gets a press queued first, so the server always sees
         // a pair.
         queueKey(keysym, true);
      }

      afterDeadKey = true;
      deadKeyDown = pressed;
      queueKey(keysym, pressed);
      output.write(eventBuffer, 0, bufferLength);
   }

   /**
    * Clears only the dead-key and held-Control flags; shiftDown, capsLockOn, altGraphPending and
    * the mouse mask keep their values.
    */
   final void resetInputState() {
      this.deadKeyPending = false;
      this.ctrlPending = false;
      this.deadKeyDown = false;
      this.afterDeadKey = false;
   }
}
