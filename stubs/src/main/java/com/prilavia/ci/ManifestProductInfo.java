// Stand-in for the maker's runtime (ci): a product's name and version from the jar manifests.
package com.prilavia.ci;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A product's name and version, read from the manifest whose Implementation-Title names it.
 */
public final class ManifestProductInfo
{
    private final String name;
    private final String version;

    private ManifestProductInfo(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public static ManifestProductInfo loadProductInfo(String name) throws Exception
    {
        final Enumeration<URL> manifests = ManifestProductInfo.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            final InputStream in = manifests.nextElement().openStream();
            try {
                final Attributes attributes = new Manifest(in).getMainAttributes();
                if (name.equals(attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE))) {
                    return new ManifestProductInfo(name, attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                }
            }
            finally {
                in.close();
            }
        }
        return new ManifestProductInfo(name, "unknown");
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return name + " " + version;
    }
}
