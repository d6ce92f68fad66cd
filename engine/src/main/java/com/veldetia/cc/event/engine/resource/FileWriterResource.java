/*
 * Wraps an appending, buffered writer on one file path: text reaches the file on flush, on close,
 * or when the buffer fills. Two instances are equal when their paths are equal, which matches
 * hashCode.
 */
package com.veldetia.cc.event.engine.resource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileWriterResource {
	
	private Writer writer;
	
	private String absolutePath;
	
	public FileWriterResource(String absolutePath) throws IOException {
		// The true flag opens in append mode, so existing file content is kept and new text goes
		// after it.
		writer = new BufferedWriter(new FileWriter(new File(absolutePath), true));
		this.absolutePath = absolutePath;
	}
	
	public String getAbsolutePath() {
		return absolutePath;
	}

	public void write(String string) throws IOException {
		writer.write(string);
	}
	
	public void flush() throws IOException {
		writer.flush();
	}
	
	public int hashCode() {
		return getAbsolutePath().hashCode();
	}
	
	public void close() {
		try {
			writer.flush();
			writer.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public boolean equals(Object object) {
		boolean equals = false;
		if (object instanceof FileWriterResource) {
			FileWriterResource fwr = (FileWriterResource)object;
			equals = fwr.getAbsolutePath().equals(getAbsolutePath());
		}
		return equals;
	}
	
	
	
}
