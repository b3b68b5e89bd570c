/*
 * Forwards a button press to the static DialogVirtualMedia.onConnect handler, passing the dialog
 * given at construction; the event itself is ignored.
 */
package medium;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogConnectListener implements ActionListener {

    private DialogVirtualMedia dia;

    DialogConnectListener(DialogVirtualMedia dia) {
        this.dia = dia;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        DialogVirtualMedia.onConnect(dia);
    }
}
