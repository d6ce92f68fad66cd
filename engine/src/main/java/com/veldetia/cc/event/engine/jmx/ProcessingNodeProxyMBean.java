/*
 * MBean interface for ProcessingNodeProxy, adding nothing beyond ProcessingNodeMBean's attributes.
 */
package com.veldetia.cc.event.engine.jmx;

public interface ProcessingNodeProxyMBean extends ProcessingNodeMBean
{

}
