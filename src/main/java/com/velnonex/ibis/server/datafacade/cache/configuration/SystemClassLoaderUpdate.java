/*
 * Directs a class loader update at system jars: uploads are read through the configuration
 * facade's lib system stream, the target is the system class path directory, and the system class
 * loader is refreshed. Having no fields, it carries nothing when serialized.
 */
package com.velnonex.ibis.server.datafacade.cache.configuration;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class SystemClassLoaderUpdate implements ClassLoaderUpdate, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public InputStream getUploadedFile(String fileName) throws IOException {
		ConfigurationDataFacade cdf = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
		return cdf.getLibSystemJarInputStream(fileName);
	}

	@Override
	public void updateClassLoader() {
		ServerComponentRegistry.getInstance().getClassPathManager().updateSystemClassLoader();
	}

	@Override
	public String getLibDirPath() {
		return ServerComponentRegistry.getInstance().getClassPathManager().getSystemClassPathPath();
	}

}
