/*
 * Directs a class loader update at plugin jars: uploads are read through the configuration
 * facade's lib ext stream, the target path is the main class path, and the plugin class loader is
 * refreshed. It holds no state and looks up the registry on each call.
 */
package com.velnonex.ibis.server.datafacade.cache.configuration;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class PluginClassLoaderUpdate implements ClassLoaderUpdate, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void updateClassLoader() {
		// Called by UpdateClassLoaderCallable only after the jar has been written, so the
		// refreshed loader can see it.
		ServerComponentRegistry.getInstance().getClassPathManager().updatePluginClassLoader();

	}

	@Override
	public InputStream getUploadedFile(String fileName) throws IOException {
		ConfigurationDataFacade cdf = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
		return cdf.getLibExtJarInputStream(fileName);
	}

	@Override
	public String getLibDirPath() {
		return ServerComponentRegistry.getInstance().getClassPathManager().getMainPath();
	}

}
