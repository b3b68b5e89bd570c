/*
 * Handles the options dialog's OK, and the loadOptionsOnly flag it sets last makes a later init()
 * keep these options instead of reading stored ones.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Commits the dialog to the session: encodings first, then the other settings, then hide.
 */
final class OptionsOkListener implements ActionListener
{
	private ConnectionOptionsDialog dialog;

	OptionsOkListener(final ConnectionOptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(final ActionEvent e)
	{
		dialog.buildEncodings();
		dialog.applySettings();
		dialog.setVisible(false);

		// Set only after the dialog has been hidden.
		dialog.session.loadOptionsOnly = true;
	}
}
