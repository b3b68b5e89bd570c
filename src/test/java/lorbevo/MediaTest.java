package lorbevo;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class MediaTest {

   @Test
   void theSwitchReadsAConnectedImageUntilItIsDisconnected() throws Exception {
      File image = File.createTempFile("disk", ".iso");
      byte[] data = new byte[40960];
      System.arraycopy("\1CD001".getBytes(), 0, data, 32768, 6);
      System.arraycopy("TESTVOLUME".getBytes(), 0, data, 32808, 10);
      try (FileOutputStream out = new FileOutputStream(image)) {
         out.write(data);
      }
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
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
         Harness.heard(kvm, "media: read at 32768: CD001 volume \"TESTVOLUME\"");
         Harness.waitUntil(() -> state.getText().startsWith("State: Remote Connected."), "the connected state");

         Harness.click(viewer.mediaDialog, "Disconnect");
         Harness.heard(kvm, "media: disconnect " + image.getPath());
         Harness.waitUntil(() -> state.getText().contains("Disconnectd from Server"), "the disconnected state");
      } finally {
         image.delete();
         Harness.close(viewer, kvm);
      }
   }
}
