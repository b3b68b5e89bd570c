package lorbevo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Builds its own JMenuBar and attaches that bar, not this object, to the window. Items that need a
 * live session start disabled.
 */
final class ViewerMenuBar
extends JMenuBar
implements ActionListener, ItemListener {

    private KView4 viewer;
    private JMenuBar menuBar;
    private JMenu actionsMenu;
    private JMenu settingsMenu;
    private JMenu infoMenu;
    private JMenu mediaMenu;
    JMenuItem selectComputerItem;
    JMenuItem sendShortcutItem;
    JMenuItem refreshItem;
    JMenuItem ctrlAltDelItem;
    JMenuItem powerOffItem;
    JMenuItem powerOnItem;
    JCheckBoxMenuItem computerListItem;
    JCheckBoxMenuItem scanningItem;
    JMenuItem disconnectItem;
    JMenuItem connectionOptionsItem;
    JMenuItem adjustScreenItem;
    JMenuItem enterFullScreenItem;
    JMenuItem leaveFullScreenItem;
    JMenuItem storeOptionsItem;
    JMenuItem virtualMediaItem;
    JMenuItem connectionInfoItem;
    JMenuItem aboutItem;
    private AboutDialog aboutDialog;

    ViewerMenuBar(KView4 kv) {
        viewer = kv;
        menuBar = new JMenuBar();
        // The main frame takes precedence over the applet. If neither exists, the bar is built but
        // not attached.
        if (viewer.mainFrame != null) {
            viewer.mainFrame.setJMenuBar(menuBar);
        } else if (viewer.applet != null) {
            viewer.applet.setJMenuBar(menuBar);
        }
        actionsMenu = new JMenu("Actions");
        menuBar.add(actionsMenu);
        settingsMenu = new JMenu("Settings");
        menuBar.add(settingsMenu);
        mediaMenu = new JMenu("Virtual Media");
        menuBar.add(mediaMenu);
        mediaMenu.setVisible(true);
        infoMenu = new JMenu("Information");
        menuBar.add(infoMenu);
        // Only Connection Options, Store Connection Options, Connection Information and About
        // start enabled. Manage Virtual Media keeps its default state.
        selectComputerItem = new JMenuItem("Select Computer...");
        actionsMenu.add(selectComputerItem);
        selectComputerItem.setEnabled(false);
        sendShortcutItem = new JMenuItem("Send Shortcut...");
        actionsMenu.add(sendShortcutItem);
        sendShortcutItem.setEnabled(false);
        refreshItem = new JMenuItem("Refresh Screen");
        actionsMenu.add(refreshItem);
        refreshItem.setEnabled(false);
        ctrlAltDelItem = new JMenuItem("Send Ctrl-Alt-Del");
        actionsMenu.add(ctrlAltDelItem);
        ctrlAltDelItem.setEnabled(false);
        powerOffItem = new JMenuItem("Power off Current Computer");
        actionsMenu.add(powerOffItem);
        powerOffItem.setEnabled(false);
        powerOnItem = new JMenuItem("Power on Current Computer");
        actionsMenu.add(powerOnItem);
        powerOnItem.setEnabled(false);
        actionsMenu.addSeparator();
        computerListItem = new JCheckBoxMenuItem("View Computer List");
        actionsMenu.add(computerListItem);
        computerListItem.setEnabled(false);
        scanningItem = new JCheckBoxMenuItem("Computer Scanning");
        actionsMenu.add(scanningItem);
        scanningItem.setEnabled(false);
        actionsMenu.addSeparator();
        disconnectItem = new JMenuItem("Disconnect");
        actionsMenu.add(disconnectItem);
        disconnectItem.setEnabled(false);
        connectionOptionsItem = new JMenuItem("Connection Options...");
        settingsMenu.add(connectionOptionsItem);
        connectionOptionsItem.setEnabled(true);
        adjustScreenItem = new JMenuItem("Adjust Screen...");
        settingsMenu.add(adjustScreenItem);
        adjustScreenItem.setEnabled(false);
        enterFullScreenItem = new JMenuItem("Enter Full Screen");
        settingsMenu.add(enterFullScreenItem);
        enterFullScreenItem.setEnabled(false);
        leaveFullScreenItem = new JMenuItem("Leave Full Screen");
        settingsMenu.add(leaveFullScreenItem);
        leaveFullScreenItem.setEnabled(false);
        storeOptionsItem = new JMenuItem("Store Connection Options");
        settingsMenu.add(storeOptionsItem);
        storeOptionsItem.setEnabled(true);
        connectionInfoItem = new JMenuItem("Connection Information");
        infoMenu.add(connectionInfoItem);
        connectionInfoItem.setEnabled(true);
        virtualMediaItem = new JMenuItem("Manage Virtual Media ...");
        mediaMenu.add(virtualMediaItem);
        aboutItem = new JMenuItem("About");
        infoMenu.add(aboutItem);
        aboutItem.setEnabled(true);
        for (JMenu menu : new JMenu[] {actionsMenu, settingsMenu, mediaMenu, infoMenu}) {
            for (Component item : menu.getMenuComponents()) {
                if (item instanceof JMenuItem) {
                    ((JMenuItem) item).addActionListener(this);
                }
            }
        }
        computerListItem.addItemListener(this);
        scanningItem.addItemListener(this);
    }

    /**
     * Power on and power off are always enabled or disabled together.
     */
    public final void setPowerItemsEnabled(boolean newValue) {
        powerOffItem.setEnabled(newValue);
        powerOnItem.setEnabled(newValue);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Every menu action first returns focus to the active viewer so keyboard input keeps going
        // there.
        viewer.viewers[viewer.activeFrame].requestFocusInWindow();
        if (event.getSource() == selectComputerItem) {
            // Choices are the first computerCount names. The chosen index is mapped through
            // computerPositions and sent as "!" plus that value plus one; computerPositions[index] = 4
            // sends "!5".
            String[] names = new String[viewer.computerCount];
            for (int i = 0; i < viewer.computerCount; ++i) {
                names[i] = viewer.computerNames[i].toString();
            }
            int index = ListChooserDialog.choose(this.viewer, selectComputerItem, "Select Computer", names, "select the cpu");
            if (index >= 0) {
                ServerConnection connection = viewer.viewers[viewer.activeFrame].connection;
                // Input state is reset before the select command is sent.
                connection.resetInputState();
                String command = "!" + String.valueOf(viewer.computerPositions[index] + 1);
                // Send failures are swallowed here and in the other handlers, so the action
                // silently does nothing.
                try {
                    connection.sendText(command);
                } catch (IOException ex) {
                }
            }
        } else if (event.getSource() == sendShortcutItem) {
            String[] shortcuts = new String[viewer.shortcutCount];
            for (int i = 0; i < viewer.shortcutCount; ++i) {
                shortcuts[i] = viewer.shortcutNames[i].toString();
            }
            // This chooser is also positioned using selectComputerItem.
            int index = ListChooserDialog.choose(this.viewer, selectComputerItem, "Select the Mouse Shortcut", shortcuts, "select the shortcut");
            // Only indexes 0 to 31 are sent, as "7" followed by the index; index 12 sends "712".
            if (index >= 0 && index < 32) {
                ServerConnection connection = viewer.viewers[viewer.activeFrame].connection;
                String command = "7" + String.valueOf(index);
                try {
                    connection.sendText(command);
                } catch (IOException ex) {
                }
            }
        } else if (event.getSource() == disconnectItem) {
            viewer.disconnect();
        } else if (event.getSource() == connectionOptionsItem) {
            // Toggles optionsDialog; each click flips its visibility.
            viewer.optionsDialog.setVisible(!viewer.optionsDialog.isVisible());
        } else if (event.getSource() == storeOptionsItem) {
            viewer.saveOptions();
        } else if (event.getSource() == adjustScreenItem) {
            viewer.screenAdjustDialog.setVisible(!viewer.screenAdjustDialog.isVisible());
            // '.' is sent only when the dialog has just been shown, not when it is hidden.
            if (viewer.screenAdjustDialog.isVisible()) {
                try {
                    viewer.viewers[viewer.activeFrame].connection.sendChar('.');
                } catch (IOException ex) {
                }
            }
        } else if (event.getSource() == enterFullScreenItem) {
            // Entering and leaving full screen keep the two items as opposites. Exactly one of
            // them is enabled after either action.
            viewer.setFullScreen(Boolean.TRUE);
            leaveFullScreenItem.setEnabled(true);
            enterFullScreenItem.setEnabled(false);
        } else if (event.getSource() == leaveFullScreenItem) {
            leaveFullScreenItem.setEnabled(false);
            enterFullScreenItem.setEnabled(true);
            viewer.setFullScreen(Boolean.FALSE);
        } else if (event.getSource() == ctrlAltDelItem) {
            // press Ctrl, Alt, Delete, then release them in reverse order
            try {
                KeyEvent key = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED);
                viewer.viewers[viewer.activeFrame].connection.sendKeyEvent(key);
                key = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED);
                viewer.viewers[viewer.activeFrame].connection.sendKeyEvent(key);
                key = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
                viewer.viewers[viewer.activeFrame].connection.sendKeyEvent(key);
                key = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
                viewer.viewers[viewer.activeFrame].connection.sendKeyEvent(key);
                key = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED);
                viewer.viewers[viewer.activeFrame].connection.sendKeyEvent(key);
                key = new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED);
                viewer.viewers[viewer.activeFrame].connection.sendKeyEvent(key);
            } catch (IOException ex) {
            }
        } else if (event.getSource() == refreshItem) {
            try {
                // Requests a refresh covering the full screen size known to the active connection.
                viewer.viewers[viewer.activeFrame].connection.sendUpdateRequest(viewer.viewers[viewer.activeFrame].connection.screenWidth,
                viewer.viewers[viewer.activeFrame].connection.screenHeight,
                false);
            } catch (IOException ex) {
            }
        } else if (event.getSource() == powerOffItem) {
            // Power off asks for confirmation first; power on sends at once.
            if (JOptionPane.showConfirmDialog(null, "Power Off the Computer?", "Warning", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    viewer.viewers[viewer.activeFrame].connection.sendChar('+');
                } catch (IOException ex) {
                }
            }
        } else if (event.getSource() == powerOnItem) {
            try {
                viewer.viewers[viewer.activeFrame].connection.sendChar('*');
            } catch (IOException ex) {
            }
        } else if (event.getSource() == connectionInfoItem) {
            try {
                viewer.viewers[viewer.activeFrame].connection.sendChar(',');
            } catch (IOException ex) {
            }
        } else if (event.getSource() == virtualMediaItem) {
            viewer.mediaDialog.setVisible(!viewer.mediaDialog.isVisible());
        } else if (event.getSource() == aboutItem) {
            // The About dialog is created once and reused. It is positioned relative to the viewer
            // only on first creation.
            if (this.aboutDialog == null) {
                Frame frame = JOptionPane.getFrameForComponent(viewer);
                this.aboutDialog = new AboutDialog(frame);
                this.aboutDialog.setLocationRelativeTo(viewer);
            }
            this.aboutDialog.setVisible(true);
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        if (event.getSource() == computerListItem) {
            if (viewer.computerList != null) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    // Aligns the list's right edge with the viewer's right edge. A viewer at x=100
                    // with width 800 and a 200-wide list puts the list at x=700.
                    Dimension size = viewer.getSize();
                    Dimension computerListDialogSize = viewer.computerList.getSize();
                    Point location = viewer.getLocation();
                    location.x += size.width - computerListDialogSize.width;
                    viewer.computerList.setLocation(location);
                    viewer.computerList.setVisible(true);
                } else {
                    viewer.computerList.setVisible(false);
                }
            } else {
                // When no computerList exists, toggling the item sends '\'' to the server instead.
                try {
                    viewer.viewers[viewer.activeFrame].connection.sendChar('\'');
                } catch (IOException ex) {
                }
            }
        } else if (event.getSource() == scanningItem) {
            // Scanning on or off is sent as the text ")on" or ")off".
            if (event.getStateChange() == ItemEvent.SELECTED) {
                try {
                    viewer.viewers[viewer.activeFrame].connection.sendText(")on");
                } catch (IOException ex) {
                }
            } else {
                try {
                    viewer.viewers[viewer.activeFrame].connection.sendText(")off");
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Clears the check mark so it matches a list dialog that was hidden elsewhere.
     */
    public final void uncheckComputerList() {
        computerListItem.setSelected(false);
    }
}
