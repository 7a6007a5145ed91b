/*
 * Opens plain file output streams through IOFactory, turning a path string into a File first; no
 * parent directories are created.
 */
package com.velnonex.ibis.server.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class IOSyncFile implements IOSync {
	@Override
	public OutputStream openOutputStream(File file) throws IOException {
		return IOFactory.openFileOutputStream(file);
	}
	
	@Override
	public OutputStream openOutputStream(String path) throws IOException {
		return openOutputStream(new File(path));
	}
}
