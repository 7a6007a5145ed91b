/*
 * Runs on a cache node to install an uploaded jar and refresh a class loader there. It returns
 * early when the node has no data facade yet or its lib directories are not synchronized with the
 * cache. Otherwise it reads the whole jar through the ClassLoaderUpdate, writes it into that
 * update's lib directory and a webapp lib folder derived from it, then refreshes the class loader.
 * Any failure is rethrown as an IOException naming the node.
 */
package com.velnonex.ibis.server.datafacade.cache.configuration;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.cache.ConfigurationDataCacheFacade;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UpdateClassLoaderCallable implements CacheCallable<Void> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(UpdateClassLoaderCallable.class);

	private static final long serialVersionUID = 1L;

	private final String fileName;

	/**
	 * Kept as a field so its lookups run on the node executing call; it decides both the upload
	 * source and the target directory.
	 */
	private final ClassLoaderUpdate clu;

	public UpdateClassLoaderCallable(final String fileName, final ClassLoaderUpdate clu) {
		this.fileName = fileName;
		this.clu = clu;
	}

	@Override
	public Void call(final CacheManager cm) throws Exception {
		try {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Running update classloader callable on node=" + cm.getNodeName());
			}
			ServerComponentRegistry serverComponentRegistry = ServerComponentRegistry.getInstance();
			DataFacade dataFacade = serverComponentRegistry.getDataFacade();
			if (dataFacade == null) {
				return null;
			}
			// The cast relies on the cache-backed configuration facade; a failed cast is wrapped
			// at the catch below like any other error.
			ConfigurationDataCacheFacade cdf = (ConfigurationDataCacheFacade) dataFacade.getConfigurationDataFacade();
			// only update the classloader if the lib directories are
			// synchronized with the cache
			if (!cdf.isExternalLibDirectorySynchronized()) {
				return null;
			}

			InputStream is = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is = this.clu.getUploadedFile(this.fileName);
			// The whole jar is buffered in memory so the same bytes can be written to both
			// destinations.
			IBISPluginStreamUtils.readStream(is, baos);
			final byte[] fileContent = baos.toByteArray();

			String libDirPath = this.clu.getLibDirPath();

			// write lib file to the lib folder
			String filePath = libDirPath + File.separator + this.fileName;
			// The file name is checked before any write, so a name such as "../x.jar" leaving the
			// lib directory aborts the update.
			checkInsideDirectory(libDirPath, this.fileName);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("jar-file path=" + filePath + ", byte-array size=" + fileContent.length);
			}
			IBISFileHandler.writeBytesToFile(filePath, fileContent);

			// also write the jar to the webapp lib folder
			String webappLibPath = null;
			// Same derivation as in LibDirectorySynchronizer, but based on the update's own lib
			// path rather than always the main class path.
			if (libDirPath.indexOf("bin") > -1) {
				webappLibPath = libDirPath.substring(0, libDirPath.indexOf("bin")) + "webapps" + File.separator + "ibis" + File.separator + "WEB-INF"
						+ File.separator + "lib" + File.separator;
			} else if (libDirPath.indexOf("server") > -1) {
				webappLibPath = libDirPath.substring(0, libDirPath.indexOf("server")) + "server" + File.separator + "process_engine" + File.separator
						+ "webapps" + File.separator + "ibis" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
			}

			if (webappLibPath != null) {
				checkInsideDirectory(webappLibPath, this.fileName);
				IBISFileHandler.writeBytesToFile(webappLibPath + File.separator + this.fileName, fileContent);
			}

			// The refresh comes after both writes, so the new loader can pick up the jar.
			this.clu.updateClassLoader();
			return null;
		} catch (Exception ex) {
			// The node name is used as the message so a caller collecting results from several
			// nodes can tell which one failed.
			throw new IOException(cm.getNodeName().getName(), ex);
		}
	}

	private static void checkInsideDirectory(String dirPath, String name) throws IOException {
		// Both sides are made canonical before the prefix test, so ".." and links in either path
		// are resolved first.
		File dir = new File(dirPath).getCanonicalFile();
		File file = new File(dir, name).getCanonicalFile();
		String base = dir.getPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!file.getPath().startsWith(base)) {
			throw new IOException("Invalid jar file name " + name);
		}
	}
}
