/*
 * Signals a missing file, carrying either the path or the causing throwable.
 */
package com.velnonex.ibis.plugins.vfs.api;

public class VFSFileNotFoundException extends VFSException {
	
	public VFSFileNotFoundException(String path) {
		super("File not found. " + path);
	}
	public VFSFileNotFoundException(Throwable t) {
		super(t);
	}

}
