/*
 * Calls refreshState on the dialog given at construction each time the attached action fires; the
 * event itself is ignored.
 */
package medium;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogUpdateListener implements ActionListener {

    private DialogVirtualMedia dia;

    DialogUpdateListener(DialogVirtualMedia dia) {
        this.dia = dia;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dia.refreshState();
    }
}
