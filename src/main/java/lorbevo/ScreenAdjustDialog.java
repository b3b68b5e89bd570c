/*
 * Lets the user adjust centering, brightness, contrast and two automatic modes for the viewer's
 * active connection through a non-modal dialog. The constructor builds the controls and copies the
 * viewer's current values into them, but the controls do nothing until addListeners is called.
 * After that, actionPerformed turns each user change into a text or character command sent on
 * viewer.viewers[viewer.activeFrame].connection, and mirrors the new value into the viewer's
 * fields. loadSettings takes values reported as a semicolon-separated string, stores them in the
 * same viewer fields and refreshes the controls from them.
 */
package lorbevo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog class to open/close the Screen Adjust Panel
 */
public final class ScreenAdjustDialog extends JDialog implements ActionListener {

	/**
	 * Shared state holder: syncControls reads its position, video and auto-mode fields, while
	 * actionPerformed and loadSettings write them, and its active viewer's connection receives
	 * every command.
	 */
	private final KView4 viewer;
	
	/**
	 * Item index maps to value: horizontal and vertical hold -127..127, so index = value + 127,
	 * while brightness holds 0..63 and contrast 0..255, so index = value.
	 */
	private final JComboBox horizontalCombo;
	private final JComboBox verticalCombo;
	private final JComboBox brightnessCombo;
	private final JComboBox contrastCombo;

	private final JButton horizontalPlusButton;
	private final JButton horizontalMinusButton;
	private final JButton verticalPlusButton;
	private final JButton verticalMinusButton;

	private final JButton storeButton;
	private final JButton refreshButton;
	private final JButton closeButton;
	private final JCheckBox autoCenterBox;
	private final JCheckBox autoOptimizeBox;

	
	/**
	 * Construct the dialog with its centering and video controls and the store, refresh and close buttons
	 * @param frame the frame that is the parent of the dialog
	 * @param theViewer the viewer whose settings are adjusted
	 */
	public ScreenAdjustDialog(Frame frame, KView4 theViewer) {
		// Non-modal, so the viewer stays usable while the dialog is open.
		super(frame, "Adjust Screen", false);
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		viewer = theViewer;

		final URL url = this.getClass().getResource("");
		ImageIcon img = new ImageIcon(url);
		this.setIconImage(img.getImage());

		autoCenterBox = new JCheckBox("Automatic Centering");
		autoOptimizeBox = new JCheckBox("Automatic Optimization");
		horizontalCombo = new JComboBox();
		verticalCombo = new JComboBox();
		brightnessCombo = new JComboBox();
		brightnessCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
		contrastCombo = new JComboBox();
		contrastCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Builds 255 items; for example, a position of -5 sits at index 122 and a position of 127
		// sits at index 254.
		for (int k=-127; k < 128; k++ ) {
			horizontalCombo.addItem(String.valueOf(k));
			verticalCombo.addItem(String.valueOf(k));
		}
		for (int k=0; k < 64; k++ ) {
			brightnessCombo.addItem(String.valueOf(k));
		}
		for (int k=0; k < 256; k++ ) {
			contrastCombo.addItem(String.valueOf(k));
		}
		
		horizontalPlusButton = new JButton("+");
		horizontalMinusButton = new JButton("-");
		verticalPlusButton = new JButton("+");
		verticalMinusButton = new JButton("-");
		storeButton = new JButton("Store");
		refreshButton = new JButton("Refresh");
		closeButton = new JButton("Close");

		
		JPanel leftPanel = new JPanel(new GridLayout(5,1));
		leftPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Centering"), BorderFactory.createEmptyBorder(5,5,5,5)));
		Box verticalBox = new Box(BoxLayout.X_AXIS);
		verticalBox.add(verticalCombo);
		verticalBox.add(verticalPlusButton);
		verticalBox.add(verticalMinusButton);
		Box horizontalBox = new Box(BoxLayout.X_AXIS);
		horizontalBox.add(horizontalCombo);
		horizontalBox.add(horizontalPlusButton);
		horizontalBox.add(horizontalMinusButton);
		leftPanel.add(autoCenterBox);
		leftPanel.add(new JLabel("Vertical"));	
		leftPanel.add(verticalBox);	
		leftPanel.add(new JLabel("Horizontal"));	
		leftPanel.add(horizontalBox);	
		
		JPanel optimizePanel = new JPanel(new GridLayout(5,1));
		optimizePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Video"), BorderFactory.createEmptyBorder(5,5,5,5)));
		optimizePanel.add(autoOptimizeBox);
		optimizePanel.add(new JLabel("Brightness"));	
		optimizePanel.add(brightnessCombo);
		optimizePanel.add(new JLabel("Contrast"));	
		optimizePanel.add(contrastCombo);
		
		JPanel buttonPanel = new JPanel(new GridLayout());
		buttonPanel.add(storeButton);
		buttonPanel.add(refreshButton);
		buttonPanel.add(closeButton);
		
		// Row 0 holds the centering and video panels side by side, and row 1 holds the button
		// strip spanning both columns.
		c.gridx=0;
		c.gridy=0;
		c.gridwidth=1;
		pane.add(leftPanel,c);

		c.gridx=1;
		c.gridy=0;
		c.gridwidth=1;
		pane.add(optimizePanel,c);

		c.gridx=0;
		c.gridy=1;
		c.gridwidth=2;
		pane.add(buttonPanel,c);

		// Runs before any listener is registered, so filling in the current values here sends
		// nothing over the connection.
		syncControls();
		// Closing the window only hides it, so the same instance and its controls can be shown
		// again.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		pack();
		Dimension screenDim = getToolkit().getScreenSize();
		Dimension size = getSize();
		// Centres the dialog on the screen; for a 1920x1080 screen and a 400x300 dialog the origin
		// is (760, 390).
		setLocation((screenDim.width-size.width)/2,(screenDim.height-size.height)/2);
	}

	
	/**
	 * Add the action handlers for the various editable controls.
	 */
	public final void addListeners() {
		// Must be called once after construction; each call registers this dialog again, so a
		// second call would make every event be handled twice.
		horizontalCombo.addActionListener(this);
		verticalCombo.addActionListener(this);
		brightnessCombo.addActionListener(this);
		contrastCombo.addActionListener(this);
		horizontalPlusButton.addActionListener(this);
		horizontalMinusButton.addActionListener(this);
		verticalPlusButton.addActionListener(this);
		verticalMinusButton.addActionListener(this);
		storeButton.addActionListener(this);
		refreshButton.addActionListener(this);
		closeButton.addActionListener(this);
		autoCenterBox.addActionListener(this);
		autoOptimizeBox.addActionListener(this);
	}

