package lorbevo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Runs after the dialog is disposed. It hides the dialog and clears the shared instance, so later
 * reads of LoginDialog.instance see null.
 */
final class DialogCloseListener extends WindowAdapter {
	@Override
	public final void windowClosed(WindowEvent windowEvent) {
		LoginDialog.instance.setVisible(false);
		LoginDialog.instance = null;
	}
}
