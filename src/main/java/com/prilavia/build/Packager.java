package com.prilavia.build;

import com.prilavia.util.UtlFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Builds and unpacks gzip-compressed tar archives with a .xar suffix. Both directions hold the
 * whole uncompressed tar in memory.
 */
public final class Packager {

    /** Add contents to archive in a way that is compatible with Robin */
    private final static void archive(File root, String source, TarArchiveOutputStream out) throws Exception {
        // A null source means the root itself. Otherwise source is the path relative to root, and
        // it becomes the entry name, so entries never carry the root's own name.
        File sourceFile = source == null ? root : new File(root + "/" + source);
        // listFiles returns null for a path that is not a readable directory, and files.length
        // would then throw a NullPointerException.
        File[] files = sourceFile.listFiles();
        // An empty directory is still recorded as its own entry, so it survives extraction. An
        // empty root adds nothing, because a null source has no name to give an entry.
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                String relativeFilename = source == null ? files[i].getName() : source + '/' + files[i].getName();
                if (files[i].isDirectory()) {
                    archive(root, relativeFilename, out);
                } else {
                    // The entry name is the relative path joined with '/' whatever the platform
                    // separator is, so the archive layout does not depend on the host.
                    TarArchiveEntry archiveEntry = new TarArchiveEntry(files[i], relativeFilename);
                    // The size must be set before putArchiveEntry, because the tar header is
                    // written with it and closeArchiveEntry checks that exactly that many bytes
                    // were copied.
                    archiveEntry.setSize(files[i].length());
                    out.putArchiveEntry(archiveEntry);
                    try {
                        FileInputStream in = new FileInputStream(files[i]);
                        try {
                            IOUtils.copy(in, out);
                        } finally {
                            // Both the file stream and the entry are closed in finally blocks, so
                            // a failed copy still leaves the tar stream able to report the error
                            // without a leaked handle.
                            out.flush();
                            in.close();
                        }
                    } finally {
                        out.closeArchiveEntry();
                    }
                }
            }
        } else if (source != null) {
            // An empty subdirectory becomes a directory entry with no data, so no size or copy is
            // needed.
            out.putArchiveEntry(new TarArchiveEntry(sourceFile, source));
            out.closeArchiveEntry();
        }
    }

    /**
     * Compress a directory into an archive (.xar) file that is compatible with robin.
     * 
     * @param sourceDir
     *            - The home directory of the system
     * @param target
     *            - The archive (.xar) file to generate
     * @throws IOException
     *             - IOException if a problem occurs
     */
    public static void archive(File sourceDir, File target) throws IOException {

        // The tar is built fully in memory before it is gzipped to the target, so a failure while
        // walking the tree leaves no partial target file behind.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // GNU long-file mode allows entry names longer than the 100-character limit of the plain
        // tar header.
        TarArchiveOutputStream tar = new TarArchiveOutputStream(bos);

        // setting up file options for the tar.gz to prevent warnings
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

        try {
            archive(sourceDir, null, tar);
        } catch (Exception e) {
            // Any failure during the walk is rethrown as IOException with its message copied into
            // the text.
            throw new IOException("Error creating archive [" + e.getMessage() + "]", e);
        }

        // close
        tar.close();

        // compress
        try {
            // The FileOutputStream creates or truncates the target, and it is closed only through
            // cos.
            CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream("gz",
                    new FileOutputStream(target));
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            try {
                IOUtils.copy(bis, cos);
            } finally {
                bis.close();
                cos.close();
            }
        } catch (CompressorException e) {
            throw new IOException("Error compressing xar: " + e.getMessage(), e);
        }
    }

    /**
     * Extract a .xar file that is compatible with robin to the destination directory.
     * 
     * @param source
     *            - The .xar file to extract
     * @param targetDir
     *            - The directory to which to extract the .xar file
     * @return the target directory
     * @throws IOException
     *             - if a problem occurs during extraction
     */
    public static File extract(File source, File targetDir) throws IOException {
        return extract(source, targetDir, false);
    }

    /**
     * Extract a .xar file that is compatible with robin to the destination directory.
     * 
     * @param source
     *            - The .xar file to extract
     * @param targetDir
     *            - The directory to which to extract the .xar file
     * @param verbose
     *            - indicates whether verbose output should be displayed
     * @return the target directory
     * @throws IOException
     *             - if a problem occurs during extraction
     */
    public static File extract(File source, File targetDir, boolean verbose) throws IOException {

        // The whole decompressed tar is held in a byte array, so memory use grows with the
        // uncompressed archive size.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // decompress
        FileInputStream fis = new FileInputStream(source);
        try {
            CompressorInputStream cis = new CompressorStreamFactory().createCompressorInputStream("gz",
                    fis);
            try {
                IOUtils.copy(cis, bos);
            } finally {
                bos.close();
                cis.close();
            }
        } catch (CompressorException e) {
            throw new IOException("Error decompressing xar: " + e.getMessage(), e);
        } finally {
            fis.close();
        }

        // extract
        TarArchiveInputStream tis = new TarArchiveInputStream(new ByteArrayInputStream(bos.toByteArray()));
        // The target is made and canonicalized before any entry is read, because every entry is
        // checked against that canonical path.
        targetDir.mkdirs();
        String targetPath = targetDir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/out2" from matching the prefix "/out".
        String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;

        try {
            for (TarArchiveEntry tarEntry = tis.getNextTarEntry(); tarEntry != null; tarEntry = tis
                    .getNextTarEntry()) {
                File destPath = new File(targetDir, tarEntry.getName());
                String destCanonical = destPath.getCanonicalPath();
                // Rejects any entry whose canonical path, after ".." and links are resolved, falls
                // outside targetDir, for example "../x". The target itself is allowed, so a "./"
                // entry passes.
                if (!destCanonical.equals(targetPath) && !destCanonical.startsWith(targetPrefix)) {
                    throw new IOException("Archive entry '" + tarEntry.getName() + "' resolves outside of the target directory '" + targetDir + "'");
                }
                if (tarEntry.isDirectory()) {
                    destPath.mkdirs();
                } else {
                    // Parent directories are created because the archive may hold no separate
                    // directory entry for them.
                    if (!destPath.getParentFile().exists()) {
                        destPath.getParentFile().mkdirs();
                    }
                    if (!destPath.exists()) {
                        destPath.createNewFile();
                    }
                    // The stream opens with append set to false, so an existing file is
                    // overwritten. IOUtils.copy reads from tis only up to the end of the current
                    // entry.
                    BufferedOutputStream entryOut = new BufferedOutputStream(new FileOutputStream(destPath, false));
                    try {
                        IOUtils.copy(tis, entryOut);
                    } finally {
                        entryOut.close();
                    }

                    if (verbose) {
                        System.out.println(destPath + " [" + UtlFile.readableFileSize(destPath.length()) + "]");
                    }
                }
            }
        } finally {
            tis.close();
        }

        return targetDir;
    }
}
