/*
 * Contract for parsing a configuration from an input stream, failing with ConfigurationException.
 */
package com.veldetia.cc.event.engine.config;

import java.io.InputStream;

public interface ConfigurationReader 
{
	Configuration read(InputStream inputStream) throws ConfigurationException;
}
