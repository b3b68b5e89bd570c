/*
 * Shows a dialog that lets the user attach an ISO image file or a local drive as a virtual medium,
 * keeping its controls in step with a VirtualMedia object. On each show, formComponentShown
 * creates the VirtualMedia if none exists, starts the worker thread, opens the network link and
 * rebuilds the drive list. The worker (run) waits on itself for events from VirtualMedia and posts
 * refreshState to the event thread, which enables controls by connection state, medium flags and
 * the chosen source. Connect and Disconnect pass a DISK_INFO or a release request to VirtualMedia,
 * and close() tears it down so the next show starts fresh.
 */
package medium;

import java.awt.Dimension;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorbevo.KView4;

/**
 * <p>
 * This class implement a dialog box where it's possible to attach a virtual medium
 * created from an ISO image file or a local hard drive or a CD ROM drive.</p>
 * <p>
 * The dialog box is launched like that:</p>
 * <ul><li>DialogVirtualMedia vmdialog = new DialogVirtualMedia(parentWindow, kvmviewer, true);
 * <li>vmdialog.setVisible(true);
 * </ul>
 * <p>
 * The window is not closed until user validates it using the Close button. Any time the status of the virtual media changes,
 * the display is updated accordingly.</p>
 */
public class DialogVirtualMedia extends javax.swing.JDialog implements  Runnable {

    /**
     * Read by both the event thread and the worker, hence volatile; the worker stops once this no
     * longer refers to the object it started with, so close() setting it to null is what ends the
     * worker.
     */
    volatile VirtualMedia virtualMedia = null;
    /**
     * Created in the constructor and again by close(), and started on the next show, after
     * virtualMedia exists, because run() serves the VirtualMedia that it finds there.
     */
    Thread worker;
    KView4 viewer;
    /**
     * Host and port are read only when the VirtualMedia is created on a show, so setViewerSettings
     * must come before that show; the user name is passed on every connect.
     */
    String serverHost;
    int serverPort;
    String userName;
    /**
     * Number of valid entries in disks; Connect rejects any combo index outside 0..diskCount-1,
     * and the hard-disk Connect button stays disabled while this is 0.
     */
    int diskCount;
    /**
     * Rebuilt on every show, in step with the combo's items.
     */
    DISK_INFO disks [];        
    
    /**
     * Creates new form DialogVirtualMedia
     */
    public DialogVirtualMedia(java.awt.Frame parent, KView4 v, boolean modal) {
        super(parent, modal);
        initComponents();
        Dimension scr = getToolkit().getScreenSize();
        // Read after initComponents, whose pack() has already given the dialog its preferred size.
        Dimension me = getSize();
        // Centres the dialog, e.g. a 700x400 dialog on a 1920x1080 screen goes to (610, 340).
        setLocation((scr.width - me.width)/2, (scr.height - me.height)/2);
        viewer = v;
        worker = new Thread(this);
    }

    public void setViewerSettings (String host, int port, String user) {
        serverHost = host;
        serverPort = port;
        userName = user;
    }
    
