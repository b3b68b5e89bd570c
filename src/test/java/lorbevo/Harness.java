/*
 * Starts a KvmSwitch on a fresh port base and the viewer, either standalone or through AppletHost,
 * on a pool thread, then drives it from the test thread. Dialogs are found by title among showing
 * windows. Clicks are queued with invokeLater so that a modal dialog they open does not block,
 * while typing, keys and mouse presses use invokeAndWait. Every wait polls through waitUntil,
 * which fails after 20 seconds, and lines the switch prints collect in kvm.heard, read under its
 * own lock.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import applet.AppletHost;
import kvm.KvmSwitch;

/** Starts the switch stand-in and the viewer as the program joins them, and drives the dialogs. */
final class Harness {

   /**
    * A cached pool gives each started viewer its own thread while the test thread answers its
    * dialogs.
    */
   private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
   /**
    * Shared across tests; each kvm() call raises it by 10 before use, so the first base tried is
    * 31010.
    */
   private static int nextBase = 31000;

   static {
      // options stored by an earlier run would change how the viewer starts
      File[] stored = new File(System.getProperty("user.home"), ".lorbevo").listFiles();
      // listFiles gives null when the folder does not exist, and the loop then has nothing to
      // delete.
      for (File file : (stored == null) ? new File[0] : stored) {
         file.delete();
      }
   }

   private Harness() {}

   /** The switch stand-in on a free port base. */
   static KvmSwitch kvm(String... args) throws Exception {
      // Example: if 31010 is taken, BindException leads to stop() and the next try uses 31020; any
      // other exception propagates.
      while (true) {
         nextBase += 10;
         List<String> all = new ArrayList<String>(Arrays.asList("--port", String.valueOf(nextBase)));
         all.addAll(Arrays.asList(args));
         KvmSwitch kvm = new KvmSwitch(all.toArray(new String[0]));
         try {
            kvm.start();
            return kvm;
         } catch (BindException inUse) {
            kvm.stop();
         }
      }
   }

   /** Stores options for the stand-in's switch, as Store Connection Options does. */
   static void store(KvmSwitch kvm, Consumer<KView4> options) {
      // A fresh viewer that is never initialised; only host and basePort, which name the file, and
      // the options matter.
      KView4 stored = new KView4();
      stored.host = "127.0.0.1";
      stored.basePort = kvm.basePort;
      options.accept(stored);
      stored.saveOptions();
   }

   static <T> Future<T> background(Callable<T> task) {
      return BACKGROUND.submit(task);
   }

   /** The standalone viewer as main() makes it, started with these arguments. */
   static Future<KView4> standalone(final String... args) {
      // mainFrame is set before init() as main() does, but without a title, an icon or exit on
      // close, so closing it leaves the test JVM running.
      final KView4 viewer = new KView4();
      viewer.mainFrame = new JFrame();
      viewer.mainFrame.getContentPane().add(viewer);
      // init() runs on a pool thread because it waits on dialogs that the test answers.
      return background(new Callable<KView4>() {
         public KView4 call() {
            viewer.init(args);
            return viewer;
         }
      });
   }

   /** LorbevoApplet in the example applet host, with HOST and PORT of the stand-in. */
   static KView4 applet(KvmSwitch kvm) throws Exception {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("HOST", "127.0.0.1");
      parameters.put("PORT", String.valueOf(kvm.basePort));
      // Waits up to 20 seconds for init() to return, then for the screen.
      return screen(applet(new URL("http://127.0.0.1/"), parameters).get(20, TimeUnit.SECONDS));
   }

   static Future<KView4> applet(final URL codeBase, final Map<String, String> parameters) {
      return background(new Callable<KView4>() {
         public KView4 call() {
            // The viewer is taken as the first component of the applet's content pane.
            return (KView4) AppletHost.start(codeBase, parameters).getContentPane().getComponent(0);
         }
      });
   }

