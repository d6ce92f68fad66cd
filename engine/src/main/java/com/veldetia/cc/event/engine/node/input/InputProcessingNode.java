package com.veldetia.cc.event.engine.node.input;

import com.veldetia.cc.event.engine.ProcessingNode;

/**
 * tag interface for node classes which 
 * receive notifications from other systems.
 */
public interface InputProcessingNode extends ProcessingNode {

}
