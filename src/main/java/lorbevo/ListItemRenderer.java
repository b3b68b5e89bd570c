package lorbevo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Custom list item renderer. Paints items with the colors of the
 * list, using the list's selection colors for the selected item.
 */
public final class ListItemRenderer
	extends JLabel implements ListCellRenderer {

	/**
	 * Colors come from this list, not the one passed to each render call.
	 */
	private JList list;

	/**
	 * Constructor accepts reference to JList and parent
	 * Container.
	 */
	public ListItemRenderer(final JList list, final Container parent) {

		super();
		// JLabel is transparent by default; without this the background colors never paint.
		setOpaque(true);
		this.list = list;
		parent.getBackground();
	}

	@Override
	public final Component getListCellRendererComponent(
		final JList list2, final Object item, final int index,
		final boolean isSelected, final boolean hasFocus) {

		// A null item throws here.
		setText(item.toString());
		Color fgColor = list.getForeground();
		Color bgColor = list.getBackground();
		if (isSelected) {

			fgColor = list.getSelectionForeground();
			bgColor = list.getSelectionBackground();
		}
		setForeground(fgColor);
		setBackground(bgColor);

		return this;
	}
}
