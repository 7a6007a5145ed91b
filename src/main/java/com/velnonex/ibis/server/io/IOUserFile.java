/*
 * Implements the IOUser file operations by passing each call to static IOFactory methods. The
 * String-path overloads wrap the name in a File and forward to the File overload, so both entry
 * points share one path. renameFile builds both File objects itself and logs the two names at
 * debug level first.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class IOUserFile implements IOUser {

	static IBISTracer Tracer = IBISTracer.getTracer(IOUserFile.class);
	
	public OutputStream openOutputStream(File aFile) throws IOException {
		return IOFactory.openFileOutputStream(aFile);
	}
	
	public OutputStream openOutputStream(String fileDirName) throws IOException {
		// A null name throws NullPointerException from the File constructor, as the interface
		// documents.
		return openOutputStream(new File(fileDirName));
	}


	public void deleteFile(File aFile) throws IOException {
		IOFactory.deleteFile(aFile);
		
	}
	
	public void deleteFile(String fileDirName) throws IOException {
		deleteFile(new File(fileDirName));
	}
	/**
	 * 
	 * @param fileDirName Full-qualified dir name.
	 * @throws VelnonexException VelnonexException
	 */
	public void deleteDirectoryRecursive(String fileDirName) throws VelnonexException {
		IOFactory.deleteDirectoryRecursive(fileDirName);
	}
	
	public boolean renameFile(String fileDirName, String newFileDirName) {
		if(Tracer.isDebugEnabled()) Tracer.debug(
				"renameFile(fileDirName=" + fileDirName +
				", newFileDirName = " + newFileDirName +
				")");	
		return IOFactory.renameFile(new File(fileDirName), new File(newFileDirName));
	}

}
