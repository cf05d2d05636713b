// Stand-in for the maker's runtime (ddl): writes a system model as the .xcs file an XVM reads.
package com.prilavia.ddl;

import com.google.common.io.Files;
import com.prilavia.ddl.jaxb.Model;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Converts models to XVM configuration (.xcs) files.
 */
public final class DdlXMLParser
{
    /**
     * The name of the configuration file that an XVM reads from its run directory's conf folder.
     */
    public static final String XCS_FILE_NAME = "config.xcs";

    private DdlXMLParser()
    {
    }

    /**
     * Writes the model into config.xcs in a new temporary directory.
     */
    public static File toXcs(Model model) throws Exception
    {
        final File dir = Files.createTempDir();
        dir.deleteOnExit();
        final File xcs = new File(dir, XCS_FILE_NAME);
        final Marshaller marshaller = JAXBContext.newInstance(Model.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(model, xcs);
        xcs.deleteOnExit();
        return xcs;
    }

    /**
     * Reads an .xcs file.
     */
    public static Model fromXcs(File xcs) throws Exception
    {
        return (Model)JAXBContext.newInstance(Model.class).createUnmarshaller().unmarshal(xcs);
    }
}
