/*
 * Handles the options dialog's Cancel: it keeps the dialog given to its constructor and only
 * changes that dialog's visibility.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the dialog without writing anything back to the session.
 */
final class OptionsCancelListener implements ActionListener
{
	private ConnectionOptionsDialog dialog;

	OptionsCancelListener(final ConnectionOptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(final ActionEvent e)
	{
		dialog.setVisible(false);
	}
}
