/*
 * Checks how the applet finds its switch: with HOST and PORT, with only a code base URL, and with
 * a host but no port to be found. Each viewer is disconnected before the next one starts, and the
 * finally block closes whatever is left and stops the KvmSwitch.
 */
package lorbevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kvm.KvmSwitch;

class AppletTest {

   @Test
   void theAppletConnectsToHostAndPortOrElseToItsCodeBase() throws Exception {
      KvmSwitch kvm = Harness.kvm();
      KView4 viewer = null;
      try {
         viewer = Harness.applet(kvm);
         Harness.heard(kvm, "frame 1: shared flag");
         viewer.disconnect();

         // The code base port is basePort + 3, yet the assertion below expects a second connection
         // heard on frame 1.
         URL codeBase = new URL("http://127.0.0.1:" + (kvm.basePort + 3) + "/viewer/");
         viewer = Harness.screen(Harness.applet(codeBase, Collections.<String, String>emptyMap()).get(20, TimeUnit.SECONDS));
         assertEquals(2, Harness.count(kvm, "frame 1: shared flag"));
         viewer.disconnect();

         // The code base has no port and the parameters give HOST alone, so the first error box
         // must mention the port.
         Future<KView4> noPort = Harness.applet(new URL("http://127.0.0.1/"), Collections.singletonMap("HOST", "127.0.0.1"));
         assertTrue(Harness.message("Error").contains("Cannot workout Port"));
         Harness.message("Error");  // nothing listens on port 0
         noPort.get(20, TimeUnit.SECONDS);
      } finally {
         Harness.close(viewer, kvm);
      }
   }
}
