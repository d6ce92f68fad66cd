/*
 * Identity of a managed component, given as name, type and group, under a fixed JMX domain.
 */
package com.veldetia.cc.event.engine.jmx;

public interface ManagerableComponent
{
	public static final String JMX_DOMAIN_NAME = "com.veldetia.cc.event";
	
	String getName();
	
	String getType();
	
	String getGroup();

}
