/*
 * Runs a viewer session against a switch that serves up to four frames on consecutive ports
 * starting at basePort. init() takes the arguments, or the host and port already set, and builds a
 * TLS socket factory when securityLevel is above zero. It then loads the stored options and calls
 * connectFrames(), which opens one or all frames through connectFrame(); connectFrame() answers
 * the switch's login challenge with loginResponse(). fitWindowToScreen() lays out the frames that
 * have a framebuffer, and the menus and focus act on activeFrame. Options are kept per host and
 * base port in properties files under configDir, read and written by reflection over the OPTIONS
 * field names.
 */
package lorbevo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import medium.DialogVirtualMedia;

/**
 * The viewer of an IP KVM switch: it holds the frame panels, the session's options and dialogs,
 * and starts the standalone program.
 */
public class KView4 extends JPanel implements StartupHandler {

   /** The options that loadOptions and saveOptions keep for each switch. */
   private static final String[] OPTIONS = {"preferredEncoding", "compressLevel", "jpegQuality",
    "eightBitColors", "cursorType", "shareDesktop", "viewOnly", "scaling", "scale", "multiView",
    "frameAutoSelect", "selectedFrame", "reverseMouseButtons"};

   /**
    * Set only for the applet; while it is null, fatalError and disconnect end the program with
    * System.exit.
    */
   JApplet applet;
   /**
    * Null for the applet; main() sets it, init() packs and shows it, and full screen works only
    * with it.
    */
   JFrame mainFrame;
   String host;
   int port;
   /**
    * Port of frame 0, so frame i is at basePort + i; init() sets port to the same value.
    */
   int basePort;
   /**
    * At 0 no socket factory is made; -e sets 1 and -p sets 2, and 2 also loads a client key.
    */
   public int securityLevel;
   /**
    * Built by makeSocketFactory; stays null while securityLevel is 0.
    */
   public SSLSocketFactory ssf;

   final int frameCount = 4;
   /**
    * Indexed by frame number in multi-view; in single-frame mode only viewers[0] is filled,
    * whichever frame it connected to.
    */
   FramebufferPanel[] viewers = new FramebufferPanel[frameCount];
   /**
    * Index into viewers of the frame that the menus, title and focus act on; selectFrame sets it.
    */
   int activeFrame;
   int lastFrame = -1;
   /**
    * Zero-based computer index that onConnected derives from startupTarget; -1 while none was
    * asked for.
    */
   int startupComputer = -1;
   ViewerMenuBar toolbar;
   RecentList recentList;
   /**
    * Per-user folder for stored options and client certificates; init() creates it.
    */
   File configDir = new File(System.getProperty("user.home"), ".lorbevo");

   // The switch's computer list and shortcut lines
   StringBuffer[] computerNames = new StringBuffer[256];
   int[] computerPositions = new int[256];
   int computerCount;
   StringBuffer[] shortcutNames = new StringBuffer[32];
   int shortcutCount;

   // Connection options, edited by ConnectionOptionsDialog
   int preferredEncoding = 6;
   int compressLevel = 4;
   int jpegQuality = -1;
   boolean eightBitColors;
   int cursorType = 2;
   boolean shareDesktop = true;
   boolean viewOnly;
   boolean scaling;
   int scale = 100;
   boolean multiView;
   boolean frameAutoSelect = true;
   int selectedFrame;
   int[] encodings = new int[7];
   int encodingCount;
   /**
    * OptionsOkListener sets this, and init() then skips loadOptions so that options just chosen
    * are not replaced by stored ones.
    */
   boolean loadOptionsOnly;
   boolean reverseMouseButtons;

   int authScheme;
   int toolbarFlags;
   /**
    * Computer number from the command line, 1-based because onConnected subtracts one; it is
    * cleared after its first use.
    */
   Integer startupTarget;
   StartupHandler startupHandler = this;

   ScreenAdjustDialog screenAdjustDialog;
   ConnectionOptionsDialog optionsDialog;
   DialogVirtualMedia mediaDialog;
   ComputerListDialog computerList;

   // Adjust Screen state
   boolean autoCentering;
   boolean autoOptimization;
   int verticalPosition;
   int horizontalPosition;
   int brightness;
   int contrast;

