/*
 * Maps a requested share file name to a PNG directly inside the given directory, reporting every
 * rejected name or location as FileNotFoundException.
 */
package uk.co.obdara.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ShareFiles {
    private ShareFiles() {}

    public static File resolve(File directory, String fileName) throws FileNotFoundException {
        // Only letters, digits, underscore and hyphen before .png, so separators and dot segments
        // cannot get through.
        if (fileName == null || !fileName.matches("[A-Za-z0-9_-]+\\.png")) {
            throw new FileNotFoundException("Invalid share image");
        }
        try {
            File requested = new File(directory, fileName).getCanonicalFile();
            // Comparing canonical paths rejects names that resolve outside the directory through
            // links; isFile rejects missing entries and directories.
            if (!requested.getParentFile().equals(directory.getCanonicalFile())
                || !requested.isFile()) {
                throw new FileNotFoundException("Share image not found");
            }
            return requested;
        } catch (IOException e) {
            throw new FileNotFoundException("Share image not found");
        }
    }
}
