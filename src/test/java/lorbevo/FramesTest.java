/*
 * Runs the viewer against a KvmSwitch whose frames hold() takes through raw sockets. One test
 * checks First Free selection and the refusal message when every frame is taken. The other stores
 * multi-view options first, then checks the 2x2 layout, a click changing the active frame, and
 * Ctrl+Shift clicks switching between one frame and all four. Both tests end through
 * Harness.close.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class FramesTest {

   /** Takes a frame of the switch as another viewer would. */
   private static Socket hold(KvmSwitch kvm, int frame) throws IOException {
      // Frame i is at basePort + i, the same numbering that connectFrames uses.
      Socket socket = new Socket("127.0.0.1", kvm.basePort + frame);
      socket.getOutputStream().write("RFB 003.005\n".getBytes());
      new DataInputStream(socket.getInputStream()).readFully(new byte[16]);  // version and scheme
      // The socket stays open; the caller closes it.
      return socket;
   }

   @Test
   void firstFreePassesABusyFrameAndReportsTheSwitchsReasonWhenNoneIsFree() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      // With frame 0 held, First Free must move on to frame 1, so the switch hears frame 2 and
      // selectedFrame is 1.
      try (Socket one = hold(kvm, 0)) {
         viewer = Harness.applet(kvm);
         Harness.heard(kvm, "frame 2: shared flag");
         assertEquals(1, viewer.selectedFrame);

         // Frames 0, 2 and 3 are now held and frame 1 belongs to the first viewer, so the second
         // viewer finds none free and shows the error from frame 4, the last one tried.
         Socket three = hold(kvm, 2);
         Socket four = hold(kvm, 3);
         Map<String, String> parameters = new HashMap<String, String>();
         parameters.put("HOST", "127.0.0.1");
         parameters.put("PORT", String.valueOf(kvm.basePort));
         Future<KView4> second = Harness.applet(new URL("http://127.0.0.1/"), parameters);
         assertTrue(Harness.message("Error").contains("Frame 4 is in use by another viewer"));
         // The error does not end the applet: the future still completes, and viewers[0] never got
         // a desktop name.
         assertEquals(null, second.get(20, TimeUnit.SECONDS).viewers[0].desktopName);
         three.close();
         four.close();
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void allFramesShowTogetherAClickMakesOneActiveAndCtrlShiftShowsItAlone() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         Harness.store(kvm, o -> {
            o.multiView = true;
            o.scaling = true;
            o.scale = 50;
         });
         final KView4 v = viewer = Harness.applet(kvm);
         // Four components mean fitWindowToScreen took the grid branch.
         Harness.waitUntil(() -> v.getComponentCount() == 4, "four frames in the view");
         for (int frame = 1; frame <= 4; frame++) {
            Harness.heard(kvm, "frame " + frame + ": shared flag");
         }

         // A plain press on viewers[2] makes index 2 active.
         Harness.press(viewer.viewers[2], 10, 10, 0);
         assertEquals(2, viewer.activeFrame);
         Harness.heard(kvm, "frame 3: text \"8\"");
         Harness.click(viewer.toolbar.refreshItem);
         // The count must be exactly 2; a count already past 2 would not match and would time out.
         Harness.waitUntil(() -> Harness.count(kvm, "frame 3: full update request") == 2, "the menu to act on frame 3");

         Harness.press(viewer.viewers[2], 10, 10, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
         // One JScrollPane whose view is viewers[2] is the single-frame branch of
         // fitWindowToScreen.
         Harness.waitUntil(() -> (v.getComponentCount() == 1) && (v.getComponent(0) instanceof JScrollPane)
          && (((JScrollPane) v.getComponent(0)).getViewport().getView() == v.viewers[2]), "frame 3 alone");
         // A second Ctrl+Shift press goes back to the grid of four.
         Harness.press(viewer.viewers[2], 10, 10, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
         Harness.waitUntil(() -> v.getComponentCount() == 4, "all frames again");
      } finally {
         Harness.close(viewer, kvm);
      }
   }
}