   /** The frame shown alone while all frames are connected, or -1 when all are shown. */
   private int singleFrame = -1;
   private String userId;
   /**
    * Kept after a login works so that the other frames reuse it; cleared when the switch rejects
    * it.
    */
   private char[] password;

   public static void main(String[] args) {
      KView4 viewer = new KView4();
      viewer.mainFrame = new JFrame(HelpText.defaultServerName);
      viewer.mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      viewer.mainFrame.setIconImage(new ImageIcon(KView4.class.getResource("/lorbevo/resources/lorbevo_s.png")).getImage());
      viewer.mainFrame.getContentPane().add(viewer);
      // main() always passes a non-null array, so the switch is asked for even when no arguments
      // were given.
      viewer.init(args);
   }

   /**
    * Connects the viewer. The applet passes null, with host and port already set; otherwise the
    * arguments are -e (encryption), -p (encryption with a client certificate) and the number of
    * the computer to select, and the user is asked for the switch.
    */
   public void init(String[] args) {
      // mkdirs() returns false without error when the folder already exists; the options file and
      // the certificate lookup both live there.
      configDir.mkdirs();
      // Every slot gets an empty buffer up front, so the name arrays never hold null.
      for (int i = 0; i < computerNames.length; i++) {
         computerNames[i] = new StringBuffer();
      }
      for (int i = 0; i < shortcutNames.length; i++) {
         shortcutNames[i] = new StringBuffer();
      }
      toolbar = new ViewerMenuBar(this);
      addMouseListener(new MousePressAdapter(this));
      if (args != null) {
         // Any argument other than -e or -p must be an integer, or Integer.valueOf throws
         // NumberFormatException out of init(); when several numbers are given, the last one wins.
         for (String arg : args) {
            if ("-e".equals(arg)) {
               securityLevel = 1;
            } else if ("-p".equals(arg)) {
               securityLevel = 2;
            } else {
               startupTarget = Integer.valueOf(arg);
            }
         }
         recentList = new RecentList(this);
         // The prompt leaves its answer in the static ConnectionDialog.host and port, which are
         // read just below.
         String spec = ConnectionDialog.prompt(this);
         // Cancel or an empty entry ends the program before anything connects.
         if ((spec == null) || (spec.length() == 0)) {
            System.exit(0);
         }
         recentList.addItem(spec);
         host = ConnectionDialog.host;
         basePort = port = ConnectionDialog.port;
      }

      setLayout(new BorderLayout());
      add(new ConnectingPanel(), BorderLayout.CENTER);
      revalidate();
      if (mainFrame != null) {
         mainFrame.pack();  // the frames draw into images of this panel, which needs a peer
         mainFrame.setVisible(true);
      }
      // Owner of the dialogs made below; JOptionPane falls back to its shared frame when no Frame
      // contains this panel.
      Frame frame = JOptionPane.getFrameForComponent(this);
      try {
         // Made first so that ssf is set before any frame connects.
         if (securityLevel > 0) {
            makeSocketFactory();
         }
         if (!loadOptionsOnly) {
            loadOptions(host, basePort);
         }
         optionsDialog = new ConnectionOptionsDialog(frame, this, false);
         // Runs after loadOptions and before connectFrames.
         optionsDialog.buildEncodings();
         connectFrames();
      } catch (Exception ex) {
         fatalError((ex.getMessage() != null) ? ex.getMessage() : ex.toString(), ex);
         return;
      }

      // Threads start only after every wanted frame has connected, so a failure above leaves none
      // running.
      for (FramebufferPanel panel : viewers) {
         if (panel != null) {
            panel.startThread();
         }
      }
      optionsDialog.disableControls();
      screenAdjustDialog = new ScreenAdjustDialog(frame, this);
      screenAdjustDialog.addListeners();
      mediaDialog = new DialogVirtualMedia(frame, this, false);
      // With authScheme 3 the login's user ID is passed on; otherwise the local account name is
      // used.
      mediaDialog.setViewerSettings(host, basePort, (authScheme == 3) ? userId : System.getProperty("user.name"));

      toolbar.sendShortcutItem.setEnabled(true);
      toolbar.refreshItem.setEnabled(true);
      toolbar.ctrlAltDelItem.setEnabled(true);
      toolbar.scanningItem.setEnabled(true);
      toolbar.disconnectItem.setEnabled(true);
      toolbar.adjustScreenItem.setEnabled(true);
      // Full screen needs mainFrame, so the applet keeps this item off.
      toolbar.enterFullScreenItem.setEnabled(mainFrame != null);
   }

