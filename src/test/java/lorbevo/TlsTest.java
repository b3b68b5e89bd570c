/*
 * Runs the viewer over TLS against a KvmSwitch that loads a key made here with the JDK's keytool
 * and asks for a password only. One test checks that an encrypted session reports its encryption.
 * In the other, the switch demands a client certificate, which the viewer reads from its config
 * directory with a passphrase: a wrong one ends init with no frame, and the right one
 * authenticates as CN=viewer.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class TlsTest {

   private static File key(File store, String name, String passphrase) throws Exception {
      // keytool makes a PKCS12 store holding one self-signed 2048-bit RSA key under that alias,
      // with the same passphrase for the store and the key; a non-zero exit fails the test.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
       "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "365",
       "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", passphrase, "-keypass", passphrase)
       .inheritIO().start();
      assertEquals(0, keytool.waitFor());
      return store;
   }

   private static KvmSwitch tlsKvm(String... more) throws Exception {
      File store = key(new File(File.createTempFile("kvm", "").getPath() + ".p12"), "kvm", "secret");
      // Login scheme 2 asks for the password alone, so the tests log in with an empty user name.
      String[] args = {"--tls", store.getPath(), "--tls-pass", "secret", "--auth", "2"};
      String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
      System.arraycopy(more, 0, all, args.length, more.length);
      return Harness.kvm(all);
   }

   private static void passphrase(String text) {
      java.awt.Window dialog = Harness.window("Certificate Passphrase");
      Harness.type(Harness.component(dialog, JPasswordField.class, "password"), text);
      Harness.click(dialog, "OK");
   }

   @Test
   void anEncryptedSessionShowsTheScreenAndSaysItIsEncrypted() throws Exception {
      KvmSwitch kvm = tlsKvm();
      KView4 viewer = null;
      try {
         Future<KView4> started = Harness.standalone("-e");
         Harness.connectTo("127.0.0.1:" + kvm.basePort);
         Harness.login("", "secret");
         viewer = Harness.screen(started.get(20, TimeUnit.SECONDS));
         Harness.click(viewer.toolbar.connectionInfoItem);
         assertTrue(Harness.message("Connection Information").contains("Encryption: 256-bit encryption\n"));
      } finally {
         Harness.close(viewer, kvm);
      }
   }

   @Test
   void theClientCertificateOpensWithItsPassphraseAndAWrongOneIsFatal() throws Exception {
      KvmSwitch kvm = tlsKvm("--client-auth");
      // A new KView4 names the config directory in which both viewers look for viewer.p12.
      File configDir = new KView4().configDir;
      configDir.mkdirs();  // the viewer's init makes it too, but only after the key is put there
      File certificate = key(new File(configDir, "viewer.p12"), "viewer", "pass123");
      KView4 viewer = null;
      try {
         // The refused viewer is hosted as an applet in a frame, with its host, port and security
         // level set by hand; init runs in the background because it waits on the passphrase
         // dialog.
         final KView4 refused = new KView4();
         refused.applet = new JApplet();
         JFrame host = new JFrame();
         host.getContentPane().add(refused.applet);
         refused.applet.getContentPane().add(refused);
         host.setVisible(true);
         refused.host = "127.0.0.1";
         refused.basePort = kvm.basePort;
         refused.securityLevel = 2;
         Future<?> init = Harness.background(() -> {
            refused.init(null);
            return null;
         });
         passphrase("wrong");
         assertTrue(Harness.message("Error").contains("password"));
         init.get(20, TimeUnit.SECONDS);
         // After the wrong passphrase, init returns without opening the first frame.
         assertNull(refused.viewers[0]);
         host.dispose();

         Future<KView4> started = Harness.standalone("-p");
         Harness.connectTo("127.0.0.1:" + kvm.basePort);
         passphrase("pass123");
         Harness.login("", "secret");
         viewer = Harness.screen(started.get(20, TimeUnit.SECONDS));
         // The switch prints the subject of the certificate the viewer presented.
         Harness.heard(kvm, "client certificate CN=viewer");
         Harness.click(viewer.toolbar.connectionInfoItem);
         assertTrue(Harness.message("Connection Information").contains("256-bit encryption and PKI authentication"));
      } finally {
         // The certificate lies in the viewer's own config directory, not a temporary one, so it
         // is removed.
         certificate.delete();
         Harness.close(viewer, kvm);
      }
   }
}
