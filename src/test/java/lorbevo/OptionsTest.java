/*
 * Checks the Connection Options against the KvmSwitch. Every encoding and 8-bit colour must give
 * the same picture, and stored options must come back on the next start. View-only must keep all
 * input but the refresh key from the switch, and the scale must be clamped and undone for pointer
 * positions. The options helper waits for the dialog to close, so the viewer holds the new values
 * before a test goes on.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class OptionsTest {

   /** Opens Connection Options, changes it and presses OK. */
   private static void options(KView4 viewer, Runnable change) {
      Harness.click(viewer.toolbar.connectionOptionsItem);
      Harness.waitUntil(() -> viewer.optionsDialog.isShowing(), "Connection Options");
      Harness.edt(change);
      Harness.click(viewer.optionsDialog, "OK");
      Harness.waitUntil(() -> !viewer.optionsDialog.isShowing(), "Connection Options to close");
   }

   @Test
   void everyCompressionAndEightBitColourShowTheSamePicture() throws Exception {
      // Each row gives the encoding, the compression level, 8-bit colour and the line the switch
      // prints; the switch names a level only for zlib, encoding 6.
      Object[][] choices = {{6, 4, false, "zlib level 4"}, {6, 7, false, "zlib level 7"}, {5, -1, false, "hextile"},
       {0, -1, false, "raw"}, {6, 4, true, "pixel format 8 bpp"}};
      // the stand-in's picture of its first computer: its colour, and a darker band at the top
      int[] points = {100, 100, 0x2060c0, 600, 10, 0x103060, 20, 470, 0x2060c0};
      for (Object[] choice : choices) {
         // A new switch and viewer for each choice make every start read the stored options
         // afresh.
         KvmSwitch kvm = Harness.kvm();
         KView4 viewer = null;
         try {
            Harness.store(kvm, o -> {
               o.preferredEncoding = (Integer) choice[0];
               o.compressLevel = (Integer) choice[1];
               o.eightBitColors = (Boolean) choice[2];
            });
            viewer = Harness.applet(kvm);
            Harness.heard(kvm, (String) choice[3]);
            for (int i = 0; i < points.length; i += 3) {
               // A 16-bit pixel keeps 5 bits of red and blue, so a channel can be off by up to 8;
               // the switch's 8-bit pixel keeps 3, 3 and 2 bits, so blue can be off by up to 64.
               // The point 0x103060 is 0x2060c0 halved per channel, as the switch draws rows above
               // 32.
               Harness.colour(viewer, 0, points[i], points[i + 1], points[i + 2], (Boolean) choice[2] ? 64 : 8);
            }
         } finally {
            Harness.close(viewer, kvm);
         }
      }
   }

   @Test
   void storedOptionsAreReadBackOnTheNextStart() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         viewer = Harness.applet(kvm);
         KView4 first = viewer;
         options(first, () -> {
            Harness.component(first.optionsDialog, JRadioButton.class, "Dot").setSelected(true);
            Harness.component(first.optionsDialog, JCheckBox.class, "Scale by:").setSelected(true);
            first.optionsDialog.scaleField.setText("75");
         });
         Harness.click(viewer.toolbar.storeOptionsItem);
         Harness.edt(() -> {});  // the click is done
         viewer.disconnect();

         viewer = Harness.applet(kvm);
         // Dot is cursor type 1; these values come from the store, read by the second start.
         assertEquals(1, viewer.cursorType);
         assertTrue(viewer.scaling);
         assertEquals(75, viewer.scale);
         assertTrue(Harness.component(viewer.optionsDialog, JRadioButton.class, "Dot").isSelected());
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void viewOnlySendsNoInputButRefreshes() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         Harness.store(kvm, o -> o.viewOnly = true);
         viewer = Harness.applet(kvm);
         FramebufferPanel panel = viewer.viewers[0];
         int refreshes = Harness.count(kvm, "full update request");
         // In view-only mode the press and the A key must reach the switch as nothing, while R
         // still asks for a full update.
         Harness.press(panel, 10, 10, 0);
         Harness.key(panel, java.awt.event.KeyEvent.VK_A, 'a');
         Harness.key(panel, java.awt.event.KeyEvent.VK_R, 'r');
         Harness.waitUntil(() -> Harness.count(kvm, "full update request") > refreshes, "R to refresh");
         assertEquals(0, Harness.count(kvm, "key ") + Harness.count(kvm, "pointer"));

         KView4 v = viewer;
         options(viewer, () -> Harness.component(v.optionsDialog, JCheckBox.class, "View Only (inputs ignored)").setSelected(false));
         Harness.key(panel, java.awt.event.KeyEvent.VK_A, 'a');
         Harness.heard(kvm, "key down keysym=0x61");
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void theScaleIsClampedAndPointerPositionsAreScaledBack() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         final KView4 v = viewer = Harness.applet(kvm);
         // Each entry is the text typed and the scale expected: 5 is raised to 10, 250 is lowered
         // to 200, and text that is not a number gives 100.
         Object[][] entries = {{"5", 10}, {"250", 200}, {"abc", 100}, {"50", 50}};
         for (Object[] entry : entries) {
            options(viewer, () -> {
               v.optionsDialog.scaleCheckBox.setSelected(true);
               v.optionsDialog.scaleField.setText((String) entry[0]);
            });
            assertEquals(entry[1], viewer.scale, (String) entry[0]);
         }
         // At 50% the 640x480 screen is 320x240, and a press at (100, 60) reaches the switch as
         // (200, 120), the point divided by 0.5.
         assertEquals(new Dimension(320, 240), viewer.viewers[0].getPreferredSize());
         Harness.press(viewer.viewers[0], 100, 60, 0);
         Harness.heard(kvm, "pointer x=200 y=120 buttons=1");
      } finally {
         Harness.close(viewer, kvm);
      }
   }
}
