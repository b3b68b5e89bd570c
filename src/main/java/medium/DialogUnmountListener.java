/*
 * Forwards a button press to the static DialogVirtualMedia.onUnmount handler, passing the dialog
 * given at construction; the event itself is ignored.
 */
package medium;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogUnmountListener implements ActionListener {

    private DialogVirtualMedia dia;

    DialogUnmountListener(DialogVirtualMedia dia) {
        this.dia = dia;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        DialogVirtualMedia.onUnmount(dia);
    }
}
