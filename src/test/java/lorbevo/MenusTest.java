/*
 * Checks that each item of the viewer's menu bar sends the switch the message expected of it, and
 * that the switch's text answers fill the viewer's lists, names, flags, picture and screen adjust
 * values. The tests compare kvm.heard, the lines the KvmSwitch prints, with the requests the
 * viewer should have made. The switch's default computers are Server, Workstation, void and
 * Laptop, so list indexes and switch positions differ.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class MenusTest {

   /**
    * Selects by index, on the event thread, in the list of the window with that title, and
    * confirms with OK.
    */
   private static void choose(String title, int index) {
      Window chooser = Harness.window(title);
      JList<?> list = Harness.component(chooser, JList.class, null);
      Harness.edt(() -> list.setSelectedIndex(index));
      Harness.click(chooser, "OK");
   }

   @Test
   void theActionsMenuReachesTheSwitch() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         final KView4 v = viewer = Harness.applet(kvm);
         ViewerMenuBar menu = viewer.toolbar;
         // Waiting for both items to be enabled lets the switch's computer list and flags arrive
         // before anything is clicked.
         Harness.waitUntil(() -> menu.selectComputerItem.isEnabled() && menu.powerOffItem.isEnabled(), "the list and flags");
         Harness.click(menu.selectComputerItem);
         // The chooser leaves out void entries, so index 2 is Laptop, fourth in the switch's list,
         // and the viewer sends "!4".
         choose("Select Computer", 2);
         Harness.heard(kvm, "text \"!4\"");
         Harness.waitUntil(() -> "Laptop".equals(v.viewers[0].desktopName), "the new desktop name");

         Harness.click(menu.sendShortcutItem);
         choose("Select the Mouse Shortcut", 1);
         Harness.heard(kvm, "text \"71\"");

         int refreshes = Harness.count(kvm, "full update request");
         Harness.click(menu.refreshItem);
         Harness.waitUntil(() -> Harness.count(kvm, "full update request") > refreshes, "a full update request");

         Harness.click(menu.ctrlAltDelItem);
         // Control up ends the sequence; the presses before it must be Control, Alt and Delete in
         // that order (X keysyms 0xffe3, 0xffe9, 0xffff), with nothing between them.
         Harness.heard(kvm, "key up keysym=0xffe3");
         int ctrl = kvm.heard.indexOf(Harness.heard(kvm, "key down keysym=0xffe3"));
         assertTrue(kvm.heard.get(ctrl + 1).contains("key down keysym=0xffe9"));
         assertTrue(kvm.heard.get(ctrl + 2).contains("key down keysym=0xffff"));

         Harness.click(menu.powerOffItem);
         Harness.click(Harness.window("Warning"), "Yes");
         // The switch marks Laptop off on "+" and answers with the power message that the alert
         // shows; power on gets the matching answer.
         Harness.heard(kvm, "text \"+\"");
         assertTrue(Harness.message("Alert Message").contains("Laptop is powered off"));
         Harness.click(menu.powerOnItem);
         assertTrue(Harness.message("Alert Message").contains("Laptop is powered on"));

         Harness.click(menu.computerListItem);
         Harness.waitUntil(() -> v.computerList.isShowing(), "the computer list");
         JList<?> computers = Harness.component(v.computerList, JList.class, null);
         Harness.edt(() -> computers.setSelectedIndex(1));
         // List index 1 is Workstation, second in the switch's list, hence "!2".
         Harness.heard(kvm, "text \"!2\"");
         Harness.click(v.computerList, "Close");
         Harness.waitUntil(() -> !menu.computerListItem.isSelected(), "the check mark to clear");

         Harness.click(menu.scanningItem);
         Harness.heard(kvm, "text \")on\"");

         Harness.click(menu.disconnectItem);
         // The switch prints "closed" for a frame when reading from it fails, here because the
         // viewer closed the socket.
         Harness.heard(kvm, "frame 1: closed");
         assertTrue(viewer.viewers[0].connection.isClosed());
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void theSwitchsMessagesFillTheViewer() throws Exception {
      // The two void entries put A, B and C at switch positions 0, 3 and 4, which the viewer must
      // keep to send the right number; flags 2 leaves power on disabled, where the default 1
      // enables it.
      KvmSwitch kvm = Harness.kvm("--computers", "A;void;void;B;C", "--shortcuts", "x;y", "--flags", "2");
      KView4 viewer = null;
      try {
         final KView4 v = viewer = Harness.applet(kvm);
         Harness.waitUntil(() -> (v.computerCount == 3) && (v.shortcutCount == 2) && (v.toolbarFlags == 2), "list, shortcuts, flags");
         assertArrayEquals(new int[] {0, 3, 4}, Arrays.copyOf(viewer.computerPositions, 3));
         assertEquals("B", viewer.computerNames[1].toString());
         assertEquals("y", viewer.shortcutNames[1].toString());
         assertFalse(viewer.toolbar.powerOnItem.isEnabled());

         Harness.click(viewer.toolbar.selectComputerItem);
         choose("Select Computer", 1);
         // B is at position 3, an odd index, so the switch gives it 800x600 instead of 640x480;
         // the point (700, 500) lies outside the old size and must show B's colour, COLOURS[3].
         Harness.waitUntil(() -> new Dimension(800, 600).equals(v.viewers[0].getPreferredSize()), "the new size");
         Harness.colour(viewer, 0, 700, 500, 0xa020a0, 8);

         Harness.click(viewer.toolbar.adjustScreenItem);
         Harness.heard(kvm, "text \".\"");
         // The switch answers "." with 1;0;0;0;128;32: the first value sets automatic centering,
         // and the last two are the contrast and brightness checked here.
         Harness.waitUntil(() -> v.autoCentering && (v.contrast == 128) && (v.brightness == 32), "adjust values");
         Harness.click(viewer.screenAdjustDialog, "Automatic Centering");
         Harness.heard(kvm, "text \"256\"");
         Harness.click(viewer.screenAdjustDialog, "Store");
         Harness.heard(kvm, "text \"/\"");
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void aComputerGivenAtStartIsSelectedOnceTheListArrives() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         // The "3" counts listed computers from 1, void left out, so it is Laptop, sent as "!4";
         // it can only become a position once the list has arrived.
         java.util.concurrent.Future<KView4> started = Harness.standalone("3");
         Harness.connectTo("127.0.0.1:" + kvm.basePort);
         final KView4 v = viewer = Harness.screen(started.get(20, TimeUnit.SECONDS));
         Harness.heard(kvm, "text \"!4\"");
         Harness.waitUntil(() -> "Laptop".equals(v.mainFrame.getTitle()), "the title of the chosen computer");
      } finally {
         Harness.close(viewer, kvm);
      }
   }
}
