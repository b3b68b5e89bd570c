/*
 * Forwards a button press to the static DialogVirtualMedia.onDisconnect handler, passing the
 * dialog given at construction; the event itself is ignored.
 */
package medium;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogDisconnectListener implements ActionListener {

    private DialogVirtualMedia dia;

    DialogDisconnectListener(DialogVirtualMedia dia) {
        this.dia = dia;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        DialogVirtualMedia.onDisconnect(dia);
    }
}
