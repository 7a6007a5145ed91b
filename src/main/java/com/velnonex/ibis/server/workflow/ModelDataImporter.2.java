package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.csv.core.CsvXmlPropertyConverter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.DiagramBlockedElementsWithSameNameInCacheDetector;
import com.velnonex.ibis.server.block.detector.ModuleBlockedElementsWithSameNameInCacheDetector;
import com.velnonex.ibis.server.block.notifier.AbstractForcedUnblockNotifier;
import com.velnonex.ibis.server.block.notifier.ServerDiagramForcedUnblockNotifier;
import com.velnonex.ibis.server.block.notifier.ServerModuleForcedUnblockNotifier;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

public class ModelDataImporter {

	/** tracer */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataImporter.class);

	/**
	 * @param importUserCheckTmp
	 * @param importUserOrUserGroupName
	 * @return true if one of the additional user groups of the user matches the given name (ignoring case)
	 */
	private boolean hasRightsForAdditionalUserGroup(IBISUserEntity importUserCheckTmp, String importUserOrUserGroupName) {
		boolean hasRightsForAddGroup = false;
		// A user without additional groups never matches.
		if (importUserCheckTmp.hasAdditionalUserGroups()) {
			Vector<String> addGroup = importUserCheckTmp.getAdditionalUserGroups();
			Iterator<String> addGroupIt = addGroup.iterator();
			while (addGroupIt.hasNext()) {
				String addGroupName = addGroupIt.next();
				// Group names match regardless of case, and the loop stops at the first match.
				if (addGroupName.equalsIgnoreCase(importUserOrUserGroupName)) {
					hasRightsForAddGroup = true;
					break;
				}
			}
		}
		return hasRightsForAddGroup;
	}

	/**
	 * Returns the modules to be imported whose names match modules that are in the checked out state in some other
	 * user's cache, each as "name (checkout user)".
	 * @param context
	 * @param importModuleTableRead
	 */
	private List<String> getBlockedModulesWithSameName(ModelChangeContext context, Hashtable<String, GlobalModuleData> importModuleTableRead) {
		ModuleBlockedElementsWithSameNameInCacheDetector moduleDetector =
				new ModuleBlockedElementsWithSameNameInCacheDetector(importModuleTableRead.values(), context);

		HashMap<ModuleName, String> checkoutUsersPerModule = moduleDetector.getCheckoutUsersPerElement();
		List<String> elementUserList = new ArrayList<String>();
		for (ModuleName elementName : checkoutUsersPerModule.keySet()) {
			// Each entry reads "name (checkout user)", with one entry per blocked element.
			elementUserList.add(elementName.getName() + " (" + checkoutUsersPerModule.get(elementName) + ")");
		}
		return elementUserList;
	}

	/**
	 * Returns the workflows to be imported whose names match workflows that are in the checked out state in some
	 * other user's cache, each as "name (checkout user)".
	 * @param context
	 * @param importWorkflowsAndGroupsContainer
	 */
	private List<String> getBlockedWorkflowsWithSameName(ModelChangeContext context,
			WorkflowsAndGroupsContainer importWorkflowsAndGroupsContainer) {
		DiagramBlockedElementsWithSameNameInCacheDetector diagramDetector =
				new DiagramBlockedElementsWithSameNameInCacheDetector(importWorkflowsAndGroupsContainer.getWorkflows(), context);

		HashMap<WorkflowName, String> checkoutUsersPerWorkflow = diagramDetector.getCheckoutUsersPerElement();
		List<String> elementUserList = new ArrayList<String>();
		for (WorkflowName elementName : checkoutUsersPerWorkflow.keySet()) {
			elementUserList.add(elementName.getName() + " (" + checkoutUsersPerWorkflow.get(elementName) + ")");
		}
		return elementUserList;
	}

	/**
	 * for old checkoutUsers of modules which are about to be overridden, there is a notification about forced
	 * unblocked received, because otherwise they won't know that their modules had been unblocked.
	 * @param context
	 * @param importedModules
	 */
	private void notifyOldCheckoutUsersAboutUnblockingTheirModules(ModelChangeContext context,
			Collection<GlobalModuleData> importedModules) {
		ModuleBlockedElementsWithSameNameInCacheDetector moduleDetector =
				new ModuleBlockedElementsWithSameNameInCacheDetector(importedModules, context);
		HashMap<ModuleName, String> checkoutUsersPerModule = moduleDetector.getCheckoutUsersPerElement();

		// Each affected checkout user gets one notification per module, naming the login user as
		// the one who forced the unblock.
		for (ModuleName moduleName : checkoutUsersPerModule.keySet()) {
			String checkoutUser = checkoutUsersPerModule.get(moduleName);

			AbstractForcedUnblockNotifier notifier =
					new ServerModuleForcedUnblockNotifier(context.getLoginUser(), moduleName);
			notifier.notifyUser(checkoutUser);
		}
	}

	/**
	 * for old checkoutUsers of workflows which are about to be overridden, there is a notification about forced
	 * unblocked received, because otherwise they won't know that their workflows had been unblocked.
	 * @param context
	 * @param importedWorkflows
	 */
	private void notifyOldCheckoutUsersAboutUnblockingTheirDiagrams(ModelChangeContext context,
			Collection<WorkflowData> importedWorkflows) {

		DiagramBlockedElementsWithSameNameInCacheDetector diagramDetector =
				new DiagramBlockedElementsWithSameNameInCacheDetector(importedWorkflows, context);
		HashMap<WorkflowName, String> checkoutUsersPerWorkflow = diagramDetector.getCheckoutUsersPerElement();

		// Each affected checkout user gets one notification per workflow, naming the login user as
		// the one who forced the unblock.
		for (WorkflowName workflowName : checkoutUsersPerWorkflow.keySet()) {
			String checkoutUser = checkoutUsersPerWorkflow.get(workflowName);

			AbstractForcedUnblockNotifier notifier =
					new ServerDiagramForcedUnblockNotifier(context.getLoginUser(), workflowName);
			notifier.notifyUser(checkoutUser);
		}
	}

	/**
	 *
	 * @param pluginGroup
	 * @return true if pluginGroup is either "CSV-XML Adapter" or "XML-CSV Adapter"; <code>false</code> otherwise.
	 */
	private boolean isCsvXmlAdapter(String pluginGroup) {
		// The comparison is exact and case-sensitive. A null plugin group throws
		// NullPointerException.
		boolean isCsvXmlAdapter = pluginGroup.equals("CSV-XML Adapter");
		boolean isXmlCsvAdapter = pluginGroup.equals("XML-CSV Adapter");
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("isCsvXmlAdapter(" + pluginGroup + "): csv-xml=" + isCsvXmlAdapter);
			Tracer.debug("isCsvXmlAdapter(" + pluginGroup + "): xml-csv=" + isXmlCsvAdapter);
		}
		return isCsvXmlAdapter || isXmlCsvAdapter;
	}

	/**
	 * renames the module name of the (up to) five configuration files
	 * from "old name+suffix" to "new name + suffix"
	 *
	 * @param newModuleNameLC New name for the module.
	 * @param oldModuleNameLC Old name for the module.
	 * @param moduleDir Location of the module.
	 * @throws IOException
	 */
	private void renameModuleConfigurationFiles(String newModuleNameLC, String oldModuleNameLC, String moduleDir) throws IOException {
		// A failing rename aborts the remaining ones, and earlier renames stay in place. Files
		// that do not exist are skipped without error.
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, ".xml");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, ".xsl");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, "@@@input.xsl");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, "@@@output.xsl");
		renameIfFileExists(moduleDir, oldModuleNameLC, newModuleNameLC, "@@@_static_message.file");
	}

	private void renameIfFileExists(String moduleDir, String oldModuleNameLC, String newModuleNameLC, String suffix)
			throws IOException {
		FileSystem fileSystem = FileSystems.getDefault();
		Path source = fileSystem.getPath(moduleDir, oldModuleNameLC + suffix);
		if (Files.isRegularFile(source)) {
			// Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException if the target
			// name is taken. resolveSibling keeps the renamed file in the same directory.
			Files.move(source, source.resolveSibling(newModuleNameLC + suffix));
		}
	}

	/**
	 * Check if a Workflow with given UID already exists on the server.
	 *
	 * @param workflowUId the UID for which to check.
	 * @return true, if Workflow exists on the server.
	 */
	private boolean existsWorkflowUIDOnServer(String workflowUId, String userOrUserGroupName) {
		// The full UID list for the user or group is loaded on every call. The match is exact
		// string equality.
		List<String> allWorkflowUIDs = getAllWorkflowUIDs(userOrUserGroupName);
		return allWorkflowUIDs.contains(workflowUId);
	}

	/**
	 * @return a list of all workflow UIDs for the given user or user group.
	 */
	private List<String> getAllWorkflowUIDs(String userOrUserGroupName) {
		Vector<WorkflowData> wfs = IBISController.getInstance().getWorkflowEngine().getWorkflowsForUserOrUserGroup(userOrUserGroupName);
		List<String> workflowUIDs = new ArrayList<>(wfs.size());
		for (WorkflowData wfData : wfs) {
			workflowUIDs.add(wfData.getWorkflowUId());
		}
		return workflowUIDs;
	}

	/**
	 * Check if a Module with given UID already exists on the server.
	 *
	 * @param moduleUUId the UID to check.
	 * @return true if module with given UID exists on server; false otherwise.
	 */
	private boolean existsModuleUIDOnServer(String moduleUUId, String userOrUserGroupName) {
		Set<GlobalModuleData> moduleIds = IBISController.getInstance().getWorkflowEngine().getModulesForUserOrUserGroup(userOrUserGroupName);
		// UIDs are collected into a set before the lookup, and the match is exact string equality.
		return moduleIds.stream().map(GlobalModuleData::getModuleUId).collect(Collectors.toSet()).contains(moduleUUId);
	}

	/**
	 * Update the links of the imported modules to the imported workflows
	 */
	private void updateWorkflowConnectorLinksForRenamedWorkflows(Hashtable<String, String> mapOfRenamedWorkflows,
			Hashtable<String, GlobalModuleData> importModuleTableRead) {

		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();

		// update the workflow name in the properties of each Workflow Connector module
		for (GlobalModuleData moduleData : importModuleTableRead.values()) {
			// Plugin names are compared exactly and case-sensitively, so a module with a null
			// plugin name throws here.
			if (moduleData.getPluginName().equals("Workflow Connector")) {
				IBISPropertyHandler moduleProperties = modelDataFacade.getModuleProperties(moduleData.getModuleNameObject());
				if (moduleProperties != null) {
					String oldWorkflowName = moduleProperties.getProperty("WorkflowName");
					// Only connectors pointing at a renamed workflow are changed, and only those
					// are written back through the facade. Others keep their stored properties
					// untouched.
					if (StringUtil.isSet(oldWorkflowName) && mapOfRenamedWorkflows.keySet().contains(oldWorkflowName)) {
						String newWorkflowName = mapOfRenamedWorkflows.get(oldWorkflowName);
						moduleProperties.setProperty("WorkflowName", newWorkflowName);
						modelDataFacade.setModuleProperties(moduleData.getModuleNameObject(), moduleProperties);
					}
				} else {
					Tracer.debug("Module properties are not set for module: " + moduleData.getModuleNameObject().getName());
				}
			}
		}
	}

	/**
	 * @param tmpModuleName
	 * @param importModuleTable
	 * @param importModuleTableGroup
	 * @param importModuleTableSuperGroup
	 * @return the module data from the first table that contains the module, or null
	 */
	private GlobalModuleData getModuleDataFromImportModuleTables(String tmpModuleName, Hashtable<String, GlobalModuleData> importModuleTable,
			Hashtable<String, GlobalModuleData> importModuleTableGroup, Hashtable<String, GlobalModuleData> importModuleTableSuperGroup) {

		// The lookup order is module table, then group table, then super-group table. The first
		// table holding the name wins, even if a later table also has it.
		GlobalModuleData tmpModuleData = importModuleTable.get(tmpModuleName);
		if (tmpModuleData == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("1-Module in importModuleTable not found ...");
			}

			tmpModuleData = importModuleTableGroup.get(tmpModuleName);
			if (tmpModuleData == null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("2-Module in importModuleTableGroup not found ...");
				}

				tmpModuleData = importModuleTableSuperGroup.get(tmpModuleName);
				if (tmpModuleData == null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("3-Module in importModuleTableSuperGroup not found ...");
					}
				}
			}
		}

		return tmpModuleData;
	}

	/** Returns the module name of a file name without the extension and without any part from the last "@@@" on. */
	private static String getModuleNameFromFileName(String modulePropertyName) {
		// The last dot marks the extension, so "a.b.xml" gives "a.b", and "mod@@@input.xsl" gives
		// "mod" after the "@@@" cut below. A name with no dot returns null.
		int indexTmpModuleName = modulePropertyName.lastIndexOf(".");
		String tmpModuleName = null;
		if (indexTmpModuleName != -1) {
			tmpModuleName = modulePropertyName.substring(0, indexTmpModuleName);

			// special handling for module names with @@@
			int indexTmpModuleName2 = tmpModuleName.lastIndexOf("@@@");
			if (indexTmpModuleName2 != -1) {
				tmpModuleName = tmpModuleName.substring(0, indexTmpModuleName2);
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found tmpModuleName=" + tmpModuleName);
			}
		}
		return tmpModuleName;
	}

	public static void createPropertiesFileForOldXsltIfNeeded(File workDirFile, Map<String, GlobalModuleData> moduleDataParsedFromModuleXML) {
		// listFiles returns null when the directory cannot be read or is not a directory, which is
		// why the null check follows. Only regular files ending in ".xsl" are considered.
		File[] xslFiles = workDirFile.listFiles((pathname) -> pathname.isFile() && pathname.getName().endsWith(".xsl"));
		// When the directory cannot be listed, nothing is created.
		if (xslFiles != null) {
			for (File xslFile : xslFiles) {
				// find out module name.
				String tmpModuleName = getModuleNameFromFileName(xslFile.getName());
				GlobalModuleData moduleData = moduleDataParsedFromModuleXML.get(tmpModuleName);
				// Comparing with the literal first avoids a NullPointerException when the plugin
				// name is null. The match is exact and case-sensitive.
				if (moduleData != null && "XSLT Converter".equals(moduleData.getPluginName())) {
					Tracer.debugf("createPropertiesFileForOldXsltIfNeeded: moduleName=%s", tmpModuleName);
					// version Dir xsl name:
					String xslFileName = tmpModuleName + ".xsl";
					// remove .xsl file extension:
					String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(xslFile.getAbsolutePath());

					// version .xml property file
					File modulePropertiesFile = new File(pathWithoutFileExtension + ".xml");
					// A properties file is only created when none exists, so existing module
					// settings are never replaced by an empty file.
					if (!modulePropertiesFile.isFile()) {
						createEmptyPropertyHandlerFile(modulePropertiesFile);
					}

					// check if version directory exists
					File versionDirectory = new File(pathWithoutFileExtension);
					// Versioned copies live in a directory named like the module file without its
					// extension, for example "/work/mod" next to "/work/mod.xsl".
					if (versionDirectory.isDirectory()) {
						for (File versionDirXslFile : versionDirectory.listFiles(getFilenameStartsWithFilter(xslFileName))) {
							// generate property file for every version
							String versionSuffix = versionDirXslFile.getName().substring(xslFileName.length());
							String versionDirXmlFilePath = pathWithoutFileExtension + File.separator + tmpModuleName + ".xml" + versionSuffix;
							File versionDirModulePropertiesFile = new File(versionDirXmlFilePath);
							if (!versionDirModulePropertiesFile.isFile()) {
								Tracer.debugf("createEmptyPropertyHandlerFile '%s'", versionDirModulePropertiesFile);
								createEmptyPropertyHandlerFile(versionDirModulePropertiesFile);
							}
						}
					}
				}
			}
		}
	}

	private static FilenameFilter getFilenameStartsWithFilter(final String fileNamePrefix) {
		// This is a plain prefix match. It accepts the name equal to the prefix and any longer
		// name that starts with it, not only versioned copies.
		return (dir, name) -> name.startsWith(fileNamePrefix);
	}

	private static void createEmptyPropertyHandlerFile(File modulePropertyFile) {
		IBISPropertyHandler newPH = new IBISPropertyHandler();
		newPH.setFile(modulePropertyFile);
		//write the file
		newPH.save();
	}

	/**
	 * convert an old CSV-XML adapter xml file to the module property handler format.
	 * @param xmlFile the xml file holding old UI options
	 */
	private static void createModulePropertyHandlerFile(File xmlFile) {
		org.dom4j.Document document;
		try {
			document = XmlUtil.getDocumentThrowing(xmlFile);

			// build new data structure
			ModulePropertyHandler propertyHandler = CsvXmlPropertyConverter.convertOldXmlPropertyStructure(document);

			// save to the same file
			propertyHandler.setFile(xmlFile);
			// The converted structure overwrites the original file, so the old format is lost once
			// the save runs.
			propertyHandler.save();
		} catch (VelnonexException e) {
			// Only VelnonexException is caught. That one file is logged and skipped, and the
			// callers' loops continue with the next file.
			Tracer.warn("convertOldCsvXmlAdapterIfNeeded()", e);
		}
	}

	/** returns the input file path without the file extension ".xml" or ".xsl" */
	static String getFilePathWithoutDotXmlOrXsl(String xslFileInDir) {
		// Cuts exactly four characters, so the input must end in a four-character extension such
		// as ".xml" or ".xsl": "/work/mod.xsl" becomes "/work/mod". An input shorter than four
		// characters throws StringIndexOutOfBoundsException.
		return xslFileInDir.substring(0, xslFileInDir.length() - 4);
	}

	/**
	 * convert old CSV-XML adapter xml files, including those in the version directory, to the module property
	 * handler format.
	 * @param workDirFile
	 * @param moduleDataParsedFromModuleXML map with module data parsed from the module xml
	 */
	public static void convertOldCsvXmlAdapterIfNeeded(File workDirFile, Map<String, GlobalModuleData> moduleDataParsedFromModuleXML) {
		File[] xmlFiles = workDirFile.listFiles((pathName) -> pathName.isFile() && pathName.getName().endsWith(".xml"));
		// When the directory cannot be listed or holds no .xml files, nothing is converted.
		if (xmlFiles != null && xmlFiles.length > 0) {
			for (File xmlFile : xmlFiles) {
				// find out module name.
				String tmpModuleName = getModuleNameFromFileName(xmlFile.getName());
				GlobalModuleData moduleData = moduleDataParsedFromModuleXML.get(tmpModuleName);
				// Every .xml file whose name reduces to a CSV-XML Adapter module is rewritten in
				// place. That includes "@@@" variants such as "mod@@@x.xml", not only "mod.xml".
				if (moduleData != null && "CSV-XML Adapter".equals(moduleData.getPluginName())) {
					createModulePropertyHandlerFile(xmlFile);
					// version Dir xml name:
					String xmlFileName = tmpModuleName + ".xml";
					// remove .xml file extension:
					String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(xmlFile.getAbsolutePath());

					// check if version directory exists
					File versionDirectory = new File(pathWithoutFileExtension);
					if (versionDirectory.isDirectory()) {
						for (File versionDirXslFile : versionDirectory.listFiles(getFilenameStartsWithFilter(xmlFileName))) {
							// convert property file for every version
							String versionSuffix = versionDirXslFile.getName().substring(xmlFileName.length());
							String versionDirXmlFilePath = pathWithoutFileExtension + File.separator + tmpModuleName + ".xml" + versionSuffix;
							File versionDirModulePropertiesFile = new File(versionDirXmlFilePath);
							createModulePropertyHandlerFile(versionDirModulePropertiesFile);
						}
					}
				}
			}
		}
	}

}
