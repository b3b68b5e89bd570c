package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enter in the password field disables the field and hides the shared dialog. That ends the modal
 * wait in create.
 */
final class PasswordActionListener implements ActionListener {
	private LoginDialog loginDialog;

	PasswordActionListener(LoginDialog parent) {
		loginDialog = parent;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		this.loginDialog.passwordField.setEnabled(false);
		LoginDialog.instance.setVisible(false);
	}
}
