package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IOExecutionFile implements IOExecution {
	private static IBISTracer Tracer = IBISTracer.getTracer(IOExecutionFile.class);

	public OutputStream openOutputStream(File file) throws IOException {
	    // A bare file name has no parent, so getParentFile() is null and no directory is made. The mkdirs result is
	    // not checked, so a failure surfaces as FileNotFoundException below.
	    File parent = file.getParentFile();
	    if (parent != null) {
	        parent.mkdirs();
	    }
	    return new FileOutputStream(file);
	}

	public OutputStream openOutputStreamWithoutMkdir(File file) throws IOException {
	    return new FileOutputStream(file);
	}

	public OutputStream openOutputStream(String fileDirName) throws IOException {
	    return openOutputStream(new File(fileDirName));
	}

	public boolean deleteFile(File file) throws IOException {
		return file.delete();
	}

	public boolean deleteFile(String fileDirName) throws IOException {
		return deleteFile(new File(fileDirName));
	}

	public boolean renameFile(String fileDirName, String newFileDirName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("renameFile(fileDirName=" + fileDirName + ", newFileDirName = " + newFileDirName + ")"); 
		}
	    return renameFile(new File(fileDirName), new File(newFileDirName));
	}

	/**
	 * Falls back to copy and delete when a plain rename fails; see IOFileUtils.rename.
	 */
	public boolean renameFile(File src, File dest) {
		return IOFileUtils.rename(src, dest);
	}
}