    /**
     * Runs on the event thread only: the button handlers call it there, and run() hands the
     * worker's refreshes to it, as changing the controls from the worker could deadlock with the
     * AWT tree lock. Requires virtualMedia to be non-null.
     */
    final synchronized void refreshState() {

        // Both values are read once into locals, so every decision below uses the same snapshot
        // even if VirtualMedia changes them meanwhile.
        int netStatus = virtualMedia.getConnectionState();
        int myFlags = virtualMedia.getMediumFlags();

        // The status text is replaced on every refresh, whichever case below applies.
        statusArea.setText(virtualMedia.getMediumString());

        // Cases are tested in order: connection state 0 or 4, or medium flag 0x20000, locks every
        // control; state 3 leaves only Disconnect usable; any other state lets the user pick a
        // source and connect.
        if ((netStatus == 0) || (netStatus == 4)
                || ((myFlags & 0x20000) != 0)) {

            driveComboBox.setEnabled(false);
            isoPathField.setEnabled(false);
            browseButton.setEnabled(false);
            connectButton.setEnabled(false);
            disconnectButton.setEnabled(false);
            writeAccessCheckBox.setEnabled(false);
            browseButton.setEnabled(false);
            hardDiskRadio.setEnabled(false);
            isoRadio.setEnabled(false);

        } else if (netStatus == 3) {

            driveComboBox.setEnabled(false);
            isoPathField.setEnabled(false);
            browseButton.setEnabled(false);
            writeAccessCheckBox.setEnabled(false);
            browseButton.setEnabled(false);
            hardDiskRadio.setEnabled(false);
            isoRadio.setEnabled(false);
            connectButton.setEnabled(false);
            // Disconnect releases the disk only; the network link stays up.
            disconnectButton.setEnabled(true);

        } else {
            hardDiskRadio.setEnabled(true);
            isoRadio.setEnabled(true);
            String isoPath;
            if (hardDiskRadio.isSelected()) {
                driveComboBox.setEnabled(true);
                isoPathField.setEnabled(false);
                browseButton.setEnabled(false);
                // With no listed drive there is nothing to attach: diskCount 0 leaves Connect off
                // even when the hard-disk source is chosen.
                if (diskCount > 0) {
                    connectButton.setEnabled(true);
                } else {
                    connectButton.setEnabled(false);
                }
                // With flag 0x40000 the box is cleared as well as disabled, because the connect
                // handler reads isSelected() and would otherwise keep write access.
                if ((myFlags & 0x40000) == 0) {
                    writeAccessCheckBox.setEnabled(true);
                } else {
                    writeAccessCheckBox.setSelected(false);
                    writeAccessCheckBox.setEnabled(false);
                }
            } else { // use ISO File
                driveComboBox.setEnabled(false);
                isoPathField.setEnabled(true);
                browseButton.setEnabled(true);
                isoPath = isoPathField.getText();
                // Connect is allowed only for a non-empty path naming an existing file. Typing in
                // the field triggers no refresh, so the button follows the path only after a
                // browse, a radio click or the worker's next refresh.
                if (!isoPath.isEmpty() && new File(isoPath).exists()) {
                    connectButton.setEnabled(true);
                } else {
                    connectButton.setEnabled(false);
                }
                // ISO images are attached without write access; with the box off, the connect
                // handler clears the write bit.
                writeAccessCheckBox.setSelected(false);
                writeAccessCheckBox.setEnabled(false);
            }
            // Disconnect is off throughout this branch.
            disconnectButton.setEnabled(false);
        }
    }
    
    /**
     * Waits up to 5 s for a notify on the worker, which media was given as its event thread,
     * unless an event is already pending, then clears the event flag. Returns true when less than
     * 5000 ms passed, false on a timeout. After an interrupt it is logged and the elapsed time
     * still decides the result.
     */
    private boolean waitForEvent(VirtualMedia media) {
        
        long now;
        Thread self = Thread.currentThread();
        // wait() needs the monitor of the thread object itself. The flag is tested inside it, so
        // an event flagged before this point returns at once instead of costing 5 s.
        synchronized (self) {
            now = System.currentTimeMillis();
            try {
                if (!media.getEventStatus()) {
                    self.wait(5000);
                }
                // Cleared whether the wait ended by notify, by timeout or straight away, so a flag
                // already seen does not end the next wait early.
                media.resetEventStatus();
            } catch (InterruptedException ex) {
                Logger.getLogger(DialogVirtualMedia.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Example: a notify after 1200 ms gives 1200 and true; a full timeout gives about 5000
            // and false; a pending flag gives about 0 and true.
            now = System.currentTimeMillis() - now;
        }
        if (now < 5000) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * After a quiet 5 s, a status update is requested and one more wait gives it time to arrive.
     * The display is refreshed on the event thread after every wake-up or timeout. The worker
     * ends when close() has dropped its VirtualMedia.
     */
    @Override
    public void run() {
        // Captured once: the loop and every queued refresh compare against this copy, so a worker
        // started for one VirtualMedia never serves a later one.
        final VirtualMedia media = virtualMedia;
        while (media == virtualMedia) {
            if (!waitForEvent(media)) {
                // A status update is asked for only after 5 silent seconds. The second wait's
                // result is ignored, since a refresh follows either way, so one cycle can take
                // about 10 s.
                media.updateMediaStatus();
                waitForEvent(media);
            }
            java.awt.EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // A refresh posted before close() may run after it; this check skips it then,
                    // as refreshState would otherwise act on a null or newer virtualMedia.
                    if (media == virtualMedia) {
                        refreshState();
                    }
                }
            });
        }
    }

