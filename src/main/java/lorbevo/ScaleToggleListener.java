/*
 * Action listener on the scale checkbox that enables the scale field and percent label when the
 * box is checked and disables both when it is cleared.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScaleToggleListener implements ActionListener
{
	private ConnectionOptionsDialog dialog;

	ScaleToggleListener(final ConnectionOptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(final ActionEvent e)
	{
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
