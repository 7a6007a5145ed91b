/*
 * Rebuilds the "system" and "ext" subdirectories of a lib directory from two binary stores, using
 * the system store for "system" and the ext store for "ext". For each subdirectory it first
 * deletes the entries accepted by FileOnlyFilter, then writes one file per stored binary path.
 * Each written file is also copied into a webapp WEB-INF/lib folder worked out once in the
 * constructor from the main class path, but only when no file of that name is there yet. A name
 * that would resolve outside its target subdirectory stops the run with an IOException.
 */
package com.velnonex.ibis.server.datafacade.cache.configuration;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.filefilter.FileOnlyFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LibDirectorySynchronizer {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LibDirectorySynchronizer.class);

	private final File libDirectory;
	private final BinaryStore libSysBinaryStore;
	private final BinaryStore libExtBinaryStore;
	/**
	 * Stays null when the main class path contains neither "bin" nor "server"; applyNewLibs checks
	 * it before copying to the webapp folder.
	 */
	private String webappLibPath;

	public LibDirectorySynchronizer(final File libDirectory, final BinaryStore libSysBinaryStore, final BinaryStore libExtBinaryStore) {
		if (libDirectory == null) {
			throw new NullPointerException("libdirectory");
		}
		if (libSysBinaryStore == null) {
			throw new NullPointerException("libSysBinaryStore");
		}
		if (libExtBinaryStore == null) {
			throw new NullPointerException("libExtBinaryStore");
		}
		if (!libDirectory.isDirectory()) {
			throw new IllegalArgumentException("Library directory does not exist.");
		}
		this.libDirectory = libDirectory;
		this.libSysBinaryStore = libSysBinaryStore;
		this.libExtBinaryStore = libExtBinaryStore;

		// derive the webapp lib folder from the main class path
		String libDirPath = ServerComponentRegistry.getInstance().getClassPathManager().getMainPath();
		// The first "bin" is checked before "server", and the cut is made at its first occurrence,
		// e.g. "/opt/app/bin/lib" gives "/opt/app/webapps/ibis/WEB-INF/lib/".
		if (libDirPath.indexOf("bin") > -1) {
			webappLibPath = libDirPath.substring(0, libDirPath.indexOf("bin")) + "webapps" + File.separator + "ibis" + File.separator + "WEB-INF"
					+ File.separator + "lib" + File.separator;
		} else if (libDirPath.indexOf("server") > -1) {
			// For example "/opt/app/server/lib" becomes
			// "/opt/app/server/process_engine/webapps/ibis/WEB-INF/lib/".
			webappLibPath = libDirPath.substring(0, libDirPath.indexOf("server")) + "server" + File.separator + "process_engine" + File.separator
					+ "webapps" + File.separator + "ibis" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
		}
	}

	public void synchronize() throws IOException {
		Tracer.debug("Synchronize lib directory with cache content.");
		synchronize(new File(this.libDirectory, "system"), this.libSysBinaryStore);
		synchronize(new File(this.libDirectory, "ext"), this.libExtBinaryStore);
	}

	private void synchronize(File directory, BinaryStore libBinaryStore) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Synchronize " + directory.getAbsolutePath());
		}
		// mkdir creates a single level, which is enough because the constructor already required
		// the parent lib directory to exist.
		if (!directory.isDirectory() && !directory.mkdir()) {
			throw new IOException("Unable to create directory " + directory.getAbsolutePath());
		}
		// Deleting before writing means files no longer held in the store do not survive a
		// synchronization.
		removeOldLibs(directory);
		applyNewLibs(directory, libBinaryStore);
	}

	private void removeOldLibs(File directory) throws IOException {
		final File[] files = directory.listFiles(FileOnlyFilter.FILTER);
		// listFiles yields null when the directory cannot be read, in which case nothing is
		// deleted.
		if (files != null) {
			for (File file : files) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Delete file " + file.getAbsolutePath());
				}
				// The first failed delete aborts the whole run, leaving the directory partly
				// cleared and no new libraries written.
				if (!file.delete()) {
					throw new IOException("Unable to delete file " + file.getAbsolutePath());
				}
			}
		}
	}

	private void applyNewLibs(File directory, BinaryStore libBinaryStore) throws IOException {
		for (BinaryPath binaryPath : libBinaryStore.getBinaryPaths()) {
			// A binary path may contain separators or "..", so the resolved file is checked before
			// anything is opened for writing.
			File file = new File(directory, binaryPath.getStringPath());
			checkInsideDirectory(directory, file);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Write file " + file.getAbsolutePath());
			}
			FileOutputStream fileOutputStream = null;
			FileOutputStream libFileOutputStream = null;

			try {
				fileOutputStream = new FileOutputStream(file);
				IBISPluginStreamUtils.readStream(libBinaryStore.getInputStream(binaryPath), fileOutputStream);

				// write lib file to the webapp folder
				if (StringUtil.isSet(webappLibPath)) {
					File libFile = new File(webappLibPath + file.getName());

					// only copy file to the webapp folder if the file does not exist,
					// so existing jar files in the webapp folder are not overwritten
					if (!libFile.exists()) {
						libFileOutputStream = new FileOutputStream(libFile);
						// The binary is read from the store a second time instead of being copied
						// from the file just written.
						IBISPluginStreamUtils.readStream(libBinaryStore.getInputStream(binaryPath), libFileOutputStream);
					}
				}
			} finally {
				IBISPluginStreamUtils.close(fileOutputStream);
				IBISPluginStreamUtils.close(libFileOutputStream);
			}

		}
	}

	private static void checkInsideDirectory(File directory, File file) throws IOException {
		// Canonical paths resolve ".." and links, e.g. directory "/lib/ext" with name "../x.jar"
		// gives "/lib/x.jar", which lacks the prefix "/lib/ext/" and is rejected.
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			// The trailing separator keeps a sibling such as "/lib/ext2/x.jar" from matching the
			// prefix "/lib/ext".
			base += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid library file name " + file.getPath());
		}
	}

}
