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

public final class ConnectionDialog extends JDialog {
    static ConnectionDialog instance;
    private static String connectionSpec = "";
    final KView4 viewer;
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
        super(frame, true);
        this.viewer = view;
        ConnectionDialog dialog = this;
        this.helpButton = new JButton();
        dialog.optionsButton = new JButton();
        dialog.okButton = new JButton();
        dialog.cancelButton = new JButton();
        dialog.hostCombo = new JComboBox(dialog.viewer.recentList.items);
        dialog.hostCombo.setEditable(true);
        dialog.ipLabel = new JLabel();
        dialog.logoLabel = new JLabel();
        dialog.setDefaultCloseOperation(2);
        dialog.setTitle("Connection Details");
        dialog.helpButton.setText("Help");
        dialog.helpButton.addActionListener(new HelpListener());
        dialog.optionsButton.setText("Options");
        dialog.optionsButton.addActionListener(new OptionsListener(dialog));
        dialog.okButton.setText("OK");
        dialog.okButton.addActionListener(new OkListener(dialog));
        dialog.cancelButton.setText("Cancel");
        dialog.cancelButton.addActionListener(new CancelListener());
        dialog.ipLabel.setLabelFor(dialog.optionsButton);
        dialog.ipLabel.setText("IP KVM Switch");
        dialog.logoLabel.setIcon(new ImageIcon(dialog.getClass().getResource("/lorbevo/resources/lorbevo_s.png")));
        dialog.logoLabel.setText("jLabel2");
        GroupLayout layout = new GroupLayout(dialog.getContentPane());
        dialog.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(dialog.logoLabel, -2, 62, -2).addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addPreferredGap(ComponentPlacement.RELATED).addComponent(dialog.helpButton).addGap(18, 18, 18).addComponent(dialog.optionsButton).addGap(18, 18, 18).addComponent(dialog.okButton).addGap(18, 18, 18).addComponent(dialog.cancelButton)).addGroup(layout.createSequentialGroup().addGap(40, 40, 40).addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(dialog.ipLabel).addComponent(dialog.hostCombo, -2, 321, -2)))).addContainerGap()));
        layout.linkSize(0, new Component[]{dialog.helpButton, dialog.cancelButton, dialog.okButton, dialog.optionsButton});
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(dialog.logoLabel, -2, 84, -2).addGroup(layout.createSequentialGroup().addGap(6, 6, 6).addComponent(dialog.ipLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(dialog.hostCombo, -2, -1, -2).addGap(49, 49, 49).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(dialog.cancelButton).addComponent(dialog.okButton).addComponent(dialog.optionsButton).addComponent(dialog.helpButton)))).addContainerGap()));
        layout.linkSize(1, new Component[]{dialog.helpButton, dialog.cancelButton, dialog.okButton, dialog.optionsButton});
        dialog.pack();
        Dimension screenSize = dialog.getToolkit().getScreenSize();
        Dimension size = dialog.getSize();
        dialog.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
    }

    final boolean parseHostInput() {
        boolean valid = false;
        String selected;
        String spec;
        if ((selected = (String) this.hostCombo.getSelectedItem()) != null && (spec = selected.trim()).matches("[\\S]+")) {
            String[] parts;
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
            JOptionPane.showMessageDialog(null, "Incorrect Host Specification", "error", 0);
            connectionSpec = null;
        }

        return valid;
    }
}
