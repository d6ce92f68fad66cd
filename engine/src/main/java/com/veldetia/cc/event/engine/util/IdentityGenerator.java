/*
 * Issues increasing long ids that keep growing across restarts by storing a reserved upper mark in
 * a file. The single instance, created lazily by getInstance, reads an absolute path from the
 * seqfile parameter and loads the stored mark, or 0 for a new file. It starts the in-memory
 * counter there and at once writes a mark 100 higher. getId counts up in memory, and when the
 * counter reaches the mark it first writes a new mark 100 higher, so the file stays at or above
 * every id issued. The mark is one 8-byte big-endian long at offset 0, and the file is opened in
 * rwd mode, so content writes reach the storage device before returning.
 */
package com.veldetia.cc.event.engine.util;

import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.config.GRCUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IdentityGenerator {

    /**
     * Size of each block of ids reserved per file write. A restart skips the unused rest of the
     * current block, at most 100 ids.
     */
    private final int                     COUNT_INCREMENT_BUFFER = 100;
    private static final String           SEQUENCE_FILE_PATH_GRC_NAME = "seqfile";
    /**
     * Mark last written to the file; ids up to this value can be issued without file I/O.
     */
    private long                          persistedCount;
    /**
     * Last id returned by getId, or the starting point before the first call.
     */
    private long                          currentCount;
    private File                          sequenceFile;
    private FileChannel                   channel;
    private RandomAccessFile              randomAccessFile;
    /**
     * Holds exactly one long and is shared by readCounter and persistCounter.
     */
    private ByteBuffer                    buff                   = ByteBuffer.allocateDirect(8);
    private static IdentityGenerator      singleton              = null;
    private static Logger logger = Logger.getLogger(IdentityGenerator.class.getName());

    /**
     * Constructor which configures identity generator and precalculates buffer
     * for the counter. Buffer length will be {@code COUNT_INCREMENT_BUFFER}
     *
     * @throws ConfigurationException
     */
    private IdentityGenerator() throws ConfigurationException {
        try {
            final GRCUtil grcUtil = new GRCUtil();
            String seqfileName = grcUtil.getParameter(SEQUENCE_FILE_PATH_GRC_NAME);
            // A missing parameter stops construction before any file is touched.
            if (seqfileName == null) {
                throw new ConfigurationException("Parameter [seqfile] not defined");
            }

            // A relative path is logged at SEVERE and rejected, so the file location does not
            // depend on the working directory.
            if (!FileUtil.isAbsolute(seqfileName)) {
                logger.log(Level.SEVERE, "GRC parameter [seqfile] value: {0} must refer to an absolute path.", seqfileName);
                throw new ConfigurationException("Value for seqfile must refer to an absolute path.");
            }

            this.sequenceFile = new File(seqfileName);
            configure();
            logger.log(Level.FINEST, "Started identity generator at number [{0}]", this.persistedCount);
        } catch (EventManagementException e) {
            logger.log(Level.WARNING, "Failed to initialize IdentityGenerator", e);
            throw new ConfigurationException("Failed to initialize IdentityGenerator", e);
        }
    }

    /**
     * Gets the single instance of IdentityGenerator class.
     *
     * @return single instance of IdentityGenerator
     */
    public synchronized static IdentityGenerator getInstance() throws ConfigurationException {
        // Created under the class lock. If the constructor throws, singleton stays null and the
        // next call tries again.
        if (singleton == null) {
            singleton = new IdentityGenerator();
        }
        return singleton;
    }

    /**
     * Gets the unique id and increments the memory based counter.<br/>
     * Persists the counter to path defined in parameter seqfile every 100 increments
     *
     * @return the unique id
     * @throws ConfigurationException
     */
    public synchronized long getId() throws ConfigurationException {
        //persist another portion
        if (currentCount >= persistedCount) {
            // The new mark is written before persistedCount changes, so a failed write leaves both
            // counters unchanged and returns no id. For example, with mark 100 and counter 100,
            // this writes 200, moves the mark to 200 and returns 101.
            persistCounter(persistedCount + COUNT_INCREMENT_BUFFER);
            persistedCount += COUNT_INCREMENT_BUFFER;
        }
        currentCount++;
        return currentCount;
    }

    /**
     * Configure sequence file to contain the last updated sequence.
     *
     * @throws ConfigurationException
     */
    private void configure() throws ConfigurationException {
        try {
            if (sequenceFile.exists()) {
                // An existing file must be both readable and writable, or construction fails with
                // ConfigurationException.
                if (sequenceFile.canRead() && sequenceFile.canWrite()) {
                    this.randomAccessFile = new RandomAccessFile(this.sequenceFile, "rwd");
                    this.channel = this.randomAccessFile.getChannel();
                    // The counter resumes at the stored mark, for example 200, so the first id
                    // after a restart is 201.
                    this.persistedCount = readCounter();
                    this.currentCount = persistedCount;
                } else {
                    logger.log(Level.WARNING, "The sequence file {0} is not readable and/or writable", this.sequenceFile.getAbsolutePath());
                    throw new ConfigurationException("The sequence file is not readable or writable");
                }
            } else {
                // Opening in rwd mode creates the missing file; counting starts from 0, so the
                // first id is 1.
                this.randomAccessFile = new RandomAccessFile(this.sequenceFile, "rwd");
                this.channel = this.randomAccessFile.getChannel();
                this.persistedCount = 0;
                this.currentCount = persistedCount;
            }
            //increment counter so when the application goes down we definitely have the last sequence number
            persistCounter(persistedCount + COUNT_INCREMENT_BUFFER);
            // Afterwards the mark is 100 above the counter: a stored 200 gives counter 200 with
            // 300 on disk.
            persistedCount += COUNT_INCREMENT_BUFFER;
        } catch (ConfigurationException e) {
            // Rethrown as it is, so the general catch below does not wrap it again.
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception caught while configuring IdentityGenerator", e);
            throw new ConfigurationException("Failed to configure node", e);
        }
    }

    /**
     * Persist counter to sequence file.
     *
     * @param recalculatedCounterNumber
     * @throws ConfigurationException
     */
    private void persistCounter(long recalculatedCounterNumber) throws ConfigurationException {
        try {
            // Opens a new file handle and channel on each write; the channel is closed in the
            // finally block.
            this.randomAccessFile = new RandomAccessFile(this.sequenceFile, "rwd");
            this.channel = this.randomAccessFile.getChannel();
            this.buff.clear();
            // putLong stores 8 bytes in big-endian order, and flip sets the limit to 8, so the
            // write sends exactly those bytes.
            this.buff.putLong(recalculatedCounterNumber).flip();
            // Writing at offset 0 overwrites the previous mark in place instead of appending.
            this.channel.position(0);
            this.channel.write(this.buff);
            logger.log(Level.FINEST, "Persisted counter [{0}] to file", recalculatedCounterNumber);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to persist counter [" + this.currentCount + "]", e);
            throw new ConfigurationException("Failed to persist counter", e);
        } finally {
            try {
                // A close failure also surfaces as ConfigurationException, even when the write
                // succeeded.
                this.channel.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to close file channel", e);
                throw new ConfigurationException("Failed to close file channel", e);
            }
        }
    }

    /**
     * Reads the counter from sequence file.
     *
     * @return the sequence number read from file
     * @throws ConfigurationException
     */
    private long readCounter() throws ConfigurationException {
        try {
            this.randomAccessFile = new RandomAccessFile(this.sequenceFile, "rwd");
            this.channel = this.randomAccessFile.getChannel();
            this.buff.clear();
            // Reads up to 8 bytes from the start of the newly opened file into the cleared buffer.
            this.channel.read(this.buff);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to read counter", e);
            throw new ConfigurationException("Failed to read counter", e);
        } finally {
            try {
                if (this.channel.isOpen()) {
                    this.channel.close();
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to close file channel", e);
                throw new ConfigurationException("Failed to close file channel", e);
            }
        }
        // getLong(0) reads by absolute index, so the buffer position left by read does not affect
        // the result.
        return buff.getLong(0);
    }
}
