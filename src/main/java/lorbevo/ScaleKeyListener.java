/*
 * Key listener on the scale field: pressing Enter rebuilds encodings, applies every setting, hides
 * the dialog and then sets the session's loadOptionsOnly flag.
 */
package lorbevo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ScaleKeyListener extends KeyAdapter
{
	private ConnectionOptionsDialog dialog;

	ScaleKeyListener(final ConnectionOptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void keyPressed(final KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			dialog.buildEncodings();
			dialog.applySettings();
			dialog.setVisible(false);

			dialog.session.loadOptionsOnly = true;
		}
	}
}
