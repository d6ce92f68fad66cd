/*
 * Opens a GRC reader from a file path and answers parameter and section lookups against that
 * file's context. The path is either passed in or taken from the RCFILE system property. If it
 * cannot be read, construction throws EventManagementException, so a constructed instance always
 * has its reader set. The lookup methods are synchronized and share the reader and file info. Each
 * catches any failure from the reader, logs it at WARNING and returns null instead of throwing.
 * The static paramsToProperties turns a parameter list into Properties.
 */
package com.veldetia.cc.event.engine.config;

import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cs.grc.GRCFile;
import com.veldetia.cs.grc.GRCFileInfo;
import com.veldetia.cs.grc.GRCParam;
import com.veldetia.cs.grc.GRCParamPath;
import com.veldetia.cs.grc.GRCReader;
import com.veldetia.cs.grc.GRCSection;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GRCUtil 
{
	/**
	 * This is the section that the one-argument getParameter searches.
	 */
	public static final String DISPATCHER_GRC_SECTION = "dispatcher";

	private Logger logger = Logger.getLogger(GRCUtil.class.getName());
	
	private GRCReader grc;
	
	private GRCFileInfo grcFileInfo;

	
	public GRCUtil() throws EventManagementException
	{
		initGRC();
	}
	
	public GRCUtil(String grcFile) throws EventManagementException
	{
		initGRC(grcFile);
	}
		
	/**
	 * Fails fast when RCFILE is unset rather than passing null on to the file lookup.
	 */
	private synchronized void initGRC() throws EventManagementException
	{
		String grcFile = System.getProperty("RCFILE");
		if(grcFile == null)
		{
			logger.severe("RCFILE system property is not set");
			throw new EventManagementException("RCFILE system property is not set");
		}
		
		initGRC(grcFile);
	}

	private synchronized void initGRC(String grcFile) throws EventManagementException
	{
		try 
		{
			// The reader is built from the file info's directory, and the info object is kept so
			// that every lookup can pass its context.
			grcFileInfo = GRCFile.getFileInfo(grcFile);
			grc = new GRCFile(grcFileInfo.getDirectory());
		} 
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Failed to read grc file: " + grcFile, e);
			throw new EventManagementException("Failed to read grc file", e);
		}
	}
	
	public synchronized String getParameter(String name)
	{
		return getParameter(DISPATCHER_GRC_SECTION, name);
	}
	
	public synchronized String getParameter(String section, String name)
	{
		try 
		{
			// Null is returned for a missing reader, a missing parameter or a failed lookup alike,
			// so callers cannot tell these cases apart.
			if (grc == null) return null;
			// The reader takes the name first and the section second, the reverse of this method's
			// parameter order.
			GRCParam param = grc.getParameter(name, section, grcFileInfo.getContext());
			if(param == null) return null;
			return param.getValue();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception caught while getting grc parameter " + name, e);
			return null;
		}

	}
	
	public synchronized List<GRCParam> getParameters(String section)
	{	
		try
		{
			if (grc == null) return null;
			return grc.getParameters(section, grcFileInfo.getContext());
		}	
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception caught while getting grc parameters from section " + section, e);
			return null;
		}
	}
	
	public synchronized List<GRCParamPath> findParameters(String sectionExpr)
	{
		// The name expression defaults to "*".
		return findParameters(sectionExpr, "*");
	}
	
	public synchronized List<GRCParamPath> findParameters(String sectionExpr, String nameExpr)
	{
		try
		{
			if (grc == null) return null;
			// As in getParameter, the name expression goes before the section expression.
			return grc.findParameters(nameExpr, sectionExpr, grcFileInfo.getContext());
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception caught while getting grc parameter " + nameExpr, e);
			return null;
		}
	}
	
	public synchronized List<GRCSection> getGrcSections() 
	{
		try
		{
			if (grc == null) return null;
			return grc.getSections(grcFileInfo.getContext());
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception caught while getting grc sections", e);
			return null;
		}
    }
    
	/**
	 * This runs the same reader call as getParameters(section), differing only in the logged
	 * message.
	 */
	public synchronized List<GRCParam> getGrcParams(String section) 
	{
		try
		{
			if (grc == null) return null;
			return grc.getParameters(section, grcFileInfo.getContext());
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception caught while getting grc parameters", e);
			return null;
		}
    }
	
	/**
	 * A later param with the same name overwrites an earlier one. A null list, or a param with a
	 * null name or value, throws NullPointerException, since Properties rejects null keys and
	 * values.
	 */
	public static Properties paramsToProperties(List<GRCParam> params)
	{
		Properties properties = new Properties();

		for(GRCParam param : params)
		{
			properties.setProperty(param.getName(), param.getValue());
		}

		return properties;
	}
	
}
