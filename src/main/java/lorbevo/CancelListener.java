/*
 * Ends the whole JVM with status zero whenever its action fires.
 */
package lorbevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {
    @Override
    public final void actionPerformed(ActionEvent event) {
        System.exit(0);
    }
}
