/*
 * Writes the bytes as module.xml in the given directory, keeping the previous content as
 * module.xml.bak.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;

public class IOModuleFile implements IOModule {

	static IBISTracer Tracer = IBISTracer.getTracer(IOModuleFile.class);
	
	public void saveModule(String moduleDir, byte[] bytes) {
		Tracer.debug("saveModule: moduleDir = " + moduleDir);
		IOFileUtils.writeBytesToFileWithBackup(new File(moduleDir, "module.xml"), bytes);
	}
}
