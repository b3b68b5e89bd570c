package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards the password from the PassphraseDialog and hides the dialog
 *
 */
final class PassphraseOkListener implements ActionListener {
	private PassphraseDialog passphraseDialog;
	PassphraseOkListener(PassphraseDialog dialog) {
		passphraseDialog = dialog;
	}
	/** 
	 * Fetches the password from the encapsulating dialog and places it in a static array
	 * then hides the dialog
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		PassphraseDialog.passphrase = passphraseDialog.passwordField.getPassword();
		passphraseDialog.setVisible(false);
	}
}
