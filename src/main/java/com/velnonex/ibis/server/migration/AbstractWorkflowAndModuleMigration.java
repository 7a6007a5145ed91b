package com.velnonex.ibis.server.migration;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Walks an ibis_root tree and hands each workflow.xml and module.xml to the subclass. The base
 * class only guards the workflow.xml write with testMode; subclasses must respect testMode
 * themselves in processModuleXmlDocument.
 */
public abstract class AbstractWorkflowAndModuleMigration {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractWorkflowAndModuleMigration.class);


	protected final boolean testMode;
	protected final boolean createInfoTraces;


	public AbstractWorkflowAndModuleMigration(boolean testMode, boolean createInfoTraces) {
		this.testMode = testMode;
		this.createInfoTraces = createInfoTraces;
	}

	/**
	 * @return the tracer that is used to write messages from subclasses
	 */
	protected abstract IBISTracer getTracer();


	protected void traceInfoOrDebug(String msg){
		if (createInfoTraces){
			getTracer().info(msg);
		}else{
			getTracer().debug(msg);
		}
	}

	/**
	 * resolves the required process relative file paths in the given ibis root directory
	 * and calls the implemented migrators
	 * @param ibisRootDir
	 */
	public void migrateIbisRootDirectory(File ibisRootDir){
		if (!ibisRootDir.exists()){
			throw new IllegalArgumentException("Given directory "+ ibisRootDir +" does not exist");
		}
		processDirectory(ibisRootDir);
	}


	private void processDirectory(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or on an I/O error; that is treated as having
		// no children.
		if (files == null) {
			return;
		}

		for (File subDir : files) {
			// Skipping these names keeps a module or workflow directory from being treated as a
			// container itself. The recursion below still runs for every other subdirectory, even
			// one just processed, so nested containers are found too.
			if (!subDir.isDirectory() ||
				subDir.getName().equals("ibis_data") ||
				subDir.getName().equals("workflow") ||
				subDir.getName().equals("module")
			) {
				//ibis_data directory or workflow/module directories should not be traversed
				continue;
			}

			File moduleDir = new File(subDir, "module");
			File workflowDir = new File(subDir, "workflow");

			// A container needs both directories; modules are always processed before the
			// workflow.
			if (moduleDir.exists() && moduleDir.isDirectory() && workflowDir.exists() && workflowDir.isDirectory()) {
				processModuleDir(moduleDir);
				processWorkflowDir(workflowDir);
			}

			//process subdirs the same way
			processDirectory(subDir);
		} //for subDir
	}


	/**
	 * @param workflowDir
	 */
	public void processWorkflowDir(File workflowDir) {
		traceInfoOrDebug(" # Processing workflowDir '" + workflowDir + "'");

		File workflowXmlFile = new File(workflowDir + File.separator + "workflow.xml");
		if (!workflowXmlFile.exists()) {
			traceInfoOrDebug("   no workflow.xml exists, skipping dir...");
			return;
		}

		Document workflowXmlDoc;
		try {
			workflowXmlDoc = XmlUtil.getDocumentThrowing(workflowXmlFile);
		} catch (VelnonexException e) {
			getTracer().error("Error reading workflow.xml:" + e.getMessage());
			return;
		}

		// The file is only rewritten when the subclass reports a change and test mode is off.
		boolean workflowXmlChanged = processWorkflowXML(workflowXmlDoc);
		if (workflowXmlChanged && !testMode) {
			IBISFileHandler.writeXMLToFile(workflowXmlDoc, workflowXmlFile.getAbsolutePath(), false);
		}
	}


	/**
	 * @param workflowXmlDoc
	 * @return true if changes were made to the document
	 */
	protected abstract boolean processWorkflowXML(Document workflowXmlDoc);


	public void processModuleDir(File moduleDir) {
		traceInfoOrDebug(" # Processing moduleDir '" + moduleDir + "'");

		File moduleXmlFile = new File(moduleDir + File.separator + "module.xml");
		if (!moduleXmlFile.exists()) {
			traceInfoOrDebug("   no module.xml exists, skipping dir...");
			return;
		}

		Document moduleXmlDoc;
		try {
			moduleXmlDoc = XmlUtil.getDocumentThrowing(moduleXmlFile);
		} catch (VelnonexException e) {
			getTracer().error("Error reading module.xml:" + e.getMessage());
			return;
		}
		processModuleXmlDocument(moduleXmlDoc, moduleDir);
	}


	/**
	 * @param moduleXmlDoc
	 * @param moduleDir
	 */
	protected abstract void processModuleXmlDocument(Document moduleXmlDoc, File moduleDir);




	protected static List<String> getModuleNames(Document moduleXmlDoc, String pluginName) {
		List<String> moduleNames = new ArrayList<>();
		// pluginName is inserted between single quotes in the XPath, so it must not contain a
		// single quote.
		List selectNodes = moduleXmlDoc.selectNodes("/IBISWorkflow/Modules/ModuleGroup/Module[PluginName='"+ pluginName +"']/ModuleName");
		if (selectNodes != null) {
			for (Object selectedNode : selectNodes) {
				// Only element nodes are kept; no matches give an empty list, never null.
				if (selectedNode instanceof Element) {
					moduleNames.add(((Element) selectedNode).getText());
				}
			}
		}
		return moduleNames;
	}

	/**
	 * @param moduleName
	 * @param moduleDir
	 * @return the module properties, or null if the module xml is missing or empty
	 */
	protected static IBISPropertyHandler readModulePropertyHandler(String moduleName, File moduleDir) {
		// The file name is the lower-cased module name plus ".xml", e.g. module "MyModule" reads
		// mymodule.xml in moduleDir.
		File moduleInstanceFile = new File(moduleDir.getPath() + File.separator + moduleName.toLowerCase() + ".xml");
		if (!moduleInstanceFile.exists()) {
			Tracer.error("  # xml for module "+ moduleName +" does not exist");
			return null;
		}
		IBISPropertyHandler modulePH = new IBISPropertyHandler(moduleInstanceFile);
		if (modulePH.isEmpty()) {
			Tracer.error("Xml for module " + moduleName + " is empty");
			return null;
		}
		 modulePH.setFile(moduleInstanceFile);
		return modulePH;
	}



	/**
	 * initializes the loggers (different log files, loglevel, ...)
	 * @param useDebugLevel If true, all log msgs will be traced, else only INFO level.
	 * @param logFileName A log file name (relative path) where the log output is written to. If null or empty, log msgs are traced to System.out
	 */
	protected static void initLoggersForScriptUsage(boolean useDebugLevel, String logFileName) {
		//get the parent for IBIS-loggers
		Logger logger = (Logger) LogManager.getLogger("com.velnonex.ibis");

		PatternLayout layout = PatternLayout
				.newBuilder()
				.withPattern("%d %p - %m%n")
				.build();
		if (StringUtil.isSet(logFileName)){
			FileAppender fileAppender = FileAppender.newBuilder()
				.setName("migrationFile")
				.setLayout(layout)
				.withFileName(logFileName)
				.build();
			fileAppender.start();
			logger.addAppender(fileAppender);
		} else {
			ConsoleAppender consoleAppender = ConsoleAppender.newBuilder()
					.setName("migrationConsole")
					.setLayout(layout)
					.build();
			consoleAppender.start();
			logger.addAppender(consoleAppender);
		}
		// The level set on this parent applies to every com.velnonex.ibis logger that has no level
		// of its own.
		Configurator.setLevel(logger.getName(), useDebugLevel ? Level.DEBUG : Level.INFO);
		// Not additive, so messages reach only the appender added here and are not also written by
		// parent appenders.
		logger.setAdditive(false);

		//remove default wf, system and audit loggers
		Logger workflow = (Logger) LogManager.getLogger("workflow");
		workflow.setAdditive(false);
		Logger system = (Logger) LogManager.getLogger("system");
		system.setAdditive(false);
		Logger audit = (Logger) LogManager.getLogger("audit");
		audit.setAdditive(false);
	}



}
