/*
 * Loads a user entity's module definitions and per-module property files from the entity's
 * "module" subdirectory during migration. readAllModules parses module/module.xml into a map of
 * String to GlobalModuleData. readModuleProperties then resolves and reads the XML properties file
 * for one of those modules, and creates and saves an empty file when it is absent. Each problem
 * found is appended as an HTML paragraph to the static moduleDataFileReaderReport, which all
 * instances share and which is never reset here, so its text builds up across readers.
 */
package com.velnonex.ibis.server.migration;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISModuleXMLReader;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class ModuleDataFileReader {
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	public static StringBuilder moduleDataFileReaderReport = new StringBuilder();

	private final IBISUserEntity userEntity;
	private final File userEntityDir;
	private final File moduleDir;
	
	public ModuleDataFileReader(IBISUserEntity userEntity, File userEntityDir) {
		super();
		this.userEntity = userEntity;
		this.userEntityDir = userEntityDir;
		// Resolved once here whether or not it exists; every lookup below is relative to this
		// directory.
		moduleDir = new File(userEntityDir, "module");
	}

	/**
	 * A missing directory or a missing module.xml is not an error to the caller: both are logged
	 * and reported, and an empty map is returned. Only a failure while opening or parsing
	 * module.xml throws: an IOException or a VelnonexException from the parser is reported and
	 * then rethrown wrapped in a new VelnonexException.
	 */
	public Map<String, GlobalModuleData> readAllModules() throws VelnonexException {
		String userEntityName = this.userEntity.getUserName(); 

		if (!moduleDir.exists()) {
			moduleDataFileReaderReport.append("<p> Missing module directory for user directory = " + userEntityDir.getAbsolutePath() + "</p>");
			Tracer.error("Missing module directory below user directory=" + userEntityDir.getAbsolutePath());
			return Collections.emptyMap();
		}

		File moduleXmlFile = new File(moduleDir, "module.xml");
		if (!moduleXmlFile.exists()) {
			moduleDataFileReaderReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Missing module XML file in directory =" + moduleDir.getAbsolutePath()+"</p>");
			Tracer.error("Missing module XML file in directory=" + moduleDir.getAbsolutePath());
			return Collections.emptyMap();
		}

		Tracer.debugf("Reading modules from user's module directory=%s", moduleDir.getAbsolutePath());
		IBISModuleXMLReader ibisModuleXMLReader = new IBISModuleXMLReader(userEntityName);
		try {
			// try to load global modules for this entity
			try ( FileInputStream fis = new FileInputStream(moduleXmlFile) ) { 
				return ibisModuleXMLReader.parseModulesXMLWithNamesInputStream(fis); 
			}
		} catch (IOException | VelnonexException e) {
			moduleDataFileReaderReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Error while reading module data" + e.getMessage() + "</p>");
			throw new VelnonexException("Error while reading module data", e);
		}
	}

	public IBISPropertyHandler readModuleProperties(GlobalModuleData mData, boolean useModuleNameDirectory)
			throws FileNotFoundException {
		ModuleName moduleName = mData.getModuleNameObject();

		// Report Generator modules always use a subdirectory named after the lowercase module
		// name; other modules use it only when useModuleNameDirectory is true.
		File moduleNameDirectory = null;
		if (useModuleNameDirectory || isReport(mData))
			moduleNameDirectory = new File(moduleDir, moduleName.getNameLowerCase());

		// With no name directory, module sales resolves to module/sales.xml. With the name
		// directory, a normal module resolves to module/sales/sales.xml, and a report resolves to
		// module/sales.xml.
		File mNameVarsFile = getModulePropertiesFile(mData, moduleName.getName(), moduleNameDirectory != null ? moduleNameDirectory : moduleDir);
		if (mNameVarsFile.exists()) {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(mNameVarsFile);
				ph.read(fis);
			} finally {
				IBISPluginStreamUtils.close(fis);
			}
			return ph;
		} else {
			moduleDataFileReaderReport.append("<p><b><font color=#F09809>WARNING: </font></b>Missing properties file for module " + moduleName.getName() + " located at"+ mNameVarsFile.getAbsolutePath()+"</p>");
			Tracer.warn("Missing properties file for module " + moduleName.getName() + " located at "
					+ mNameVarsFile.getAbsolutePath());
			// A missing file is not fatal: an empty handler bound to the missing path is saved, so
			// the file exists from then on.
			return createDefaultPropertiesFile(mNameVarsFile);
		}

	}

	public IBISPropertyHandler readModuleProperties(GlobalModuleData mData) throws FileNotFoundException {
		return readModuleProperties(mData, false);
	}

	/**
	 * For a report the given directory itself gets ".xml" appended, giving a file beside that
	 * directory rather than inside it; otherwise the lowercased module name plus ".xml" is looked
	 * up inside the directory.
	 */
	private File getModulePropertiesFile(GlobalModuleData mData, String moduleName, File moduleDir) {
		File mNameVarsFile;
		if (isReport(mData)) {
			mNameVarsFile = new File(moduleDir + ".xml");
		} else {
			mNameVarsFile = new File(moduleDir, moduleName.toLowerCase() + ".xml");
		}
		return mNameVarsFile;
	}

	private boolean isReport(GlobalModuleData mData) {
		return mData.getPluginName().equals("Report Generator");
	}

	private IBISPropertyHandler createDefaultPropertiesFile(File missingPropertyFile) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setFile(missingPropertyFile);
		ph.save();
		return ph;
	}

}
