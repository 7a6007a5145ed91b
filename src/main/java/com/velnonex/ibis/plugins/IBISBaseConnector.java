package com.velnonex.ibis.plugins;

import com.velnonex.ibis.plugins.utils.FileCounter;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IFileListWildcard;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.utils.IBISModuleXMLReader;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;

/**
 * 
 * Just a util class for static methods which can then be used by all plugin
 * connectors.
 * 
 * 
 */

public abstract class IBISBaseConnector implements IFileListWildcard {

	protected static final String DEFAULT_FILENAME_WILDCARD = "*";

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(IBISBaseConnector.class);

	// myLastProcessedFilesPerModule = key: module name, value: list of already
	// processed file names
	private static final Hashtable<String, Hashtable<String, String>> myLastProcessedFilesPerModule = new Hashtable<String, Hashtable<String, String>>();
	private static final Hashtable<String, String> myLastProcessedProcessIds = new Hashtable<String, String>();

	protected String lastWildcardName = ""; // filename (also for non-wildcards
											// use-cases)

	protected String myWorkflowName;
	protected String myModuleName;
	protected String myPluginName;
	protected String myLastProcessedFileName = "";
	protected String myVersion = "";

	private static Formatter formatter;

	public IBISBaseConnector() {
		formatter = Formatter.withDefaultClock();
	}

	/**
	 * returns host inforomation for the given serverUrl. If this is not
	 * possible the serverUrl is returned instead
	 * 
	 * @param serverURL
	 *            : URL as String
	 * @return : Hostname as String
	 */
	public static String getHostName(String serverURL) {
		String hostName;
		try {
			URL url = new java.net.URL(serverURL);
			hostName = url.getHost();
		} catch (Exception ex) {
			Tracer.debug("getHostName: Exception ignored ..."
					+ ex.getMessage());
			hostName = serverURL;
		}
		return hostName;
	}

	/**
	 * Just removes the file name from a hash table which stores the last (1 or
	 * more) file names for each input file connector. Will only be executed for
	 * file related plugin connectors.
	 * 
	 * @param moduleName
	 * @param pluginName
	 */
	public static void removeLastProcessedFilesForModule(String moduleName,
			String pluginName) {

		// Only these two plugin names clear the table. For any other plugin name this method does
		// nothing.
		if (pluginName.equals("File Connector")
				|| pluginName.equals("FTP Connector")) {
			if (Tracer.isDebugEnabled()
					&& null != myLastProcessedFilesPerModule.get(moduleName
							.toLowerCase())) {
				Tracer.debug(moduleName
						+ " deleted in myLastProcessedFilesPerModule");
			}

			myLastProcessedFilesPerModule.remove(moduleName.toLowerCase());
		}
	}

	/**
	 * uses as key for a connector the process id of the starting workflow.
	 * 
	 * @param moduleName
	 * @return the process id of the starting workflow
	 */
	public static synchronized String getLastProcessedProcessId(
			String moduleName) {
		return myLastProcessedProcessIds.get(moduleName.toLowerCase());
	}

	/**
	 * @param moduleName
	 * @param processId
	 */
	public static synchronized void putLastProcessedProcessId(
			String moduleName, String processId) {
		myLastProcessedProcessIds.put(moduleName.toLowerCase(), processId);
	}

