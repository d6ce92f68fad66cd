/*
 * Configuration failure exception that can also carry linking errors, held as a map from a string
 * key to a set of strings.
 */
package com.veldetia.cc.event.engine.config;

import com.veldetia.cc.event.engine.EventManagementException;

import java.util.Map;
import java.util.Set;

public class ConfigurationException extends EventManagementException
{

	/**
	 * Stays null unless the map-taking constructor or the setter supplies it, and the map is
	 * stored by reference as given.
	 */
	private Map<String, Set<String>> linkingErrors;
	
	public ConfigurationException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	public ConfigurationException(String message) 
	{
		super(message);
	}
	
	public ConfigurationException(String message, Map<String, Set<String>> linkingErrors) 
	{
		this(message);
		setLinkingErrors(linkingErrors);
	}

	public Map<String, Set<String>> getLinkingErrors() {
		return linkingErrors;
	}

	public void setLinkingErrors(Map<String, Set<String>> linkingErrors) {
		this.linkingErrors = linkingErrors;
	}

}
