package com.veldetia.cc.event.engine.node.input.ad18;

/**
 * States modelling the protocol statemachine.
 */
public enum ProtocolState {
	/**
	 * Reordering these constants changes their ordinal() and compareTo() results.
	 */
	INIT,
	VERSION,
	CLIENT,
	APPLICATION,
	SUBSYSTEM,
	DATE,
	TIME,
	ERRCODE,
	CATEGORY,
	EVENTTYPE,
	SEVERITY,
	CATEG_TEXT,
	ALARMTEXT,
	ADDTEXT,
	QUIT,
	/**
	 * Error state
	 */
	ERR;
}
