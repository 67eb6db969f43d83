/*
 * Path-based file checks where a null path simply gives false.
 */
package com.belraria.videodownloader.utils;

import java.io.File;

public class FileUtils {

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True when the file was removed.
     */
    public static boolean delete(String path) {
        // Also false when nothing was there to delete.
        return path != null && new File(path).delete();
    }
}
