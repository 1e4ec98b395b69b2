/*
 * Streams a zip archive entry by entry, recreating its folders and files under a target directory,
 * with one buffer shared by all entries.
 */
package me.brivira.sendeeapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Extracts every entry of the zip file under destDir, keeping the entries' folders. Existing
     * files are overwritten.
     */
    public static void unzip(String zipFile, String destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            File file = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parent folders are made first because a file entry may come before its folder
                // entry, or have none.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                int read;
                // read returns -1 at the end of the current entry, so this loop copies one entry.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
            }
        }
        in.close();
    }
}
