package com.prilavia.build;

import com.prilavia.tools.interactive.commands.AnnotatedCommand;

import java.io.File;
import java.io.IOException;

@AnnotatedCommand.Command(keywords = "xar", description = "Manipulates Robin xar files")
public class XarPackager extends AnnotatedCommand
{
    /**
     * Appended to the system name to form the archive file name, for example "sys" becomes
     * "sys.xar".
     */
    public final static String ROBIN_ARCHIVE_SUFFIX = ".xar";

    @Option(shortForm = 'v', longForm = "verbose", defaultValue = "false", required = false, description = "Displays extracted files")
    boolean verbose;

    /**
     * The default is true, so extraction runs unless -x is explicitly set to false.
     */
    @Option(shortForm = 'x', longForm = "extract", defaultValue = "true", required = false, description = "Indicates that the supplied file should be extracted")
    boolean extract;
    
    @Argument(position = 0, name = "xarFile", required = true, description = "description specifies the xar file to extract")
    File xar;

    @Argument(position = 1, name = "destination", required = true, description = "The destination folder to which to extract")
    File destination;

    /**
     * Builds the system by stage all the assets under a common file structure under the returned directory and return the root of that location. Then compresses it into a tar.gz file and
     * returns the location of the xar.
     *
     *
     * @param system
     *            - The system to build and package
     * @param outputDirectory
     *            - The directory to which to output the resulting .xar file
     * @return the file to the xar file
     * @throws IOException
     *             - if a problem occurs
     */
    public static File archive(
        RobinSystem system,
        File outputDirectory
        ) throws IOException
    {
        // Create output directory
        if (!outputDirectory.exists()) {
            // mkdirs failure is not checked here. A missing directory surfaces later when the
            // archive file is opened for writing.
            outputDirectory.mkdirs();
        }

        File xar = new File(outputDirectory, system.getName() + ROBIN_ARCHIVE_SUFFIX);
        // Staging to a temp directory comes first, and the .xar is then written from that
        // directory.
        Packager.archive(system.stage(), xar);
        return xar;
    }

    public static void extract(
        File source,
        File targetDir,
        boolean verbose
        ) throws IOException
    {
        Packager.extract(source, targetDir, verbose);
    }
    
    @Override
    public void execute() throws Exception
    {
        if(extract) {
            Packager.extract(xar, destination, verbose);
        }
        else {
            // Archive creation is reachable only through the static archive method, not from the
            // command line.
            console().error("This tool only supports extraction of a xar");
        }
    }
    
    /**
     * Convenience main
     * @param args
     */
    public final static void main(String[] args)
    {
        new XarPackager().run(args);
    }
}
