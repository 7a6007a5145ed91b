/*
 * Declares how to open output streams to files, delete files and rename them, each given a File or
 * a path string; a second opener's name says it skips directory creation.
 */
package com.velnonex.ibis.server.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface IOExecution {
	
	OutputStream openOutputStream(File file) throws IOException;

	OutputStream openOutputStreamWithoutMkdir(File file) throws IOException;

	OutputStream openOutputStream(String fileDirName)
	throws IOException;

	boolean deleteFile(File file) throws IOException;

	boolean deleteFile(String fileDirName) throws IOException;

	boolean renameFile(String fileDirName, String newFileDirName);

	boolean renameFile(File src, File dest);
}
