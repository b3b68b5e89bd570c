/*
 * Swing dialog that shows a session object's connection options as compression, local cursor,
 * session and display controls, and writes the user's choices back into it. The constructor builds
 * and lays out the controls with fixed defaults, centers the dialog and ends with loadSettings, so
 * the session's stored values replace those defaults. buildEncodings turns the compression choice
 * into the session's ordered encoding list, and applySettings copies the other controls into the
 * session, clamping the scale and updating viewers; ScaleKeyListener calls both in that order. The
 * package-private fields are read and toggled by the listener classes, which hold a reference to
 * this dialog.
 */
package lorbevo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class ConnectionOptionsDialog extends JDialog
{
	/**
	 * Every load and apply step reads or writes this object, and ScaleKeyListener also sets its
	 * loadOptionsOnly flag.
	 */
	final KView4 session;
	private ButtonGroup cursorGroup;
	private JButton cancelButton;
	private JRadioButton dotCursorButton;
	private JCheckBox restrict8BitCheckBox;
	private JRadioButton fastInternetButton;
	/**
	 * Index 0 is automatic frame choice; index n from 1 to 4 maps to selectedFrame n - 1, so the
	 * item order in the model matters.
	 */
	JComboBox frameComboBox;
	private JPanel compressionPanel;
	private JPanel cursorPanel;
	private JPanel sessionPanel;
	private JPanel displayPanel;
	private ButtonGroup compressionGroup;
	private JRadioButton lanButton;
	private JRadioButton showAllFramesButton;
	private JRadioButton noCursorButton;
	private JRadioButton normalCursorButton;
	private JButton okButton;
	/**
	 * Its enabled state follows scaleField in loadSettings, ScaleToggleListener and
	 * ShowOneFrameListener.
	 */
	JLabel percentLabel;
	private JRadioButton noCompressionButton;
	/**
	 * Holds the scale percentage as text; applySettings parses it and clamps it to 10..200,
	 * falling back to 100 on non-numeric text.
	 */
	JFormattedTextField scaleField;
	JCheckBox scaleCheckBox;
	private JCheckBox sharedSessionCheckBox;
	private ButtonGroup frameGroup;
	private JRadioButton showOneFrameButton;
	private JRadioButton slowInternetButton;
	private JCheckBox viewOnlyCheckBox;

	/**
	 * Selections made here are only defaults; loadSettings at the end overrides them from the
	 * session.
	 */
	public ConnectionOptionsDialog(final Frame frame, final KView4 session, final boolean modal)
	{
		super(frame, modal);

		this.session = session;
		setIconImage((new ImageIcon(getClass().getResource("/lorbevo/resources/lorbevo_s.png"))).getImage());

		// Each group lets at most one of its radio buttons be selected, so choosing one clears the
		// others in the same group.
		compressionGroup = new ButtonGroup();
		cursorGroup      = new ButtonGroup();
		frameGroup       = new ButtonGroup();

		compressionPanel    = new JPanel();
		slowInternetButton  = new JRadioButton();
		fastInternetButton  = new JRadioButton();
		lanButton           = new JRadioButton();
		noCompressionButton = new JRadioButton();
		restrict8BitCheckBox = new JCheckBox();

		cursorPanel     = new JPanel();
		noCursorButton  = new JRadioButton();
		dotCursorButton = new JRadioButton();
		normalCursorButton = new JRadioButton();

		sessionPanel = new JPanel();
		sharedSessionCheckBox = new JCheckBox();
		viewOnlyCheckBox = new JCheckBox();

		displayPanel = new JPanel();
		scaleCheckBox = new JCheckBox();
		scaleField = new JFormattedTextField();
		percentLabel = new JLabel();
		showAllFramesButton = new JRadioButton();
		showOneFrameButton = new JRadioButton();
		frameComboBox = new JComboBox<>();
		cancelButton = new JButton();
		okButton = new JButton();

		// Closing the window disposes the dialog, while the Enter key in the scale field only
		// hides it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Connection Options");
		setAlwaysOnTop(true);

		compressionPanel.setBorder(BorderFactory.createTitledBorder("Compression"));

		compressionGroup.add(slowInternetButton);
		slowInternetButton.setText("Slow Internet");

		compressionGroup.add(fastInternetButton);
		// Default choice, which loadSettings replaces from the session's encoding and compression
		// level.
		fastInternetButton.setSelected(true);
		fastInternetButton.setText("Fast Internet");

		compressionGroup.add(lanButton);
		lanButton.setText("LAN");

		compressionGroup.add(noCompressionButton);
		noCompressionButton.setText("No Compression");

		restrict8BitCheckBox.setText("Restrict to 8-bit (slow networks)");

		final GroupLayout compressionPanelLayout = new GroupLayout(compressionPanel);
		compressionPanel.setLayout(compressionPanelLayout);
		compressionPanelLayout.setHorizontalGroup(
			compressionPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(compressionPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(compressionPanelLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(slowInternetButton)
						.addComponent(fastInternetButton)
						.addComponent(lanButton)
						.addComponent(noCompressionButton)
						.addComponent(restrict8BitCheckBox))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The 18 pixel gap sets the 8-bit checkbox apart from the radio buttons; the trailing gap
		// grows to fill the panel height.
		compressionPanelLayout.setVerticalGroup(
			compressionPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(compressionPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(slowInternetButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(fastInternetButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lanButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(noCompressionButton)
					.addGap(18, 18, 18)
					.addComponent(restrict8BitCheckBox)
					.addContainerGap(22, Short.MAX_VALUE))
		);

		cursorPanel.setBorder(BorderFactory.createTitledBorder("Local Cursor"));

		cursorGroup.add(noCursorButton);
		noCursorButton.setText("No Cursor");

		cursorGroup.add(dotCursorButton);
		dotCursorButton.setText("Dot");

		cursorGroup.add(normalCursorButton);
		normalCursorButton.setSelected(true);
		normalCursorButton.setText("Normal");

		final GroupLayout cursorPanelLayout = new GroupLayout(cursorPanel);
		cursorPanel.setLayout(cursorPanelLayout);
		cursorPanelLayout.setHorizontalGroup(
			cursorPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(cursorPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(cursorPanelLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(dotCursorButton)
						.addComponent(noCursorButton)
						.addComponent(normalCursorButton))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The large trailing minimum gap (86) keeps this panel tall enough to match its neighbours
		// in the main layout.
		cursorPanelLayout.setVerticalGroup(
			cursorPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(cursorPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(noCursorButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(dotCursorButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(normalCursorButton)
					.addContainerGap(86, Short.MAX_VALUE))
		);

		sessionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createTitledBorder("Session")));

		// Shared by default; loadSettings overwrites this with session.shareDesktop.
		sharedSessionCheckBox.setSelected(true);
		sharedSessionCheckBox.setText("Shared Session");

		viewOnlyCheckBox.setText("View Only (inputs ignored)");

		final GroupLayout sessionPanelLayout = new GroupLayout(sessionPanel);
		sessionPanel.setLayout(sessionPanelLayout);
		sessionPanelLayout.setHorizontalGroup(
			sessionPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(sessionPanelLayout.createSequentialGroup()
					.addGroup(sessionPanelLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(viewOnlyCheckBox)
						.addComponent(sharedSessionCheckBox))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The 113 pixel minimum trailing gap pads the two checkboxes so this panel lines up with
		// the taller compression panel.
		sessionPanelLayout.setVerticalGroup(
			sessionPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(sessionPanelLayout.createSequentialGroup()
					.addGap(4, 4, 4)
					.addComponent(sharedSessionCheckBox)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(viewOnlyCheckBox)
					.addContainerGap(113, Short.MAX_VALUE))
		);

		displayPanel.setBorder(BorderFactory.createTitledBorder("Display"));

		scaleCheckBox.setText("Scale by:");
		// ScaleToggleListener enables or disables the scale field and percent label to match this
		// checkbox.
		scaleCheckBox.addActionListener(new ScaleToggleListener(this));

		scaleField.setColumns(3);
		// Placeholder text; loadSettings replaces it with session.scale through setValue.
		scaleField.setText("50");
		// Pressing Enter here applies all settings and hides the dialog without using the OK
		// button.
		scaleField.addKeyListener(new ScaleKeyListener(this));

		percentLabel.setText("%");

		frameGroup.add(showAllFramesButton);
		showAllFramesButton.setText("Show all Frames");
		// Choosing all frames disables frame choice and the scale checkbox, because applySettings
		// forces scaling on in that mode.
		showAllFramesButton.addActionListener(new ShowAllFramesListener(this));

		frameGroup.add(showOneFrameButton);
		showOneFrameButton.setSelected(true);
		showOneFrameButton.setText("Show one Frame:");
		showOneFrameButton.addActionListener(new ShowOneFrameListener(this));

		// Item positions encode the frame number: "Frame 3" at index 3 becomes selectedFrame 2 in
		// applySettings.
		frameComboBox.setModel(new DefaultComboBoxModel<>(new String[] {"First Free", "Frame 1", "Frame 2", "Frame 3", "Frame 4"}));

		final GroupLayout displayPanelLayout = new GroupLayout(displayPanel);
		displayPanel.setLayout(displayPanelLayout);
		displayPanelLayout.setHorizontalGroup(
			displayPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(displayPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(displayPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(displayPanelLayout.createSequentialGroup()
							.addComponent(showOneFrameButton)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(frameComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(18, 18, 18)
							.addComponent(scaleCheckBox)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(scaleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(4, 4, 4)
							.addComponent(percentLabel))
						.addComponent(showAllFramesButton))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Baseline alignment keeps the frame button, combo box, scale checkbox, field and percent
		// sign on one text line.
		displayPanelLayout.setVerticalGroup(
			displayPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(displayPanelLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(showAllFramesButton)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(displayPanelLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(showOneFrameButton)
						.addComponent(frameComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(scaleCheckBox)
						.addComponent(scaleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(percentLabel))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new OptionsCancelListener(this));

		okButton.setText("OK");
		okButton.addActionListener(new OptionsOkListener(this));

		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The false argument makes the inner parallel group non-resizable, so the panel row, the
		// display panel and the button row share one width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
						.addGroup(layout.createSequentialGroup()
							.addComponent(compressionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cursorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(sessionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addComponent(displayPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup()
							.addComponent(okButton, GroupLayout.PREFERRED_SIZE, 301, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 294, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Linking gives OK and Cancel the same width, the larger of their preferred sizes.
		layout.linkSize(SwingConstants.HORIZONTAL, cancelButton, okButton);

		// The three upper panels sit in one parallel group with unbounded maximum height, so they
		// stretch to a common height.
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(sessionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(compressionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(cursorPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(displayPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(okButton)
						.addComponent(cancelButton))
					.addContainerGap())
		);

		layout.linkSize(SwingConstants.VERTICAL, cancelButton, okButton);

		// pack must run before getSize, or the size would still be zero; on a 1920x1080 screen a
		// 600x400 dialog lands at (660, 340).
		pack();
		final Dimension wndSize = getToolkit().getScreenSize();
		final Dimension dlgSize = getSize();
		setLocation((wndSize.width - dlgSize.width) / 2, (wndSize.height - dlgSize.height) / 2);

		// Runs last so session values win over every default set above.
		loadSettings();
	}

	/**
	 * Copies session fields into the controls; it also normalizes an unknown cursorType to 2 in
	 * the session itself.
	 */
	final void loadSettings()
	{
		// Reverses buildEncodings: encoding 0 is No Compression, 6 with level up to 4 is Fast, 6
		// with level above 4 is Slow, and anything else, such as 5, shows as LAN.
		if (session.preferredEncoding == 0)
			noCompressionButton.setSelected(true);
		else
		if (session.preferredEncoding == 6 && session.compressLevel <= 4)
			fastInternetButton.setSelected(true);
		else
		if (session.preferredEncoding == 6 && session.compressLevel >  4)
			slowInternetButton.setSelected(true);
		else
			lanButton.setSelected(true);

		restrict8BitCheckBox.setSelected(session.eightBitColors);

		// cursor type: 0 = none, 1 = dot, 2 = normal
		switch (session.cursorType)
		{
			case 0:
				noCursorButton.setSelected(true);
				break;

			case 1:
				dotCursorButton.setSelected(true);
				break;

			// Any value other than 0 or 1, for example 5, is stored back as 2 so the session
			// agrees with the Normal button.
			default:
				session.cursorType = 2;
				normalCursorButton.setSelected(true);
				break;
		}

		sharedSessionCheckBox.setSelected(session.shareDesktop);
		viewOnlyCheckBox.setSelected(session.viewOnly);
		scaleCheckBox.setSelected(session.scaling);
		// setValue replaces the text with the session's scale, e.g. 75 shows as "75".
		scaleField.setValue(Integer.valueOf(session.scale));

		// Single-frame sessions allow frame choice and optional scaling; the scale field follows
		// the checkbox.
		if (!session.multiView)
		{
			frameComboBox.setEnabled(true);
			scaleCheckBox.setEnabled(true);

			if (scaleCheckBox.isSelected())
			{
				scaleField.setEnabled(true);
				percentLabel.setEnabled(true);
			}
			else
			{
				scaleField.setEnabled(false);
				percentLabel.setEnabled(false);
			}

			showOneFrameButton.setSelected(true);
			frameComboBox.setEnabled(true);

			// Auto selection shows "First Free"; otherwise selectedFrame 1 selects index 2, "Frame
			// 2".
			if (session.frameAutoSelect)
				frameComboBox.setSelectedIndex(0);
			else
				frameComboBox.setSelectedIndex(session.selectedFrame + 1);
		}
		else
		{
			// In multi-frame mode scaling is forced, so the checkbox is locked while the field
			// stays editable.
			frameComboBox.setEnabled(false);
			scaleCheckBox.setEnabled(false);
			scaleField.setEnabled(true);
			percentLabel.setEnabled(true);

			showAllFramesButton.setSelected(true);
		}
	}

	/**
	 * Rebuilds session.encodings as follows: 1, then the preferred encoding, then 5, 6, 4 and 2
	 * with the preferred one skipped. After that, -256 + compressLevel is added only for 6, then
	 * -224. Fast Internet gives [1, 6, 5, 4, 2, -252, -224] with length 7. No Compression gives
	 * [1, 0, 5, 6, 4, 2, -224]. No choice yields more than 7 entries.
	 */
	final void buildEncodings()
	{
		// j is the next free slot in session.encodings and ends as the number of entries written.
		int j = 0;
		boolean tight = false;

		// fill the encoding list: fixed first entry, preferred encoding, the remaining ones
		session.encodings[j++] = 1;

		// Only the Fast and Slow choices set a compression level; the others leave it at -1, and
		// jpegQuality is always -1 after this call.
		session.compressLevel = -1;
		session.jpegQuality   = -1;
		session.eightBitColors = restrict8BitCheckBox.isSelected();

		// If no compression button is selected, preferredEncoding keeps its earlier value and is
		// still placed second.
		if (noCompressionButton.isSelected())
			session.preferredEncoding = 0;
		else
		if (lanButton.isSelected())
			session.preferredEncoding = 5;
		else
		if (fastInternetButton.isSelected())
		{
			tight = true;
			session.preferredEncoding = 6;
			session.compressLevel = 4;
		}
		else
		if (slowInternetButton.isSelected())
		{
			tight = true;
			session.preferredEncoding = 6;
			session.compressLevel = 7;
		}

		// The preferred encoding always follows the fixed leading 1, and the checks below skip it
		// so it never appears twice.
		session.encodings[j++] = session.preferredEncoding;

		if (session.preferredEncoding != 5)
			session.encodings[j++] = 5;

		if (session.preferredEncoding != 6)
			session.encodings[j++] = 6;

		if (session.preferredEncoding != 4)
			session.encodings[j++] = 4;

		if (session.preferredEncoding != 2)
			session.encodings[j++] = 2;

		// Slow Internet adds -256 + 7 = -249; Fast Internet adds -252.
		if (tight)
			session.encodings[j++] = -256 + session.compressLevel;

		session.encodings[j++] = -224;

		// Only the first encodingCount entries are valid; slots past them keep values from earlier
		// calls and are not cleared.
		session.encodingCount = j;
	}

	/**
	 * Writes the frame, input, sharing, scale, frame choice and cursor controls into the session,
	 * touching viewers only when a value that affects them changes.
	 */
	final void applySettings()
	{
		session.multiView = showAllFramesButton.isSelected();
		// Single-frame mode always works on the viewer in slot 0.
		if (!session.multiView) session.activeFrame = 0;

		session.viewOnly = viewOnlyCheckBox.isSelected();
		// The viewer for the active frame may not exist yet, so mouse listening is only updated
		// when it does.
		if (session.viewers[session.activeFrame] != null)
			session.viewers[session.activeFrame].setMouseListening(!session.viewOnly);

		session.shareDesktop = sharedSessionCheckBox.isSelected();

		// scaling is always on when all frames are shown
		session.scaling = scaleCheckBox.isSelected() || session.multiView;

		// Ends up between 10 and 200 when scaling is on, and exactly 100 when it is off.
		int requestedScale;
		if (session.scaling)
		{
			try
			{
				// Reads the raw text, so it sees what the user typed even if the formatted field
				// has not committed it yet.
				requestedScale = Integer.parseInt(scaleField.getText());
			}
			catch (NumberFormatException notNumeric)
			{
				// Text such as "abc" is treated as 100 percent.
				requestedScale = 100;
			}

			// Out-of-range input is clamped: "5" becomes 10 and "250" becomes 200.
			if (requestedScale < 10 )
			{
				requestedScale = 10;
			}
			else
			if (requestedScale > 200)
			{
				requestedScale = 200;
			}
		}
		else
		{
			requestedScale = 100;
		}

		// Viewers are only invalidated and the window refitted when the scale actually changes, so
		// pressing OK with the same scale does no relayout.
		if (requestedScale != session.scale)
		{
			session.scale = requestedScale;

			// Walks the frameCount slots of viewers. Empty slots are skipped.
			for (int i = 0; i < session.frameCount ; i++)
			{
				// Slots up to frameCount may be empty and are skipped.
				if (session.viewers[i] != null)
				{
					session.viewers[i].invalidate();
				}
			}

			// Refits after all viewers are invalidated, so the new size reflects the new scale.
			session.fitWindowToScreen();
		}

		int useFrame;
		// Index 0 ("First Free") turns on automatic selection and resets selectedFrame to 0.
		if ((useFrame = frameComboBox.getSelectedIndex()) == 0)
		{
			session.frameAutoSelect = true;
			session.selectedFrame   = 0;
		}
		else
		{
			session.frameAutoSelect = false;
			session.selectedFrame   = useFrame - 1;

			// With the five fixed items selectedFrame is at most 3; anything larger falls back to
			// frame 0.
			if (session.selectedFrame > 3) session.selectedFrame = 0;
		}

		// Normal (2) is the fallback when neither the none nor the dot button is selected.
		int cursorType = 2;
		if      (noCursorButton.isSelected()) cursorType = 0;
		else if (dotCursorButton.isSelected()) cursorType = 1;

		// Only a changed cursor type is pushed to the active viewer, and only if that viewer
		// exists.
		if (cursorType != session.cursorType)
		{
			session.cursorType = cursorType;
			if (session.viewers[session.activeFrame] != null)
				session.viewers[session.activeFrame].setCursorShape(cursorType);
		}
	}

	/**
	 * Locks compression, 8-bit, sharing and frame controls; cursor, view-only and scale controls
	 * and both buttons stay usable.
	 */
	public final void disableControls()
	{
		sharedSessionCheckBox.setEnabled(false);

		fastInternetButton.setEnabled(false);
		slowInternetButton.setEnabled(false);
		noCompressionButton.setEnabled(false);
		lanButton.setEnabled(false);
		restrict8BitCheckBox.setEnabled(false);
		frameComboBox.setEnabled(false);
		showAllFramesButton.setEnabled(false);
		showOneFrameButton.setEnabled(false);
	}

	/**
	 * Parses the field's text without clamping, so non-numeric text throws NumberFormatException
	 * and values outside 10..200 pass through.
	 */
	public final int getScale()
	{
		return Integer.parseInt(scaleField.getText());
	}
}
