package lorbevo;

import java.awt.BorderLayout;

import javax.swing.JApplet;

/**
 * Simple Applet which instantiates the KView4 viewing object and then 
 * hands it all control
 */
public class LorbevoApplet extends JApplet {

	private KView4 viewer;
	private String host;
	private int port;

	/*
	 * @see javax.swing.JApplet#init()
	 */
	@Override
	public void init() {
		viewer = new KView4();
		viewer.applet = this;
		getContentPane().add(viewer, BorderLayout.CENTER);

		readParameters();
		viewer.host = host;
		viewer.basePort = viewer.port = port;
		viewer.init(null);
	}

	/*
	 * @see javax.swing.JApplet#destroy()
	 */
	@Override
	public void destroy() {
		viewer.disconnect();

		getContentPane().removeAll();
	}

	/**
	 * Read an applet parameter by name
	 * @param name the parameter name
	 * @param required whether a missing parameter is a fatal error
	 * @return the parameter value, or null if it is not specified
	 */
	public String readParameter(String name, boolean required) {
		String result;

		result = getParameter(name);
		if (result == null) {
			if (required)
				viewer.fatalError(name + " parameter not specified");
		}

		return result;
	}

	public void readParameters() {
		String s;
		int i;

		host = readParameter("HOST", false);
		if (host == null) {
			host = getCodeBase().getHost();
			if (host == null)
				viewer.fatalError("Cannot workout Host");
		}

		s = readParameter("PORT", false);
		if (s == null) {
			i = getCodeBase().getPort();
			port = (i / 10) * 10;
		} else
			port = Integer.parseInt(s);
		if (port <= 0)
			viewer.fatalError("Cannot workout Port");
	}
}