   /** Answers Connection Details with the switch's name. */
   static void connectTo(final String spec) {
      final Window dialog = window("Connection Details");
      // The first combo box in the dialog, whichever it is.
      final JComboBox<?> combo = component(dialog, JComboBox.class, null);
      edt(new Runnable() {
         public void run() {
            ((JTextField) combo.getEditor().getEditorComponent()).setText(spec);
            combo.setSelectedItem(spec);
         }
      });
      click(dialog, "OK");
   }

   static void login(String user, String password) {
      Window dialog = window("User Authentication");
      // The fields are found by their component names, userid and password.
      type(component(dialog, JTextField.class, "userid"), user);
      type(component(dialog, JTextField.class, "password"), password);
      click(dialog, "OK");
   }

   /** Waits for the viewer's active frame to show the switch's screen. */
   static KView4 screen(final KView4 viewer) {
      waitUntil(new BooleanSupplier() {
         public boolean getAsBoolean() {
            FramebufferPanel panel = viewer.viewers[viewer.activeFrame];
            // isShowing is needed too, because a panel can have a framebuffer before
            // fitWindowToScreen has added it to the view.
            return (panel != null) && (panel.framebuffer != null) && panel.isShowing();
         }
      }, "the screen to show");
      edt(() -> { });  // the rest of the fitting, such as the title, is done on the event thread
      return viewer;
   }

   static int pixel(KView4 viewer, int frame, int x, int y) {
      FramebufferPanel panel = viewer.viewers[frame];
      synchronized (panel) {  // the lock under which a new desktop size swaps the buffer
         BufferedImage image = (BufferedImage) panel.framebuffer;
         // Returns -1 when there is no image or the point lies past its size; otherwise the RGB
         // without alpha, so 0xff336699 gives 0x336699.
         return ((image == null) || (x >= image.getWidth()) || (y >= image.getHeight())) ? -1 : image.getRGB(x, y) & 0xffffff;
      }
   }

