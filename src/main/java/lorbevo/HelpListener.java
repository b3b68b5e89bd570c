/*
 * Shows the static HelpText.helpText in an information box with no parent component when its
 * action fires.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class HelpListener implements ActionListener {
    @Override
    public final void actionPerformed(ActionEvent event) {
        JOptionPane.showMessageDialog(null, HelpText.helpText, "SPECIFYING THE KVM SERVER TO OPEN A CONNECTION",
         JOptionPane.INFORMATION_MESSAGE);
    }
}
