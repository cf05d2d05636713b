package com.prilavia.build;

import com.google.common.io.Files;
import com.prilavia.util.UtlFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Allows a system to be built
 */
public class RobinSystem {

    private final String name;
    private List<File> confDirectories = Collections.emptyList();
    private List<File> resourceDirectories = Collections.emptyList();
    private List<File> scriptDirectories = Collections.emptyList();
    private List<File> jarFiles = Collections.emptyList();
    

    /**
     * Creates a builder for the specified system name
     * 
     * @param name
     */
    public RobinSystem(String name) {
        // Only the name is required. Every list defaults to empty, so stage() works without
        // calling any setter.
        if (name == null)
            throw new IllegalArgumentException("system name cannot be null");
        this.name = name;
    }

    /**
     * Returns the name of the system
     * 
     * @return system name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Sets the directories that contain the configuration files that should be included in the package. This must be set up before calling stage() .
     * 
     * @param dirs
     */
    public final void setConfDirectories(List<File> dirs) {
        // The list is stored as given, not copied, so a later change by the caller shows up in
        // stage(). Passing null would make stage() throw.
        confDirectories = dirs;
    }

    /**
     * Returns the directories that contain the configuration files that should be included in the package.
     * 
     * @return the list of configuration directories
     */
    public final List<File> getConfDirectories() {
        return confDirectories;
    }

    /**
     * Sets the directories that contain the resources included in the system. They will be copied into the package as is. Thus, each resource file will reside in folder hierarchy that replicates
     * the hierarchy found within one of the resource directories. If two resource directories contain the same file/folder in the hierachry, the last directory to be processed overwrites the one
     * that came before it. This must be set up before calling stage().
     * 
     * @param dirs
     */
    public final void setResourceDirectories(List<File> dirs) {
        resourceDirectories = dirs;
    }

    /**
     * Returns the directories that contain the resources included in the system. See setResourceDirectories() for definitive details on what the role of the directories are.
     * 
     * @return the list of resource directories
     */
    public final List<File> getResourceDirectories() {
        return resourceDirectories;
    }

    /**
     * Sets the jar files to include in the system.
     * 
     * @param jars
     */
    public final void setJarFiles(List<File> jars) {
        jarFiles = jars;
    }

    /**
     * Returns the jar files included in the system.
     * 
     * @return list of jar files
     */
    public List<File> getJarFiles() {
        return jarFiles;
    }

    /**
     * Sets the directories that contain the scripts to be included in the system.
     * 
     * @param dirs
     */
    public final void setScriptDirectories(List<File> dirs) {
        scriptDirectories = dirs;
    }

    /**
     * Returns the the directories that contain the scripts to be included in the system.
     * 
     * @return list of script directories
     */
    public final List<File> getScriptDirectories() {
        return scriptDirectories;
    }

    /**
     * Builds the system by stage all the assets under a common file structure under the returned directory and return the root of that location
     * 
     * @return stage location
     */
    public final File stage() throws IOException {

        // Create a temp directory so that the system can be packaged
        final File rootDir = Files.createTempDir();
        // deleteOnExit on a directory takes effect only if the directory is empty when the JVM
        // exits, so staged files can remain.
        rootDir.deleteOnExit();

        // Copy confs
        for (File dir : getConfDirectories()) {
            // A configuration directory must exist. Its contents are copied straight into the
            // stage root, not into a subfolder.
            if (!dir.isDirectory())
                throw new IOException("specified configuration directory '" + dir +"' is not a directory");
            UtlFile.copyDirectory(dir, rootDir);
        }

        // Determine if there's any resources
        boolean someResourcesExist = false;
        for (File dir : getResourceDirectories()) {
            // A missing resource directory is skipped here, yet the copy loop below still passes
            // every listed directory to copyDirectory.
            if (!dir.exists()) {
                continue;
            }
            if (!dir.isDirectory())
                throw new IOException("specified resource directory '" + dir +"' is not a directory");

            // If its got stuff, then lets consider it to be a resources dir
            if (dir.list().length > 0) {
                // One non-empty resource directory is enough to create "resources". If all are
                // empty or missing, that folder is left out.
                someResourcesExist = true;
                break;
            }
        }

        // If we found resources, copy them into a resources directory
        if (someResourcesExist) {
            File resourceDirectory = new File(rootDir, "resources");
            resourceDirectory.mkdirs();

            for (File dir : getResourceDirectories()) {
                // Directories are copied in list order into one folder, so a later directory
                // overwrites files with the same relative path.
                UtlFile.copyDirectory(dir, resourceDirectory);
            }
        }

        // Setup the scripts directory and copy whatever scripts the user is interested in
        File scriptDirectory = new File(rootDir, "scripts");
        // "scripts" and "jars" are always created, even when empty, so the package layout is the
        // same every time.
        scriptDirectory.mkdirs();
        for (File dir : getScriptDirectories()) {
            UtlFile.copyDirectory(dir, scriptDirectory);
        }

        // Copy any jars that were specified
        File jarDirectory = new File(rootDir, "jars");
        jarDirectory.mkdirs();
        for (File jarFile : getJarFiles()) {
            // Only directories are rejected. Any regular file is accepted as a jar, and two jars
            // with the same file name overwrite each other.
            if(jarFile.isDirectory()) {
                throw new IOException("cannot bundle '" + jarFile + "'. only jars are supported");
            }
            UtlFile.copyFile(jarFile, new File(jarDirectory, jarFile.getName()));
        }
        
        // The directory returned is the stage root. The caller packs it and is responsible for
        // removing it.
        return rootDir;
    }
}
