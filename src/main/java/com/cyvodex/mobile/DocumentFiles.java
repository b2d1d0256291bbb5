/*
 * Writes a byte array into a new, randomly named subdirectory of an export root, and streams such
 * a file back out to any OutputStream. Each create call first prunes entries directly under the
 * root that are more than a day old, so old exports are removed whenever a new one is made.
 */
package com.cyvodex.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

final class DocumentFiles {
    /**
     * Throws IOException if the root can't be made, if the random folder already exists, or if
     * safeName resolves outside that folder. For example, "../x" canonicalizes to root/x, whose
     * parent is not the new folder.
     */
    static File create(File root, String safeName, byte[] bytes) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create export directory");
        }
        // The cutoff is the current time minus 86,400,000 ms, which is 24 hours.
        prune(root, System.currentTimeMillis() - 24L * 60L * 60L * 1000L);
        File directory = new File(root, "vp-" + UUID.randomUUID());
        if (!directory.mkdir()) {
            throw new IOException("Cannot create unique export");
        }
        File result = new File(directory, safeName);
        if (!result.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
            throw new IOException("Invalid filename");
        }
        try (FileOutputStream output = new FileOutputStream(result)) {
            output.write(bytes);
        }
        return result;
    }

    /**
     * Copies in 16 KiB chunks and closes only the input; the caller owns and closes destination.
     */
    static void copy(File source, OutputStream destination) throws IOException {
        try (FileInputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = input.read(buffer)) != -1) destination.write(buffer, 0, read);
        }
    }

    // Removes exports older than the cutoff, only touching direct children of the export root.
    private static void prune(File root, long cutoff) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        File[] entries = root.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.lastModified() >= cutoff) continue;
            // Skips entries whose canonical path leaves the root, such as links that point
            // elsewhere.
            if (!entry.getCanonicalFile().getParentFile().equals(canonicalRoot)) continue;
            if (entry.isFile()) entry.delete();
            else if (entry.getName().matches("vp-[0-9a-f-]{36}")) {
                File[] children = entry.listFiles();
                // Only regular files directly inside the folder are deleted; if anything else
                // remains, the folder delete below fails and the folder stays.
                if (children != null) for (File child : children) if (child.isFile() && child.getCanonicalFile().getParentFile().equals(entry.getCanonicalFile())) child.delete();
                entry.delete();
            }
        }
    }

}
