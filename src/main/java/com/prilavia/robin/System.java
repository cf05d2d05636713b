/*
 * Loads a deployable system from its home directory: the constructor picks the model file, then
 * builds one XVM per server in that model. Each XVM's run and log directories come from runtime
 * properties. prepareXcsFile re-reads the same model file for each XVM using that XVM's
 * environment values, and the remaining methods derive fixed subdirectories of the home directory.
 * Within this package the class name shadows java.lang.System.
 */
package com.prilavia.robin;

import com.prilavia.ci.XRuntime;
import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

/**
 * A deployable system.
 */
public final class System
{
	private final String _name;
	private final File _home;
	private final File _modelFile;
	private final Controller _controller;
	private final Map<String, XVM>_xvms;

	public System(String name, File home, Controller controller) throws Exception
	{
		_name = name;
		_home = home;
		_controller = controller;
		
		// look for a config.xml or a descriptor.xml in system home
		File configXml = new File(_home + File.separator + "config.xml");
		// config.xml wins when both files exist; descriptor.xml is only checked as a fallback, and
		// if both are missing the constructor throws.
		if(configXml.exists())
		{
			_modelFile = configXml;
		}
		else
		{
			File descriptorXml = new File(_home + File.separator + "descriptor.xml");
			if(!descriptorXml.exists())
			{
				throw new RuntimeException("system configuration file '" + configXml.getAbsolutePath() + "' (or '" + descriptorXml.getAbsolutePath() + "') could not be found");
			}	
			_modelFile = descriptorXml;
		}
		// Insertion order follows the server order in the model, so getXVMs iterates in that
		// order; a repeated server name replaces the earlier entry.
		_xvms = new LinkedHashMap<String, XVM>();
        createXVMs();
	}
	
	private final void createXVMs() throws Exception
	{
		// load descriptor
		Model model = (Model)JAXBContext.newInstance(Model.class).createUnmarshaller().unmarshal(_controller.localize(_modelFile, null));
		for (Model.Servers.Server svr : model.getServers().getServer())
        {
			// Reads the per-server property "nv.robin.controller.xvmrunroot.<server>"; its config
			// part becomes the run root and its type is passed to the XVM.
			UtlDescriptor desc = UtlAddressDescriptor.parse(XRuntime.getValue("nv.robin.controller.xvmrunroot." + svr.getName(), ".://"));
			String xvmRunRoot = desc.config.trim();
			// Adds a trailing slash to a non-empty root, so "/opt/x" becomes "/opt/x/" and gives
			// "/opt/x/run/<system>/<server>"; an empty root stays empty, which makes the path
			// relative.
			xvmRunRoot = xvmRunRoot.endsWith("/") ? xvmRunRoot : xvmRunRoot.length() > 0 ? xvmRunRoot + "/" : xvmRunRoot;
			// The log root defaults to the already normalized run root, so without this property
			// logs go to "<runRoot>logs/<system>/<server>".
			String xvmLogRoot = XRuntime.getValue("nv.robin.controller.xvmlogroot." + svr.getName(), xvmRunRoot);
			xvmLogRoot = xvmLogRoot.endsWith("/") ? xvmLogRoot : xvmLogRoot.length() > 0 ? xvmLogRoot + "/" : xvmLogRoot;
			_xvms.put(svr.getName(), new XVM(_controller, this, svr, desc.type, xvmRunRoot + "run/" + _name + "/" + svr.getName(), xvmLogRoot + "logs/" + _name + "/" + svr.getName()));
        }
	}	
	
	final File prepareXcsFile(XVM xvm) throws Exception
	{
		// load model
		Model model = (Model)JAXBContext.newInstance(Model.class).createUnmarshaller().unmarshal(_controller.localize(_modelFile, xvm.getEnvironmentValueResolver()));
		// The model is parsed again on each call, with the XVM's environment resolver passed to
		// localize, so the XCS file reflects that XVM's values.
		return DdlXMLParser.toXcs(model);
	}	
	
	final File getScriptFile(String scriptName)
	{
		return new File(getScriptsDir() + File.separator + scriptName);
	}
	
	final File getResultsDir(Script script, String role)
	{
		// Results are grouped per run: "<home>/results/<runId>/<role>".
		return new File(_home + File.separator + "results" + File.separator + script.getRunId() + File.separator + role);
	}
	
	public final String getName()
	{
		return _name;	
	}
	
	public final File getHome()
	{
		return _home;
	}

	public final File getJarsDir()
	{
		return new File(_home + File.separator + "jars");
	}

	public final File getResourcesDir()
	{
		return new File(_home + File.separator + "resources");
	}

	public final File getScriptsDir()
	{
		return new File(_home + File.separator + "scripts");
	}

	public final List<String> getScriptNames()
	{
		List<String> list = new ArrayList<String>();
		File dir = getScriptsDir();
		if(dir.exists() && dir.isDirectory())
		{
			// Only regular files are listed; a missing scripts directory gives an empty list, and
			// listFiles makes no ordering guarantee.
			for(File f : dir.listFiles())
			{
				if(f.isFile())
				{
					list.add(f.getName());
				}
			}
		}
		return list;
	}

    public final Collection<XVM> getXVMs()
    {
        // Returns the map's live values view, not a copy.
        return _xvms.values();
    }
    
    public final XVM getXVM(String name)
    {
    	return _xvms.get(name);
    }
    
    /**
     * Hash and equality both come from the home directory's absolute path, so two systems with
     * the same home count as equal.
     */
    @Override
	public final int hashCode()
	{
		return getHome().getAbsolutePath().hashCode();
	}
    
    @Override
    public final boolean equals(Object o)
	{
    	return o instanceof System && ((System)o).getHome().getAbsolutePath().equals(this.getHome().getAbsolutePath());
	}

    @Override
    public final String toString()
    {
    	return getHome().getAbsolutePath();
    }
}
