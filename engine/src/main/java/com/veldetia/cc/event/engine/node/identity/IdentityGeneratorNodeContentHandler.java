package com.veldetia.cc.event.engine.node.identity;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.io.File;

/**
 * Configuration content handler class which 
 * configures the IdentityGeneratorNode
 */
public class IdentityGeneratorNodeContentHandler extends NodeContentHandlerBase {
	public static final String XML_NAMESPACE = "IDENTITY";
	public static final String SEQUENCE_FILE_PATH_GRC_NAME = "seqfile";
	
	/**
	 * Constructs a content handler and sets the processing node inside the base class.
	 * Tries to load sequence file path from GRC.
	 * 
	 * @param nodeName name of the node
	 * @throws ConfigurationException
	 */
	public IdentityGeneratorNodeContentHandler(String nodeName) throws ConfigurationException {
		IdentityGeneratorNode node = new IdentityGeneratorNode(nodeName);
		// The node is registered before the parameter check, so a missing parameter fails
		// construction with the node already set.
		setProcessingNode(node);
		
		String seqfile = Dispatcher.getCurrentInstance().getGrcUtil().getParameter(SEQUENCE_FILE_PATH_GRC_NAME);
		// An absent parameter fails configuration. Any non-null value is accepted without checking
		// the path.
		if(seqfile == null) throw new ConfigurationException("GRC parameter [" + SEQUENCE_FILE_PATH_GRC_NAME + "] not defined");
		File seqFile = new File(seqfile);
		
		// Runs only after the sequence file parameter has been found.
		node.configure(seqFile);
	}
}
