/*
 * On OK, hides the shown dialog only if parseHostInput accepts the entry, which lets prompt
 * return; a rejected entry leaves the dialog open.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {
    private ConnectionDialog dialog;

    OkListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (this.dialog.parseHostInput()) {
            ConnectionDialog.instance.setVisible(false);
        }

    }
}
