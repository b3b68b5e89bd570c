package lorbevo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Simulates a mouse click on a button whenever the mouse is
 * double-clicked on a list.
 * @see ListChooserDialog
 */
final class DoubleClickAdapter extends MouseAdapter {
	private JButton button;

	DoubleClickAdapter(final JButton button) {

		super();
		this.button = button;
	}

	@Override
	public final void mouseClicked(final MouseEvent me) {

		// Only the second click of a burst presses the button; later clicks count 3 and up.
		if (2 == me.getClickCount()) {

			button.doClick();
		}
	}
}
