/*
 * Drives the virtual media feature against an in-process KvmSwitch, whose printed lines in
 * kvm.heard record what reached it. The first test goes through the dialog: a missing path, then a
 * connect, the switch's read of the image, a disconnect, and a new link after the applet
 * disconnects. The second reconnects a VirtualMedia directly, and the third checks that
 * DiskLibrary refuses a write. Stack scans tell which link and dialog worker threads still run,
 * since old ones must end before the checks.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;
import medium.DISK_INFO;
import medium.DiskLibrary;
import medium.VirtualMedia;

class MediaTest {

   /** Threads in the run method of the class: the media dialog's workers or the media links. */
   private static Set<Thread> running(String className) {
      // A thread counts if any frame of its current stack is that class's run method; the stacks
      // are a snapshot, so a thread can end just after it is counted.
      return Thread.getAllStackTraces().entrySet().stream().filter(entry -> Arrays.stream(entry.getValue()).anyMatch(
       frame -> frame.getClassName().equals(className) && frame.getMethodName().equals("run")))
       .map(Map.Entry::getKey).collect(Collectors.toSet());
   }

   private static long workers() {
      return running("medium.DialogVirtualMedia").size();
   }

   @Test
   void theSwitchReadsAConnectedImageUntilItIsDisconnected() throws Exception {
      File image = File.createTempFile("disk", ".iso");
      // An ISO 9660 primary volume descriptor begins at 32768, which is sector 16 of 2048 bytes,
      // with type 1 and CD001, and its volume name sits 40 bytes in, at 32808; as 40960 exceeds
      // 34816, the switch reads 2048 bytes at 32768 rather than at 0.
      byte[] data = new byte[40960];
      System.arraycopy("\1CD001".getBytes(), 0, data, 32768, 6);
      System.arraycopy("TESTVOLUME".getBytes(), 0, data, 32808, 10);
      try (FileOutputStream out = new FileOutputStream(image)) {
         out.write(data);
      }
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      List<Throwable> uncaught = new ArrayList<Throwable>();
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      // Errors thrown on the dialog's or the link's own threads would not fail the test, so they
      // are gathered here and must be none at the end; the old handler is put back in finally.
      Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
      try {
         viewer = Harness.applet(kvm);
         Harness.click(viewer.toolbar.virtualMediaItem);
         JTextArea state = Harness.component(viewer.mediaDialog, JTextArea.class, null);
         Harness.waitUntil(() -> "State: Disconnected.".equals(state.getText()), "the media link");
         JTextField path = Harness.component(viewer.mediaDialog, JTextField.class, null);
         JButton connect = Harness.component(viewer.mediaDialog, JButton.class, "Connect");

         Harness.type(path, image.getPath() + ".missing");
         Harness.click(viewer.mediaDialog, "ISO Image File :");
         Harness.edt(() -> {});
         assertFalse(connect.isEnabled());
         Harness.type(path, image.getPath());
         Harness.click(viewer.mediaDialog, "ISO Image File :");
         Harness.waitUntil(connect::isEnabled, "Connect to be enabled");
         Harness.click(connect);
         // The switch prints the volume name only if the bytes it read at 32768 carry CD001, so
         // this line proves the image's content crossed the link.
         Harness.heard(kvm, "media: read at 32768: CD001 volume \"TESTVOLUME\"");
         Harness.waitUntil(() -> state.getText().startsWith("State: Remote Connected."), "the connected state");

         Harness.click(viewer.mediaDialog, "Disconnect");
         Harness.heard(kvm, "media: disconnect " + image.getPath());
         Harness.waitUntil(() -> state.getText().contains("Disconnectd from Server"), "the disconnected state");

         // the applet's Disconnect closes the media link; shown again, the dialog makes a new one
         Harness.click(viewer.toolbar.disconnectItem);
         Harness.heard(kvm, "media: closed");
         Harness.click(viewer.toolbar.virtualMediaItem);
         Harness.click(viewer.toolbar.virtualMediaItem);
         Harness.waitUntil(() -> Harness.count(kvm, "media: viewer connected") == 2, "a new media link");
         Harness.waitUntil(() -> "State: Disconnected.".equals(state.getText()), "the new link's state");
         // A count of 1 means the first dialog worker has left its run method and only the new one
         // remains.
         Harness.waitUntil(() -> workers() == 1, "the old worker to end");
         assertEquals(new ArrayList<Throwable>(), uncaught);
      } finally {
         Thread.setDefaultUncaughtExceptionHandler(handler);
         image.delete();
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void aClosedMediaLinkConnectsAgain() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      try {
         VirtualMedia media = new VirtualMedia(new KView4(), "127.0.0.1", kvm.basePort, new Thread());
         // Link threads left by other tests are noted first, so that only this media's own ending
         // link is joined.
         Set<Thread> others = running("medium.VirtualMedia");
         assertTrue(media.connectNet());
         media.disconnectNet();
         Harness.heard(kvm, "media: closed");
         for (Thread link : running("medium.VirtualMedia")) {
            if (!others.contains(link)) {
               link.join(5000);  // an ending link's thread closes the connection, so the next link waits
            }
         }
         // The switch makes a new Media with state 0 for each connection, so after reconnecting
         // the status reports no medium.
         assertTrue(media.connectNet());
         media.updateMediaStatus();
         assertEquals("State: Medium Disconnectd from Server.", media.getMediumString());
         media.disconnectNet();
      } finally {
         kvm.stop();
      }
   }

   @Test
   void aWriteToAnImageIsAnErrorForTheSwitch() throws Exception {
      File image = File.createTempFile("disk", ".iso");
      try {
         DISK_INFO disk = new DISK_INFO();
         disk.szMediaDescription = (image.getPath() + "\0").getBytes();
         // The temporary image is empty and is named by a NUL-ended byte string; writing 4 bytes
         // to it must give -1.
         assertEquals(-1, DiskLibrary.writeDisk(DiskLibrary.openDisk(disk), 0, ByteBuffer.wrap(new byte[4]), 4));
      } finally {
         image.delete();
      }
   }
}
