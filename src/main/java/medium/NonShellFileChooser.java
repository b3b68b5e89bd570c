/*
 * Sets the client property before every look-and-feel install, because super.updateUI builds the
 * UI that reads it; this also happens during construction, when JFileChooser calls updateUI.
 */
package medium;

import javax.swing.JFileChooser;

/*
 * File chooser that does not use the shell folder view.
 */
final class NonShellFileChooser extends JFileChooser {

    @Override
    public final void updateUI() {
        putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
        super.updateUI();
    }
}
