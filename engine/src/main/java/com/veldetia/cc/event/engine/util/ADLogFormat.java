/*
 * Holds one log entry text and the name of the file it belongs to; the constructors and setters
 * are package-private, so only code in this package fills them in.
 */
package com.veldetia.cc.event.engine.util;

import java.io.File;

public class ADLogFormat {
	private String entry;
	private String filename;
	
	ADLogFormat() { }
	ADLogFormat(String entry) { this.entry = entry; }
	ADLogFormat(String entry, String filename) { this.entry = entry; this.filename = filename; }
	public String getEntry() { return entry; }
	void setEntry(String entry) { this.entry = entry; }
	public String getFilename() { return filename; }
	public File getFile() {return new File(filename); }
	void setFilename(String filename) { this.filename = filename; }
}
