/*
 * Ends the whole Java process with status 0 whenever an action fires.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		System.exit(0);
	}
}
