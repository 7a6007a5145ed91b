package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File operations on user data. Unlike IOWorkflow, deleteFile returns nothing, so success can only
 * be reported through an exception. renameFile never throws for a failed rename; callers must
 * check the returned flag. Paths are full names, not relative to any base directory.
 */
public interface IOUser {

	/**
	 * opens an output stream to a File.
	 * @param aFile the File.
	 * @return the OutputStream.
	 * @throws IOException Error
	 */
	public OutputStream openOutputStream(File aFile) throws IOException;
	
	/**
	 * opens an output stream to a File.
	 * @param fileDirName String File path
	 * @return the OutputStream.
	 * @throws IOException Error
	 * @throws NullPointerException if fileDirName is null
	 */
	public OutputStream openOutputStream(String fileDirName) throws IOException;
	
	/**
	 * 
	 * @param aFile File
	 * @throws IOException IOException
	 */
	void deleteFile(File aFile) throws IOException;
	
	/**
	 * 
	 * @param fileDirName Full-qualified dir or file name.
	 * @throws IOException IOException
	 */
	void deleteFile(String fileDirName) throws IOException;
	
	/**
	 * 
	 * @param fileDirName Full-qualified dir or file name.
	 * @throws VelnonexException VelnonexException
	 */
	public void deleteDirectoryRecursive(String fileDirName) throws VelnonexException;
	
	/**
	 * (Re-)names a file to a new name.
	 * @param fileDirName Full-qualified dir or file name.
	 * @param newFileDirName Full-qualified dir or file name  for the new name.
	 * @return <code>true</code> if and only if the renaming succeeded;
     *          <code>false</code> otherwise
	 */
	boolean renameFile(String fileDirName, String newFileDirName);

}
