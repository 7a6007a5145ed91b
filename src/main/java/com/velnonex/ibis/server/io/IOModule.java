/*
 * Declares saving a module's raw bytes into a given module directory.
 */
package com.velnonex.ibis.server.io;

public interface IOModule {

	public void saveModule(String moduleDir, byte[] bytes);
}
