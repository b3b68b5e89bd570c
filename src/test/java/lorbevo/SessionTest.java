/*
 * Runs the standalone viewer through a session with a KvmSwitch that asks for a user and a
 * password, and checks how ConnectionDialog reads a host name with an optional port.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class SessionTest {

   @Test
   void aSessionLogsInAgainAfterAWrongPasswordShowsTheScreenAndSendsInput() throws Exception {
      KvmSwitch kvm = Harness.kvm("--auth", "3");
      KView4 viewer = null;
      try {
         Future<KView4> started = Harness.standalone();
         Harness.connectTo("127.0.0.1:" + kvm.basePort);
         // The login dialog is owned by the main window, which must already show the connecting
         // panel.
         Window main = Harness.window("User Authentication").getOwner();
         assertTrue(main.isShowing());
         Harness.component(main, ConnectingPanel.class, null);
         Harness.login("admin", "wrong");
         Harness.heard(kvm, "login of admin refused");
         Window retry = Harness.window("User Authentication");
         assertEquals("Sorry. Try again.", Harness.component(retry, JLabel.class, "retry").getText());
         Harness.login("admin", "secret");
         viewer = Harness.screen(started.get(20, TimeUnit.SECONDS));
         Harness.heard(kvm, "frame 1: login of admin accepted");
         // The switch frees the frame after a refused login; without that, the second login would
         // be refused as busy.
         assertEquals(0, Harness.count(kvm, "busy"));

         // Server is the switch's first computer, whose name comes with the screen, and its colour
         // at (100, 100) is 0x2060c0.
         assertEquals("Server", viewer.mainFrame.getTitle());
         Harness.colour(viewer, 0, 100, 100, 0x2060c0, 8);
         Harness.key(viewer.viewers[0], KeyEvent.VK_A, 'a');
         Harness.heard(kvm, "key down keysym=0x61 'a'");
         Harness.press(viewer.viewers[0], 50, 60, 0);
         Harness.heard(kvm, "pointer x=50 y=60 buttons=1");
         assertEquals("127.0.0.1:" + kvm.basePort, new RecentList(viewer).items[0]);
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void connectionDetailsTakeANameWithAnOptionalPortBase() throws Exception {
      final KView4 viewer = new KView4();
      viewer.configDir = Files.createTempDirectory("mru").toFile();
      viewer.recentList = new RecentList(viewer);
      Future<String> spec = Harness.background(() -> ConnectionDialog.prompt(viewer));
      Harness.connectTo("a:b:c");
      assertTrue(Harness.message("error").contains("Incorrect Host Specification"));
      Harness.connectTo("kvm:5915");
      // A port of 5915 comes back as 5910, and below a bare name gets 5900.
      assertEquals("kvm:5910", spec.get(20, TimeUnit.SECONDS));

      spec = Harness.background(() -> ConnectionDialog.prompt(viewer));
      Harness.connectTo("kvm");
      assertEquals("kvm:5900", spec.get(20, TimeUnit.SECONDS));
      for (Window window : Window.getWindows()) {
         window.dispose();
      }
   }
}
