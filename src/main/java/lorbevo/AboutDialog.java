package lorbevo;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

public final class AboutDialog extends JDialog {
    public AboutDialog(final Frame parent) {
        super(parent);
 	// The leading slash makes the path absolute, so it is resolved from the classpath root rather
 	// than from this class's package.
 	this.setIconImage(new javax.swing.ImageIcon(getClass().getResource("/lorbevo/resources/lorbevo_s.png")).getImage());
        initComponents();
        // This has to run after initComponents, because closeButton stays null until that method
        // creates it; once set, Enter presses Close.
        getRootPane().setDefaultButton(this.closeButton);
    }

    private void initComponents() {
        this.closeButton = new JButton();
        final JLabel appTitleLabel = new JLabel();
        final JLabel versionLabel = new JLabel();
        final JLabel copyrightLabel = new JLabel();
        this.iconLabel = new JLabel();
        this.infoLabel = new JLabel();

        // Closing from the window frame disposes the dialog, while the Close button only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("About: Multi-Viewer");
        // Being modal, setVisible(true) blocks the caller until the dialog is hidden or disposed.
        setModal(true);
        setName("aboutBox");
        setResizable(false);
        this.closeButton.setText("Close");
        this.closeButton.setName("closeButton");
        this.closeButton.addActionListener(new AboutCloseListener(this));

        appTitleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 24));
        appTitleLabel.setText("Prima-Viewer");
        appTitleLabel.setName("appTitleLabel");

        versionLabel.setText("Version: 2.6");
        versionLabel.setName("versionLabel");

        copyrightLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        copyrightLabel.setText("Copyright \u00a9 2010-2017 Sample Works");
        copyrightLabel.setName("copyrightLabel");

        this.iconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/lorbevo/resources/lorbevo.png")));
        this.iconLabel.setName("iconLabel");

        this.infoLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
	// getBundle and getString throw MissingResourceException if the bundle or the key cannot be
	// found, so the dialog would fail to build.
	final ResourceBundle bundle = ResourceBundle.getBundle("lorbevo/Bundle");
        this.infoLabel.setText(bundle.getString("LorbevoAboutBox.infoLabel.text"));
        this.infoLabel.setName("infoLabel");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The three text labels share one left-aligned column, each pinned to a fixed width of
        // 307, 196 or 292 pixels.
        final GroupLayout.ParallelGroup horizontalText = layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(appTitleLabel, GroupLayout.PREFERRED_SIZE, 307, GroupLayout.PREFERRED_SIZE).
                addComponent(versionLabel, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE).
                addComponent(this.infoLabel, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().
                        addComponent(this.iconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE).
                        addGap(18, 18, 18).
                        addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                                addGroup(layout.createSequentialGroup().
                                        addGroup(horizontalText).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).
                                addGroup(layout.createSequentialGroup().
                                        addComponent(copyrightLabel).
                                        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 81, Short.MAX_VALUE).
                                        addComponent(this.closeButton, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE).
                                        addGap(47, 47, 47)))));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(layout.createSequentialGroup().
                        addGap(18, 18, 18).
                        addComponent(appTitleLabel).
                        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                        addComponent(this.infoLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE).
                        addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).
                        addComponent(versionLabel).
                        addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).
                        addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                                addComponent(this.closeButton).
                                addComponent(copyrightLabel)).
                        addContainerGap()).
                addComponent(this.iconLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        // pack applies the layout's preferred size; since resizing is turned off, this stays the
        // dialog's size.
        pack();
    }

    private JButton closeButton;
    private JLabel iconLabel;
    private JLabel infoLabel;
}
