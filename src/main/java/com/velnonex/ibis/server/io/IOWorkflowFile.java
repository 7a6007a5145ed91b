package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File-system implementation of IOWorkflow. All file access goes through IOFactory or IOFileUtils.
 */
public class IOWorkflowFile implements IOWorkflow {

	static IBISTracer Tracer = IBISTracer.getTracer(IOWorkflowFile.class);
	
	public void saveWorkflow(String workflowDir, byte[] aData) {
		Tracer.debug("saveWorkflow: workflowDir = "+workflowDir);
		// workflowDir is the parent directory. The data always goes to the fixed file name
		// "workflow.xml" inside it.
		IOFileUtils.writeBytesToFileWithBackup(new File(workflowDir, "workflow.xml"), aData);
	}
	
	public OutputStream openOutputStream(File aFile) throws IOException {
		return IOFactory.openFileOutputStream(aFile);
	}
	
	public OutputStream openOutputStream(String fileDirName) throws IOException {
		return openOutputStream(new File(fileDirName));
	}


	public boolean deleteFile(File aFile) throws IOException {
		return IOFactory.deleteFile(aFile);
	}
	
	public boolean deleteFile(String fileDirName) throws IOException {
		// new File(null) throws NullPointerException before IOFactory is reached.
		return deleteFile(new File(fileDirName));
	}
	/**
	 * 
	 * @param fileDirName Full-qualified dir name.
	 * @throws VelnonexException VelnonexException
	 */
	public void deleteDirectoryRecursive(String fileDirName) throws VelnonexException {
		IOFactory.deleteDirectoryRecursive(fileDirName);
	}
	
	/**
	 * Copies a directory recursively from source to target.
	 * @param sourceDirName Full-qualified dir  name.
	 * @param targetDirName Full-qualified dir  name for the new location.
	 * @throws VelnonexException VelnonexException
	 */
	public void copyDirectoryRecursive(String sourceDirName, String targetDirName) throws VelnonexException {
		// An IOException from the copy is logged here and rethrown as VelnonexException "CopyNotOK"
		// with the cause attached. Callers only see the interface's exception type.
		try {
			IOFactory.copyDirectoryRecursively(sourceDirName, targetDirName);
		} catch (IOException ex) {
			Tracer.error("copyDirectoryRecursive:", ex);
			throw new VelnonexException("CopyNotOK", ex);
		}
	}

	public boolean renameFile(String fileDirName, String newFileDirName) {
		// The guard skips building the message string when debug tracing is off.
		if(Tracer.isDebugEnabled()) Tracer.debug(
				"renameFile(fileDirName=" + fileDirName +
				", newFileDirName = " + newFileDirName +
				")");
		// The String overload delegates to the File overload, so both entry points share one
		// rename path.
		return renameFile(new File(fileDirName), new File(newFileDirName));
	}

	public boolean renameFile(File src, File dest) {
		return IOFactory.renameFile(src, dest);
	}
	
}
