/*
 * Action listener on the Show one Frame button: it re-enables frame choice and the scale checkbox,
 * then enables the scale field and percent label only if scaling is checked.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowOneFrameListener implements ActionListener
{
	private ConnectionOptionsDialog dialog;

	ShowOneFrameListener(final ConnectionOptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(final ActionEvent e)
	{
		dialog.frameComboBox.setEnabled(true);
		dialog.scaleCheckBox.setEnabled(true);

		if (dialog.scaleCheckBox.isSelected())
		{
			dialog.scaleField.setEnabled(true);
			dialog.percentLabel.setEnabled(true);
		}
		else
		{
			dialog.scaleField.setEnabled(false);
			dialog.percentLabel.setEnabled(false);
		}
	}
}
