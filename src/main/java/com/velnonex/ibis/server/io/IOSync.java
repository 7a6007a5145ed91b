/*
 * Declares opening an output stream to a file, given either a File or a path string.
 */
package com.velnonex.ibis.server.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface IOSync {
	public OutputStream openOutputStream(File file) throws IOException;
	public OutputStream openOutputStream(String path) throws IOException;
}
