/*
 * Holds the description of one disk or image file: type codes, a 260-byte description that the
 * other files also use as a zero-terminated path, drive letter, flags, sector size and size in
 * bytes. getFieldOrder names the fields in declaration order, and newArray returns an array whose
 * entries are all null.
 */
package medium;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class DISK_INFO {

    public int MediaType;
    public byte [] szMediaDescription = new byte [260];
    public byte cDriveLetter;
    public int DriveType;
    public int Flags;
    public int nSectorSize;
    public long qSize;
    

    public DISK_INFO() {
        super();
    }

    public DISK_INFO(int MediaType, byte[] szMediaDescription, byte cDriveLetter, int DriveType, int Flags, int nSectorSize, long qSize) {
        super();
        this.MediaType = MediaType;
        // Only this constructor checks the length; assigning the field directly, as the connect
        // handler does, accepts an array of any length.
        if ((szMediaDescription.length != this.szMediaDescription.length))
             throw new IllegalArgumentException("Wrong array size !");
        this.szMediaDescription = szMediaDescription;
        this.cDriveLetter = cDriveLetter;
        this.DriveType = DriveType;
        this.Flags = Flags;
        this.nSectorSize = nSectorSize;
        this.qSize = qSize;
    }

    protected List getFieldOrder() {
        return Arrays.asList("MediaType", "szMediaDescription", "cDriveLetter", "DriveType", "Flags", "nSectorSize", "qSize");
    }

    public static DISK_INFO[] newArray(int arraySize) {
        return (DISK_INFO[]) Array.newInstance(DISK_INFO.class, arraySize);
    }
}
