package com.veldetia.cc.event.engine.config;

import com.veldetia.cc.event.engine.ProcessingNode;

/**
 * Builds one ProcessingNode from one NodeConfiguration.
 */
public interface NodeFactory {
	
	ProcessingNode createNode(NodeConfiguration config);

}
