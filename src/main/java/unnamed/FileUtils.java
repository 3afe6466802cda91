/*
 * Deletes cache folder trees depth first.
 */
package unnamed;

import java.io.File;

/**
 * File-tree helpers for the app's cache folders.
 */
public final class FileUtils {
    /** Deletes a file, or a folder with everything below it; what cannot be deleted is left. */
    public static void deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable folder, so a plain file goes
        // straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Runs after the children are gone because a folder must be empty to be deleted; a failed
        // delete is ignored.
        file.delete();
    }
}
