/*
 * Signals refused access, carrying either the path or the causing throwable.
 */
package com.velnonex.ibis.plugins.vfs.api;

public class VFSAccessDeniedException extends VFSException {
	
	public VFSAccessDeniedException(String path) {
		super("Access denied. " + path);
	}
	public VFSAccessDeniedException(Throwable t) {
		super(t);
	}

}
