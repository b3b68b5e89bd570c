package lorbevo;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel with a single centred "Trying to Connect" message.
 */
public final class ConnectingPanel extends JPanel {

	public ConnectingPanel() {
		this.messageLabel = new JLabel();

		this.setName("Form");
		this.setLayout(new BorderLayout());

		this.messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.messageLabel.setText("Trying to Connect");
		// Minimum, maximum and preferred sizes are all pinned to 230x130, so the panel's preferred
		// size comes from this label.
		this.messageLabel.setMaximumSize(new Dimension(230, 130));
		this.messageLabel.setMinimumSize(new Dimension(230, 130));
		this.messageLabel.setName("jLabel2");
		this.messageLabel.setPreferredSize(new Dimension(230, 130));
		this.add(this.messageLabel, BorderLayout.CENTER);
	}

	private JLabel messageLabel;
}