   /**
    * All frames, or the chosen one, or with First Free the first one the switch does not refuse.
    * Single-frame mode shows its frame in viewers[0].
    */
   private void connectFrames() throws Exception {
      // The frames connect in order, and the first refusal throws out of the loop, leaving the
      // viewers entries after it unset.
      if (multiView) {
         for (int i = 0; i < frameCount; i++) {
            viewers[i] = new FramebufferPanel(this, i);
            connectFrame(viewers[i], basePort + i);
         }
         return;
      }
      viewers[0] = new FramebufferPanel(this, 0);
      // A chosen frame is tried once; a refusal is not retried on another frame.
      if (!frameAutoSelect) {
         connectFrame(viewers[0], basePort + selectedFrame);
         return;
      }
      // The same panel is reused for each try. Example: frame 0 refused and frame 1 accepted gives
      // selectedFrame 1 with the picture in viewers[0]. Only the refusal of frame 3 (frameCount -
      // 1) is rethrown, so its message is the one the user sees.
      for (int frame = 0; ; frame++) {
         try {
            connectFrame(viewers[0], basePort + frame);
            // Records the frame that was found, so that saved options name it.
            selectedFrame = frame;
            return;
         } catch (Exception refused) {
            if (frame == frameCount - 1) {
               throw refused;
            }
         }
      }
   }

   /**
    * Connects a frame and logs in where the switch asks for it. A login that worked is used for
    * the other frames; a wrong one is asked for again.
    */
   private void connectFrame(FramebufferPanel panel, int framePort) throws Exception {
      // Passed to LoginDialog.create; it becomes true only after the switch has rejected a
      // password.
      boolean retry = false;
      while (true) {
         // Each pass opens a fresh connection, because a rejected one is closed at the end of the
         // loop.
         panel.connect(host, framePort);
         // With authScheme 1 the method returns without reading a challenge.
         if (authScheme == 1) {
            return;
         }
         // A password already accepted for an earlier frame is reused without asking again.
         if (password == null) {
            LoginDialog login = LoginDialog.create(this, retry, authScheme == 3);
            if ((login == null) || !login.isDisplayable()) {
               System.exit(0);  // closed by its close box: ends the program as Cancel does
            }
            password = login.getPassword();
            userId = login.getUserId();
         }
         // readFully blocks until all 16 bytes have arrived, or throws at the end of the stream.
         byte[] challenge = new byte[16];
         panel.connection.input.readFully(challenge);
         if (authScheme == 3) {
            // The user ID is sent first as exactly 16 bytes: copyOf cuts longer IDs and pads
            // shorter ones with zero bytes.
            panel.connection.output.write(Arrays.copyOf(userId.getBytes(), 16));
         }
         panel.connection.output.write(loginResponse(challenge));
         // A zero status word accepts the login; any other value is treated as a rejection.
         if (panel.connection.input.readInt() == 0) {
            return;
         }
         // Clearing password makes the next pass ask again.
         password = null;
         retry = true;
         panel.connection.close();
      }
   }

