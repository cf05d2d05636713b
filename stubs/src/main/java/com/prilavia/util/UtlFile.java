// Stand-in for the maker's runtime (util): file and directory copying and deletion.
package com.prilavia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class UtlFile
{
    private UtlFile()
    {
    }

    /**
     * Copies the contents of a directory into another, creating it; a source that does not exist
     * has nothing to copy.
     */
    public static void copyDirectory(File source, File destination) throws IOException
    {
        if (!source.exists()) {
            return;
        }
        if (!source.isDirectory()) {
            throw new IOException("'" + source + "' is not a directory");
        }
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("unable to create directory '" + destination + "'");
        }
        for (File file : source.listFiles()) {
            final File target = new File(destination, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, target);
            }
            else {
                copyFile(file, target);
            }
        }
    }

    public static void copyFile(File source, File destination) throws IOException
    {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Deletes a directory and everything in it.
     */
    public static void deleteDirectory(File directory) throws IOException
    {
        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                    deleteDirectory(file);
                }
                else {
                    Files.delete(file.toPath());
                }
            }
        }
        Files.deleteIfExists(directory.toPath());
    }

    /**
     * @return a size such as "512 B", "1.5 KB" or "3.2 MB".
     */
    public static String readableFileSize(long size)
    {
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format("%.1f %s", value, units[unit]);
    }
}
