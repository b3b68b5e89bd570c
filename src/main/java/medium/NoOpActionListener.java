/*
 * An ActionListener that ignores every event it receives.
 */
package medium;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoOpActionListener implements ActionListener {

    /**
     * The empty body means firing an action has no effect.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
    }
}
