/*
 * Deletes matching files in one folder without failing on a null folder or a listing that cannot
 * be read.
 */
package com.dradenia.utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Removes temporary files.
 */
public final class FileCleanupUtils {

    private FileCleanupUtils() {
    }

    /**
     * Deletes the files of the folder whose names start with the prefix and end with the suffix;
     * never throws.
     */
    public static void removeQuietly(File dir, String prefix, String suffix) {
        // listFiles gives null for a non-folder or on an I/O error; both cases mean there is
        // nothing to delete.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix)) {
                    FileUtils.deleteQuietly(f);
                }
            }
        }
    }
}
