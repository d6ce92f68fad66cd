/*
 * Contract for a configuration that keeps node configurations in a map keyed by string.
 */
package com.veldetia.cc.event.engine.config;

import java.util.Map;

public interface Configuration 
{
	Map<String, NodeConfiguration> getNodeConfigurations();
	
	void addNodeConfiguration(NodeConfiguration cfg);
}
