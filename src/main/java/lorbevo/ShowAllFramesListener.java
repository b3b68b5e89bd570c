package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Switches the display panel to multi-view. The checkbox is disabled, but its ticked state is left
 * untouched.
 */
final class ShowAllFramesListener implements ActionListener
{
	private ConnectionOptionsDialog dialog;

	ShowAllFramesListener(final ConnectionOptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(final ActionEvent e)
	{
		// Scaling is forced on when all frames are displayed, so the
		// frame selection and scale checkbox are disabled and the
		// scale value is reset to 50
		dialog.frameComboBox.setEnabled(false);
		dialog.scaleCheckBox.setEnabled(false);
		dialog.scaleField.setEnabled(true);

		dialog.scaleField.setValue(50);
		dialog.percentLabel.setEnabled(false);
	}
}