	/**
	 * Synchronise the controls on the panel with their associated data values in the 
	 * viewer object
	 */
	private void syncControls() {
		// Each viewer value must lie within its combo's range because the index is derived
		// directly from it, for example horizontal position 0 selects index 127, and
		// setSelectedIndex rejects indexes past the item count.
		autoCenterBox.setSelected(viewer.autoCentering);
		autoOptimizeBox.setSelected(viewer.autoOptimization);

		horizontalCombo.setEnabled(false);
		horizontalCombo.setSelectedIndex(viewer.horizontalPosition+127);
		horizontalCombo.setEnabled(true);
		verticalCombo.setEnabled(false);
		verticalCombo.setSelectedIndex(viewer.verticalPosition+127);
		verticalCombo.setEnabled(true);
		brightnessCombo.setEnabled(false);
		brightnessCombo.setSelectedIndex(viewer.brightness);
		brightnessCombo.setEnabled(true);
		contrastCombo.setEnabled(false);
		contrastCombo.setSelectedIndex(viewer.contrast);
		contrastCombo.setEnabled(true);
	}

	/**
	 * Called when any control triggers an action event. This checks to see which control was concerned and then
	 * updates the viewer object and sends the new value over the active connection
	 * @param e the Event object giving the source of the event
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Store and refresh each send a single character command; an IOException from the
		// connection is ignored, so the click simply has no effect.
		if (e.getSource() == storeButton) {
			try {viewer.viewers[viewer.activeFrame].connection.sendChar('/');}
			catch (IOException ex) {}
			return;
		}
		if (e.getSource() == refreshButton) {
			try {viewer.viewers[viewer.activeFrame].connection.sendChar('.');}
			catch (IOException ex) {}
			return;
		}
		if (e.getSource() == closeButton) {
			setVisible(false);
			//close the panel
			return;
		}
		
		int  n;
		// Plus and minus only move the combo selection, stopping at either end; the selection
		// change makes the combo fire its own action event, whose branch below sends the new
		// value.
		if (e.getSource() == horizontalPlusButton) {
			if ( (n = horizontalCombo.getSelectedIndex() ) < horizontalCombo.getItemCount() - 1) {
				horizontalCombo.setSelectedIndex(n+1);
			}
			return;
		}
		if (e.getSource() == horizontalMinusButton) {
			if ( (n = horizontalCombo.getSelectedIndex() ) > 0) {
				horizontalCombo.setSelectedIndex(n-1);
			}
			return;
		}
		if (e.getSource() == verticalPlusButton) {
			if ( (n = verticalCombo.getSelectedIndex() ) < verticalCombo.getItemCount() - 1) {
				verticalCombo.setSelectedIndex(n+1);
			}
			return;
		}
		if (e.getSource() == verticalMinusButton) {
			if ( (n = verticalCombo.getSelectedIndex() ) > 0) {
				verticalCombo.setSelectedIndex(n-1);
			}
			return;
		}
		if (e.getSource() == horizontalCombo) {
			// Only the selection-change command is handled. Nothing is sent when the new value
			// equals the stored one, and the viewer field is updated even if the send fails.
			if ("comboBoxChanged".equals(e.getActionCommand())) {
				n = horizontalCombo.getSelectedIndex()-127;
				if (n != viewer.horizontalPosition) {
					try {viewer.viewers[viewer.activeFrame].connection.sendText(String.valueOf(n));}	
					catch (IOException ex) {}
				}
				viewer.horizontalPosition = n;
			}
			return;
		}
		if (e.getSource() == verticalCombo) {
			if ("comboBoxChanged".equals(e.getActionCommand())) {
				n = verticalCombo.getSelectedIndex()-127;
				if (n != viewer.verticalPosition) {
					try {viewer.viewers[viewer.activeFrame].connection.sendText(String.valueOf(n));}
					catch (IOException ex) {}
				}
				viewer.verticalPosition = n;
			}
			return;
		}
		if (e.getSource() == brightnessCombo) {
			if ("comboBoxChanged".equals(e.getActionCommand())) {
				// Brightness and contrast use the index itself as the value, without the 127
				// offset.
				n = brightnessCombo.getSelectedIndex();
				if (n != viewer.brightness) {
					try {viewer.viewers[viewer.activeFrame].connection.sendText(String.valueOf(n));}
					catch (IOException ex) {}
				}
				viewer.brightness = n;
			}
			return;
		}
		if (e.getSource() == contrastCombo) {
			if ("comboBoxChanged".equals(e.getActionCommand())) {
				n = contrastCombo.getSelectedIndex();
				if (n != viewer.contrast) {
					try {viewer.viewers[viewer.activeFrame].connection.sendText(String.valueOf(n));}
					catch (IOException ex) {}
				}
				viewer.contrast = n;
			}
			return;
		}
		// Each checkbox updates its viewer flag and sends one of two fixed numbers chosen by the
		// new state; unlike the combos, it sends on every click, even if the state matches the
		// stored flag.
		if (e.getSource() == autoCenterBox) {
			int x;
			if (autoCenterBox.isSelected()) {
				x = 257;
				viewer.autoCentering=true;
			} else {
				x = 256;
				viewer.autoCentering=false;
			}
			try {viewer.viewers[viewer.activeFrame].connection.sendText(String.valueOf(x));}
			catch (IOException ex) {}
			return;
		}
		if (e.getSource() == autoOptimizeBox) {
			int x;
			if (autoOptimizeBox.isSelected()) {
				x = 514;
				viewer.autoOptimization=true;
			} else {
				x = 512;
				viewer.autoOptimization=false;
			}
			try {viewer.viewers[viewer.activeFrame].connection.sendText(String.valueOf(x));}
			catch (IOException ex) {}
			return;
		}
	}
	
	/**
	 * Loads the setting values from a semicolon delimited string
	 * @param settings the delimited setting values
	 */
	public final void loadSettings(String settings) {
		// settings must not be null: printing a null succeeds, but the indexOf call then throws.
		System.out.println(settings);
		// A string with no semicolon, or whose first character is one, is ignored; split drops
		// trailing empty fields, so six fields must remain.
		if (settings.indexOf(';')>0) {
			String elements[] = settings.split(";");
			if (elements.length >= 6) {
				try {
					// Field order is auto centering, auto optimization, vertical, horizontal,
					// contrast, brightness; for example "1;0;-3;5;128;32" sets centering on,
					// optimization off, vertical -3, horizontal 5, contrast 128 and brightness 32.
					int x = Integer.parseInt(elements[0]);
					viewer.autoCentering = (x != 0);
					x = Integer.parseInt(elements[1]);
					viewer.autoOptimization = (x != 0);
					viewer.verticalPosition = Integer.parseInt(elements[2]);
					viewer.horizontalPosition = Integer.parseInt(elements[3]);
					viewer.contrast = Integer.parseInt(elements[4]);
					viewer.brightness = Integer.parseInt(elements[5]);
				} catch (NumberFormatException e) {return;} //just fall out if any part of settings is duff
				// Reached only when all six fields parse; a parse failure returns early, leaving
				// any field assigned before the bad one changed and the controls unrefreshed.
				// Because the viewer fields already hold the new values, selection events fired
				// here find no change and send nothing.
				syncControls();		
			}
		}			
	}
}
