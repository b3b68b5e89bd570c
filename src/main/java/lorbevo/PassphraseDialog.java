package lorbevo;

import java.awt.Dimension;
import java.awt.Frame;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;

/**
 * This class describes a Dialog that can be used to get a passphrase prior to connecting to a secure server
 *
 */
public final class PassphraseDialog extends JDialog {
	private JButton cancelButton;
	JPasswordField passwordField;
	private JButton okButton;
	private JLabel questionLabel;
	/** The passphrase specified by the user */
	static char[] passphrase;

	/**
	 * Retrieves a passphrase from the user and returns it
	 * @param parent the Component that this is associated with
	 * @return an array of char values with the passphrase
	 */
	public static char[] askPassphrase(KView4 parent) {
		Frame frame = JOptionPane.getFrameForComponent(parent);
		PassphraseDialog dialog = new PassphraseDialog(frame);
		
		dialog.setVisible(true);
		return passphrase;
	}
	/** 
	 * Creates an instance of the dialog
	 * @param frame	the Frame that owns the dialog
	 */
	private PassphraseDialog(Frame frame) {
		super(frame, true);
		final URL url = this.getClass().getResource("");
		ImageIcon image = new ImageIcon(url);
		this.setIconImage(image.getImage());
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		cancelButton = new JButton();
		okButton = new JButton();
		passwordField = new JPasswordField();
		questionLabel = new JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Certificate Passphrase");
		setAlwaysOnTop(true);
		setModal(true);
		setName("Form"); // NOI18N
		setResizable(false);

		cancelButton.setText("CANCEL");
		cancelButton.setName("cancelButton"); // NOI18N
		cancelButton.addActionListener(new ExitListener());

		okButton.setText("OK");
		okButton.setName("okButton"); // NOI18N
		okButton.addActionListener(new PassphraseOkListener(this));

		passwordField.setName("password"); // NOI18N

		questionLabel.setText("Please enter your certificate passphrase:");
		questionLabel.setName("questionLabel"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap(134, Short.MAX_VALUE)
					.addComponent(cancelButton)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(okButton, GroupLayout.PREFERRED_SIZE, 84,
							GroupLayout.PREFERRED_SIZE)
							.addContainerGap())
							.addGroup(layout.createSequentialGroup()
									.addGap(33, 33, 33)
									.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(questionLabel)
											.addComponent(passwordField, GroupLayout.PREFERRED_SIZE, 229,
													GroupLayout.PREFERRED_SIZE))
													.addContainerGap(43, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap(29, Short.MAX_VALUE)
						.addComponent(questionLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(passwordField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(okButton)
										.addComponent(cancelButton))
										.addContainerGap())
		);
		pack();
		Dimension screenDim = getToolkit().getScreenSize();
		Dimension size = getSize();
		setLocation((screenDim.width-size.width)/2,(screenDim.height-size.height)/2);
		toFront();
	}


}
