package com.veldetia.cc.event.engine.node.output;

import com.veldetia.cc.event.engine.ProcessingNode;

/**
 * Core output processing node interface
 * 
 *
 */
public interface OutputProcessingNode extends ProcessingNode {

	/** The default connection retry count. */
	public static final int DEFAULT_CONNECTION_RETRY_COUNT = 3;
		
}
