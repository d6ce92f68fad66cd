/*
 * Runs one line-based exchange with a connected client: each line is KEY or KEY=value, keys must
 * arrive in exactly the order of the ProtocolState constants from VERSION to QUIT, and each line
 * is answered OK, or ERROR once the exchange has failed. The values fill one AlarmNotification,
 * which after QUIT gets an id from IdentityGenerator and goes to the parent node together with the
 * time the exchange took. The static stateMap gives the successor of each state and analyzePair
 * checks each incoming key against it. run closes the streams and the socket whatever the outcome.
 */
package com.veldetia.cc.event.engine.node.input.ad18;

import com.veldetia.cc.event.engine.util.ADUtil;
import com.veldetia.cc.event.engine.util.IdentityGenerator;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a dialogue with the external system to read a notification
 * from it based on the AD R18 protocol.
 */
public class ClientHandler implements Runnable {
	private AD18ProtocolInputNode parent;
	private Socket socket;
	/**
	 * Filled field by field as the matching keys arrive.
	 */
	private AlarmNotification alarm = new AlarmNotification();
	/**
	 * Moves one step per accepted key; the exchange ends at QUIT or ERR.
	 */
	private ProtocolState currentState = ProtocolState.INIT;
	/**
	 * Milliseconds from the start of run to QUIT; stays 0 if the exchange fails.
	 */
	private long processingTime;
	// Temporary date store for parsing Date and Time to Date object
	private String tmpDate;
	
	/**
	 * Maps each state to the only key accepted next.
	 */
	private static final Map<ProtocolState, ProtocolState> stateMap;
	
	/**
	 * Parses the DATE value followed directly by the TIME value, 14 digits in total; one instance
	 * per handler.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	static {
		ProtocolState[] states = ProtocolState.values();
		stateMap = new EnumMap<ProtocolState, ProtocolState>(ProtocolState.class);
		// Stops one short of the end, so each constant maps to the next: INIT to VERSION, ADDTEXT
		// to QUIT, QUIT to ERR, and ERR has no entry.
		for(int i = 0; i < states.length - 1; i++) {
			stateMap.put(states[i], states[i+1]);
		}
	}
	
	private Logger logger = Logger.getLogger(ClientHandler.class.getName());
	
	ClientHandler(Socket socket, AD18ProtocolInputNode parent) {
		this.socket = socket;
		this.parent = parent;
	}
	
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		BufferedReader in = null;
		PrintWriter out = null;
		
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			
			String line;
			logger.finest("Starting protocol with AD18 client");
			// One line is read and answered per turn, so the client gets exactly one reply per
			// line.
			while(currentState != ProtocolState.ERR && currentState != ProtocolState.QUIT) {
				// Blocks until a full line arrives; returns null at end of stream.
				line = in.readLine();

				//a null line (EOF) is handled as an error
				handleLine(line);
				// The reply reflects the state after the line: QUIT is answered OK and then ends
				// the loop.
				if(currentState == ProtocolState.ERR) {
					out.println("ERROR");
				} else {
					out.println("OK");
				}
			}
			
			// A failed exchange forwards nothing; the finally block below still closes the socket.
			if(currentState == ProtocolState.ERR) {
				logger.warning("Failed to read notification from client");
				return; 
			}
			processingTime = System.currentTimeMillis() - startTime;
			logger.finest("Alarm received from client. Passing it forward...");
			// The id is assigned only after a complete exchange, so failed clients consume no ids.
			alarm.setId(IdentityGenerator.getInstance().getId());
			parent.notificationReady(alarm, this);	
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Exception caught while reading notification from client", e);
		}
		finally {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
				if(socket != null) socket.close();
			}
			catch(Exception e) {
				logger.log(Level.WARNING, "Failed to close socket or streams to it", e);
			}
		}
		logger.finest("Client handler ready");
	}

	private void handleLine(String line) {
		logger.fine("Handling line: "+line);
		if(line == null) {
			logger.warning("Client closed connection before QUIT");
			currentState = ProtocolState.ERR;
			return;
		}
		
		int sepIndex;
		// Splits on the first '=' only: "ADDTEXT=a=b" gives key ADDTEXT and value "a=b".
		if((sepIndex = line.indexOf('=')) != -1) {
			analyzePair(line.substring(0, sepIndex), line.substring(sepIndex + 1));
		} else {
			// A line without '=', such as VERSION or QUIT, passes a null value.
			analyzePair(line, null);
		}	
	}
	
	private void analyzePair(String key, String value) {
		// The loop in run stops at QUIT and ERR, so currentState here is one of INIT through
		// ADDTEXT, each of which has a successor.
		ProtocolState expectedState = stateMap.get(currentState);
		// Exact, case-sensitive match: after INIT only "VERSION" is accepted.
		if(!expectedState.name().equals(key)) {
			logger.warning("Protocol failure. Expecting " + expectedState + " but received " + key);
			currentState = ProtocolState.ERR;
			return;
		} else {
			// The state advances before the value is used, so a failure below can still replace it
			// with ERR.
			currentState = expectedState;
		}
		
		try {
			// OK the key is the expected one
			switch(ProtocolState.valueOf(key)) {
			case VERSION:
			case QUIT:
				/*
				 * nothing to be done on these states, 
				 * but the if above guarantees the state 
				 * machinery keeps running
				 */
				break;
			case CLIENT:
				alarm.setClientId(value);
				break;
			case APPLICATION:
				alarm.setComponentName(value);
				break;
			case SUBSYSTEM:
				alarm.setModuleName(value);
				break;
			case DATE:
				tmpDate = value;
				break;
			case TIME:
				// DATE always precedes TIME, so tmpDate already holds the date part; unparsable
				// text throws and the catch below sets ERR.
				tmpDate += value;
				alarm.setGenerationTime(dateFormat.parse(tmpDate));
				break;
			case ERRCODE:
				alarm.setAlarmId(value);
				break;
			case CATEGORY:
				alarm.setCategory(value);
				break;
			case EVENTTYPE:
				alarm.setAlarmType(ADUtil.eventTypeToAlarmType(value));
				break;
			case SEVERITY:
				alarm.setSeverity(AlarmSeverity.parse(value));
				// An unrecognised severity yields null and ends the exchange with ERROR.
				if(alarm.getSeverity() == null) {
					currentState = ProtocolState.ERR;
				}
				break;
			case CATEG_TEXT:
				alarm.setCategoryText(value);
				break;
			case ALARMTEXT:
				alarm.setAlarmText(value);
				break;
			case ADDTEXT:
				alarm.setMessage(value);
				break;
			default:
				logger.warning("Unknown command received: "+key+" "+value);
				currentState = ProtocolState.ERR;
				break;
			}
		}
		catch(Exception e) {
			// Any exception from a conversion or setter ends the exchange with ERROR.
			logger.log(Level.WARNING, "Exception caught while analyzing command " + key + " " + value, e);
			currentState = ProtocolState.ERR;
		}
	}

	/**
	 * Read by the parent only after a successful exchange.
	 */
	long getProcessingTime() {
		return processingTime;
	}
}
