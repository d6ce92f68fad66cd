/*
 * Builds a ConfigurationReader by reflectively instantiating a class. The class name comes from
 * the given properties, then from the system property of the same name, then from a built-in
 * default. Any failure to load or build the class is logged at SEVERE and rethrown as
 * ConfigurationException, so callers see one exception type.
 */
package com.veldetia.cc.event.engine.config;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationReaderFactory 
{
	public static final String DEFAULT_CONFIGURATION_READER = "com.veldetia.cc.event.config.XMLConfigrationReader";

	public static final String CONFIGURATION_READER_PROPERTY_NAME = "com.veldetia.cc.event.config.reader";
	
	public static Logger logger = Logger.getLogger(ConfigurationReaderFactory.class.getName());
	
	public static ConfigurationReader createConfigurationReader(Properties props) throws ConfigurationException
	{
		String configurationReaderImpl = null;
		
		if(props == null)
		{
			configurationReaderImpl = DEFAULT_CONFIGURATION_READER;
		}
		else
		{
			// The props entry wins, else the system property, else the default. A null props skips
			// both lookups and uses the default, so the system property is then ignored.
			configurationReaderImpl = props.getProperty(CONFIGURATION_READER_PROPERTY_NAME, 
					System.getProperty(CONFIGURATION_READER_PROPERTY_NAME, DEFAULT_CONFIGURATION_READER));
		}
		
		try 
		{
			// The class needs an accessible no-argument constructor. A class that loads but is not
			// a ConfigurationReader fails the cast with ClassCastException, which the general
			// catch below handles.
			ConfigurationReader reader = (ConfigurationReader) Class.forName(configurationReaderImpl).newInstance();
			return reader;
		}
		catch(ClassNotFoundException cnfe)
		{
			logger.log(Level.SEVERE, "Failed to load configuration reader class: " + configurationReaderImpl, cnfe);
			throw new ConfigurationException("Failed to load configuration reader", cnfe);
		}
		catch(Exception e)
		{
			// This catches instantiation, access and cast failures alike, wrapping each in the
			// same ConfigurationException message as a missing class.
			logger.log(Level.SEVERE, "Exception caught while constructing configuration reader " + configurationReaderImpl, e);
			throw new ConfigurationException("Failed to load configuration reader", e);
		}
	}	
}
