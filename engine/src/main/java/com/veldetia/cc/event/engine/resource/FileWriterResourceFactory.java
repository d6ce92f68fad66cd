package com.veldetia.cc.event.engine.resource;

import java.io.File;
import java.io.IOException;

/**
 * Returns a single file writer. Every call to openNewResource hands out
 * the same FileWriterResource instance created for the configured file.
 */
public class FileWriterResourceFactory extends ResourceFactory<FileWriterResource> {

	private FileWriterResource fileWriterResource;
	
	
	/**
	 * The file is opened at construction. An IOException becomes an unchecked RuntimeException.
	 */
	public FileWriterResourceFactory(String absolutePath)  {
		try {
			fileWriterResource = new FileWriterResource(absolutePath);
		} catch (IOException ioe) {
			throw new RuntimeException("Unable to open file " + absolutePath + ".", ioe);
		}
	}


	public FileWriterResource openNewResource() {
		return fileWriterResource;
	}


	public void close() {
		fileWriterResource.close();
	}
	
	public String toString() {
		String s = fileWriterResource.getAbsolutePath();
		if (s == null) {
			s = "";
		}
		// Keeps only the last path segment with its leading separator, e.g. "/var/log/a.txt" gives
		// "file=/a.txt".
		int i = s.lastIndexOf(File.separatorChar);
		if (i != -1) {
			s = s.substring(i);
		}
		return "file=" + s;
	}
	
}
