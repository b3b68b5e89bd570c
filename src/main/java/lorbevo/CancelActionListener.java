package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel ends the whole program, not just the dialog.
 */
final class CancelActionListener implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		LoginDialog.instance.setVisible(false);
		System.exit(0);
	}
}
