/*
 * Checks whether a system backup zip can be migrated onto this installation, collecting problems
 * as text rather than throwing. validate checks the zip file, unzips it, and compares the
 * archive's version against the installed one. Only when no errors exist yet does it walk the
 * extracted tree. The walk descends through user directories, parses workflow.xml, module.xml and
 * version.xml files, and checks that the folders and versioned files they name exist. Missing
 * required items become errors and missing optional ones become warnings; both buffers and the
 * source version are returned.
 */
package com.velnonex.ibis.server.backup.validation;

import com.velnonex.ibis.cli.cmds.migration.MigrationBackupValidationResponse;
import com.velnonex.ibis.server.backup.ArchiveVersionGuard;
import com.velnonex.ibis.server.backup.BackupFileInformation;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.as4.AS4RestoreDatabaseHandlerImpl;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.server.migration.MigrationUtil;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides the methods required for velnoNex migration backup file validation.
 */
public class MigrationBackupValidator {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MigrationBackupValidator.class);

	private static final String WORKFLOW = "workflow";
	private static final String MODULE = "module";
	private static final String VERSION_XML = "version.xml";
	/**
	 * This is the prefix of a versioned data file; the version number is appended, so version 3
	 * maps to version_data.xml.@@@.3.
	 */
	private static final String VERSION_DATA_XML = "version_data.xml.@@@.";
	private static final String BACKUP_FILE = "Backup file ";
	private File backupZipFile;
	private File backupTempDir;
	/**
	 * Both buffers collect messages over the whole run and are passed to the response. Because
	 * they are instance fields, a second validate call on the same object appends to the first
	 * run's messages.
	 */
	private StringBuilder migrationBackupErrors = new StringBuilder();
	private StringBuilder migrationBackupWarnings = new StringBuilder();

	/** File names expected in the velnoNex migration backup zip. */
	private static final String BACKUP_USER_FILE_NAME = "user.xml";
	private static final String BACKUP_WORKFLOW_FILE_NAME = "workflow.xml";
	private static final String BACKUP_MODULE_FILE_NAME = "module.xml";
	/**
	 * This is a relative path, resolved against the process working directory, from which the
	 * target system's version is read.
	 */
	private static final String IBIS_ROOT_FILE = "../ibis_root/";
	private static final String IS_MISSING = " is missing for module ";

	/* Constructor to initialise the migration backup zip file and temp location */
	public MigrationBackupValidator(File backupZip, File backupTempDir) {
		this.backupZipFile = backupZip;
		this.backupTempDir = backupTempDir;
	}

	/** Validates velnoNex migration backup */
	public MigrationBackupValidationResponse validate() throws IOException, VelnonexException {
		// The file checks only record errors and never stop the run, so unzipping is still
		// attempted after them.
		validateMigrationBackup();
		IBISVersionMigration sourceVersion = null;
		IBISBackup.unzipBackupFile(backupZipFile, backupTempDir);
		// Without conf no version can be read, so the version and content checks are skipped and
		// the response carries the text "Conf folder missing" in place of a version.
		if (!new File(backupTempDir, "conf").exists()) {
			migrationBackupErrors.append("Conf folder is missing in the backup zip\n");
		} else {
			// The source version comes from the extracted archive and the target version from the
			// installation at ../ibis_root/.
			sourceVersion = new MigrationUtil().getIBISVersion(backupTempDir);
			IBISVersionMigration targetVersion = new MigrationUtil().getIBISVersion(new File(IBIS_ROOT_FILE));
			ensureBackupArchiveQualifiesForMigration(sourceVersion, targetVersion);

			// The content walk runs only when neither the file checks nor the version check found
			// an error. XML parse failures during the walk are traced but never added to the error
			// buffer.
			if (migrationBackupErrors.length() == 0) {
				try {
					validateMigrationBackupContent();
				} catch (SAXException | ParserConfigurationException e) {
					Tracer.error("Error while parsing XML file" + e.getMessage());
				}
			}

		}
		// The extracted tree is removed before the response is built, so the response holds only
		// the collected messages and the version text.
		IBISFileHandler.deleteDirectoryRecursive(backupTempDir);

		if (sourceVersion != null) {
			return new MigrationBackupValidationResponse(migrationBackupErrors, migrationBackupWarnings, sourceVersion.toString());
		} else {
			return new MigrationBackupValidationResponse(migrationBackupErrors, migrationBackupWarnings, "Conf folder missing");
		}
	}

	/** Validates the Backup content */
	private void validateMigrationBackupContent() throws IOException, SAXException, ParserConfigurationException, VelnonexException {
		Tracer.info("Validating the content of the backup zip file");
		// Missing infrastructure folders in this block only produce warnings, while the admin
		// items checked further down produce errors.
		if (!new File(backupTempDir, "__RepositoryExport").exists()) {
			migrationBackupWarnings.append("__RepositoryExport folder not added in backup zip\n");
		}
		if (!new File(backupTempDir, "__MonitoringDBExport").exists()) {
			migrationBackupWarnings.append("__Monitoring database is not added in backup zip\n");
		}
		if (!new File(backupTempDir, "__AS4").exists()) {
			migrationBackupWarnings.append("__AS4 folder is not added in backup zip\n");
		} else {			
			// When both the __AS4 folder and the AS4 gateway exist, this validation step calls the
			// AS4 handler's doSystemRestore with a File named __AS4 and an empty set, rather than
			// only checking for the folder.
			if(IBISBackup.isAs4Installed()) {
				new AS4RestoreDatabaseHandlerImpl().doSystemRestore(new File("__AS4"), new HashSet<>());
			} else {
				migrationBackupWarnings.append("AS4 Gateway is not installed on destination system. Skip restoring of AS4 Gateway data\n");
			}
		}		
		if (!new File(backupTempDir, "__lib").exists()) {
			migrationBackupWarnings.append("_lib folder  is not added in backup zip\n");
		}
		if (!new File(backupTempDir, "tasks").exists()) {
			migrationBackupWarnings.append("tasks folder is missing in backup zip\n");
		}

		// These four top-level entries belong to the admin user, who owns the extraction root, and
		// each one is mandatory.
		if (!new File(backupTempDir, "adminEntities.txt").exists()) {
			migrationBackupErrors.append("adminEntities.txt file is missing in backup zip for admin\n");
		}
		if (!new File(backupTempDir, "usertags.xml").exists()) {
			migrationBackupErrors.append("usertags.xml file is missing in backup zip for admin \n");
		}
		if (!new File(backupTempDir, WORKFLOW).exists()) {
			migrationBackupErrors.append("workflow folder is missing for user admin\n");
		}
		if (!new File(backupTempDir, MODULE).exists()) {
			migrationBackupErrors.append("module folder is missing for user admin\n");
		}
		// The walk starts at the extraction root, which serves as the admin user's directory.
		listAllFiles(backupTempDir);
	}

	/** Validates whether the user.xml and vartmp files are present in user folder */
	private void validateUserInformationAndVartmp(File file) {
		if (!new File(file, BACKUP_USER_FILE_NAME).exists()) {
			migrationBackupErrors
					.append("user.xml file is missing in backup zip in path " + file.getAbsolutePath() + "\n");
		}
		if (!new File(file, "vartmp").exists()) {
			migrationBackupErrors
					.append("vartmp folder is missing in backup zip in path " + file.getAbsolutePath() + "\n");
		}
	}

	/** Validates and reads all files from backup zip file */
	private void listAllFiles(File backupTempDir) throws SAXException, ParserConfigurationException, IOException {
		Tracer.info("Reading all files from backup zip file");
		// The same ignore list applies at every level of recursion, so only user, workflow and
		// module directories are examined.
		List<String> filesTobeIgnored = Arrays.asList("conf", "__RepositoryExport", "__MonitoringDBExport", "__AS4",
				"vartmp", "tasks", "__lib");
		for (File file : backupTempDir.listFiles()) {
			if (file.isDirectory() && !filesTobeIgnored.contains(file.getName())) {
				// Names are matched with contains and workflow is tested before module, so a
				// directory named myworkflow counts as a workflow folder.
				if (file.getName().contains(WORKFLOW)) {
					// A workflow folder's parent is its owner's directory, so that directory must
					// also hold user.xml and vartmp; this includes the extraction root for admin.
					validateUserInformationAndVartmp(new File(file.getParent()));
					searchDirectory(file, BACKUP_WORKFLOW_FILE_NAME);
				} else if (file.getName().contains(MODULE)) {
					searchDirectory(file, BACKUP_MODULE_FILE_NAME);
				} else {
					// Any other directory is treated as a user directory and is descended into
					// only if it has a workflow folder. The module folder is checked only when
					// workflow is also missing, so a user with workflow but no module is still
					// walked.
					if (!new File(file, WORKFLOW).exists()) {
						migrationBackupErrors.append(
								"workflow folder is missing in the directory " + file.getName() + "\n");
						if (!new File(file, MODULE).exists()) {
							migrationBackupErrors
									.append("module folder is missing in the directory " + file.getName() + "\n");
						}
					} else {
						// Recursion applies the same rules, so a nested user directory is
						// validated exactly like the root.
						listAllFiles(file);
					}
				}
			}
		}
	}

	/** Iterates the directories and files under backup zip file */
	private void searchDirectory(File file, String filenameToSeach)
			throws SAXException, ParserConfigurationException, IOException {
		// Only the two known file names are dispatched; any other name does nothing.
		if (filenameToSeach.equals(BACKUP_WORKFLOW_FILE_NAME)) {
			searchWorkflowXml(file, filenameToSeach);
		} else if (filenameToSeach.equals(BACKUP_MODULE_FILE_NAME)) {
			searchModuleXml(file, filenameToSeach);
		}

	}

	/** Finds the module.xml and validates the module file if present */
	private void searchModuleXml(File file, String filenameToSeach)
			throws ParserConfigurationException, SAXException, IOException {
		if (new File(file, filenameToSeach).exists()) {
			validateModuleXMLFile(file);
		} else if (file.getAbsolutePath().substring(file.getAbsolutePath().indexOf("temp") + 5)
				.contains(MODULE)) {
			migrationBackupErrors
					.append(BACKUP_MODULE_FILE_NAME + " missing for user "
							+ userName(file.getAbsolutePath(),
									file.getAbsolutePath().indexOf("temp") + 5,
									file.getAbsolutePath().indexOf(MODULE) - 1)
							+ "\n");
		} else {
			// This branch is reached only when the part of the path after temp does not mention
			// module.
			migrationBackupErrors.append(BACKUP_MODULE_FILE_NAME + " missing  for user Admin" + "\n");
		}
	}

	/** Finds the workflow.xml and validates the workflow file if present */
	private void searchWorkflowXml(File file, String filenameToSeach)
			throws ParserConfigurationException, SAXException, IOException {
		// When workflow.xml is present, its entries and version folders are validated; otherwise a
		// missing-file error is recorded with an owner taken from the path.
		if (new File(file, filenameToSeach).exists()) {
			validateWorkflowXMLFile(file);
		} else if (file.getAbsolutePath().substring(file.getAbsolutePath().indexOf("temp") + 5)
				.contains(WORKFLOW)) {
			migrationBackupErrors
					.append(BACKUP_WORKFLOW_FILE_NAME + " missing  for user Admin" + "\n");
		} else {
			migrationBackupErrors.append(BACKUP_WORKFLOW_FILE_NAME + " missing  for user "
					+ file.getAbsolutePath().substring(
							file.getAbsolutePath().indexOf("temp") + 5,
							file.getAbsolutePath().indexOf(WORKFLOW) - 1)
					+ "\n");
		}
	}

	/** Returns the user folder name between the given indices, or Admin for the top-level folder */
	private static String userName(String path, int start, int end) {
		// For /x/temp/bob/module, start points at b and end at the separator before module, giving
		// bob. For /x/temp/module, end falls one before start, so the result is Admin.
		return end < start ? "Admin" : path.substring(start, end);
	}

	/** Validates the workflow xml file */
	private void validateWorkflowXMLFile(File filename) throws ParserConfigurationException, SAXException, IOException {
		Tracer.info("Validating workflow XML file" + filename.getName());
		// One builder from the project's XML factory is shared by every parse under this workflow
		// folder.
		DocumentBuilderFactory dbFactory = XmlUtil.getSecureDbFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		for(File workflowf : filename.listFiles()) {
			// Each subdirectory is treated as one workflow's version folder, while workflow.xml
			// lists the workflows that must have such folders.
			if (workflowf.isDirectory()) { /* Validates the workflow version.xml data */
				validateWorkflowVersionXML(dBuilder, workflowf);
			} else if (workflowf.getName().equals(BACKUP_WORKFLOW_FILE_NAME)) { /* Validates the workflow.xml data */
				org.w3c.dom.Document doc = dBuilder.parse(workflowf);
				org.w3c.dom.NodeList columnNode = doc.getElementsByTagName("Workflow");
				for (int temp = 0; temp < columnNode.getLength(); temp++) {
					Node node = columnNode.item(temp);
					validateXmlFile(filename, workflowf, node);
				}
			}
		}
		
	}

	/** Validates xml file */
	private void validateXmlFile(File filename, File workflowf, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			// Each Workflow element is expected to hold a WorkflowName child; only the first one
			// is read.
			String workflowName = eElement.getElementsByTagName("WorkflowName").item(0).getTextContent();
			String filePath = workflowf.getAbsolutePath().substring(0,
					workflowf.getAbsolutePath().lastIndexOf(File.separator));
			// Folder names are compared in lower case, so workflow OrderFlow requires a subfolder
			// named orderflow.
			if (!(new File(filename, workflowName.toLowerCase()).exists())) {
				migrationBackupErrors.append("Workflow name folder missing for the workflow" + workflowName
						+ " for user " + userName(filePath, filePath.indexOf("temp") + 5,
								filePath.indexOf(WORKFLOW) - 1)
						+ "\n");
			}
		}
	}

	/** Validates the workflow version.xml data */
	private void validateWorkflowVersionXML(DocumentBuilder dBuilder, File workflowf)
			throws SAXException, IOException {
		Tracer.info("Validating workflow version data" + workflowf.getName());

		// The version.xml check sits inside the loop. An empty workflow folder reports nothing,
		// while a non-empty folder without version.xml reports once and then stops at the break.
		for(File file : workflowf.listFiles()) {
			// The display path swaps every "temp" for the zip name and cuts at its first
			// occurrence. For example, /x/temp/workflow/orderflow with backup.zip becomes
			// backup.zip/workflow/orderflow.
			String path = workflowf.getPath().replace("temp", backupZipFile.getName());
			path = path.substring(path.indexOf(backupZipFile.getName()));
			if (!(new File(workflowf, VERSION_XML).exists())) {
				migrationBackupErrors.append(
						path + File.separator + " " + VERSION_XML + " is missing for workflow " + workflowf.getName() + "\n");
				break;
			}
			if (file.getName().equals(VERSION_XML)) {
				org.w3c.dom.Document doc = dBuilder.parse(file);
				org.w3c.dom.NodeList columnNode = doc.getElementsByTagName("Version");
				for (int temp = 0; temp < columnNode.getLength(); temp++) {
					Node node = columnNode.item(temp);
					validateWFVersionXml(workflowf, path, node);
				}
			}
		}		
	}

	/** Checks that the version data xml file exists for the given workflow version */
	private void validateWFVersionXml(File workflowf, String path, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			// A Version with Number 4 requires the file version_data.xml.@@@.4 in the same
			// workflow folder, and a missing file is an error.
			String versionNumber = eElement.getElementsByTagName("Number").item(0).getTextContent();

			if (!(new File(workflowf, VERSION_DATA_XML + versionNumber).exists())) {
				migrationBackupErrors.append(path + File.separator + VERSION_DATA_XML + versionNumber
						+ " is missing for workflow " + workflowf.getName() + "\n");
			}
		}
	}

	/** Validates the module xml file */
	private void validateModuleXMLFile(File filename) throws ParserConfigurationException, SAXException, IOException {
		Tracer.info("Validating the module xml file" + filename.getName());
		DocumentBuilderFactory dbFactory = XmlUtil.getSecureDbFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		for(File modulef : filename.listFiles()) {
			if (modulef.isDirectory()) { /* Validates the module version.xml data */
				// This display path is built the same way as for workflows and is used only in the
				// warning text.
				String path = modulef.getPath().replace("temp", backupZipFile.getName());
				path = path.substring(path.indexOf(backupZipFile.getName()));
				validateModuleVersionXML(dBuilder, modulef, path);
			} else if (modulef.getName().equals(BACKUP_MODULE_FILE_NAME)) { /* Validates the module.xml data */
				org.w3c.dom.Document doc = dBuilder.parse(modulef);
				// Each Module entry in module.xml needs both a lower-cased folder and a
				// lower-cased .xml file beside module.xml.
				org.w3c.dom.NodeList columnNode = doc.getElementsByTagName("Module");
				for (int temp = 0; temp < columnNode.getLength(); temp++) {
					Node node = columnNode.item(temp);
					validateDirectoryModuleVersionXml(filename, modulef, node);
				}
			}
		}
	}

	/** Validates the Module Version files files in the backup zip file */
	private void validateDirectoryModuleVersionXml(File filename, File modulef, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			String moduleName = eElement.getElementsByTagName("ModuleName").item(0).getTextContent();
			String filePath = modulef.getAbsolutePath().substring(0,
					modulef.getAbsolutePath().lastIndexOf(File.separator));
			if (!(new File(filename, moduleName.toLowerCase()).exists())) {
				// Here the owner name starts after the last "temp" in the path, which, unlike the
				// workflow case, matters when the path contains "temp" more than once.
				migrationBackupErrors.append("Module name folder missing for the module " + moduleName + " for user " + userName(filePath,
						filePath.lastIndexOf("temp") + 5, filePath.indexOf(MODULE) - 1)
						+ "\n");
			}
			if (!(new File(filename, moduleName.toLowerCase() + ".xml").exists())) {
				migrationBackupErrors.append("Module name xml file missing for the module " + moduleName + ".xml" + " for user " + userName(filePath,
						filePath.lastIndexOf("temp") + 5, filePath.indexOf(MODULE) - 1)
						+ "\n");
			}
		}
	}

	/** Validates the module version.xml and checks the respective version_data.xml and module_name.xml files */
	private void validateModuleVersionXML(DocumentBuilder dBuilder, File modulef, String path)
			throws SAXException, IOException {
		Tracer.info("Validating the version.xml for module" + modulef.getName());
		for(File file : modulef.listFiles()) {
			// The loop works the same way as for workflows, but every missing module piece is
			// reported only as a warning.
			if (!(new File(modulef, VERSION_XML).exists())) {
				migrationBackupWarnings.append(
						path + File.separator + " " + VERSION_XML + IS_MISSING + modulef.getName() + "\n");
				break;
			}
			if (file.getName().equals(VERSION_XML)) {
				org.w3c.dom.Document doc = dBuilder.parse(file);
				org.w3c.dom.NodeList columnNode = doc.getElementsByTagName("Version");
				for (int temp = 0; temp < columnNode.getLength(); temp++) {
					Node node = columnNode.item(temp);
					validateVersionXml(modulef, path, node);
				}
			}
		}
	}

	/** Validates the module version xml file */
	private void validateVersionXml(File modulef, String path, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element eElement = (Element) node;
			String versionNumber = eElement.getElementsByTagName("Number").item(0).getTextContent();

			if (!(new File(modulef, VERSION_DATA_XML + versionNumber).exists())) {
				migrationBackupWarnings.append(path + File.separator + VERSION_DATA_XML + versionNumber
						+ IS_MISSING + modulef.getName() + "\n");
			}

			// For version 2 of module billing, the checks expect version_data.xml.@@@.2,
			// billing.xml.@@@.2 and billing.xml.
			if (!(new File(modulef, modulef.getName() + ".xml.@@@." + versionNumber).exists())) {
				migrationBackupWarnings.append(path + File.separator + modulef.getName() + ".xml.@@@."
						+ versionNumber + IS_MISSING + modulef.getName() + "\n");
			}

			// This check runs once per Version entry, so a missing billing.xml is warned about
			// once for each version listed.
			if (!(new File(modulef, modulef.getName() + ".xml").exists())) {
				migrationBackupWarnings.append(path + File.separator + modulef.getName() + ".xml"
						+ IS_MISSING + modulef.getName() + "\n");
			}
		}
	}

	/** Validates general requirements of the backup zip file */
	private void validateMigrationBackup() throws IOException, VelnonexException {
		Tracer.info("Validating the path of backup zip file" + backupZipFile);
		// The checks are independent, so a missing file produces three messages: does not exist,
		// is not a file, and can not be read.
		if (!backupZipFile.exists()) {
			migrationBackupErrors.append(BACKUP_FILE + backupZipFile + " does not exist.\n");
		}
		if (!backupZipFile.isFile()) {
			migrationBackupErrors.append(BACKUP_FILE + backupZipFile.getCanonicalPath() + " is not a file.\n");
		}
		if (!backupZipFile.canRead()) {
			migrationBackupErrors.append(BACKUP_FILE + backupZipFile.getCanonicalPath() + " can not be read.\n");
		}
		BackupFileInformation backupFileInformation = new BackupFileInformation(backupZipFile);
		// Only archives that BackupFileInformation classifies as system backups qualify for
		// migration.
		if (!backupFileInformation.isSystemBackup()) {
			migrationBackupErrors.append("Backup file is not a system backup!\n");
		}
	}

	/** Validates the Backup version */
	private void ensureBackupArchiveQualifiesForMigration(IBISVersionMigration archiveVersion,
			IBISVersionMigration targetVersion) {
		Tracer.info("Checking backup version, Archieve Version" + archiveVersion + "Target Vesrion" + targetVersion);
		// When the guard rejects the pair, the message depends on the versions. Equal major.minor
		// values point the user to restore instead, while different values cite 7.2 as the
		// smallest supported version.
		if (!ArchiveVersionGuard.backupQualifiesForMigration(archiveVersion, targetVersion)) {
			if(archiveVersion.toMajorMinorString().equals(targetVersion.toMajorMinorString())){
				migrationBackupErrors.append("The velnonex backup archive file's version "
						+ archiveVersion.toMajorMinorString() + " does not support migration to version "
						+ targetVersion.toMajorMinorString()
						+ " of target velnonex system.\nNote: Please use restore option for data restore between same major version.!\n");
			} else {
				migrationBackupErrors.append(
						"The velnonex backup archive file's version " + archiveVersion.toMajorMinorString()
								+ " does not support migration to version " + targetVersion.toMajorMinorString()
								+ " of target velnonex system. The smallest version supported is version 7.2!\n");
			}
		}
	}
}