   /**
    * The challenge DES-encrypted with the password's first 8 bytes, each with its bits mirrored.
    */
   private byte[] loginResponse(byte[] challenge) throws GeneralSecurityException {
      // In the platform default charset, passwords longer than 8 bytes are cut and shorter ones
      // are padded with zero bytes.
      byte[] key = Arrays.copyOf(new String(password).getBytes(), 8);
      for (int i = 0; i < key.length; i++) {
         // Integer.reverse works on all 32 bits, so the mirrored byte lands in the top 8 bits and
         // >>> 24 brings it back. Example: 0x61 (01100001) becomes 0x86 (10000110).
         key[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
      }
      // Without padding, the input must be a multiple of 8 bytes; the 16-byte challenge makes two
      // blocks.
      Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
      des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
      return des.doFinal(challenge);
   }

   /**
    * TLS that accepts the switch's own certificate, with the key of the first *.p12 file in
    * configDir for securityLevel 2.
    */
   private void makeSocketFactory() throws Exception {
      KeyManager[] keys = null;
      if (securityLevel == 2) {
         // listFiles returns null when configDir is not a readable folder, so both null and empty
         // stop here.
         File[] certificates = configDir.listFiles(new PkcsFileFilter());
         if ((certificates == null) || (certificates.length == 0)) {
            throw new IOException("No client certificate (*.p12) in " + configDir);
         }
         // Sorting by path makes the chosen file the same on every run, whatever order the file
         // system lists them in.
         Arrays.sort(certificates);
         // The one passphrase opens both the store and its key.
         char[] passphrase = PassphraseDialog.askPassphrase(this);
         KeyStore store = KeyStore.getInstance("PKCS12");
         try (FileInputStream in = new FileInputStream(certificates[0])) {
            store.load(in, passphrase);
         }
         KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         factory.init(store, passphrase);
         // keys stays null for level 1, and SSLContext.init then uses its default key managers.
         keys = factory.getKeyManagers();
      }
      TrustManager acceptSwitch = new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) {}
         public void checkServerTrusted(X509Certificate[] chain, String authType) {}
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      // A null SecureRandom lets the context pick its default source.
      context.init(keys, new TrustManager[] {acceptSwitch}, null);
      ssf = context.getSocketFactory();
   }

   void fatalError(String msg) {
      fatalError(msg, null);
   }

   /**
    * Shows the error, then ends the standalone viewer or disconnects the applet. Errors of
    * connections that disconnect() closed are not shown.
    */
   void fatalError(String msg, Exception ex) {
      // One closed connection among the frames is enough to return silently, even if the others
      // are still open.
      for (FramebufferPanel panel : viewers) {
         if ((panel != null) && (panel.connection != null) && panel.connection.isClosed()) {
            return;
         }
      }
      if (ex != null) {
         ex.printStackTrace();
      }
      JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
      // The standalone viewer exits with status 1 here, so disconnect() below runs only for the
      // applet.
      if (applet == null) {
         System.exit(1);
      }
      disconnect();
   }

   void disconnect() {
      // Closes every frame that has a connection and skips frames that were never made.
      for (FramebufferPanel panel : viewers) {
         if ((panel != null) && (panel.connection != null)) {
            panel.connection.close();
         }
      }
      if (mediaDialog != null) {
         mediaDialog.close();
      }
      // For the applet the panel stays in place after closing; the standalone program exits with
      // status 0.
      if (applet == null) {
         System.exit(0);
      }
   }

