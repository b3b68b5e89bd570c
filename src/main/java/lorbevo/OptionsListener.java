/*
 * Opens the connection options dialog on the viewer's frame. A valid host entry first makes the
 * viewer load options for that host and port; an invalid one shows the error box from
 * parseHostInput, and the options dialog still opens.
 */
package lorbevo;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class OptionsListener implements ActionListener {
    private ConnectionDialog dialog;

    OptionsListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (this.dialog.parseHostInput()) {
            this.dialog.viewer.loadOptions(ConnectionDialog.host, ConnectionDialog.port);
        }

        Frame frame = JOptionPane.getFrameForComponent(this.dialog.viewer);
        new ConnectionOptionsDialog(frame, this.dialog.viewer, true).setVisible(true);
    }
}
