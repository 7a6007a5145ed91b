package com.velnonex.ibis.server.datafacade.cache.configuration;

import java.io.IOException;
import java.io.InputStream;

/**
 * Per-node strategy for either the system or the plugin libraries. The implementations are
 * Serializable so they can be sent inside UpdateClassLoaderCallable.
 */
interface ClassLoaderUpdate {
	/**
	 * Updates the corresponding classloader on the current
	 * node.
	 */
	void updateClassLoader();

	/**
	 * Gets the content of the uploaded file with the given name.
	 *
	 * @param fileName
	 *            The name of the uploaded file
	 * @return The input stream of the uploaded file
	 * @throws IOException
	 */
	InputStream getUploadedFile(String fileName) throws IOException;

	/**
	 * Gets the corresponding LIB directory path.
	 *
	 * @return The LIB directory path
	 */
	String getLibDirPath();
}
