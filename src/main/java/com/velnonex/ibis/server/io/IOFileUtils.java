/*
 * File helpers for writing bytes with a backup, renaming with a copy fallback, creating
 * directories and removing directories. writeBytesToFileWithBackup moves any existing file to
 * ".bak", then makes up to ten write attempts with System.gc and a 10 ms sleep after each failure.
 * It moves the backup back only when every attempt fails, and reports no error to the caller
 * either way. Renames fall back to copy-and-delete when File.renameTo fails.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class IOFileUtils {

	static IBISTracer Tracer = IBISTracer.getTracer(IOFileUtils.class);
	
	/**
	 * After a successful write the ".bak" copy of the previous content stays on disk. When no file
	 * existed before, a total failure leaves nothing to restore.
	 */
	public static void writeBytesToFileWithBackup(File file, byte[] bytes) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeBytesToFileWithBackup: file " + file);
		}
		boolean renamed = false;
		File backupFile = null;
		if (file.exists()) {
			backupFile = new File(file.getParent(), file.getName() + ".bak");
			renamed = renameWithGC(file, backupFile);
		}
		// In the worst case: ten failed writes, ten GC requests and about 100 ms of sleeping.
		for (int i = 0; i < 10; i++) {
			try {
				write(file, bytes);
				return;
			} catch (IOException e) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("writeBytesToFileWithBackup: runGC", e);
				}
				System.gc();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					Tracer.error("writeBytesToFileWithBackup:", e1);
				}
			}
		}
		if (renamed) {
			renameWithGC(backupFile, file);
		}
	}


	/**
	 * Opens with truncation, so a failed attempt may leave a partial file, which the next attempt
	 * overwrites.
	 */
	private static void write(File file, byte[] bytes) throws IOException {
		OutputStream out = null;
		try {
			out = IOFactory.openFileOutputStream(file);
			out.write(bytes);
			out.flush();
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	
	/**
	 * Tries once, requests a GC, then tries once more. The new Exception is logged only to record
	 * the caller's stack.
	 */
	private static boolean renameWithGC(File from, File to) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("rename: from " + from + ", to " + to);
		}
		if (!rename(from, to)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("rename: runGC", new Exception());
			}
			System.gc();
			return rename(from, to);
		}
		return true;
	}
	
	
	/**
	 * Returns false when the source does not exist or the copy fallback throws. After a successful
	 * copy it returns true even if deleting a source file then fails, in which case the source is
	 * only logged and stays in place.
	 */
	public static boolean rename(File oldFile, File newFile) {
		if (oldFile.exists()) {
			boolean renamedFlag = oldFile.renameTo(newFile);
			// if renameTo fails, fall back to copy and delete
			if (!renamedFlag) {
				try {
					if (oldFile.isDirectory()) {
						FileUtils.copyDirectory(oldFile, newFile);
						FileUtils.deleteDirectory(oldFile);
					} else {
						FileUtils.copyFile(oldFile, newFile);
						boolean deleteFlag = oldFile.delete();
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("rename: deleteFlag = " + deleteFlag + " + for file = " + oldFile);
						}
					}
					renamedFlag = true;
				} catch (IOException ex) {
					Tracer.error("rename: ignore", ex);
				}
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("rename: " + renamedFlag + " = " + oldFile + " renamed to " + newFile);
			}
			return renamedFlag;
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("rename: !oldFile.exists() oldFile = " + oldFile);
			}
		}
		return false;
	}

	/**
	 * Creates any missing parents as well, then polls up to one second for the directory to
	 * appear.
	 */
	public static void mkdirsWithCheck(File directory) throws IOException {
		Files.createDirectories(directory.toPath());
		FileSystem.waitForFileExistsWithTimeout(directory);
	}

	/**
	 * The array must not be null. An exception from cleaning one directory stops the loop, while a
	 * failed delete is only logged.
	 */
	public static void cleanAndDeleteDirectories(File[] directoryList) throws IOException {
		for (int i = 0; i < directoryList.length; i++) {
			File directory = directoryList[i];
			FileUtils.cleanDirectory(directory);
			boolean delete = directory.delete();
			if (!delete) {
				Tracer.error("Unable to delete directory = " + directory);
			}
		}
	}

}
