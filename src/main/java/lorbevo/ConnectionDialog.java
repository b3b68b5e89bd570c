/*
 * Shows a modal dialog for entering or picking the KVM switch's host and port, and passes the
 * result back through static fields. prompt builds a fresh dialog, stores it in instance and
 * blocks in setVisible until the dialog is hidden or closed, then returns connectionSpec. OK and
 * Options call parseHostInput to fill host, port and connectionSpec. OK then hides instance, which
 * releases prompt, while Cancel ends the JVM.
 */
package lorbevo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public final class ConnectionDialog extends JDialog {
    static ConnectionDialog instance;
    /**
     * Null after a rejected entry and "host:port" after an accepted one. Being static, it keeps
     * its last value when the window is closed without OK; on the very first prompt that value is
     * the empty string.
     */
    private static String connectionSpec = "";
    final KView4 viewer;
    /**
     * Static, so OptionsListener can read the values parseHostInput has just stored.
     */
    static String host = "";
    static int port = 0;
    private JButton helpButton;
    private JButton cancelButton;
    private JComboBox hostCombo;
    private JLabel ipLabel;
    private JLabel logoLabel;
    private JButton okButton;
    private JButton optionsButton;

    public static String prompt(KView4 view) {
        Frame frame = JOptionPane.getFrameForComponent(view);
        instance = new ConnectionDialog(frame, view);
        instance.setVisible(true);
        return connectionSpec;
    }

    private ConnectionDialog(Frame frame, KView4 view) {
        // Modal, so the setVisible call in prompt blocks.
        super(frame, true);
        this.viewer = view;
        this.helpButton = new JButton();
        this.optionsButton = new JButton();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        // Editable, so getSelectedItem may return typed text as well as a recent entry.
        this.hostCombo = new JComboBox(this.viewer.recentList.items);
        this.hostCombo.setEditable(true);
        this.ipLabel = new JLabel();
        this.logoLabel = new JLabel();
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setTitle("Connection Details");
        this.helpButton.setText("Help");
        this.helpButton.addActionListener(new HelpListener());
        this.optionsButton.setText("Options");
        this.optionsButton.addActionListener(new OptionsListener(this));
        this.okButton.setText("OK");
        this.okButton.addActionListener(new OkListener(this));
        this.cancelButton.setText("Cancel");
        this.cancelButton.addActionListener(new CancelListener());
        this.ipLabel.setLabelFor(this.optionsButton);
        this.ipLabel.setText("IP KVM Switch");
        this.logoLabel.setIcon(new ImageIcon(this.getClass().getResource("/lorbevo/resources/lorbevo_s.png")));
        this.logoLabel.setText("jLabel2");
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.logoLabel, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE).addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addPreferredGap(ComponentPlacement.RELATED).addComponent(this.helpButton).addGap(18, 18, 18).addComponent(this.optionsButton).addGap(18, 18, 18).addComponent(this.okButton).addGap(18, 18, 18).addComponent(this.cancelButton)).addGroup(layout.createSequentialGroup().addGap(40, 40, 40).addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(this.ipLabel).addComponent(this.hostCombo, GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)))).addContainerGap()));
        // Together with the vertical call below, this gives the four buttons one common size.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{this.helpButton, this.cancelButton, this.okButton, this.optionsButton});
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(this.logoLabel, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE).addGroup(layout.createSequentialGroup().addGap(6, 6, 6).addComponent(this.ipLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.hostCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(49, 49, 49).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.cancelButton).addComponent(this.okButton).addComponent(this.optionsButton).addComponent(this.helpButton)))).addContainerGap()));
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{this.helpButton, this.cancelButton, this.okButton, this.optionsButton});
        // pack must come before getSize so the centring uses the laid-out size: a 500x200 dialog
        // on a 1920x1080 screen lands at (710, 440).
        this.pack();
        Dimension screenSize = this.getToolkit().getScreenSize();
        Dimension size = this.getSize();
        this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
    }

    /**
     * Accepts a host with an optional port, fills host, port and connectionSpec, and returns true.
     * Otherwise it shows an error box, sets connectionSpec to null and returns false.
     */
    final boolean parseHostInput() {
        boolean valid = false;
        String selected;
        String spec;
        // Null, empty and whitespace-containing input such as "my host" are rejected.
        if ((selected = (String) this.hostCombo.getSelectedItem()) != null && (spec = selected.trim()).matches("[\\S]+")) {
            String[] parts;
            // split drops trailing empty strings, so "kvm:" is one part and gets the default port,
            // ":5900" is two parts with an empty host, and "a:b:c" is rejected.
            switch ((parts = spec.split(":")).length) {
                case 1:
                    host = parts[0];
                    port = 5900;
                    valid = true;
                    break;
                case 2:
                    host = parts[0];
                    try {
                        int parsedPort = Integer.parseInt(parts[1]);
                        // Division truncates to a multiple of ten: 5905 becomes 5900 and 5899
                        // becomes 5890. Non-numeric text leaves valid false.
                        port = parsedPort / 10 * 10;
                        valid = true;
                    } catch (NumberFormatException e) {
                        // reported as an incorrect host specification below
                    }
                    break;
                default:
                    break;
            }
        }

        if (valid) {
            connectionSpec = host + ":" + port;
        } else {
            JOptionPane.showMessageDialog(null, "Incorrect Host Specification", "error", JOptionPane.ERROR_MESSAGE);
            connectionSpec = null;
        }

        return valid;
    }
}
