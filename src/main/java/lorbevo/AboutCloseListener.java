/*
 * Hides the about dialog it was built with when its button is pressed, leaving the dialog for
 * reuse.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutCloseListener implements ActionListener {
	private AboutDialog dialog;

	AboutCloseListener(final AboutDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(final ActionEvent ae) {

		this.dialog.setVisible(false);
	}
}