   /** Waits for the frame's picture to show about this colour at (x, y). */
   static void colour(final KView4 viewer, final int frame, final int x, final int y, final int expected, final int within) {
      waitUntil(() -> {
         int actual = pixel(viewer, frame, x, y);
         if (actual < 0) {
            return false;  // no picture of that size yet
         }
         // Blue, green and red are compared separately: expected 0x808080 within 4 accepts
         // 0x7c8384 but not 0x778080.
         for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > within) {
               return false;
            }
         }
         return true;
      }, String.format("the colour %06x at %d,%d in frame %d", expected, x, y, frame));
   }

   /** Closes the viewer's connections as disconnect() does, without ending the program. */
   static void close(KView4 viewer, KvmSwitch kvm) throws IOException {
      if (viewer != null) {
         for (FramebufferPanel panel : viewer.viewers) {
            if ((panel != null) && (panel.connection != null)) {
               panel.connection.close();
            }
         }
         if (viewer.mediaDialog != null) {
            viewer.mediaDialog.close();
         }
      }
      // Hides every window in the JVM, including dialogs left by a failed test, so later window()
      // lookups find only new ones.
      for (Window window : Window.getWindows()) {
         window.setVisible(false);
      }
      kvm.stop();
   }

   /** Waits until the stand-in has printed a line that contains the text, and returns it. */
   static String heard(final KvmSwitch kvm, final String text) {
      // The one-element array lets the anonymous class hand the matching line back.
      final String[] found = new String[1];
      waitUntil(new BooleanSupplier() {
         public boolean getAsBoolean() {
            // Iterates while holding kvm.heard's lock, the same lock that count() takes.
            synchronized (kvm.heard) {
               for (String line : kvm.heard) {
                  // The first matching line in list order is returned, not the newest.
                  if (line.contains(text)) {
                     found[0] = line;
                     return true;
                  }
               }
               return false;
            }
         }
      }, "the switch to print " + text + " in " + kvm.heard);
      return found[0];
   }

   /**
    * Counts at once without waiting; callers wrap it in waitUntil when the count may still rise.
    */
   static int count(KvmSwitch kvm, String text) {
      int n = 0;
      synchronized (kvm.heard) {
         for (String line : kvm.heard) {
            n += line.contains(text) ? 1 : 0;
         }
      }
      return n;
   }

   static void waitUntil(BooleanSupplier condition, String what) {
      // The condition is checked before any sleep, so one that is already true returns at once.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            // fail() throws, which ends the loop.
            fail("timed out waiting for " + what);
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException ex) {
            // An interruption becomes a test failure instead of being swallowed.
            throw new AssertionError(ex);
         }
      }
   }

   /** A showing window with this title; a message box's text is found with message(). */
   static Window window(final String title) {
      final Window[] found = new Window[1];
      waitUntil(new BooleanSupplier() {
         public boolean getAsBoolean() {
            for (Window window : Window.getWindows()) {
               // Only showing dialogs count, so frames and hidden or disposed dialogs with the
               // same title are skipped; the first one in getWindows order wins.
               if (window.isShowing() && (window instanceof Dialog) && title.equals(((Dialog) window).getTitle())) {
                  found[0] = window;
                  return true;
               }
            }
            return false;
         }
      }, "a window titled " + title);
      return found[0];
   }

   /** The text of a message box with this title, which is then closed with its OK button. */
   static String message(String title) {
      Window box = window(title);
      StringBuilder text = new StringBuilder();
      // Label texts come first, then the pane's message, appended through String.valueOf.
      for (Component label : components(box, JLabel.class)) {
         text.append(((JLabel) label).getText()).append('\n');
      }
      JOptionPane pane = component(box, JOptionPane.class, null);
      text.append(pane.getMessage());
      click(box, "OK");
      waitUntil(() -> !box.isDisplayable(), "the message box to be disposed");  // its caller goes on after that
      return text.toString();
   }

   /** The first component of the type with this name or text (any, when null). */
   static <T extends Component> T component(Container root, final Class<T> type, final String nameOrText) {
      // The search is depth-first with parents before children, so the first match in component
      // order is returned.
      for (Component c : components(root, type)) {
         // Only buttons can match by text; every component can match by name.
         String text = (c instanceof AbstractButton) ? ((AbstractButton) c).getText() : null;
         if ((nameOrText == null) || nameOrText.equals(c.getName()) || nameOrText.equals(text)) {
            return type.cast(c);
         }
      }
      throw new AssertionError("no " + type.getSimpleName() + " " + nameOrText + " in " + root);
   }

   private static List<Component> components(Container root, Class<?> type) {
      List<Component> found = new ArrayList<Component>();
      for (Component c : root.getComponents()) {
         if (type.isInstance(c)) {
            found.add(c);
         }
         if (c instanceof Container) {
            // Recurses into every container, matches included.
            found.addAll(components((Container) c, type));
         }
      }
      return found;
   }

   static void click(Container root, String text) {
      click(component(root, AbstractButton.class, text));
   }

   /** Clicks later on the event thread, so that a modal dialog that it opens does not block. */
   static void click(final AbstractButton button) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            button.doClick();
         }
      });
   }

   static void type(final JTextComponent field, final String text) {
      edt(new Runnable() {
         public void run() {
            // type() returns only after the text has been set.
            field.setText(text);
         }
      });
   }

   static void key(final Component target, final int code, final char ch) {
      edt(new Runnable() {
         public void run() {
            // Pressed and released are dispatched straight to the target, with no KEY_TYPED event
            // between them.
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
         }
      });
   }

   static void press(final Component target, final int x, final int y, final int modifiers) {
      edt(new Runnable() {
         public void run() {
            // A press alone, with no release or click event; button 1 is added to the given
            // modifiers, such as CTRL_DOWN_MASK | SHIFT_DOWN_MASK.
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0,
             modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
         }
      });
   }

   static void edt(Runnable task) {
      try {
         // Blocks until the task has run, and must not be called on the event thread, where
         // invokeAndWait throws an Error.
         SwingUtilities.invokeAndWait(task);
      } catch (Exception ex) {
         // An interruption, or an exception from the task wrapped in InvocationTargetException,
         // becomes an AssertionError.
         throw new AssertionError(ex);
      }
   }
}
