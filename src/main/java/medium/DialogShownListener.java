/*
 * When the watched component becomes visible, passes the dialog given at construction to the
 * static DialogVirtualMedia.onComponentShown handler.
 */
package medium;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class DialogShownListener extends ComponentAdapter {

    private DialogVirtualMedia dia;

    DialogShownListener(DialogVirtualMedia dia) {
        this.dia = dia;
    }

    @Override
    public final void componentShown(ComponentEvent e) {
        DialogVirtualMedia.onComponentShown(dia);
    }
}