   /**
    * Puts the frame(s) into the view once they have a screen, one in a scroll pane or all in a
    * 2x2 grid, and sizes the window to them, no larger than the screen.
    */
   void fitWindowToScreen() {
      // All the layout work is queued onto the event thread, where Swing components must be
      // changed.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            FramebufferPanel[] shown = viewers;
            // Single view shows viewers[0] when singleFrame is -1 (Math.max gives 0) and the
            // chosen frame otherwise; for example, singleFrame 2 shows viewers[2] alone.
            if (!multiView || (singleFrame >= 0)) {
               shown = new FramebufferPanel[] {viewers[Math.max(singleFrame, 0)]};
            }
            for (FramebufferPanel panel : shown) {
               // While any shown frame has no framebuffer yet, nothing changes, and the method
               // must run again once it has one.
               if ((panel == null) || (panel.framebuffer == null)) {
                  return;
               }
            }
            removeAll();
            if (shown.length > 1) {
               // Two by two matches frameCount 4.
               setLayout(new GridLayout(2, 2));
               for (FramebufferPanel panel : shown) {
                  add(panel);
               }
            } else {
               setLayout(new BorderLayout());
               add(new JScrollPane(shown[0]), BorderLayout.CENTER);
            }
            // In full screen the window keeps the screen's size. Otherwise it is packed to the
            // frames' preferred size and then clamped to the usable area; for example, a 2048x1600
            // pack on a 1920x1040 area becomes 1920x1040.
            if ((mainFrame != null) && (fullScreenDevice().getFullScreenWindow() != mainFrame)) {
               mainFrame.pack();
               Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
               mainFrame.setSize(Math.min(mainFrame.getWidth(), screen.width), Math.min(mainFrame.getHeight(), screen.height));
               mainFrame.setVisible(true);
            }
            revalidate();
            repaint();
            updateTitle(activeFrame);
            // Focus returns to the active frame so that keys reach it after the rebuild.
            viewers[activeFrame].requestFocusInWindow();
         }
      });
   }

   /**
    * Uses the device that currently shows mainFrame, so mainFrame must not be null.
    */
   private GraphicsDevice fullScreenDevice() {
      return mainFrame.getGraphicsConfiguration().getDevice();
   }

   /**
    * on must not be null; after the switch, the layout is redone for the new size.
    */
   void setFullScreen(Boolean on) {
      fullScreenDevice().setFullScreenWindow(on.booleanValue() ? mainFrame : null);
      fitWindowToScreen();
   }

   void updateTitle(int i) {
      // Calls for any frame other than the active one, or while there is no mainFrame, are
      // ignored.
      if ((mainFrame != null) && (i == activeFrame) && (viewers[i] != null)) {
         mainFrame.setTitle(viewers[i].desktopName);
      }
   }

   void selectFrame(int i) {
      activeFrame = i;
      updateTitle(i);
   }

   void toggleSingleView(int i) {
      // Toggles: -1 becomes i, and any value already set becomes -1, whatever i is this time.
      singleFrame = (singleFrame < 0) ? i : -1;
      fitWindowToScreen();
   }

   void mousePressed(MouseEvent e) {
      // A press on this panel itself hands focus back to the active frame.
      viewers[activeFrame].requestFocusInWindow();
   }

   /** A new Computer List for the switch's new list, made on the event thread like the menus. */
   void makeComputerList() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // The earlier list is disposed and its menu check cleared, so only the new list is
            // tied to the menu.
            if (computerList != null) {
               computerList.dispose();
               toolbar.uncheckComputerList();
            }
            computerList = new ComputerListDialog(JOptionPane.getFrameForComponent(KView4.this), KView4.this);
            toolbar.selectComputerItem.setEnabled(true);
            toolbar.computerListItem.setEnabled(true);
         }
      });
   }

   /**
    * Synchronized so that only one caller takes startupTarget; for example, argument 3 gives
    * startupComputer 2.
    */
   public synchronized void onConnected() {
      if (startupTarget != null) {
         startupComputer = startupTarget.intValue() - 1;
         startupTarget = null;
      }
   }

   private File optionsFile(String host, int port) {
      return new File(configDir, host + "_" + port + ".properties");
   }

   void loadOptions(String host, int port) {
      Properties options = new Properties();
      try (FileInputStream in = new FileInputStream(optionsFile(host, port))) {
         options.load(in);
         // Each name must be a declared field of KView4 of type boolean or int; values for
         // non-boolean fields are parsed as Integer.
         for (String name : OPTIONS) {
            String value = options.getProperty(name);
            if (value != null) {
               Field field = KView4.class.getDeclaredField(name);
               // Field.set unboxes into the primitive field. A non-number for an int field throws
               // and ends the loading, so the options set before it stay changed.
               field.set(this, (field.getType() == boolean.class) ? (Object) Boolean.valueOf(value) : Integer.valueOf(value));
            }
         }
      } catch (Exception noOptions) {
         // none stored for this switch: the current options stay
      }
   }

   void saveOptions() {
      Properties options = new Properties();
      try (FileOutputStream out = new FileOutputStream(optionsFile(host, basePort))) {
         for (String name : OPTIONS) {
            // String.valueOf writes true, false and numbers as text that loadOptions parses back.
            options.setProperty(name, String.valueOf(KView4.class.getDeclaredField(name).get(this)));
         }
         // Properties.store writes this header and then a timestamp comment line.
         options.store(out, "Connection options for " + host + ":" + basePort);
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(this, "Cannot store the connection options: " + ex.getMessage(), "Error",
          JOptionPane.ERROR_MESSAGE);
      }
   }
}
