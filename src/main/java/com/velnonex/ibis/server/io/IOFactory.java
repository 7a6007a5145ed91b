/*
 * Static entry point that returns a new file-backed instance for each IO interface and offers
 * shared helpers for opening, copying, deleting and renaming files. createIOId caches one IOId per
 * identifier string in a shared table under the class lock, so callers passing the same identifier
 * share one object and its loaded state. The directory-deletion helpers handle a failed file
 * delete with a 500 ms pause, one IBISUtilsHandler.freeMemory call per directory level, and a
 * second attempt. Renames go through IOFileUtils.rename, which falls back to copying.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class IOFactory {

	final static IBISTracer Tracer = IBISTracer.getTracer(IOFactory.class);

	/**
	 * Entries are only ever added. Keys are the identifier strings exactly as given, so
	 * "ids/a.xml" and "./ids/a.xml" get separate objects for the same file.
	 */
	static Hashtable<String, IOId> ioIdObjects = new Hashtable<String, IOId>();
	
	
	public static IOModule createIoModule() {
		return new IOModuleFile();
	}
	
	/**
	 * Truncates an existing file and creates no parent directories.
	 */
	public static OutputStream openFileOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}

	/**
	 * Reports failure through the return value instead of throwing.
	 */
	public static boolean deleteFile(File file) {
		return file.delete();
	}
	
	public static IOWorkflow createIoWorkflow() {
		return new IOWorkflowFile();
	}
	
	
	public static IOConfig createIoConfig() {
		return new IOConfigFile();
	}
	
	
	public static IOVersionHistory createIoVersionHistory() {
		return new IOVersionHistoryFile();
	}

	
	public static IOSync createIoSync() {
		return new IOSyncFile();
	}

	
	/**
	 * idTagName applies only when the entry is first created: a later call with the same
	 * identifier and a different tag gets the cached object with the first tag.
	 */
	public static IOId createIOId(String identifier, String idTagName) {
		//reuse IOID Objects
		synchronized (IOFactory.class) {
			if (ioIdObjects.containsKey(identifier)) {
				return ioIdObjects.get(identifier);
			}
			
			Tracer.debug("create ne IOId for " + identifier);
			IOId ioId = new IOIdFile(new File(identifier), idTagName);
			ioIdObjects.put(identifier, ioId);
			return ioId;
		}
	}
	
	public static IOExecution createIoExecution() {
		return new IOExecutionFile();
	}

	public static IOTask createIoTask() {
		return new IOTaskFile();
	}
	
	public static IOUser createIoUser() {
		return new IOUserFile();
	}
	
	
	public static void copyDirectoryRecursively(String src, String dest) throws IOException {
		copyDirectoryRecursively(new File(src), new File(dest));
	}
	
	
	/**
	 * Creates dest if needed, copies regular files into it and recurses into everything else. If
	 * src is not a directory or cannot be listed, listFiles returns null and only dest is created.
	 * Files that already exist in dest are overwritten.
	 */
	public static void copyDirectoryRecursively(File src, File dest) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("copyDirectoryRecursively: src = " + src + ", dest = " + dest);
		}
		if (!dest.exists()) {
			dest.mkdirs();
		}
		File[] list = src.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (f.isFile()) {
					FileInputStream in = null;
					OutputStream out = null;
					try {
						in = FileUtils.openInputStream(f);
						out = IOFactory.openFileOutputStream(new File(dest, f.getName()));
						IOUtils.copy(in, out);
					} finally {
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
					}
				} else {
					// Anything that is not a regular file is treated as a directory and recursed
					// into.
					IOFactory.copyDirectoryRecursively(f, new File(dest, f.getName()));
				}
			}
		}
	}
	
	
	/**
	 * A failure in a subdirectory throws out of the recursive call at once, so the remaining
	 * entries at this level are not processed. Files whose second attempt still fails are
	 * collected in pathVct and tried a third time after the loop, before the directory itself is
	 * removed.
	 */
	public static void deleteDirectoryRecursive(String fileDirName) throws VelnonexException {
		List<String> pathVct = new LinkedList<String>();
		String dirName = fileDirName;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteDirectoryRecursive ---> dirName=" + dirName);
		}
		File dir = new File(dirName);
		String[] dirEntries = dir.list();
		boolean tmpDeleteFlag = true;
		// Limits freeMemory to at most one call per directory level; each recursive call has its
		// own flag.
		boolean callGC = false;
		if (dirEntries != null) {
			for (String dirEntry : dirEntries) {
				File tmpFile = new File(dirName, dirEntry);
				if (tmpFile.isDirectory()) {
					deleteDirectoryRecursive(dirName + File.separator + dirEntry);
				} else {
					tmpDeleteFlag = deleteFile(tmpFile);
					if (!tmpDeleteFlag) {
						try {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("waitALittleBit -> sleep 500 milliseconds");
							}
							// Nothing ever notifies this fresh local object, so the wait is simply
							// a pause of about 500 ms.
							Object dummy = new Object();
							synchronized (dummy) {
								dummy.wait(500);
							}
						} catch (Exception ex) {
							Tracer.error("Exception wait ignored ", ex);
						}

						if (!callGC) {
							IBISUtilsHandler.freeMemory(0);
							callGC = true;
						}

						tmpDeleteFlag = tmpFile.delete();

						if (!tmpDeleteFlag) {
							pathVct.add(tmpFile.getAbsolutePath());
						}
					}

					if (Tracer.isDebugEnabled()) {
						Tracer.debug("delete File=" + dirEntry + " --- result=" + tmpDeleteFlag);
					}
				}
			}
		}

		// now we delete the remaining file entries which have an error during deletion
		for (String path : pathVct) {
			boolean b = new File(path).delete();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("deleteDirectoryRecursive: result = " + b + ", path = " + path);
			}
		}

		boolean deleteFlag = dir.delete();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Delete Dir=" + dirName + " --- result=" + deleteFlag);
		}
		// Throws with the message key and the directory name when the final checks report a
		// failure.
		if ((!deleteFlag) || (!tmpDeleteFlag)) {
			throw new VelnonexException("DeleteOfDirectoryNotOk", dirName);
		}
	}
	
	
	/**
	 * Unlike the path-string variant, a file that cannot be deleted does not throw. The
	 * VelnonexException comes only when a directory is still there at the end, which also happens
	 * when a file inside it survived.
	 */
	public static void deleteDirectoryRecursive(File dir) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteDirectoryRecursive: dir = " + dir);
		}
		File[] list = dir.listFiles();
		if (list != null) {
			// Starts true and turns false once deleteFileForce has run freeMemory, so that runs at
			// most once per directory level.
			boolean callGC = true;
			for (int i = 0; i < list.length; i++) {
				File file = list[i];
				if (file.isDirectory()) {
					deleteDirectoryRecursive(file);
				} else {
					callGC = deleteFileForce(file, callGC);
				}
			}
		}
		
		boolean deleteFlag = dir.delete();
		if (deleteFlag) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("deleteDirectoryRecursive: deleted OK, dir = " + dir);
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.error("deleteDirectoryRecursive: error, not deleted, dir = " + dir);
			}
			throw new VelnonexException("DeleteOfDirectoryNotOk", dir.getAbsolutePath());
		}
	}
	
	/**
	 * The return value is the GC flag to pass to the next call, not whether the file was deleted.
	 * For example, true in and a failed first delete give false out.
	 */
	public static boolean deleteFileForce(File file, boolean runGC) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteFileForce: file = " + file);
		}
		if (!deleteFile(file)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("deleteFileForce: deleteFile = false, waitALittleBit -> sleep 500 milliseconds");
			}
			try {
				// Nothing counts this fresh latch down, so await always waits the full 500 ms and
				// returns false, and the warning below is logged after every pause.
				boolean await = new CountDownLatch(1).await(500, TimeUnit.MILLISECONDS);
				if (!await) {
					Tracer.warn("deleteFileForce: Exception await ignored");
				}
			} catch (Exception ex) {	
				Tracer.error("deleteFileForce: Exception await ignored ", ex);
			}

			if (runGC) {
				IBISUtilsHandler.freeMemory(0);
				runGC = false;
			}
			if (!file.delete()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("deleteFileForce: file " + file + " deleted not OK");
				}
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteFileForce: file " + file + " deleted OK");
		}
		return runGC;
	}
	
	
	/**
	 * Adds debug logging around IOFileUtils.rename, including its copy-and-delete fallback.
	 */
	public static boolean renameFile(File src, File dest) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("renameFile: src = " + src + ", dest = " + dest);
		}
		return IOFileUtils.rename(src, dest);
	}
	
	
	/**
	 * Closes both streams even when the copy throws; errors on close are swallowed.
	 */
	public static void copyWithClose(InputStream in, OutputStream out) throws IOException {
		try {
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
	
}