    /**
     * Releases the disk before the network link, then drops both references, which ends the
     * worker. The next show therefore builds a new VirtualMedia and starts a new worker.
     */
    public void close() {
        VirtualMedia local;
        // Does nothing when no VirtualMedia exists, so a second call has no effect.
        if (virtualMedia != null) {
            local = virtualMedia;
            local.disconnectDisk();
            local.disconnectNet();
            local.netThread =  null;
            // Once this is null, run()'s loop test fails on its next pass and every refresh it has
            // already queued is skipped.
            virtualMedia = null;
            // A Thread can be started only once, so the next show's start() needs a new one.
            worker = new Thread(this);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mediaSourceGroup = new javax.swing.ButtonGroup();
        statusLabel = new javax.swing.JLabel();
        sourcePanel = new javax.swing.JPanel();
        hardDiskRadio = new javax.swing.JRadioButton();
        isoRadio = new javax.swing.JRadioButton();
        writeAccessCheckBox = new javax.swing.JCheckBox();
        driveComboBox = new javax.swing.JComboBox<>();
        browseButton = new javax.swing.JButton();
        isoPathField = new javax.swing.JTextField();
        scrollPane = new javax.swing.JScrollPane();
        statusArea = new javax.swing.JTextArea();
        disconnectButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        connectButton = new javax.swing.JButton();

        // The window's own close button disposes the dialog, while the Close button only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(java.util.ResourceBundle.getBundle("medium/Bundle").getString("DialogVirtualMedia.title")); // NOI18N
        setAlwaysOnTop(true);
        setAutoRequestFocus(false);
        setBounds(new java.awt.Rectangle(0, 0, 0, 0));
        setLocationByPlatform(true);
        // Runs formComponentShown on every show, not just the first, so the drive list is reloaded
        // each time.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        statusLabel.setText("Status :");

        sourcePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Medium Source"));

        mediaSourceGroup.add(hardDiskRadio);
        hardDiskRadio.setText("Hard Disk or CD ROM Drive :");
        hardDiskRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshState();
            }
        });

        mediaSourceGroup.add(isoRadio);
        isoRadio.setText("ISO Image File :");
        isoRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshState();
            }
        });

        writeAccessCheckBox.setText("Enable Write Accesses");

        driveComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // a drive selection needs no immediate action
            }
        });

        browseButton.setText("Browse ...");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout sourcePanelLayout = new javax.swing.GroupLayout(sourcePanel);
        sourcePanel.setLayout(sourcePanelLayout);
        sourcePanelLayout.setHorizontalGroup(
            sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sourcePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(writeAccessCheckBox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 625, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(sourcePanelLayout.createSequentialGroup()
                        .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(hardDiskRadio, javax.swing.GroupLayout.PREFERRED_SIZE, 217, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(isoRadio, javax.swing.GroupLayout.PREFERRED_SIZE, 211, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(sourcePanelLayout.createSequentialGroup()
                                .addComponent(isoPathField, javax.swing.GroupLayout.PREFERRED_SIZE, 344, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(driveComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 447, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        sourcePanelLayout.setVerticalGroup(
            sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sourcePanelLayout.createSequentialGroup()
                .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(hardDiskRadio, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(driveComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(writeAccessCheckBox)
                .addGap(18, 18, 18)
                .addGroup(sourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(isoRadio, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(isoPathField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseButton, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Gives the five source controls one common height.
        sourcePanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {browseButton, driveComboBox, hardDiskRadio, isoRadio, isoPathField});

        statusArea.setColumns(20);
        // Output only; refreshState replaces its whole text.
        statusArea.setEditable(false);
        statusArea.setRows(5);
        statusArea.setOpaque(false);
        scrollPane.setViewportView(statusArea);

        disconnectButton.setText("Disconnect");
        disconnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                disconnectButtonActionPerformed(evt);
            }
        });

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        connectButton.setText("Connect");
        connectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(statusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollPane))
                    .addComponent(sourcePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addGap(29, 29, 29)
                .addComponent(disconnectButton, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(107, 107, 107)
                .addComponent(connectButton, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(35, 35, 35))
        );

        // Gives the three bottom buttons one width; the linkSize further down gives them one
        // height.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {closeButton, connectButton, disconnectButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(statusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
                .addComponent(sourcePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE, false)
                    .addComponent(disconnectButton, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(connectButton)
                    .addComponent(closeButton))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {closeButton, connectButton, disconnectButton});

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        // Skipped on later shows unless close() has dropped the VirtualMedia; hiding with Close
        // keeps the current one and its connection.
        if (virtualMedia == null) {
            virtualMedia = new VirtualMedia(viewer, serverHost, serverPort, worker);
            // The disk library result decides the source: when it opened, the drive radio is
            // preselected, and otherwise the drive controls are hidden and ISO is preselected.
            if (virtualMedia.diskLibraryOpened) {
                hardDiskRadio.setSelected(true);
            } else {
                // only ISO image files can be used
                hardDiskRadio.setVisible(false);
                hardDiskRadio.setSelected(false);
                driveComboBox.setVisible(false);
                writeAccessCheckBox.setVisible(false);
                writeAccessCheckBox.setSelected(false);
                isoRadio.setSelected(true);
            }
            // Started after virtualMedia is assigned, because run() captures the field once on
            // entry, and before connectNet, so the worker is already waiting when connection
            // events come.
            worker.start();
            virtualMedia.connectNet();
        }
        disks = DISK_INFO.newArray(DiskLibrary.MAX_DISKS);
        diskCount = DiskLibrary.getDiskList(disks[0], DiskLibrary.MAX_DISKS);
        driveComboBox.removeAllItems();
        // Item i describes disks[i]; the connect handler uses the combo's selected index directly
        // as an index into disks.
        for (int i = 0; i < diskCount; i++) {
            driveComboBox.addItem(new String(disks[i].szMediaDescription));
        }
    }

    /**
     * Static entry points that call the button handlers directly; the handlers never read the
     * event, so null is passed.
     */
    static void onConnect(DialogVirtualMedia dia) {
        dia.connectButtonActionPerformed(null);
    }

    static void onDisconnect(DialogVirtualMedia dia) {
        dia.disconnectButtonActionPerformed(null);
    }

    /**
     * Does the same as onConnect.
     */
    static void onMount(DialogVirtualMedia dia) {
        dia.connectButtonActionPerformed(null);
    }

    /**
     * Does the same as onDisconnect.
     */
    static void onUnmount(DialogVirtualMedia dia) {
        dia.disconnectButtonActionPerformed(null);
    }

    /**
     * Runs the show-time setup without a show event; formComponentShown ignores its argument.
     */
    static void onComponentShown(DialogVirtualMedia dia) {
        dia.formComponentShown(null);
    }

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.requestFocus();
        if (isoPathField.getText().length() != 0) {
            File file = new File(isoPathField.getText());
            // Starts in the folder of the current path, e.g. /data/img/a.iso opens in /data/img; a
            // relative path is first resolved against the working directory.
            chooser.setCurrentDirectory(file.getAbsoluteFile().getParentFile());
        }
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle("Select the ISO image file");
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setFileFilter(new FileNameExtensionFilter("ISO Image Files", "iso"));
        // On cancel the path and the controls stay as they were.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            isoPathField.setText(chooser.getSelectedFile().getAbsolutePath());
            // Refreshes at once so Connect reflects the chosen file.
            refreshState();
        }
    }

    private void disconnectButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Both buttons stay off until the worker's next refresh redraws them from the new state.
        // Only the disk is released; the network link stays open for a later Connect.
        connectButton.setEnabled(false);
        disconnectButton.setEnabled(false);
        virtualMedia.disconnectDisk();
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Only hides the dialog: the VirtualMedia, its connection and the worker keep running, and
        // the next show reuses them.
        setVisible(false);
    }

    private void connectButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Both buttons are disabled first and stay so after the early returns below, until the
        // next refresh.
        connectButton.setEnabled(false);
        disconnectButton.setEnabled(false);
        DISK_INFO disk;
        if (hardDiskRadio.isSelected()) {
            int index = driveComboBox.getSelectedIndex();
            // Rejects -1, which an empty combo or no selection gives, and any index beyond the
            // drives listed at the last show.
            if (index < 0 || index >= diskCount) {
                return;
            }
            disk = disks[index];
        } else {
            disk = new DISK_INFO();
            String isoPath = isoPathField.getText();
            // Encoded with the platform charset, which DiskLibrary also uses to decode it.
            // Example: a 9-character ASCII path gives 9 bytes, stored in a 10-byte array ending in
            // 0.
            byte[] pathBytes = isoPath.getBytes();
            // zero-terminated path of the image file
            disk.szMediaDescription = new byte[pathBytes.length + 1];
            System.arraycopy(pathBytes, 0, disk.szMediaDescription, 0, pathBytes.length);
            disk.szMediaDescription[pathBytes.length] = 0;
            // Fills size, types, sector size and Flags from the file; a missing file ends the
            // handler here without connecting.
            if (!DiskLibrary.getDiskInfo(disk)) {
                return;
            }
        }
        // For an ISO, getDiskInfo sets Flags to 6 and refreshState keeps the box cleared, so
        // clearing bit 0 leaves 6. A drive keeps bit 0 only when the box is ticked.
        if (!writeAccessCheckBox.isSelected()) {
            // drop write access
            disk.Flags &= ~1;
        }
        virtualMedia.connectDisk(disk, userName);
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton browseButton;
    private javax.swing.JButton closeButton;
    javax.swing.JButton connectButton;
    javax.swing.JButton disconnectButton;
    javax.swing.JComboBox driveComboBox;
    private javax.swing.ButtonGroup mediaSourceGroup;
    javax.swing.JRadioButton hardDiskRadio;
    javax.swing.JRadioButton isoRadio;
    javax.swing.JTextField isoPathField;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JTextArea statusArea;
    private javax.swing.JPanel sourcePanel;
    javax.swing.JCheckBox writeAccessCheckBox;
    // End of variables declaration//GEN-END:variables

    
}