	/**
	 * Remembers the given file as already processed for this module.
	 * 
	 * @param tmpFileName
	 */
	protected final void addFileAlreadyProcessed(String tmpFileName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addFileAlreadyProcessed(tmpFileName=" + tmpFileName);
		}
		if (null == myModuleName) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addFileAlreadyProcessed: myModuleName == null");
			}
			return;
		}
		try {
			Hashtable<String, String> processedFileList = myLastProcessedFilesPerModule
					.get(myModuleName);
			if (null == processedFileList) {
				processedFileList = new Hashtable<String, String>();
			}

			processedFileList.put(tmpFileName, "");
			myLastProcessedFilesPerModule.put(myModuleName.toLowerCase(),
					processedFileList);
		} catch (Exception ex) {
			Tracer.error("Exception in addFileAlreadyProcessed ignored ...", ex);
		}
	}

	/**
	 * Just checks if a given file was already processed to avoid a 2nd
	 * processing.
	 * 
	 * @param tmpFileName
	 * @return boolean - is the given file already processed
	 */
	protected final boolean checkIfFileAlreadyProcessed(String tmpFileName) {
		// check whether the same file has already been processed
		if (null == myModuleName) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("checkIfFileAlreadyProcessed: myModuleName == null");
			}
			return false;
		} else if (null == myLastProcessedFilesPerModule.get(myModuleName
				.toLowerCase())) {
			return false;
		}
		Hashtable<String, String> processedFileList = myLastProcessedFilesPerModule
				.get(myModuleName.toLowerCase());
		return (null != processedFileList.get(tmpFileName));
	}

	/**
	 * Returns the filename with file counter
	 * 
	 * 
	 * @param fileName
	 *            : fileName
	 * @param propertyHandler
	 *            : IBISPluginPropertyHandler
	 * @return fileName with file counter
	 */
	protected final synchronized String getFileNameWithNextFileCounter(
			String fileName, IBISPluginPropertyHandler propertyHandler) {

		Tracer.debug("getFileNameWithNextFileCounter for fileName = "
				+ fileName);

		// Requires a '*' in fileName: without one indexWildcard is -1 and the substring below
		// throws. Only the first '*' is replaced by the counter.
		int indexWildcard = fileName.indexOf("*");
		FileCounter fileCounter = new FileCounter(fileName);

		long nextFileCounter;
		// The cache is used only when a subclass enables counter caching, the connector is local
		// and a controller exists. Otherwise the counter comes from the module's CNT file.
		if (isCounterCached() && ! propertyHandler.isRemoteConnector()
				&& IBISController.isControllerCreated()) {
			nextFileCounter = fileCounter.getNextFileIndex(
					getCacheKeyName(),
					this,
					((CacheDataFacade) ServerComponentRegistry.getInstance()
							.getDataFacade()).getCacheManager());
		} else {
			nextFileCounter = fileCounter
					.getNextFileIndexFromCNTFile(myModuleName);
		}
		// The counter is mirrored into this property only if the property is already present. It
		// is never added here.
		if (null != propertyHandler
				.getProperty("ISFileConnector@@@NextFileCounter")) {
			propertyHandler.setProperty("ISFileConnector@@@NextFileCounter",
					String.valueOf(nextFileCounter));
		}

		// Example: "out*.txt" with counter 7 gives "out7.txt", and "out*" gives "out7".
		String returnString = fileName.substring(0, indexWildcard)
				+ nextFileCounter;

		if (indexWildcard + 1 < fileName.length()) {
			returnString += fileName.substring(indexWildcard + 1,
					fileName.length());
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("returnString = " + returnString);
		}

		return returnString;
	}

	private String getCacheKeyName() {
		IBISController controller = IBISController.getInstance();
		IBISWorkflowEngine workflowEngine = controller.getWorkflowEngine();
		GlobalModuleData moduleData;

		moduleData = workflowEngine.getModuleData(myModuleName);
		// fall back to the local test modules and workflows if the
		// workflow engine does not know them
		if (moduleData == null)
			moduleData = controller.getModuleDataFromLocalTestModules(myModuleName);

		WorkflowData wData = workflowEngine
				.getWorkflowData(myWorkflowName);
		if (wData == null)
			wData = controller
					.getWorkflowDataFromLocalTestWorkflows(myWorkflowName);

		// The key has the form "<workflow UId>###<module UId>". Both lookups fall back to the
		// local test modules and workflows.
		return wData.getWorkflowUId() + "###" + moduleData.getModuleUId();
	}


	/**
	 * Defaults to false, so getFileNameWithNextFileCounter uses the CNT file unless a subclass
	 * overrides this.
	 */
	@Override
	public boolean isCounterCached() {
		return false;
	}

	/**
	 * Static helper method to flush and close the given OutputStream
	 * 
	 * @param os
	 */
	public static void flushClose(OutputStream os) {
		// Exceptions from flush and close are logged as errors and not rethrown.
		try {
			os.flush();
			os.close();
		} catch (Exception e) {
			Tracer.error("flushClose: could not flush or close output stream", e);
		}

	}

	/**
	 * Initializes module, workflow and plugin name and version from the
	 * global module data.
	 * 
	 * @param modulePropertyHandler
	 * @param globalModuleDataAsXmlStream
	 * @throws VelnonexException
	 */
	protected final void initializeModuleAndWorkflowNames(
			IBISPluginPropertyHandler modulePropertyHandler,
			InputStream globalModuleDataAsXmlStream) throws VelnonexException {

		// Remote connectors, and calls made before a controller exists, skip initialisation, so
		// the name fields keep their previous values.
		if (!modulePropertyHandler.isRemoteConnector()
				&& IBISController.isControllerCreated()) {
			String loginName;
			if (modulePropertyHandler.getBoolProperty("IsAliasSelected", false)) {
				String alias = modulePropertyHandler.getProperty("Alias", "");
				PasswordManagerData pmData = ServerComponentRegistry
						.getInstance().getDataFacade()
						.getConfigurationDataFacade()
						.getPasswordDataFromAlias(alias);
				// An unknown alias aborts initialisation instead of continuing without a login
				// name.
				if (pmData == null) {
					throw new VelnonexException("MissingUsernameorPassword");
				}
				loginName = pmData.getUserName();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("IBISBaseConnector.initializeModuleAndWorkflowNames ---> loginName = "
							+ loginName);
				}
				initializeModuleandWorkflow(loginName,
						globalModuleDataAsXmlStream);
			} else {
				loginName = modulePropertyHandler.getProperty("Login");
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("IBISBaseConnector.initializeModuleAndWorkflowNames ---> loginName = "
							+ loginName);
				}
				initializeModuleandWorkflow(loginName,
						globalModuleDataAsXmlStream);
			}
		} else {
			Tracer.debug("Skipping initializeModuleAndWorkflowNames(..) because running as RC or in cluster");
		}
	}

	private final void initializeModuleandWorkflow(String loginName,
			InputStream globalModuleDataAsXmlStream) {
		GlobalModuleData moduleData = parseGlobalModuleData(loginName,
				globalModuleDataAsXmlStream);
		if (moduleData != null) {
			myModuleName = moduleData.getModuleNameObject()
					.getNameLowerCase();
			myVersion = moduleData.getVersion();
			myWorkflowName = moduleData.getWorkflowName();
			myPluginName = moduleData.getPluginName();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("myWorkflowName=" + myWorkflowName
						+ ", myModuleName=" + myModuleName + ", myPluginName="
						+ myPluginName + ", myVersion=" + myVersion);
			}
		} else {
			Tracer.debug("IBISBaseConnector.initializeModuleAndWorkflowNames: moduleData is empty, could not init fields with moduleName, workflowName, etc.");
		}
	}

	/**
	 * Returns null for a null stream or when parsing fails; failures are logged only at debug
	 * level. When the XML holds several modules, only the first is used.
	 */
	private GlobalModuleData parseGlobalModuleData(String userName,
			InputStream globalModuleDataAsXmlStream) {

		if (globalModuleDataAsXmlStream == null) {
			return null;
		}

		GlobalModuleData globalModuleData = null;
		try {

			Document document = XmlW3CUtil
					.getDocument(globalModuleDataAsXmlStream);
			IBISModuleXMLReader ibisModuleXMLReader = new IBISModuleXMLReader(
					userName, null);
			List<GlobalModuleData> moduleDataList = ibisModuleXMLReader
					.parseModuleXMLElements(document.getDocumentElement());
			if (!moduleDataList.isEmpty()) {
				globalModuleData = moduleDataList.get(0);
			}
		} catch (Exception e) {
			Tracer.debug("could not parse globalModuleDataAsXmlStream", e);
		}

		return globalModuleData;
	}

	protected static void storeFileNameAndWildcardInSystemProperties(
			String fileName, String lastWildcardName,
			IBISPropertyHandler systemPropertyHandler,
			OutputStream propertyOutputMessageStream, boolean isInputConnector) {

		Tracer.debug("storeReadFileNameAndWildcardInSystemProperties (fileName="
				+ fileName
				+ ", lastWildcardName="
				+ lastWildcardName
				+ ", isInputConnector="
				+ isInputConnector
				+ "...)");

		// If any of the three arguments is null, nothing is set or saved.
		if (null == fileName) {
			Tracer.debug("userFileDirName is null");
			return;
		}
		if (null == propertyOutputMessageStream) {
			Tracer.debug("propertyOutputMessageStream is null");
			return;
		}
		if (null == systemPropertyHandler) {
			Tracer.debug("systemPropertyHandler is null");
			return;
		}

		if (isInputConnector) {
			Tracer.debug("Set ReadFileName in WF system properties="
					+ fileName);
			systemPropertyHandler.setProperty("ReadFileName", fileName);
		} else {
			Tracer.debug("Set WriteFileName in WF system properties="
					+ fileName);
			systemPropertyHandler.setProperty("WriteFileName", fileName);
		}

		// e.g. "myFile000*.txt"
		if (lastWildcardName != null && !"".equals(lastWildcardName)) {
			if (isInputConnector) {
				Tracer.debug("Set ReadFileWildcardName in WF system properties="
						+ lastWildcardName);
				systemPropertyHandler.setProperty("ReadFileWildcardName",
						lastWildcardName);
			} else {
				Tracer.debug("Set WriteFileWildcardName in WF system properties="
						+ lastWildcardName);
				systemPropertyHandler.setProperty("WriteFileWildcardName",
						lastWildcardName);
			}
		}

		// Writes the whole property set, not just the keys changed here, to the output stream.
		systemPropertyHandler.save(propertyOutputMessageStream);
	}

	/**
	 * This is an additional value that can be used to reflect to the file name.
	 * The value can be either the process id or a timestamp e.g.:
	 * Process_2012-03-07
	 * %ProcessId%_%TimeStamp%ddMMyyyy_HHmmss%ddMMyyyy-HHmmss%_CHR0.txt
	 * Result:Process_2111_03102016_123751_123751_CHR0.txt
	 * 
	 * @param systemPropertyHandler
	 * @param userFileName
	 * @param propertyHandler
	 * @return the file name with process id and timestamp applied
	 */
	protected String processTimestampAndProcessId(
			IBISPropertyHandler systemPropertyHandler, String userFileName,
			IBISPropertyHandler propertyHandler) throws VelnonexException {

		String returnUserFileName = userFileName;
		String tmpWildcardName = null;

		// check if "%ProcessId%" is used
		int processIdIndex = userFileName.indexOf("%ProcessId%");
		if (-1 != processIdIndex) {
			tmpWildcardName = systemPropertyHandler
					.getProperty("ISProcessId");

			Tracer.debug("Read processId = " + tmpWildcardName);
			// Process_2012-03-07_%ProcessId%_%TimeStamp%ddMMyyyy_HHmmss%_CHR0.txt
			returnUserFileName = userFileName.substring(0, processIdIndex)
					+ tmpWildcardName
					+ userFileName.substring(processIdIndex + "%ProcessId%"
							.length(), userFileName.length());
			userFileName = returnUserFileName;
		}

		// check if %TimeStamp% is used
		int timestampIndex = userFileName.indexOf("%TimeStamp%");
		if (-1 != timestampIndex) {

			int timestampIndexEnd = timestampIndex
					+ "%TimeStamp%".length();
			Tracer.debug("Set timestamp in file output name");
			String userTimeFormat = "ddMMyyyy-HHmmss";
			// check if user wants to use a specific time format
			// e.g. Process_2012-03-07_%TimeStamp%ddMMyyyy_HHmmss%_CHR0.txt
			if (!userFileName.contains("%TimeStamp%%")) {
				int timestampIndexEndTmp = userFileName.indexOf("%",
						timestampIndexEnd);
				if (-1 != timestampIndexEndTmp) {
					userTimeFormat = userFileName.substring(timestampIndexEnd,
							timestampIndexEndTmp);
					timestampIndexEnd = timestampIndexEndTmp + 1;
					Tracer.debug("Use user specific time format -> "
							+ userTimeFormat);
				} else {
					Tracer.debug("Ignore timestamp, wrong date format");
				}
			} else {
				// skip '%' at end of time format
				timestampIndexEnd++;
			}
			tmpWildcardName = Formatter.getDateTime(userTimeFormat);
			returnUserFileName = userFileName.substring(0, timestampIndex)
					+ tmpWildcardName
					+ userFileName.substring(timestampIndexEnd, userFileName
							.length());
		}

		// Touched only if the property already exists. It is then overwritten with the last
		// substituted value (the timestamp if present, otherwise the process id) or removed when
		// neither token occurs.
		if (null != propertyHandler
				.getProperty("ISFileConnector@@@NextFileCounter")) {
			if (null != tmpWildcardName) {
				propertyHandler.setProperty(
						"ISFileConnector@@@NextFileCounter", tmpWildcardName);
			} else {
				propertyHandler
						.removeProperty("ISFileConnector@@@NextFileCounter");
			}
		}

		return returnUserFileName;
	}

	/**
	 * This is an additional value that can be used to reflect to the file name.
	 * The value can be either the process id or a timestamp e.g.:
	 * Process_2012-03-07
	 * %ProcessId%_%TimeStamp%ddMMyyyy_HHmmss%ddMMyyyy-HHmmss%_CHR0.txt
	 * Result:Process_2111_03102016_123751_123751_CHR0.txt
	 * 
	 * @param pathName
	 *            file path to search for keywords (e.g. dir to archive)
	 * @return the path with process id and timestamp applied
	 */
	public static String processTimestampAndProcessIdPath(String pid,
			String pathName) throws VelnonexException {

		// Applies the same token rules as processTimestampAndProcessId, but the process id is
		// supplied by the caller and no property is updated.
		if (pathName == null) {
			return null;
		}

		// check if "%ProcessId%" is used
		int processIdIndex = pathName.indexOf("%ProcessId%");
		if (-1 != processIdIndex) {
			Tracer.debug("Apply process id to path:" + pid);
			pathName = pathName.substring(0, processIdIndex) + pid
					+ pathName.substring(processIdIndex + "%ProcessId%".length(),
							pathName.length());
		}

		// check if %TimeStamp% is used
		int timestampIndex = pathName.indexOf("%TimeStamp%");
		if (-1 != timestampIndex) {

			int timestampIndexEnd = timestampIndex + "%TimeStamp%".length();
			String userTimeFormat = "ddMMyyyy-HHmmss";
			// check if user wants to use a specific time format
			// e.g. Process_2012-03-07_%TimeStamp%ddMMyyyy_HHmmss%_CHR0.txt
			if (!pathName.contains("%TimeStamp%%")) {
				int timestampIndexEndTmp = pathName.indexOf("%", timestampIndexEnd);
				if (-1 != timestampIndexEndTmp) {
					userTimeFormat = pathName.substring(timestampIndexEnd, timestampIndexEndTmp);
					timestampIndexEnd = timestampIndexEndTmp + 1;
					Tracer.debug("Use user specific time format -> " + userTimeFormat);
				} else {
					Tracer.debug("Ignore timestamp, wrong date format");
				}
			} else {
				// skip '%' at end of time format
				timestampIndexEnd++;
			}
			
			String timestamp = Formatter.getDateTime(userTimeFormat);
			Tracer.debug("Apply timestamp to path:" + timestamp);
			pathName = pathName.substring(0, timestampIndex)
					+ timestamp
					+ pathName.substring(timestampIndexEnd, pathName.length());

		}

		return pathName;
	}

	/**
	 * Filter for selecting Path for Sources. Supports a single '*' wildcard.
	 * accept is called for every Path; it uses the index of the wildcard to
	 * cut the filter string into prefix and suffix and checks the file name
	 * for these elements. Without a wildcard the file name must match exactly.
	 * 
	 */
	public static final class NioInputFilenameFilter implements
			DirectoryStream.Filter<Path> {

		private final String filterString;
		private final boolean invertSelection;

		private final boolean caseIgnoreSelection;

		/**
		 * 
		 * @param fileNamePattern
		 *            the file name pattern to filter with
		 * @param invertSelection
		 *            Invert
		 */
		public NioInputFilenameFilter(String fileNamePattern,
				boolean invertSelection) {
			this.filterString = fileNamePattern;
			this.invertSelection = invertSelection;
			this.caseIgnoreSelection = false;
		}

		public NioInputFilenameFilter(String filterString,
				boolean invertSelection, boolean caseIgnoreSelection) {
			this.filterString = filterString;
			this.invertSelection = invertSelection;
			this.caseIgnoreSelection = caseIgnoreSelection;
		}

		@Override
		public boolean accept(Path path) throws IOException {
			// Anything that is not a regular file is rejected before inversion, so an inverted
			// filter never selects directories.
			boolean isFile = Files.isRegularFile(path);
			if (!isFile) {
				return false;
			} else {
				// Thats a file and check for the filtering
				String fileName = path.getFileName().toString();
				boolean result = filenameMatchesFilterString(fileName,
						filterString);
				if (invertSelection)
					return invertResult(result);
				return result;
			}
		}

		private boolean filenameMatchesFilterString(String fileName,
				String filterString) {
			boolean result;
			// Only the first '*' acts as a wildcard. For "a*b*c" the prefix is "a" and the suffix
			// "b*c" is matched literally.
			if (filterStringContainsWildcard()) {
				String prefix = extractPrefix(filterString);
				String suffix = extractSuffix(filterString);
				// process
				if (!caseIgnoreSelection) {
					result = fileName.startsWith(prefix)
							&& fileName.endsWith(suffix);
				} else
					result = fileName.toLowerCase()
							.startsWith(prefix.toLowerCase())
							&& fileName.toLowerCase().endsWith(
									suffix.toLowerCase());
			} else {
				// exact filename matching required
				if (!caseIgnoreSelection) {
					result = fileName.equals(filterString);
				} else
					result = fileName.toLowerCase().equalsIgnoreCase(
							filterString);

			}
			return result;
		}

		private String extractSuffix(String fileName) {
			int indexWildcard = getIndexOfWildcard();
			String suffix;
			try {
				suffix = fileName.substring(indexWildcard + 1,
						fileName.length());
			} catch (IndexOutOfBoundsException e) {
				suffix = "";
			}
			return suffix;
		}

		private String extractPrefix(String fileName) {
			int indexWildcard = getIndexOfWildcard();
			String prefix;
			try {
				prefix = fileName.substring(0, indexWildcard);
			} catch (IndexOutOfBoundsException e) {
				prefix = "";
			}
			return prefix;
		}

		private int getIndexOfWildcard() {
			return filterString.indexOf("*");
		}

		private boolean filterStringContainsWildcard() {
			return getIndexOfWildcard() != -1;
		}

		private boolean invertResult(boolean res) {
			return !res;
		}
	}

	/**
	 * This FileNameFilter can be used to filter the files for these starting
	 * with a given wildcard
	 */
	public static final class InputFilenameFilter implements FilenameFilter {

		private final String filterModuleName;
		private String myStartString;
		private static final String STARTSTRING = "myStartString = ";
		private static final String ENDSTRING = "myEndString = ";
		private String myEndString;
		private final boolean invertSelection;
		private final boolean caseIgnoreSelection;

		/**
		 * standard constructor with invert selection flag
		 * 
		 * @param moduleName
		 * @param invertSelection
		 */
		public InputFilenameFilter(String moduleName, boolean invertSelection) {
			// Without a '*' both start and end strings stay null, and accept requires an exact,
			// case-sensitive name match.
			filterModuleName = moduleName;
			int indexWildcard = moduleName.indexOf("*");

			if (-1 != indexWildcard) {
				myStartString = moduleName.substring(0, indexWildcard);
				Tracer.debug(STARTSTRING + myStartString);
				if (indexWildcard + 1 < moduleName.length()) {
					myEndString = moduleName.substring(indexWildcard + 1,
							moduleName.length());
					Tracer.debug(ENDSTRING + myEndString);
				}
			}
			this.invertSelection = invertSelection;
			this.caseIgnoreSelection = false;
		}

		/**
		 * standard constructor with invert selection flag
		 * 
		 * @param moduleName
		 * @param invertSelection
		 * @param caseIgnoreSelection
		 */
		public InputFilenameFilter(String moduleName, boolean invertSelection,
				boolean caseIgnoreSelection) {

			filterModuleName = moduleName;
			int indexWildcard = moduleName.indexOf('*');
			Tracer.debug("indexwildcardvalue" + indexWildcard
					+ "caseignoreselected" + caseIgnoreSelection);
			if (-1 != indexWildcard) {
				myStartString = moduleName.substring(0, indexWildcard);
				Tracer.debug(STARTSTRING + myStartString);
				if (indexWildcard + 1 < moduleName.length()) {
					myEndString = moduleName.substring(indexWildcard + 1,
							moduleName.length());
					Tracer.debug(ENDSTRING + myEndString);
				}
			} else {
				// Without a '*' the pattern is split at the first '.'. For example, "data.xml"
				// gives start "data" and end ".xml", so "data_2.xml" is accepted too.
				if (!moduleName.contains(".")) {
					myStartString = moduleName;
				} else {
					myStartString = moduleName.substring(0,
							moduleName.indexOf('.'));
					Tracer.debug(STARTSTRING + myStartString);
				}
				// For an empty pattern the start string is "" and the end string stays null, so
				// every regular file is accepted.
				if (moduleName.length() > 0) {
					if (!moduleName.contains(".")) {
						myEndString = "";
					} else {
						myEndString = moduleName.substring(moduleName
								.indexOf('.'));
						Tracer.debug(ENDSTRING + myEndString);
					}
				}
			}
			this.invertSelection = invertSelection;
			this.caseIgnoreSelection = caseIgnoreSelection;
		}

		/**
		 * Check whether the file name starts and may end with certain
		 * characters.
		 */
		@Override
		public final boolean accept(final File dir, final String name) {

			// ignore sub directories
			File file = new File(dir, name);
			// Directories return false before inversion, so an inverted filter still rejects them.
			if (!file.isFile()) {
				return false;
			}

			boolean res = false;
			if (!caseIgnoreSelection) {
				if (null != myStartString) {
					if ("".equals(myStartString)
							|| name.startsWith(myStartString)) {
						// An empty start string, or a null or empty end string, places no
						// constraint on that side. So "*" accepts every file.
						res = (myEndString == null) || "".equals(myEndString)
								|| name.endsWith(myEndString);
					} else {
						res = false;
					}
				} else {
					// Reached only for a two-argument filter without '*'. The comparison is exact
					// even if case-insensitive matching was requested.
					res = name.equals(this.filterModuleName);
				}
				if (invertSelection) {
					return !res;
				} else {
					return res;
				}
			} else {
				if (null != myStartString) {
					// When the end string is set it must match; when it is null or empty, only the
					// start string is compared, ignoring case.
					if ((null != myEndString)
							&& name.toLowerCase().startsWith(
									myStartString.toLowerCase())
							&& name.toLowerCase().endsWith(
									myEndString.toLowerCase())) {
						res = true;
					} else {
						res = name.toLowerCase().startsWith(
								myStartString.toLowerCase())
								&& ((myEndString == null) || "".equals(myEndString));
					}
				} else {
					res = name.equals(this.filterModuleName);
				}
				if (invertSelection) {
					return !res;
				} else {
					return res;
				}
			}

		}
	}

	@Override
	public List<String> getFileList() {
		return new ArrayList<String>();
	}
}
