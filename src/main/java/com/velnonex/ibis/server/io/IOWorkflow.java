package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File operations on workflow data. Compared with IOUser, deleteFile returns a success flag, a
 * recursive directory copy is added, and renameFile also accepts File objects. Copy and recursive
 * delete report failure as VelnonexException; the other operations use IOException or a false
 * return. Paths are full names.
 */
public interface IOWorkflow {
	
	/**
	 * 
	 * @param workflowDir String
	 * @param aData byte[]
	 */
	public void saveWorkflow(String workflowDir, byte[] aData);
	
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
	 * @return boolean
	 * @throws IOException IOException
	 */
	boolean deleteFile(File aFile) throws IOException;
	
	/**
	 * 
	 * @param fileDirName Full-qualified dir or file name.
	 * @return boolean
	 * @throws IOException IOException
	 */
	boolean deleteFile(String fileDirName) throws IOException;
	
	/**
	 * 
	 * @param fileDirName Full-qualified dir or file name.
	 * @throws VelnonexException VelnonexException
	 */
	public void deleteDirectoryRecursive(String fileDirName) throws VelnonexException;
	
	/**
	 * Copies a directory recursively from source to target.
	 * @param sourceDirName Full-qualified dir  name.
	 * @param targetDirName Full-qualified dir  name for the new location.
	 * @throws VelnonexException VelnonexException
 	 */
	void copyDirectoryRecursive(String sourceDirName, String targetDirName) throws VelnonexException;

	/**
	 * (Re-)names a file to a new name.
	 * @param fileDirName Full-qualified dir or file name.
	 * @param newFileDirName Full-qualified dir or file name  for the new name.
	 * @return <code>true</code> if and only if the renaming succeeded;
     *          <code>false</code> otherwise
	 */
	boolean renameFile(String fileDirName, String newFileDirName);

	
	/**
	 * (Re-)names a file to a new name.
	 * @param src the file or directory to be moved
	 * @param dest the new pathname of the newly named file
	 * @return <code>true</code> if and only if the renaming succeeded;
     *          <code>false</code> otherwise
     */
	boolean renameFile(File src, File dest);
}
