/*
 * Stamps each non-shutdown event passing through the node with a sequence number from an in-memory
 * counter, and mirrors that counter into an eight-byte file so numbering resumes where it stopped.
 * configure must run before any event: it opens the file, loads the stored value if the file
 * already exists, and writes it straight back. Each later event takes the current value,
 * increments it and overwrites the file's first eight bytes, while a shutdown event closes the
 * channel instead.
 */
package com.veldetia.cc.event.engine.node.identity;

import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeException;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processing node which generates unique identifiers
 * for the events which pass through it.
 * <br>
 * The class uses Java NIO to persist the counter
 * in a file provided through configuration.
 */
public class IdentityGeneratorNode extends ProcessingNodeBase {
	/**
	 * Next id to hand out; after each successful write the file holds this same value.
	 */
	private long counter;
	private FileChannel channel;
	/**
	 * Long.SIZE/8 = 8 bytes, reused for every read and write of the counter.
	 */
	private ByteBuffer buff = ByteBuffer.allocateDirect(Long.SIZE/8);
	
	private Logger logger = Logger.getLogger("com.veldetia.ad.node.identity.IdentityGeneratorNode");
	
	public IdentityGeneratorNode(String name) {
		setName(name);
	}
	
	public void configure(File sequenceFile) throws ConfigurationException {
		try {
			if(sequenceFile.exists()) {
				if(!sequenceFile.canRead() || !sequenceFile.canWrite()) {
					logger.log(Level.WARNING, "The sequence file {0} is not readable and/or writable", sequenceFile.getAbsolutePath());
					throw new ConfigurationException("The sequence file is not readable or writable");
				}
				
				// Mode "rwd" makes each write of file content reach the storage device
				// synchronously, so a persisted counter survives a crash.
				RandomAccessFile file = new RandomAccessFile(sequenceFile, "rwd");
				channel = file.getChannel();				
				// readCounter logs and returns 0 if the read fails.
				this.counter = readCounter();	
			} else {
				// Opening in "rwd" mode creates the missing file; the counter keeps its default of
				// 0.
				RandomAccessFile file = new RandomAccessFile(sequenceFile, "rwd");
				channel = file.getChannel();					
			}
			
			// Writes the loaded value back, so a newly created file gets its eight bytes at once.
			persistCounter();
		} catch (ConfigurationException ce) {
			throw ce;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception caught while configuring IdentityGeneratorNode", e);
			throw new ConfigurationException("Failed to configure node", e);
		}
	}
	
	@Override
	protected boolean handleEvent(Event event) throws ProcessingNodeException {
		if(event.getEventType() != EventType.SHUTDOWN) {
			// Setting seq number
			event.setId(counter++);
			// Post-increment above: counter 41 gives the event id 41 and the file then holds 42;
			// write failures are only logged.
			persistCounter();
		}
		else {
			try {
				buff.clear();
				channel.close();
			}
			catch(Exception e) {
				logger.log(Level.WARNING, "Failed to close file channel.", e);
			}
		}
		return true;
	}

	private void persistCounter() {
		try {
			//write to file
			buff.clear();
			// flip sets limit 8 and position 0, so write sends exactly the one long.
			buff.putLong(counter).flip();
			
			// Rewinding to 0 makes every write overwrite the same eight bytes.
			channel.position(0);
			channel.write(buff);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Failed to persist counter [" + counter +"]", e);
		}
	}
	
	private long readCounter() {
		try {
			buff.clear();
			channel.read(buff);
			// Absolute index 0 reads the long regardless of where read left the position.
			return buff.getLong(0);
		}
		catch(Exception e) {
			logger.log(Level.WARNING, "Failed to read counter", e);
		}
		return 0;
	}
}
