package com.velnonex.ibis.server.migration;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentsMigrator;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 *
 * Script that walks through all technical workflows and replaces the old data assignments with the references to the new data assignments and writes the xml back to disk.
 * I.e. the scripts works on the file directly (*.xml).
 * The script traverses all subdirectories of the ibis_root directory that contain both a module and a workflow directory.
 *
 */
public class DataAssignmentsMigration {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DataAssignmentsMigration.class);
	public static final String SCRIPT_NAME = "migrateVariableMappings";
	private boolean testMode;

	/**
	 * constructor. enables the toolset in server mode to be able to use the configuration classes
	 */
	public DataAssignmentsMigration() {
		// This static flag stays set for the whole JVM, affecting every later use of the
		// configuration suite, not just this instance.
		IBISConfigurationSuite.ToolsetInServerMode = true;
	}


	/***************
	 * TestMode *
	 ***************/

	/**
	 * enables the migration test mode, if true. In test mode the script tries the migration without modifying data files.
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}



	/**********************************
	 * Migrate ibis_root directory *
	 **********************************/

	/**
	 * resolves the required process relative file paths in the given ibis root directory
	 * and calls the corresponding migrators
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
		if (files == null) {
			return;
		}

		for (File subDir : files) {
			if (!subDir.isDirectory() ||
				subDir.getName().equals("ibis_data") ||
				subDir.getName().equals("workflow") ||
				subDir.getName().equals("module")
			) {
				//ibis_data directory or workflow/module directories should not be traversed
				continue;
			}

			File moduleDir = new File(subDir.getPath() + File.separator + "module");
			File workflowDir = new File(subDir.getPath() + File.separator + "workflow");

			if (moduleDir.exists() && moduleDir.isDirectory() && workflowDir.exists() && workflowDir.isDirectory()) {
				// Only the workflow directory is rewritten; moduleDir serves solely as the source
				// for module properties.
				processWorkflowDir(workflowDir, moduleDir);
			}

			//process subdirs the same way
			processDirectory(subDir);
		} //for subDir

	}


	/**
	 * @param workflowDir
	 * @param moduleDir
	 */
	public void processWorkflowDir(File workflowDir, final File moduleDir) {
		Tracer.info(" # Processing workflowDir '" + workflowDir + "'");

		File workflowXmlFile = new File(workflowDir + File.separator + "workflow.xml");
		if (!workflowXmlFile.exists()) {
			Tracer.info("   no workflow.xml exists, skipping dir...");
			return;
		}
		//read workflow.xml
		DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
		I_Workflows workflows;
		try {
			workflows = reader.read(workflowXmlFile);
		} catch (VelnonexException e) {
			Tracer.error("Error reading workflow.xml:" + e.getMessage());
			return;
		}

		//migrate workflow definitions
		AssignmentsMigrator migrator = new AssignmentsMigrator() {
			@Override
			protected IBISPropertyHandler getModuleProperties(I_WorkflowModule workflowModule) {
				IBISPropertyHandler properties = null;
				// Properties held in the workflow itself take precedence; only otherwise is the
				// module's xml file in moduleDir read.
				if (workflowModule.hasProperties()) {
					properties = workflowModule.getProperties();
				} else {
					properties = readModulePropertyHandler(workflowModule.getName(), moduleDir);
				}
				return properties;
			}
		};

		for (I_Workflow workflow : workflows.getWorkflows()) {
			// Only technical workflows still on the old assignments are migrated, so running the
			// script again skips workflows already migrated.
			if(!workflow.isOfType("technical") || workflow.isNewDataAssignmentsInUse()){
				continue;
			}
			Tracer.info("## Processing workflow '" + workflow.getName() + "'");
			migrator.migrateWorkflow(workflow);
		}

		//write workflow.xml
		if(!testMode){

			DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
			try {
				writer.write(workflows, workflowXmlFile);
			} catch (VelnonexException e) {
				// A write failure is only logged, so the walk continues with the next directory.
				Tracer.error("Error writing workflow.xml:" + e.getMessage());
			}
		}
	}

	IBISPropertyHandler readModulePropertyHandler(String moduleName, File moduleDir) {
		File moduleInstanceFile = new File(moduleDir.getPath() + File.separator + moduleName.toLowerCase() + ".xml");
		if (!moduleInstanceFile.exists()) {
			Tracer.error("  # xml for module '"+ moduleName +"' does not exist");
			// Unlike the base class helper, a missing file yields an empty handler instead of
			// null, so the migrator always gets a non-null handler; an empty file is only logged
			// at debug level.
			return new IBISPropertyHandler();
		}
		IBISPropertyHandler modulePH = new IBISPropertyHandler(moduleInstanceFile);
		if (modulePH.isEmpty()) {
			Tracer.debug("Xml for module '" + moduleName + "' is empty");
		}
		return modulePH;
	}








	public static void main(final String [] args) {
		DefaultEnvironment.init();

		Options options = new Options();
		options.addOption("h", "help", false, "Display this help and exit");
		options.addOption("ibis_root", true, "Path to the ibis_root directory");
		options.addOption("testmode", false, "Test the migration without modifying files");
		options.addOption("debug", false, "Enable debug output");

		CommandLine line;
		try {
			CommandLineParser parser = new PosixParser();
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			// A parse error prints the usage and ends without migrating anything.
			printUsage(options);
			return;
		}

		// The short name 'h' covers both -h and --help.
		if (line.hasOption('h')) {
			printUsage(options);
			return;
		}

		boolean testMode = line.hasOption("testmode");
		// The log always goes to migrateVariableMappings.out in the working directory, so
		// initTracer never takes its console branch from here.
		String logfileName = SCRIPT_NAME +".out";
		// Set up before anything is logged, so all messages of the run end up in the file.
		initTracer(line.hasOption("debug"), logfileName);


		// The default is ../../server/ibis_root relative to the working directory, which is why
		// the error below asks to run from server/migration.
		String ibisRootDirName = ".."+File.separator+".."+File.separator+"server"+File.separator+"ibis_root";
		if(line.hasOption("ibis_root")){
			ibisRootDirName = line.getOptionValue("ibis_root");
			// An explicit but empty value aborts instead of falling back to the default.
			if (StringUtil.isNotSet(ibisRootDirName)) {
				System.err.println("Cannot perform migration: given ibis_root param is empty!");
				return;
			}
		}
		System.out.println("Using ibis_root dir '"+ ibisRootDirName +"'");

		File ibisRootDir = new File(ibisRootDirName);
		if (!ibisRootDir.exists()) {
			System.err.println("Cannot perform migration: ibis_root dir not found! Call this class from the server/migration directory");
			return;
		}
		DataAssignmentsMigration migration = new DataAssignmentsMigration();
		migration.setTestMode(testMode);
		Tracer.info("######### Start migration of variable mappings " + (testMode ? "(TEST MODE)" : ""));
		migration.migrateIbisRootDirectory(ibisRootDir);
		Tracer.info("######### done");
		System.out.println("done. Log output is available in the file "+ logfileName);
	}


	private static void printUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		String helpHeader = "Migrates variable mappings that are in the old format (iS version <= 4.1) to the new structure.";
		String helpFooter = "\r\nAs default the ibis_root dir '"+ ".."+File.separator+"ibis_root' is used";
		formatter.printHelp(SCRIPT_NAME+" [OPTIONS]", helpHeader, options, helpFooter);
	}


	/**
	 * initializes the loggers (different log files, loglevel, ...)
	 * @param useDebugLevel If true, all log msgs of the assignments migrator will be traced, else only INFO level.
	 * @param logFileName A log file name (relative path) where the log output is written to. If null or empty, log msgs are traced to System.out
	 */
	private static void initTracer(boolean useDebugLevel, String logFileName){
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
		logger.setAdditive(false);

		Logger assignmentsMigratorLogger = (Logger) LogManager.getLogger(AssignmentsMigrator.class.getName());
		// The debug switch changes only the assignments migrator's level; other loggers keep their
		// configured level.
		Configurator.setLevel(assignmentsMigratorLogger.getName(), useDebugLevel ? Level.DEBUG : Level.INFO);

		//remove default wf, system and audit loggers
		Logger workflow = (Logger) LogManager.getLogger("workflow");
		workflow.setAdditive(false);
		Logger system = (Logger) LogManager.getLogger("system");
		system.setAdditive(false);
		Logger audit = (Logger) LogManager.getLogger("audit");
		audit.setAdditive(false);
	}

}
