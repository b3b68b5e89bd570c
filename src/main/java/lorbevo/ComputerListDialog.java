package lorbevo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Non-modal list of computers taken from viewer.computerNames. Selecting one sends a switch command
 * to the active connection.
 */
public final class ComputerListDialog
extends JDialog implements ActionListener, WindowListener, ListSelectionListener {

    private final JList list;
private final DefaultListModel computerModel;
    private final KView4 viewer;
    private final JButton closeButton;

    public ComputerListDialog(Frame frame, KView4 kv) {
        super(frame, "Computer List", false);
        this.viewer = kv;
        Container container = this.getContentPane();
        container.setLayout(new BorderLayout());
        this.setIconImage(
                new ImageIcon(this.getClass().getResource("/lorbevo/resources/lorbevo_s.png")).getImage());
        this.computerModel = new DefaultListModel();
        // The list is filled once, at construction. Later changes to computerNames do not appear in
        // it.
        int index = 0;
        while (index < this.viewer.computerCount) {
            this.computerModel.addElement(this.viewer.computerNames[index].toString());
            ++index;
        }
        this.list = new JList(this.computerModel);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first row is selected before the listener is added, so building the dialog sends no
        // command.
        this.list.setSelectedIndex(0);
        this.list.addListSelectionListener(this);
        // The visible row count equals the number of computers at construction.
        this.list.setVisibleRowCount(this.viewer.computerCount);
        this.list.setCellRenderer(new ListItemRenderer(this.list, this));
        JScrollPane scrollPane = new JScrollPane(this.list);
        container.add(scrollPane, BorderLayout.CENTER);
        this.closeButton = new JButton("Close");
        container.add(this.closeButton, BorderLayout.SOUTH);
        this.closeButton.addActionListener(this);
        // Closing only hides the dialog, so it can be shown again.
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        this.addWindowListener(this);
        this.pack();
    }

    /**
     * Sends the same command as the Select Computer menu, "!" plus computerPositions[selected] + 1.
     * When the selection is cleared (index -1), nothing is sent.
     */
    @Override
    public final void valueChanged(ListSelectionEvent listSelectionEvent) {
        ServerConnection serverConnection = this.viewer.viewers[this.viewer.activeFrame].connection;
        int selected = this.list.getSelectedIndex();
        if (selected >= 0) {
            // Input state is reset before the select command is sent.
            serverConnection.resetInputState();
            String string = "!" + String.valueOf(this.viewer.computerPositions[selected] + 1);
            try {
                serverConnection.sendText(string);
            } catch (IOException ex) {
            }
        }
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // Close hides the dialog and clears the menu check mark so both stay in step.
        if (actionEvent.getSource() == this.closeButton) {
            this.setVisible(false);
            this.viewer.toolbar.uncheckComputerList();
        }
    }

    /**
     * The title-bar close already hides the dialog through HIDE_ON_CLOSE; only the check mark
     * still needs clearing.
     */
    @Override
    public final void windowClosing(WindowEvent windowEvent) {
        this.viewer.toolbar.uncheckComputerList();
    }

    @Override
    public final void windowActivated(WindowEvent windowEvent) {
    }

    @Override
    public final void windowDeactivated(WindowEvent windowEvent) {
    }

    @Override
    public final void windowOpened(WindowEvent windowEvent) {
    }

    @Override
    public final void windowClosed(WindowEvent windowEvent) {
    }

    @Override
    public final void windowIconified(WindowEvent windowEvent) {
    }

    @Override
    public final void windowDeiconified(WindowEvent windowEvent) {
    }
}
