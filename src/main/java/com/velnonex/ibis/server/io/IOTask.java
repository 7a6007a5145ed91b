package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface IOTask {
	
	OutputStream openOutputStream(File file) throws IOException;

	OutputStream openOutputStream(String fileDirName)
	throws IOException;

	boolean deleteFile(File file) throws IOException;

	boolean deleteFile(String fileDirName) throws IOException;
	
	/**
	 * Removes the directory and its contents. Throws VelnonexException when removal is incomplete.
	 */
	void deleteDirectoryRecursive(String fileDirName) throws VelnonexException;
}
