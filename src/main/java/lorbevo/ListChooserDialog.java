/*
 * Shows a modal list of strings with OK and Cancel buttons and returns the index the user picked,
 * or -1. choose builds a fresh dialog and shows it, which blocks because the dialog is modal. When
 * a button hides the dialog, choose returns the static index. The constructor resets index to -1,
 * and only OK overwrites it, so Cancel or closing the window yields -1. Double-clicking a row
 * clicks OK.
 */
package lorbevo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog with a list box and two buttons (OK, Cancel). Makes it easy to
 * choose an item from a list and return the index of the selected item.
 */
public final class ListChooserDialog
	extends JDialog implements ActionListener {

	private static ListChooserDialog currentDialog = null;
	/**
	 * Both statics are shared by every dialog, so only one chooser can be open at a time.
	 */
	private static int index = 0;
	private final JList list;

	public static int choose(final Component srcComp, final Component parent,
		final String title, final String[] items, final String prototype) {

		// With no frame ancestor, JOptionPane falls back to its shared root frame.
		final Frame frame = JOptionPane.getFrameForComponent(srcComp);
		currentDialog = new ListChooserDialog(frame, parent, title, items, prototype);
		currentDialog.setVisible(true);

		return ListChooserDialog.index;
	}

	private ListChooserDialog(final Frame frame, final Component parent,
		final String title, final Object[] items, final String prototype) {

		super(frame, title, true);

		setIconImage(new javax.swing.ImageIcon(
				getClass().getResource("/lorbevo/resources/lorbevo_s.png")).
			getImage());

		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);

		final JButton set = new JButton("OK");
		// Cancel keeps its label as its action command, so only OK reports "Set".
		set.setActionCommand("Set");
		set.addActionListener(this);

		getRootPane().setDefaultButton(set);

		this.list = new JList(items);
		// getSelectedIndex returns the smallest index of the selected range.
		this.list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		if (null != prototype) {

			// Row size is measured from the prototype string instead of from every item.
			this.list.setPrototypeCellValue(prototype);
		}
		this.list.setLayoutOrientation(JList.VERTICAL);
		this.list.setVisibleRowCount(32);
		this.list.addMouseListener(new DoubleClickAdapter(set));
		this.list.setCellRenderer(new ListItemRenderer(list, this));

		final JScrollPane sp = new JScrollPane(this.list);
		// The fixed 250x250 preferred size decides the dialog's size over the 32-row visible
		// count.
		sp.setPreferredSize(new Dimension(250, 250));
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);

		final Box left = new Box(BoxLayout.Y_AXIS);
		left.add(Box.createRigidArea(new Dimension(0, 5)));
		left.add(sp);

		final JPanel p = new JPanel();
		p.setLayout(new GridLayout());
		p.add(set);
		p.add(cancel);

		final Container content = getContentPane();
		content.add(left, BorderLayout.CENTER);
		content.add(p, BorderLayout.PAGE_END);

		// Reset, so a result left by an earlier dialog is never returned.
		ListChooserDialog.index = -1;
		this.list.setSelectedIndex(ListChooserDialog.index);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Sets the <code>selectedIndex</code> property to the selected list item
	 * only if the user chose "OK".
	 */
	@Override
	public final void actionPerformed(final ActionEvent ae) {

		// Both buttons land here. Hiding the dialog below unblocks choose.
		if ("Set".equals(ae.getActionCommand())) {

			ListChooserDialog.index = this.list.getSelectedIndex();
		}

		/* Hide the dialog. */
		currentDialog.setVisible(false);
	}
}
