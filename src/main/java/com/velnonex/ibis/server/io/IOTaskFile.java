/*
 * Implements IOTask by delegating every operation to static IOFactory helpers, with each
 * path-string overload wrapping its path in a File.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class IOTaskFile implements IOTask {
	static IBISTracer Tracer = IBISTracer.getTracer(IOTaskFile.class);

	@Override
	public OutputStream openOutputStream(File file) throws IOException {
	    return IOFactory.openFileOutputStream(file);
	}

	@Override
	public OutputStream openOutputStream(String fileDirName) throws IOException {
	    return openOutputStream(new File(fileDirName));
	}

	@Override
	public boolean deleteFile(File file) throws IOException {
		return IOFactory.deleteFile(file);
	}

	@Override
	public boolean deleteFile(String fileDirName) throws IOException {
		return deleteFile(new File(fileDirName));
	}
	
	@Override
	public void deleteDirectoryRecursive(String fileDirName) throws VelnonexException {
		IOFactory.deleteDirectoryRecursive(fileDirName);
	}
}
