package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK acts like Enter in the password field: it disables the field and hides the dialog, releasing
 * the modal wait in create.
 */
final class OkActionListener implements ActionListener {
	private LoginDialog loginDialog;

	OkActionListener(LoginDialog loginDialog) {
		this.loginDialog = loginDialog;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		this.loginDialog.passwordField.setEnabled(false);
		LoginDialog.instance.setVisible(false);
	}
}
