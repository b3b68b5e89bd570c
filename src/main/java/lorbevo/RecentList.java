package lorbevo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Most-recently-used list of server names, stored one per line in the file "MRU" under configDir.
 * Index 0 holds the newest entry, and capacity is 256.
 */
public final class RecentList {

    private final KView4 viewer;
    public String[] items;
    private int size;

    RecentList(KView4 kv) {
        items = null;
        viewer = kv;
        size = 0;
        File file = new File(viewer.configDir, "MRU");
        if (file.exists()) {
            if (file.canRead()) {
                items = new String[256];
                try {
                    FileReader fileReader = new FileReader(file);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        items[size++] = line;
                    }
                    bufferedReader.close();
                    fileReader.close();
                } catch (IOException ex) {
                    System.out.println("Error while reading MRU file: " + ex.getMessage());
                }
            } else {
                System.out.println("Cannot read MRU file");
            }
            return;
        }
        items = new String[256];
    }

    /**
     * Moves or inserts newItem at the front, then rewrites the whole file. If newItem is already
     * first, it returns without writing.
     */
    public final void addItem(String newItem) {
        if (size == 0) {
            size = 1;
            items[0] = newItem;
        } else {
            if (newItem.equals(items[0])) {
                return;
            }
            boolean itemFound = false;
            int i;
            // i ends at the old position of a duplicate, or at size when the name is new.
            for (i = 1; i < size; ++i) {
                if (newItem.equals(items[i])) {
                    itemFound = true;
                    break;
                }
            }
            // shift the entries above the old position down to make room at the front
            for (i = i >= 256 ? 256 - 1 : i; i > 0; --i) {
                items[i] = items[i - 1];
            }
            // size grows only for a new name and never exceeds 256.
            if (!itemFound && size < 256) {
                ++size;
            }
        }
        items[0] = newItem;
        File file = new File(viewer.configDir, "MRU");
        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            // Writing stops at size or at the first null entry, whichever comes first.
            for (int i = 0; i < size && items[i] != null; ++i) {
                bufferedWriter.write(items[i], 0, items[i].length());
                bufferedWriter.newLine();
            }
        } catch (IOException ex) {
            System.out.println("Error while writing MRU file: " + ex.getMessage());
        }
    }
}
