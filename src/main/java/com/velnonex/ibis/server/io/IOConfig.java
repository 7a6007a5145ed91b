/*
 * Declares how the server saves its property-based configuration to a named file, and how it opens
 * output streams to files and deletes them, each given a File or a path string.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface IOConfig {
	
	void saveIbisConfig(IBISPropertyHandler phIBISConfig, String fileName);
		
	OutputStream openOutputStream(File file) throws IOException;

	OutputStream openOutputStream(String fileDirName)
	throws IOException;

	boolean deleteFile(File file) throws IOException;

	boolean deleteFile(String fileDirName) throws IOException;
}
