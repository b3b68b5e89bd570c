package medium;

/**
 * Wraps the file channel of an open disk. A null channel marks a closed or invalid handle.
 */
public class DiskLibrary$HANDLE {

    private java.nio.channels.FileChannel fileChannel = null;

    public DiskLibrary$HANDLE(java.nio.channels.FileChannel fc) {
        this.fileChannel = fc;
    }

    public DiskLibrary$HANDLE() {
        ;
    }

    public void setFileChannel(java.nio.channels.FileChannel fc) {
        this.fileChannel = fc;
    }

    public java.nio.channels.FileChannel getFileChannel() {
        return fileChannel;
    }
}
