/*
 * Checks a zipped runtime data export for completeness by reading the queue snapshot inside it and
 * confirming that every file the queued rows point to is present in the archive. validate drives
 * validateRuntimeData. That method opens the outer zip, reads archive.properties for the source
 * version, copies the nested __MonitoringDBExport/admin/velnonexQueue.zip to a temporary file and
 * walks the rows of its velnonexQueue.xml. Each row's status and module type decide which paths
 * are expected, and these are then matched against the outer archive's entry names by the check
 * helpers. Each missing item adds a line to runtimeExportErrors, which validate returns together
 * with the version text, and task files that pass are parsed again by validateTaskVariables to
 * check their vartmp variable files.
 */
package com.velnonex.ibis.server.runtimedata;

import com.google.re2j.Pattern;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportValidationResponseData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.xerces.dom.DeferredElementImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Validates a runtime data export by checking if all relevant data have
 * been exported -- all error data has been exported, all task files have been
 * exported and variable file names have been exported.
 *
 */
public class RuntimeExportValidator {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RuntimeExportValidator.class);

	/**
	 * Directory prefix of task files; such entries either start with it at the archive root or
	 * contain it after a slash below a user path.
	 */
	private static final String TASKS = "tasks/";

	private final File processExportFile;
	/**
	 * Collects one line per problem found; it starts as a single newline and is only ever appended
	 * to, so calling validate twice on one instance keeps the earlier messages.
	 */
	private String runtimeExportErrors = "\n";
	/**
	 * Set during validateRuntimeData to a line naming the source version from archive.properties,
	 * or to a not-found line; it stays null if opening the archive fails before that point.
	 */
	private String sourceVersionText;
	// Properties file
	private static final String ARCHIVE_PROPERTIES = "archive.properties";

	// Status code
	private static final String WAIT_STATUS_CODE = "-10";
	/**
	 * Together with WAIT_STATUS_CODE these are the values compared against the IS_STATUS cell of a
	 * row; the literal "1" used for retries is compared inline instead.
	 */
	private static final String ERROR_STATUS_CODE = "-15";
	private static final String QUEUE_STATUS_CODE = "-20";
	// Module Type
	private static final String TASK_GENERATOR = "Task Generator";
	/**
	 * Values compared against the IS_MODULETYPE cell; only rows that also carry the wait status
	 * use them.
	 */
	private static final String MULTIPLEXER = "Multiplexer";
	private static final String WAIT = "Wait";
	// Other
	private static final String EXPORTED_USERS = "exportedUsers.txt";
	/**
	 * Exact name of the XML entry read from the nested queue zip; any other entries in that zip
	 * are skipped.
	 */
	private static final String VELNONEX_QUEUE = "velnonexQueue.xml";
	/**
	 * Header element whose Column children give the order of the cells in every R row.
	 */
	private static final String COLUMNS_ELEMENT = "Columns";

	/**
	 * Column header texts recognised by initializeIsColumnIndices; any other header text is
	 * ignored.
	 */
	private static final String IS_GLOBALPID = "IS_GLOBALPID";
	private static final String IS_WORKFLOWID = "IS_WORKFLOWID";
	private static final String IS_WORKFLOWNAME = "IS_WORKFLOWNAME";
	private static final String IS_MODULENAME = "IS_MODULENAME";
	private static final String IS_TAG = "IS_TAG";
	private static final String IS_BRANCH = "IS_BRANCH";
	private static final String IS_MODULETYPE = "IS_MODULETYPE";
	private static final String IS_STARTTIME = "IS_STARTTIME";
	private static final String IS_NEXTSTARTTIME = "IS_NEXTSTARTTIME";
	private static final String IS_STATUS = "IS_STATUS";
	private static final String IS_FILENAME = "IS_FILENAME";
	private static final String IS_FILESIZE = "IS_FILESIZE";
	private static final String IS_OWNER = "IS_OWNER";
	private static final String IS_PRIORITY = "IS_PRIORITY";
	private static final String IS_NODE = "IS_NODE";
	
	/**
	 * Zero-based positions of each column among the C cells of a row, filled from the Columns
	 * header; a column missing from the header keeps the default 0, so reads of it fall on the
	 * first cell.
	 */
	private int IS_GLOBALPID_INDEX;
	private int IS_WORKFLOWID_INDEX;
	private int IS_WORKFLOWNAME_INDEX;
	private int IS_MODULENAME_INDEX;
	private int IS_TAG_INDEX;
	private int IS_BRANCH_INDEX;
	private int IS_MODULETYPE_INDEX;
	private int IS_STARTTIME_INDEX;
	private int IS_NEXTSTARTTIME_INDEX;
	private int IS_STATUS_INDEX;
	private int IS_FILENAME_INDEX;
	private int IS_FILESIZE_INDEX;
	private int IS_OWNER_INDEX;
	private int IS_PRIORITY_INDEX;
	private int IS_NODE_INDEX;
	
	/**
	 * Initializes the validator.
	 *
	 * @param processExportFile
	 *            The zip file containing login user's exported workflows and
	 *            runtime data
	 */
	public RuntimeExportValidator(File processExportFile) {
		// Only the file reference is stored; the archive is opened when validate runs, so
		// construction does no I/O.
		this.processExportFile = processExportFile;
	}

	/**
	 * Returns the result of the validation.
	 *
	 * @return Returns the validation response data
	 */
	public RuntimeDataExportValidationResponseData validate() {
		// Runs the whole check synchronously; problems are reported through runtimeExportErrors
		// rather than thrown to the caller.
		this.validateRuntimeData();
		// Problems and version are returned as two separate texts; the problem text is just the
		// initial newline when nothing was found.
		return new RuntimeDataExportValidationResponseData(this.runtimeExportErrors,this.sourceVersionText);
	}
	
	/**
	 * validates the processExportFile and populates the runtimeExportErrors if
	 * the data is missing in processExportFile(zip file)
	 */
	private void validateRuntimeData() {
		
		// allEntries holds every name in the outer archive and allPoolEntries the subset
		// containing /pool/; the remaining lists collect expected paths built from queue rows.
		ArrayList<String> allEntries = new ArrayList<>();
		ArrayList<String> allPoolEntries = new ArrayList<>();
		ArrayList<String> taskIdList = new ArrayList<>();
		ArrayList<String> taskDirFiles = new ArrayList<>();
		ArrayList<String> errorIdList = new ArrayList<>();
		ArrayList<String> waitFilesToCheck = new ArrayList<>();
		ArrayList<String> workFilesToCheck = new ArrayList<>();
		ArrayList<String> retryIdList = new ArrayList<>();
		ArrayList<String> queuedIdList = new ArrayList<>();

		ArrayList<String> taskVarFiles = new ArrayList<String>();

		ZipFile backUpFile = null;
		File tempFile = null; 
		FileOutputStream tempOut = null;
		ZipFile velnonexQueueZipFile = null;

		try {
			backUpFile = new ZipFile(processExportFile);
			// reading archive.properties file
			InputStream archivePropertiesStream = backUpFile.getInputStream(new ZipEntry(ARCHIVE_PROPERTIES));
			// ZipFile returns null for an absent entry instead of throwing, so a missing
			// archive.properties is reported as an error while validation goes on.
			if (archivePropertiesStream != null) {
				Properties properties = new Properties();
				properties.load(archivePropertiesStream);
				// Only the dev- prefix is stripped, so a sourceVersion of dev-X yields the text
				// Archive source version: X.
				sourceVersionText = "Archive source version: " + StringUtil.replace(properties.getProperty("sourceVersion"), "dev-", "")
						+ "\n";
			} else {
				Tracer.info("Archive.properties file is missing");
				runtimeExportErrors += "Archive.properties file not found\n";
				sourceVersionText = "Archive source version: Not found\n";
			}

			 // ZipFile needs a file on disk, so the nested queue zip is first copied out to a
			 // temporary file and opened from there.
			 tempFile = File.createTempFile("tempFile", "zip");
			 tempOut = new FileOutputStream(tempFile);
			IOUtils.copy(backUpFile.getInputStream(new ZipEntry("__MonitoringDBExport/admin/velnonexQueue.zip")),
					tempOut);
			 velnonexQueueZipFile = new ZipFile(tempFile);
			Enumeration<? extends ZipEntry> entries = velnonexQueueZipFile.entries();
			// Exported user names are read once up front so that each row's owner can later be
			// compared with them.
			StringBuilder userList = getExportedUsersList(backUpFile);
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (VELNONEX_QUEUE.equals(entry.getName())) {
					InputStream inputStream = velnonexQueueZipFile.getInputStream(entry);
					DocumentBuilder db = XMLProcessorUtil.getDocumentBuilder(false);
					Document doc = db.parse(inputStream);
					// Children of the document's first node are scanned in order; the Columns
					// header must come before the R rows, because rows read their cells by the
					// indices it sets.
					NodeList rootElement = doc.getFirstChild().getChildNodes();
					for (int i = 0; i < rootElement.getLength(); i++) {
						Node node = rootElement.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE && COLUMNS_ELEMENT.equals(node.getNodeName())) {
							initializeIsColumnIndices(node);
						} else if (node.getNodeType() == Node.ELEMENT_NODE && "R".equals(node.getNodeName())) {
							// getElementsByTagName returns the C descendants in document order, so
							// item(n) is the n-th cell of the row.
							NodeList columnNode = ((DeferredElementImpl) node).getElementsByTagName("C");
							String moduleType = columnNode.item(IS_MODULETYPE_INDEX).getTextContent();
							String status = columnNode.item(IS_STATUS_INDEX).getTextContent();
							String userName = columnNode.item(IS_OWNER_INDEX).getTextContent();
							String workflowName = columnNode.item(IS_WORKFLOWNAME_INDEX).getTextContent().toLowerCase();
							String workflowDir = "workflow/";
							// The owner's directory in the outer archive is found by rescanning
							// all archive entries for every row.
							ExportUserData exportUserData = getFullUserPath(userName, backUpFile.entries(), backUpFile);
							String loginUserPath = exportUserData.getLoginUser();
							if (loginUserPath == null) {
								throw new VelnonexException("User directory is missing for : " + loginUserPath);
							} else if (loginUserPath.trim().length() != 0) {
								workflowDir = "/workflow/";
							}
							// Waiting task generator rows expect a set of task files under a tasks
							// directory.
							if (TASK_GENERATOR.equals(moduleType) && WAIT_STATUS_CODE.equals(status)) {
								// For a directory holding usermd.xml, every occurrence of a slash
								// plus userName is removed, so grp/user1 becomes grp and the tasks
								// are looked for beside the user's directory.
								String tasksPath = exportUserData.isUser()
										? loginUserPath.replace("/" + userName, "") :
										loginUserPath;
								String taskId = "";
								// Owners matched as top-level directories use the tasks/ directory
								// at the archive root.
								if (exportUserData.isAdminGroupUser()) {
									taskId = TASKS + columnNode.item(IS_FILENAME_INDEX).getTextContent();
								} else {
									taskId = tasksPath + "/" + TASKS
											+ columnNode.item(IS_FILENAME_INDEX).getTextContent();
								}
								taskIdList.add(taskId);
							}
							// A waiting multiplexer only needs the work directory entry itself,
							// which is later matched exactly, trailing slash included.
							if (MULTIPLEXER.equals(moduleType) && WAIT_STATUS_CODE.equals(status)) {
								String workFilePath = loginUserPath + workflowDir + workflowName + "/work/";
								workFilesToCheck.add(workFilePath);
							}
							// Waiting Wait rows need both the timeout directory and the specific
							// work file; the timeout path uses the workflow name as stored, while
							// the work path uses the lowercased name.
							if (WAIT.equals(moduleType) && WAIT_STATUS_CODE.equals(status)) {
								String waitFilePath = loginUserPath + workflowDir
										+ columnNode.item(IS_WORKFLOWNAME_INDEX).getTextContent() + "/timeout/";
								waitFilesToCheck.add(waitFilePath);
								String workFilePath = loginUserPath + workflowDir + workflowName + "/work/"
										+ columnNode.item(IS_FILENAME_INDEX).getTextContent();
								workFilesToCheck.add(workFilePath);
							}
							// Error rows expect their file under the workflow's error directory,
							// named by the IS_FILENAME cell.
							if (ERROR_STATUS_CODE.equals(status)) {
								String errorId = columnNode.item(IS_FILENAME_INDEX).getTextContent();
								errorIdList.add(loginUserPath + workflowDir + workflowName + "/error/" + errorId);
							}
							// Queued rows expect entries under three pool subfolders; the module
							// name is cut before its first '(' so Mapper(3) becomes Mapper, and a
							// name without '(' throws and ends the scan through the outer catch.
							if (QUEUE_STATUS_CODE.equals(status)) {
								String workflowId = columnNode.item(IS_WORKFLOWID_INDEX).getTextContent();
								String moduleName = columnNode.item(IS_MODULENAME_INDEX).getTextContent()
										.substring(0, columnNode.item(IS_MODULENAME_INDEX).getTextContent().indexOf('('));
								// The trailing @ keeps workflow id 12 from matching pool entries
								// of id 123 in the later prefix check.
								queuedIdList.add(loginUserPath + workflowDir + workflowName + "/pool/" + moduleName + "/1/wfsp/"
										+ workflowId + "@");
								queuedIdList.add(loginUserPath + workflowDir + workflowName + "/pool/" + moduleName + "/1/in/"
										+ workflowId + "@");
								queuedIdList.add(loginUserPath + workflowDir + workflowName + "/pool/" + moduleName + "/1/data/"
										+ workflowId + "@");
							}
							// Status 1 marks a retry; the retry number is that status, so a row
							// gives a file such as
							// grp/user1/workflow/wf1/retry/Mapper/1/PID@1@FILE.
							if (("1").equals(status)) {
								String retryNo = status;
								String retryId = columnNode.item(IS_GLOBALPID_INDEX).getTextContent() + "@" + retryNo + "@"
										+ columnNode.item(IS_FILENAME_INDEX).getTextContent();
								String moduleName = columnNode.item(IS_MODULENAME_INDEX).getTextContent()
										.substring(0, columnNode.item(IS_MODULENAME_INDEX).getTextContent().indexOf('('));
								retryIdList.add(
										loginUserPath + workflowDir + workflowName + "/retry/" + moduleName + "/" + retryNo + "/"
												+ retryId);
							}
							String user = columnNode.item(IS_OWNER_INDEX).getTextContent();
							// Exported user names are joined without separators, so this is a
							// substring test over the whole joined text.
							if(!userList.toString().contains(user)) {
								Tracer.info("Found queue manager entries for user/user group : " + user +", but the respective user/user group is not exported");
								runtimeExportErrors += "Found queue manager entries for user/user group : " + user +", but the respective user/user group is not exported\n";
							}
						}
					}
					inputStream.close();
				}
			}

			// Second pass over the outer archive, building the name lists that all expected paths
			// are checked against.
			Enumeration<? extends ZipEntry> backUpFileEntries = backUpFile.entries();
			while (backUpFileEntries.hasMoreElements()) {
				ZipEntry entry = backUpFileEntries.nextElement();
				allEntries.add(entry.getName());
				if (entry.getName().contains("/pool/")) {
					allPoolEntries.add(entry.getName());
				}
				// Collects names under any tasks directory, skipping the bare root tasks/
				// directory entry itself.
				if (!TASKS.equals(entry.getName())
						&& (entry.getName().startsWith(TASKS) || entry.getName().contains("/" + TASKS))) {
					taskDirFiles.add(entry.getName());
				}
			}
			// A task counts as complete only when the id entry and its @@@.input, .xml and .wfsp
			// companions all exist; each complete task queues its .wfsp for the variable check.
			for (String taskId : taskIdList) {
				String taskFileInput = taskId + "@@@.input";
				String taskFileXml = taskId + ".xml";
				String taskFileWfsp = taskId + ".wfsp";
				if (taskDirFiles.contains(taskFileInput) && taskDirFiles.contains(taskFileXml)
						&& taskDirFiles.contains(taskFileWfsp) && taskDirFiles.contains(taskId)) {
					Tracer.info("All task files are found for task id " + taskId);
					taskVarFiles.add(taskFileWfsp);
				} else {
					Tracer.info("Task file missing at " + taskId);
					runtimeExportErrors += " Task file missing at " + taskId + "\n";
				}
			}

			// Error, work and retry paths need an exact name match, while wait directories are
			// probed by asking the archive for the entry.
			checkIfEntriesAvailable(errorIdList, allEntries, "Error data not found at: ");
			checkEntries(waitFilesToCheck, backUpFile, "Wait data directory not found at: ");
			checkIfEntriesAvailable(workFilesToCheck, allEntries, "Work data directory not found at : ");
			checkIfEntriesAvailable(retryIdList, allEntries, "Retry data not found at: ");

			// Expected pool paths are prefixes, so any pool entry that starts with one counts as
			// found.
			for (String entry : queuedIdList) {
				boolean found = false;
				for (String poolEntry : allPoolEntries) {
					if (poolEntry.startsWith(entry)) {
						found = true;
						break;
					}
				}
				if (!found) {
					Tracer.info("Pool entry not found for path: " + entry);
					runtimeExportErrors += " Pool entry not found for path: " + entry + "\n";
				}
			}
			ZipFile zipFile = null;
			try {
				// The export is opened a second time here only to list its vartmp entries.
				zipFile = new ZipFile(processExportFile);
			} catch (IOException e) {
				Tracer.error("Exception in reading zip file ", e);
			}
			// Selects entries with a /vartmp/ segment followed by at least two path parts, trimmed
			// to the text after /vartmp/.
			List<String> allVarFiles = list(zipFile, Pattern.compile(".*//*vartmp/.+/.+"), true);
			for (String wfspFileName : taskVarFiles) {
				validateTaskVariables(allVarFiles, wfspFileName, backUpFile);
			}
		} catch (Exception e) {
			// Any failure during the scan stops validation and is added to the result text; lines
			// recorded before the failure are kept.
			Tracer.error("Exception "+e);
			runtimeExportErrors += "Runtime data export could not be validated: " + e + "\n";
		}
		finally {
			// Releases both archives and deletes the temporary copy; failures here are only logged
			// and do not change the result.
			try {
				backUpFile.close();
				Files.delete(tempFile.toPath());
				tempOut.close();
				velnonexQueueZipFile.close();
			} catch (IOException e) {
				Tracer.error("Exception "+e);
			}
			catch (Exception e) {
				Tracer.error("Exception "+e);
			}
		}
	}

	/**
	 * Stores the position of each known column of the queue export.
	 *
	 * @param node
	 *            This is a node from velnonexQueue.xml file. All column names of
	 *            xml file are exported as child nodes.
	 */
	private void initializeIsColumnIndices(Node node) {
		// Header cells are matched by exact text; unknown names are ignored and a repeated name
		// keeps its last position, so headers IS_GLOBALPID, IS_STATUS give indices 0 and 1.
		NodeList columnNameNodes = ((DeferredElementImpl) node).getElementsByTagName("Column");
		for (int index = 0; index < columnNameNodes.getLength(); index++) {
			switch(columnNameNodes.item(index).getTextContent()) {
				case IS_GLOBALPID:
					IS_GLOBALPID_INDEX = index;
					break;
				case IS_WORKFLOWID:
					IS_WORKFLOWID_INDEX = index;
					break;
				case IS_WORKFLOWNAME:
					IS_WORKFLOWNAME_INDEX = index;
					break;
				case IS_MODULENAME:
					IS_MODULENAME_INDEX = index;
					break;
				case IS_TAG:
					IS_TAG_INDEX = index;
					break;
				case IS_BRANCH:
					IS_BRANCH_INDEX = index;
					break;
				case IS_MODULETYPE:
					IS_MODULETYPE_INDEX = index;
					break;
				case IS_STARTTIME:
					IS_STARTTIME_INDEX = index;
					break;
				case IS_NEXTSTARTTIME:
					IS_NEXTSTARTTIME_INDEX = index;
					break;
				case IS_STATUS:
					IS_STATUS_INDEX = index;
					break;
				case IS_FILENAME:
					IS_FILENAME_INDEX = index;
					break;
				case IS_FILESIZE:
					IS_FILESIZE_INDEX = index;
					break;
				case IS_OWNER:
					IS_OWNER_INDEX = index;
					break;
				case IS_PRIORITY:
					IS_PRIORITY_INDEX = index;
					break;
				case IS_NODE:
					IS_NODE_INDEX = index;
					break;
				default:
					break;
			}
		}
		Tracer.debugf("IS_GLOBALPID_INDEX=%d, IS_WORKFLOWID_INDEX=%d, IS_WORKFLOWNAME_INDEX=%d, IS_MODULENAME_INDEX=%d, IS_TAG_INDEX=%d, IS_BRANCH_INDEX=%d, IS_MODULETYPE_INDEX=%d,IS_STARTTIME_INDEX=%d IS_NEXTSTARTTIME_INDEX=%d, IS_STATUS_INDEX=%d, IS_FILENAME_INDEX=%d, IS_FILESIZE_INDEX=%d, IS_OWNER_INDEX=%d, IS_OWNER_INDEX=%d, IS_PRIORITY_INDEX=%d, IS_NODE_INDEX=%d",
				IS_GLOBALPID_INDEX, IS_WORKFLOWID_INDEX, IS_WORKFLOWNAME_INDEX, IS_MODULENAME_INDEX,
                IS_TAG_INDEX, IS_BRANCH_INDEX, IS_MODULETYPE_INDEX, IS_STARTTIME_INDEX,
                IS_NEXTSTARTTIME_INDEX, IS_STATUS_INDEX, IS_FILENAME_INDEX, IS_FILESIZE_INDEX,
                IS_OWNER_INDEX, IS_OWNER_INDEX, IS_PRIORITY_INDEX, IS_NODE_INDEX);
	}

	/**
	 * Reads one task .wfsp file and checks the variable files named by its
	 * _hidden.ISWFConnectorVarStack property against allVarFiles, which holds names relative to
	 * vartmp.
	 */
	private void validateTaskVariables(List<String> allVarFiles, String wfspFile, ZipFile backUpFile) {
		InputStream inputStream = null;
		String varFileName = null;
		try {
			inputStream = backUpFile.getInputStream(new ZipEntry(wfspFile));
			if (inputStream != null) {
				DocumentBuilder db = XMLProcessorUtil.getDocumentBuilder(false);
				Document doc = db.parse(inputStream);
				// Only direct children of the root that are named Property are inspected; a
				// NullPointerException from a Property without a name attribute is not caught here
				// and reaches validateRuntimeData's catch.
				NodeList rootElement = doc.getFirstChild().getChildNodes();
				for (int i = 0; i < rootElement.getLength(); i++) {
					Node childNode = rootElement.item(i);
					if ("Property".equals(childNode.getNodeName())) {
						if (childNode.getAttributes().getNamedItem("name").getNodeValue()
								.equals("_hidden.ISWFConnectorVarStack")) {
							varFileName = childNode.getTextContent();
							// Several variable files are joined with ###, so a/b###c/d requires
							// both a/b.wfsp and c/d.wfsp among the vartmp-relative names.
							if (varFileName.contains("###")) {
								String[] varFileNameList = varFileName.split("###");
								for (String varFile : varFileNameList) {
									if (!allVarFiles.contains(varFile + ".wfsp")) {
										Tracer.info("Variable file " + varFile + "is not found");
										runtimeExportErrors += "Variable file " + varFile + " is not found\n";
									}
								}
							} else {
								if (!allVarFiles.contains(varFileName + ".wfsp")) {
									Tracer.info("Variable file " + varFileName + "is not found");
									runtimeExportErrors += " Variable file " + varFileName + " is not found\n";
								}
							}
						}
					}
				}
			}
		} catch (IOException | SAXException | ParserConfigurationException e) {
			// Read and parse failures are only logged, so they add no line to runtimeExportErrors.
			Tracer.error("Exception in parsing task variable file ", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Tracer.error("Exception in parsing task variable file ", e);
			}
		}
	}

	/**
	 *
	 * @param idList
	 *            contains error files, work files and retry files
	 * @param allEntries
	 *            List of all entries in the backup file
	 * @param errorMessage
	 *            Error message of required file path, if not found in backup file
	 */
	private void checkIfEntriesAvailable(ArrayList<String> idList, ArrayList<String> allEntries, String errorMessage) {
		// Each id is compared with every archive name; matching is exact and case-sensitive, so a
		// directory path must include its trailing slash.
		for (String id : idList) {
			boolean found = false;
			for (String entryName : allEntries) {
				if (entryName.equals(id)) {
					found = true;
					break;
				}
			}

			if (!found) {
				Tracer.info(errorMessage + id);
				runtimeExportErrors += errorMessage + id + "\n";
			}
		}
	}

	/**
	 * Scans entries in archive order and stops at the first hit. An entry ending in a slash plus
	 * userName plus slash gives a nested path with the admin flag false; an entry equal, ignoring
	 * case, to userName plus slash gives a root path with the flag true. With no hit, an empty
	 * path and both flags false are returned; grp/user1/ yields grp/user1.
	 */
	private ExportUserData getFullUserPath(String userName, Enumeration<? extends ZipEntry> entries,
			ZipFile backUpFile) {

		while (entries.hasMoreElements()) {
			String entryName = entries.nextElement().getName();
			if (entryName.endsWith("/" + userName + "/")) {
				String pathName = entryName.substring(0, entryName.length() - 1);
				boolean isUser = checkIfUser(backUpFile, pathName);
				return new ExportUserData(pathName, false,isUser);
			}
			if (entryName.equalsIgnoreCase(userName + "/")) {
				String pathName = entryName.substring(0, entryName.length() - 1);
				boolean isUser = checkIfUser(backUpFile, pathName);
				return new ExportUserData(pathName, true,isUser);
			}
		}
		return new ExportUserData("", false,false);
	}
	
	/**
	 * An entry counts as a user when PATH/usermd.xml exists; ZipFile returns null for an absent
	 * entry, which gives false.
	 */
	private boolean checkIfUser(ZipFile backUpFile, String entryName) {
		 try {
			 InputStream is = backUpFile.getInputStream(new ZipEntry(entryName +"/usermd.xml"));
			 if(is==null) return false;
			 else{
				 return true;
			 }
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		 return false;
	}

	/**
	 * Result of getFullUserPath: the directory path without its trailing slash, whether it was
	 * matched as a top-level directory, and whether it holds usermd.xml.
	 */
	private final class ExportUserData {
		private String loginUser;
		private boolean adminGroupUser;
		private boolean isUser;
		ExportUserData(String loginUser, boolean adminGroupUser,boolean isUser) {
			this.loginUser = loginUser;
			this.adminGroupUser = adminGroupUser;
			this.isUser = isUser;
		}

		public String getLoginUser() {
			return loginUser;
		}

		public boolean isAdminGroupUser() {
			return adminGroupUser;
		}

		public boolean isUser() {
			return isUser;
		}

		public void setUser(boolean isUser) {
			this.isUser = isUser;
		}
	}

	/**
	 *
	 * @param backUpFile
	 *            backUpFile is the backupfile which user has selected
	 * @param errorMessage
	 *            Error message of required file path, if not found in backup
	 *            file
	 */
	private void checkEntries(ArrayList<String> idFileList,ZipFile backUpFile, String errorMessage) {
		// Presence is tested by asking ZipFile for the entry, which returns null when no entry has
		// exactly that name; streams that do open are closed straight away.
		for (String idFile : idFileList) {
			InputStream is = null;
			try {
				is = backUpFile.getInputStream(new ZipEntry(idFile));
				if (null == is) {
					Tracer.info(errorMessage + idFile);
					runtimeExportErrors += errorMessage + idFile + "\n";
				}else {
					is.close();
				}
			} catch (IOException e) {
				// I/O errors are only printed and do not count the path as missing.
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Joins the lines of every entry whose name contains exportedUsers.txt into one builder, with
	 * no separators between lines or files; read errors are logged and whatever was read so far is
	 * returned.
	 */
	public StringBuilder getExportedUsersList(ZipFile backUpFile) {
		StringBuilder userList = new StringBuilder();
		Enumeration<? extends ZipEntry> entries = backUpFile.entries();
		ZipEntry entry;
		InputStream inputStream = null;
		BufferedReader txtFileReader = null;
		try {
			while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                String zipFileName = entry.getName();
                if (zipFileName.contains(EXPORTED_USERS)) {
                    inputStream = backUpFile.getInputStream(entry);
                    txtFileReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line = txtFileReader.readLine();
                    // Appending txt file contents to string builder
                    while (line != null) {
                        userList.append(line);
                        line = txtFileReader.readLine();
                    }
                    inputStream.close();
                    txtFileReader.close();
                }
            }
		} catch (Exception e) {
			Tracer.error("Exception while getting exported users ", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (txtFileReader != null) {
					txtFileReader.close();
				}
			} catch (IOException e) {
				Tracer.error("Exception while closing input stream ", e);
			}
		}
		return userList;
	}

	/**
	 * Returns the names of entries whose full name matches the pattern; with getVartmpNamesOnly
	 * set, only the text after /vartmp/ is kept.
	 */
	private List<String> list(ZipFile zipFile, Pattern pattern, boolean getVartmpNamesOnly) {
		List<String> result = new ArrayList<String>();
		final Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			final ZipEntry entry = entries.nextElement();
			String pathAndName = entry.getName();
			if (pattern.matcher(pathAndName).matches()) {
				if (getVartmpNamesOnly) {
					// 8 is the length of /vartmp/, so grp/user1/workflow/wf1/vartmp/abc/x.wfsp
					// becomes abc/x.wfsp.
					pathAndName = pathAndName.substring(pathAndName.indexOf("/vartmp/") + 8, pathAndName.length());
					result.add(pathAndName);
				} else
					result.add(pathAndName);
			}
		}
		return result;
	}
	
}
