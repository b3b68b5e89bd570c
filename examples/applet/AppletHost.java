/*
 * Example host for LorbevoApplet. It stands in for the applet host (a browser's plug-in), which
 * cannot be had here, and does the host's part and no more: the parameters HOST and PORT and a
 * code base, the applet in a window shown before init(), then init() and start(), and destroy()
 * when the window closes.
 *
 * java -cp target/lorbevo.jar examples/applet/AppletHost.java <code base URL> [HOST=name] [PORT=n]
 */
package applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import lorbevo.LorbevoApplet;

/**
 * Acts as the applet's stub: both document base and code base answer with the one URL, and
 * parameters come from the map given to start().
 */
@SuppressWarnings("removal")
public final class AppletHost implements AppletStub {

    private final URL codeBase;
    private final Map<String, String> parameters;

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        // Each argument after the code base must contain '='; the limit of 2 keeps any further '='
        // in the value.
        for (int i = 1; i < args.length; i++) {
            String[] parameter = args[i].split("=", 2);
            parameters.put(parameter[0], parameter[1]);
        }
        start(new URL(args[0]), parameters);
    }

    /** Shows the applet in a window, then starts it; init() returns once it is connected. */
    public static LorbevoApplet start(URL codeBase, Map<String, String> parameters) {
        final LorbevoApplet applet = new LorbevoApplet();
        // The stub is set before init() so that getParameter and getCodeBase already answer during
        // init().
        applet.setStub(new AppletHost(codeBase, parameters));
        JFrame window = new JFrame("Applet host: LorbevoApplet");
        // Closing is left to the listener below, so that destroy() runs before the JVM exits.
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.destroy();
                System.exit(0);
            }
        });
        window.getContentPane().add(applet);
        window.setSize(1024, 768);
        window.setVisible(true);
        applet.init();
        applet.start();
        // Returned so that callers can reach the viewer inside the applet's content pane.
        return applet;
    }

    private AppletHost(URL codeBase, Map<String, String> parameters) {
        this.codeBase = codeBase;
        this.parameters = parameters;
    }

    public boolean isActive() {
        // Always active, since this host has no stopped state.
        return true;
    }

    /**
     * No separate page exists, so the document base is the code base.
     */
    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        // Null for a parameter that was not given; names are matched case-sensitively as HashMap
        // keys.
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    /**
     * Resize requests are ignored, and the window keeps the size set in start().
     */
    public void appletResize(int width, int height) {
    }
}
