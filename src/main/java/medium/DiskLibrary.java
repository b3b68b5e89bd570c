/*
 * Gives file-backed access to a medium described by DISK_INFO. getDiskInfo checks that the named
 * file exists and fills in its size and a fixed CD-ROM geometry, and openDisk opens the file for
 * reading and wraps its channel in a HANDLE. readDisk and writeDisk position that channel and
 * transfer through a ByteBuffer, and closeDisk closes the channel and clears it from the handle. A
 * null or closed channel makes testDisk false and makes reads and writes return 0.
 */
package medium;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskLibrary {
    
    
    public static boolean isWindows = false;
    /**
     * Shared value that openDisk returns on failure; its channel is null, so testDisk reports
     * false for it.
     */
    public static HANDLE INVALID_HANDLE_VALUE = new HANDLE(null);
    public final static int DRIVE_CDROM = 5;
    public final static int MEDIA_DRIVE = 0;
    public final static int MEDIA_FILE = 1;

    public final static int MAX_DISKS = 24;
    public static final int CDROM_SECTOR_SIZE = 2048;

    public static int openDiskLibrary() {
        return -1;
    }

    public static int getDiskList(DISK_INFO disks, int limit) {
        return 0;
    }

    public static HANDLE openDisk(DISK_INFO disk) {
        String filename;
        FileInputStream fis = null;
        FileChannel fc = null;
        HANDLE hdl;
        try {
            filename = new String (disk.szMediaDescription);
            // Drops the last character, the zero that the connect handler appends: a.iso followed
            // by a zero byte becomes a.iso.
            filename = filename.substring(0, filename.length()-1);
            fis = new FileInputStream(filename);
            // Closing this channel in closeDisk also closes the stream it came from.
            fc = fis.getChannel();
            hdl = new HANDLE();
            hdl.setFileChannel(fc);
            return hdl;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DiskLibrary.class.getName()).log(Level.SEVERE, null, ex);
            return INVALID_HANDLE_VALUE;
        }
    }

    public static boolean closeDisk(HANDLE hdl) {
        FileChannel fc;
        
        fc = hdl.getFileChannel();
        if ((fc != null) && (fc.isOpen())) {
            try {
                fc.close();
            } catch (IOException ex) {
                Logger.getLogger(DiskLibrary.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // With the channel cleared, later testDisk, readDisk and writeDisk calls on this handle
        // treat it as closed, and a second close does nothing more.
        hdl.setFileChannel(null);
        return true;
    }

    public static boolean testDisk(HANDLE hdl) {
        FileChannel fc;
        fc = hdl.getFileChannel();
        if ((fc != null) && (fc.isOpen())) {
            return true;
        } else {
            return false;
        }
    }

    public static int readDisk(HANDLE hdl, long pos, ByteBuffer data, int nBytes) {
        int status = 0;
        FileChannel fc;
        fc = hdl.getFileChannel();
        if ((fc != null) && (fc.isOpen())) {
            try {
                fc.position(pos);
                // Reads up to data.remaining() bytes starting at pos, returning -1 at or past end
                // of file; status stays 0 when the channel is closed or an IOException occurs.
                status = fc.read(data);
            } catch (IOException ex) {
                Logger.getLogger(DiskLibrary.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return status;
    }

    /**
     * Returns the number of bytes written from pos, 0 when the channel is closed, or -1 when an
     * IOException occurs or the channel, as openDisk gives it, is read-only.
     */
    public static int writeDisk(HANDLE hdl, long pos, ByteBuffer data, int nBytes) {
        int status = 0;
        FileChannel fc;
        fc = hdl.getFileChannel();
        if ((fc != null) && (fc.isOpen())) {
            try {
                fc.position(pos);
                status = fc.write(data);
            } catch (IOException | NonWritableChannelException ex) {
                Logger.getLogger(DiskLibrary.class.getName()).log(Level.SEVERE, null, ex);
                status = -1;
            }

        }
        return status;        
    }

    public static boolean getDiskInfo(DISK_INFO disk) {
        String filename;
        File f;

        filename = new String(disk.szMediaDescription);
        // Accepts the path with or without the zero terminator, so it also works on the array the
        // connect handler builds.
        if (filename.charAt(filename.length()-1) == 0) {
            filename = filename.substring(0,filename.length()-1);
        }
        f = new File(filename);
        if (f.exists()) {
            // Example: a 734003200-byte image gets qSize 734003200 and 2048-byte sectors, that is
            // 358400 sectors.
            disk.qSize = f.length();
            disk.DriveType = DRIVE_CDROM;
            disk.MediaType = MEDIA_FILE;
            disk.nSectorSize = CDROM_SECTOR_SIZE;
            disk.Flags = 6;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds the open channel for one disk; a null channel marks a failed or closed disk.
     */
    public static class HANDLE {

        private java.nio.channels.FileChannel fileChannel = null;

        public HANDLE(java.nio.channels.FileChannel fc) {
            this.fileChannel = fc;
        }

        public HANDLE() {
        }

        public void setFileChannel(java.nio.channels.FileChannel fc) {
            this.fileChannel = fc;
        }

        public java.nio.channels.FileChannel getFileChannel() {
            return fileChannel;
        }
    }
}
