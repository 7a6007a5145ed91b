/*
 * Selects which waiting multiplexer input files one multiplexer run consumes and which process id
 * that run continues under. The constructor only stores the run's context.
 * analyzeMultiplexerInputMessageStreams must run first; after it, getMuxInputWorkFileList and
 * getNewProcessId read its results, and setModuleRunId must be called before it to narrow the
 * candidates. The analysis reads per-input-module settings from the multiplexer's property handler
 * and gets candidate file names from the execution data facade. It filters and groups those names
 * by input module and keeps them only when every mandatory module has enough files. Depending on
 * the outcome it registers or removes a module timeout with the controller, drops the chosen
 * files' FIFO keys and marks them as being processed on the multiplexer instance, using static
 * helpers that split file names on their last two '@' characters.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.mux.MultiplexerInstance;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.MultiplexerInputData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Analyzes the multiplexer InputData and decides which file names are finally used as input to
 * the multiplexer.
 */
public class MuxStreamsAnalyzer {

	/**
	 * Logger shared by all instances and by the static file-name helpers.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(MuxStreamsAnalyzer.class);

	/**
	 * Fallback for an input module's "_Timeout" property; the largest timeout among modules still
	 * short of files is what gets registered with the controller.
	 */
	private static final long DEFAULT_MUX_TIMEOUT = 3600L;
    /**
     * Fallback for "_NumberOfMessages": by default one waiting file per input module satisfies
     * that module.
     */
    private static final int DEFAULT_MUX_INPUT_MESSAGES = 1;

    /**
     * the results of the analysis
     */
    private final Vector<String> muxInputWorkFileList = new Vector<String>();

    /**
     * the results of the analysis
     */
    private String newProcessId = "";

    // generic input
    private final MultiplexerInstance muxInstance;
    /**
     * Passed to the controller as part of the module timeout key, both when the timeout is added
     * and when it is removed.
     */
    private final String multiplexerName;
    /**
     * Only used in debug output.
     */
    private final String multiplexerNameAndId;
    /**
     * Every candidate file name must start with this value followed by "###"; it also keys the
     * facade lookup of waiting streams and the module timeout.
     */
    private final String multiplexerIdString;

    /**
     * Name of the workflow which is currently executed
     */
    private final WorkflowName workflowName;

    /**
     * data of the workflow which is currently executed
     */
    private final WorkflowData workflowData;

    private final IBISPropertyHandler muxPropertyHandler;

    /**
     * Directory passed to IBISMultiplexerHelper whenever a FIFO matching value is computed.
     */
    private final String workFileDir;
    /**
     * The file that identifies the last input module and supplies the FIFO matching value;
     * getMuxNewProcessId leaves it out when counting that module's other files.
     */
    private final String lastInputFileName;
    /**
     * Compared literally against ids parsed from file names, used as the starting value of
     * newProcessId and as the owner id when taken files are marked as being processed.
     */
    private final String processId;
    /**
     * True while the analysis runs for an expired module timeout. In that case only modules with
     * _Mandatory=true are mandatory, and an empty result skips the id choice and timeout
     * registration of the empty-result branch.
     */
    private final boolean isInModuleTimeout;
    /**
     * Compared case-insensitively with each input module's name-and-id to find the module whose
     * data drives the optimized FIFO lookup.
     */
    private final String lastInputModuleNameAndId;
    /**
     * When set, the pending module timeout is removed whenever the analysis does not register a
     * new one.
     */
    private final boolean removeFirstMuxTimeout;
    /**
     * Passed through to the controller when a module timeout is registered.
     */
    private final String globalProcessId;
    /**
     * Passed through to the controller when a module timeout is registered.
     */
    private final String tagName;

    /**
     * the workflow variables of the current running workflow instance
     */
    private final IBISPropertyHandler workflowVariables;

    /**
     * getLowestProcessId appends to this the ids of files from connections other than the
     * configured _ProcessFromThisConnection module; the caller owns the vector and sees the
     * additions.
     */
    private final Vector<String> processFromThisConnectionChangedProcessIds;
    /**
     * Parallel to the previous vector: holds the file name belonging to each added id, in the same
     * order.
     */
    private final Vector<String> processFromThisConnectionFileNames;
    /**
     * Input modules of this multiplexer; each yields one MultiplexerInputData entry keyed by
     * module id, and a list size of one enables the timeout-mandatory rule.
     */
    private final Vector<WorkflowModuleData> muxInputModuleList;
    
    /**
     * Forwarded to addModuleTimeout.
     */
    private final boolean isSynchronousExecMode;
    
	/**
	 * Id of module run in the current worfklow instance. May be empty.
	 */
	private String moduleRunId;

    /**
     * Constructor. Please note that this analyzer does not work in a stateless
     * manner, thus everytime get...() methods are called the state of the analyzer may change!
     * This means the same input may not cause the same output
     *
     * @param muxInstance
     * @param multiplexerName
     * @param multiplexerNameAndId
     * @param multiplexerIdString
     * @param workflowName
     * @param workflowData
     * @param muxPropertyHandler
     * @param workFileDir
     * @param lastInputFileName
     * @param processId
     * @param isInModuleTimeout
     * @param lastInputModuleNameAndId
     * @param removeFirstMuxTimeout
     * @param globalProcessId
     * @param tagName
     * @param workflowVariables Variables of the currently running workflow instance
     * @param processFromThisConnectionChangedProcessIds
     * @param processFromThisConnectionFileNames
     * @param muxInputModuleList List containing the input modules of current multiplexer
     * @param isSynchronousExecMode TRUE if the associated workflow is executed in synchronous mode
     */
    public MuxStreamsAnalyzer(MultiplexerInstance muxInstance,
            String multiplexerName, String multiplexerNameAndId,
            String multiplexerIdString, WorkflowName workflowName,
            WorkflowData workflowData, IBISPropertyHandler muxPropertyHandler,
            String workFileDir, String lastInputFileName, String processId,
            boolean isInModuleTimeout, String lastInputModuleNameAndId,
            boolean removeFirstMuxTimeout, String globalProcessId,
            String tagName, IBISPropertyHandler workflowVariables,
            Vector<String> processFromThisConnectionChangedProcessIds,
            Vector<String> processFromThisConnectionFileNames,
            Vector<WorkflowModuleData> muxInputModuleList, boolean isSynchronousExecMode) {
        // Only references are stored, so the vectors passed in stay shared with the caller.
        this.muxInstance = muxInstance;
        this.globalProcessId = globalProcessId;
        this.isInModuleTimeout = isInModuleTimeout;
        this.lastInputFileName = lastInputFileName;
        this.lastInputModuleNameAndId = lastInputModuleNameAndId;
        this.multiplexerIdString = multiplexerIdString;
        this.multiplexerName = multiplexerName;
        this.multiplexerNameAndId = multiplexerNameAndId;
        this.muxPropertyHandler = muxPropertyHandler;
        this.processFromThisConnectionChangedProcessIds = processFromThisConnectionChangedProcessIds;
        this.processFromThisConnectionFileNames = processFromThisConnectionFileNames;
        this.removeFirstMuxTimeout = removeFirstMuxTimeout;
        this.tagName = tagName;
        this.workFileDir = workFileDir;
        this.workflowData = workflowData;
        this.processId = processId;
        this.workflowName = workflowName;
        this.workflowVariables = workflowVariables;
        this.muxInputModuleList = muxInputModuleList;
        this.isSynchronousExecMode = isSynchronousExecMode;
    }

    /**
     * @return List holding the file names of all owned input files
     */
    public Vector<String> getMuxInputWorkFileList() {
        // Every call returns the same vector instance, and each analysis run clears and refills
        // it.
        return this.muxInputWorkFileList;
    }

    /**
     * @return The new process ID; <em>this method must not
     * be called before a call to {@link #analyzeMultiplexerInputMessageStreams()}!!</em>
     */
    public String getNewProcessId() {
        // Holds its initial value until analyzeMultiplexerInputMessageStreams has run.
        return this.newProcessId;
    }

    /**
     * Runs the analysis and determines a new process ID.
     * This method must be called before {@link #getNewProcessId()}!
     *
     * @throws VelnonexException If no matching value is found for the configured input tree node
     */
    public void analyzeMultiplexerInputMessageStreams() throws VelnonexException {
        // Every call repeats the whole analysis, so timeout registration and the marking of files
        // happen again on each call.
        this.newProcessId = this.getNewProcessIdForMultiplexerInputMessageStreams();
    }

    /**
     * Works in two passes over the input modules. The first reads each module's settings into
     * muxInputModulesMap and decides which modules are mandatory. After candidate files have been
     * grouped per module, the second pass counts and crops each module's files and derives the
     * timeout. The files are taken only when no mandatory module is left short.
     */
    private String getNewProcessIdForMultiplexerInputMessageStreams()
            throws VelnonexException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getMultiplexerInputMessageStreams (processId="
                    + this.processId + ", " + "multiplexerNameAndId="
                    + this.multiplexerNameAndId + ", " + "lastInputFileName="
                    + this.lastInputFileName + ", " + "multiplexerName="
                    + this.multiplexerName + ", " + "moduleIdString="
                    + this.multiplexerIdString + ", "
                    + "isInModuleTimeout="
                    + this.isInModuleTimeout + ", "
                    + "lastInputModuleNameAndId="
                    + this.lastInputModuleNameAndId + ", "
                    + "removeFirstMuxTimeout="
                    + this.removeFirstMuxTimeout + ", "
                    + "globalProcessId="
                    + this.globalProcessId + ", "
                    + "tagName="
                    + this.tagName);
        }

        // Starts from the incoming process id; getLowestProcessId and the empty-result branch may
        // replace it.
        String newProcessId = this.processId;
        // Results of an earlier call must not carry over into this one.
        this.muxInputWorkFileList.clear();

        Hashtable<String, MultiplexerInputData> muxInputModulesMap = new Hashtable<String, MultiplexerInputData>();
        Set<String> mandatoryModules = new HashSet<String>();
        Set<String> timeoutMandatoryModules = new HashSet<String>();
        // Stays true only if every input module has an input tree node name configured, which
        // allows the FIFO lookup by matching value.
        boolean optimizedCorrelationMode = true;
        boolean processMessageOnlyFromWF = false;
        String processFromThisConnection = null;

        for (WorkflowModuleData muxInputModuleData : muxInputModuleList) {

            // Property keys use the name without a leading "endLoop@@@End", while the
            // MultiplexerInputData entry keeps the full name in lower case.
            String muxInputModuleNameAndIdOriginal = StringUtils.removeStart(muxInputModuleData.getModuleNameAndId(), "endLoop@@@End");

            String muxInputNodeName = this.muxPropertyHandler.getProperty(muxInputModuleNameAndIdOriginal + "_InputXMLTreeNodeName", "");
            if(StringUtil.isNotSet(muxInputNodeName)) {
            	optimizedCorrelationMode = false;
            }

			String muxInputMandatory = this.getMuxInputModuleMandatory(this.muxPropertyHandler, muxInputModuleNameAndIdOriginal);

			// Defaults to true; a single module with this setting turns on process-id correlation
			// for the whole analysis.
			boolean tmpProcessMessageOnlyFromWF = this.muxPropertyHandler
                    .getBoolProperty(muxInputModuleNameAndIdOriginal
                            + "_Process_WF", true);

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("muxInputModuleNameAndId="
                        + muxInputModuleData.getModuleNameAndId()
                        + ", muxInputModuleNameAndIdOriginal="
                        + muxInputModuleNameAndIdOriginal
                        + ", tmpProcessMessageOnlyFromWF="
                        + tmpProcessMessageOnlyFromWF);
            }

            // TODO: What if there are different modes of operations for different input modules?
            if (tmpProcessMessageOnlyFromWF) {
                // Never reset to false, so each MultiplexerInputData receives the flag as
                // accumulated over the modules seen so far.
                processMessageOnlyFromWF = true;
            }

            // Required number of waiting files for this module; getMuxNumberOfInputMessages uses a
            // different key for If@@@Begin modules.
            int inputNumberOfMessages = this.getMuxNumberOfInputMessages(this.muxPropertyHandler, muxInputModuleNameAndIdOriginal, muxInputModuleData.getModuleName(), muxInputModuleData.getModuleId());

			long timeout = this.getMuxInputModuleTimeout(this.muxPropertyHandler, muxInputModuleNameAndIdOriginal);

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Use muxTimeout=" + timeout
                        + ", inputNumberOfMessages="
                        + inputNumberOfMessages);
            }

            MultiplexerInputData inputData = new MultiplexerInputData(muxInputModuleData.getModuleNameAndId().toLowerCase(), muxInputModuleData.getModuleId(), muxInputNodeName, "", muxInputMandatory, inputNumberOfMessages, timeout, processMessageOnlyFromWF);

            // Keyed by module id, so if two modules share an id only the later entry remains.
            muxInputModulesMap.put(muxInputModuleData.getModuleId(), inputData);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("New entry in muxInputModulesMap="
                        + muxInputModuleData.getModuleId()
                        + ", muxInputMandatory=" + muxInputMandatory);
            }
			// Outside a timeout run every module is mandatory. A non-mandatory module on a
			// single-input multiplexer that needs several messages becomes timeout-mandatory
			// instead, and that disables the process-id filter of the timeout run further down.
			if (this.isMandatoryMuxInputModule(this.isInModuleTimeout, muxInputMandatory)) {
				if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Put module to mandatoryModules");
                }
                mandatoryModules.add(muxInputModuleData.getModuleId());
			} else if (this.isMandatoryMuxTimeoutModule(muxInputModuleList, inputNumberOfMessages)) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("3-Put module to timeoutMandatoryModules");
                }
				timeoutMandatoryModules.add(muxInputModuleData.getModuleId());
			}

            // TODO: What should happen if there are several connections from the same module?
            processFromThisConnection = this.muxPropertyHandler.getProperty(muxInputModuleNameAndIdOriginal
                            + "_ProcessFromThisConnection");
        }

        // A value that names no input module id (case ignored) is dropped, so getLowestProcessId
        // falls back to taking the lowest id.
        if (!this.isValidMuxInputModuleId(muxInputModuleList,
                processFromThisConnection)) {
            processFromThisConnection = null;
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Number of mandatory modules="
                    + mandatoryModules.size()
                    + ", muxInputModulesMap.size()="
                    + muxInputModulesMap.size()
                    + ", processMessageOnlyFromWF="
                    + processMessageOnlyFromWF
                    + ", optimizedCorrelationMode="
                    + optimizedCorrelationMode
                    + ", processFromThisConnection="
                    + processFromThisConnection);
        }

        // Files already handed to a running multiplexer execution are looked up here so they are
        // not picked twice.
        MultiplexerInstance.MuxFilesInProcessingContainer muxFilesInProcessingContainer = this.muxInstance.getMuxFilesInProcessingContainer();

        // Either only the files sharing the last input's matching value or every waiting file of
        // this multiplexer; see getMuxInputModuleFileNames.
        Collection<String> allMuxInputFileNames = getMuxInputModuleFileNames(
                muxInputModuleList, muxInputModulesMap,
                optimizedCorrelationMode, processMessageOnlyFromWF);

        Hashtable<String, Vector<String>> filesPerMuxInputModuleId = new Hashtable<String, Vector<String>>();
        // Distinct non-zero process ids of accepted files in ascending order; getMuxNewProcessId
        // uses it when nothing is taken.
        TreeSet<Long> sortedProcessIdSet = new TreeSet<Long>();
        // Stays empty if the last input file is not among the accepted candidates, and the lookups
        // by this key below then return null.
        String lastInputModuleId = "";
        String muxFifoMatchingValue = null;

        // Facade shared by the matching-value helper and by the FIFO key cache cleanup near the
        // end.
        ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();

        for (String muxInputFileName : allMuxInputFileNames) {
            // Only analyze FIFO, ignore other internal helper files
            if( muxInputFileName.startsWith(multiplexerIdString + "###") && 
            		!(muxInputFileName.endsWith(".wfsp") || muxInputFileName.endsWith(".tmp"))) {

                // For "X###m1@42@7_100" the module id is "m1", taken between "###" and the
                // next-to-last '@', and the process id is "42".
                String foundMuxInputModuleId = getMuxInputModuleIdFromMuxInputFileName(muxInputFileName);
                if (!muxInputModulesMap.containsKey(foundMuxInputModuleId)) {
                    continue;
                }

                String foundProcessIdString = getProcessIdStringFromMuxInputFileName(muxInputFileName);
                // In process-id correlation mode only files of this very process are candidates;
                // the ids are compared as strings, so "042" would not match "42".
                if (processMessageOnlyFromWF) {
                    if (!foundProcessIdString.equals(this.processId)) {
                        // Ignore this file
                        if (Tracer.isDebugEnabled()) {
                            Tracer
                                    .debug("ignoring file with processId="
                                            + foundProcessIdString
                                            + " (we need pid="
                                            + this.processId
                                            + "); filename="
                                            + muxInputFileName);
                        }
                        continue;
                    }
                }

                // Skips files already being processed and, when a module run id is set, files from
                // another module run.
                if (isMuxFileProcessingOrNoMatchingModuleRunId(muxInputFileName, muxFilesInProcessingContainer)) {
                	continue;
                }

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("adding to inputFilesPerModule: mux module="
                            + foundMuxInputModuleId + ", file to add="
                            + muxInputFileName);
                }

                // "0" is what the parser returns for a name without process id and is not
                // recorded; a non-numeric id makes Long.valueOf throw NumberFormatException out of
                // the analysis.
                if (!foundProcessIdString.equals("0")) {
                    sortedProcessIdSet.add(Long.valueOf(foundProcessIdString));
                }

                Vector<String> inputFileList = filesPerMuxInputModuleId
                        .get(foundMuxInputModuleId);
                if (inputFileList == null) {
                    inputFileList = new Vector<String>();
                    filesPerMuxInputModuleId.put(foundMuxInputModuleId,
                            inputFileList);
                }

                // Files keep the order of allMuxInputFileNames until cropping sorts them.
                inputFileList.add(muxInputFileName);
                MultiplexerInputData muxData = muxInputModulesMap
                        .get(foundMuxInputModuleId);
                // First count of every accepted file of the module; the second pass may recount
                // it.
                muxData
                        .setCurrentNumberOfFilesInWorkDir(muxData
                                .getCurrentNumberOfFilesInWorkDir() + 1);
                muxInputModulesMap.put(foundMuxInputModuleId, muxData);

                // Only the file that identifies the last input supplies the FIFO matching value,
                // and only this computation receives the workflow variables.
                if (this.lastInputFileName.equals(muxInputFileName)) {
                    Tracer.debug("lastInputFileName found");
                    lastInputModuleId = foundMuxInputModuleId;

                    muxFifoMatchingValue = new IBISMultiplexerHelper(edf)
                            .calculateAndStoreMuxFifoMatchingValue(
                                    this.workFileDir,
                                    this.workflowName,
                                    muxInputFileName,
                                    muxData.getInputNodeName(),
                                    this.workflowData.getXPathVersion(),
                                    IBISMultiplexerHelper.readNamespacesFromModuleProperty(this.muxPropertyHandler),
                                    optimizedCorrelationMode,
                                    processMessageOnlyFromWF,
                                    this.workflowVariables);

                    // A configured tree node that yields no value for the last input aborts the
                    // analysis before any file is taken or any timeout changed.
                    if (muxFifoMatchingValue == null && StringUtil.isSet(muxData.getInputNodeName())) {
                        throw new VelnonexException("MuxXMLInputTreeNodeNameNotFound", muxData.getInputNodeName());
                    }
                }
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("lastInputModuleId = " + lastInputModuleId);
        }

        // May be null when the last input file was not accepted; getMuxNewProcessId tolerates
        // that.
        MultiplexerInputData lastInputMuxData = muxInputModulesMap
                .get(lastInputModuleId);

        if (lastInputMuxData == null) {
            Tracer.log("lastInputMuxData == null");
        }

        Vector<String> lastInputFileList = filesPerMuxInputModuleId
                .get(lastInputModuleId);
        // An empty list keeps getMuxNewProcessId from iterating over null.
        if (lastInputFileList == null) {
            lastInputFileList = new Vector<String>();
        }

        Tracer.debugf("Check if matching value for fifo mux is OK ---> muxFifoMatchingValue = %s", muxFifoMatchingValue);
        int mCnt = 0;

        // Largest timeout among modules still short of files; 0 means no timeout is registered.
        long maximalTimeoutForAllOtherMuxInputs = 0;

        Set<Map.Entry<String, MultiplexerInputData>> muxInputModulesMapEntries = muxInputModulesMap
                .entrySet();
        // Decides per module which files count: files with the same matching value as the last
        // input, files of this process during a timeout run, or all grouped files.
        for (Map.Entry<String, MultiplexerInputData> entry : muxInputModulesMapEntries) {
            String inputModuleId = entry.getKey();
            MultiplexerInputData muxData = entry
                    .getValue();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug(mCnt + ".) process inputModuleId = " + inputModuleId
                        + " --- muxData.inputNodeName = " + muxData.getInputNodeName()
                        + "\n-------------------------------------------------------------------------------------------");
            }
            mCnt++;
            // search for input files
            if (StringUtil.isSet(muxFifoMatchingValue)
                    && StringUtil.isSet(muxData.getInputNodeName())) {

                // Counting restarts at zero and adds only files whose own matching value equals
                // the last input's value; no workflow variables are supplied for these files.
                muxData.setCurrentNumberOfFilesInWorkDir(0);
                if (filesPerMuxInputModuleId.containsKey(inputModuleId)) {
                    Vector<String> inputFileList = filesPerMuxInputModuleId.get(inputModuleId);
                    Vector<String> newInputFileList = new Vector<String>();

                    for (int cnt = 0; cnt < inputFileList.size(); cnt++) {
                        String tmpFileName = inputFileList.elementAt(cnt);

                        String tmpMuxFifoMatchingValue = new IBISMultiplexerHelper(edf)
                                .calculateAndStoreMuxFifoMatchingValue(
                                        this.workFileDir,
                                        this.workflowName,
                                        tmpFileName,
                                        muxData.getInputNodeName(),
                                        this.workflowData.getXPathVersion(),
                                        IBISMultiplexerHelper.readNamespacesFromModuleProperty(this.muxPropertyHandler),
                                        optimizedCorrelationMode,
                                        processMessageOnlyFromWF,
                                        null); // no workflow variables here

                        // Files without a value, or with a different one, are dropped from the
                        // module's list.
                        if (tmpMuxFifoMatchingValue != null
                                && tmpMuxFifoMatchingValue.equals(muxFifoMatchingValue)) {
                            
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug(tmpMuxFifoMatchingValue
                                        + " found in " + tmpFileName);
                            }
                            
                            newInputFileList.add(tmpFileName);
                            muxData
                                    .setCurrentNumberOfFilesInWorkDir(muxData
                                            .getCurrentNumberOfFilesInWorkDir() + 1);
                        } else {
                            Tracer.debugf("Fifo mux values do not match: %s", tmpMuxFifoMatchingValue);
                        }
                    }
                    // The filtered list replaces the grouped one, so non-matching files cannot be
                    // collected later.
                    filesPerMuxInputModuleId.put(inputModuleId, newInputFileList);
                }

            } else {

                // In a timeout run with no timeout-mandatory module, only files named with this
                // multiplexer, this module and the current process id are kept, for example names
                // starting "X###m1@42@" for process 42.
                if (this.isInModuleTimeout && timeoutMandatoryModules.isEmpty()) {

                    muxData.setCurrentNumberOfFilesInWorkDir(0);
                    if (filesPerMuxInputModuleId.containsKey(inputModuleId)) {

                        Vector<String> inputFileList = filesPerMuxInputModuleId
                                .get(inputModuleId);
                        Vector<String> newInputFileList = new Vector<String>();

                        for (int cnt = 0; cnt < inputFileList.size(); cnt++) {

                            String tmpFileName = inputFileList
                                    .elementAt(cnt);
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug(cnt + ".) tmpFileName = "
                                        + tmpFileName + ", inputModuleId="
                                        + inputModuleId + ", processId="
                                        + this.processId);
                            }

                            if (tmpFileName.startsWith(this.multiplexerIdString + "###" + inputModuleId + "@" + this.processId + "@")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("Mux-Retry: found file "
                                            + tmpFileName);
                                }
                                newInputFileList.add(tmpFileName);
                                muxData
                                        .setCurrentNumberOfFilesInWorkDir(muxData
                                                .getCurrentNumberOfFilesInWorkDir() + 1);

                            }
                        }
                        filesPerMuxInputModuleId.put(inputModuleId,
                                newInputFileList);
                    }
                } else {
                    // Without filtering, the count is just the list size, which equals what the
                    // first pass counted.
                    if (filesPerMuxInputModuleId.containsKey(inputModuleId)) {

                        Vector<String> inputFileList = filesPerMuxInputModuleId
                                .get(inputModuleId);
                        muxData.setCurrentNumberOfFilesInWorkDir(inputFileList
                                .size());
                    }
                }
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("muxData.currentNumberOfFilesInWorkDir = "
                        + muxData.getCurrentNumberOfFilesInWorkDir()
                        + " --- muxData.inputNumberOfMessages = "
                        + muxData.getInputNumberOfMessages());
            }

            // Example: a module needing 2 messages that has 2 or more files is satisfied and no
            // longer blocks collection.
            if (muxData.getCurrentNumberOfFilesInWorkDir() >= muxData
                    .getInputNumberOfMessages()) {

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Mandatory module found");
                }
                mandatoryModules.remove(inputModuleId);

            }

            // Surplus files are cut off in place, so the vector held in filesPerMuxInputModuleId,
            // which the collection loop reads, keeps only the required number; the stored count is
            // not lowered.
            if (muxData.getCurrentNumberOfFilesInWorkDir() > muxData
                    .getInputNumberOfMessages()) {
                Vector<String> inputFileList = filesPerMuxInputModuleId
                        .get(inputModuleId);

                // save smallest files
                sortAndCropMuxInputFileList(inputFileList, muxData
                        .getInputNumberOfMessages(), processMessageOnlyFromWF);
            }

            muxInputModulesMap.put(inputModuleId, muxData);

            // Example: A is the last input module and needs 1; B and C each need 1 but have none,
            // with timeouts 600 and 3600; the maximum becomes 3600. The last input module only
            // counts when it needs more than one message.
            if (muxData.getCurrentNumberOfFilesInWorkDir() < muxData
                    .getInputNumberOfMessages()) {

                boolean handleTimeout = false;

                if (lastInputModuleId.equals(inputModuleId)
                        && muxData.getInputNumberOfMessages() > 1) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Set timeout for more messages on one connection");
                    }
                    handleTimeout = true;
                }

                if (!lastInputModuleId.equals(inputModuleId)
                        || handleTimeout) {
                    if (muxData.getTimeout() > maximalTimeoutForAllOtherMuxInputs) {
                        maximalTimeoutForAllOtherMuxInputs = muxData
                                .getTimeout();
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Set new maximal timeout for all other MuxInputs = "
                                            + maximalTimeoutForAllOtherMuxInputs);
                        }
                    }
                }
            }
        }

        mCnt = 0;
        // Second pass over the same entry set; only modules that have files take part in picking
        // the process id.
        for (Map.Entry<String, MultiplexerInputData> entry : muxInputModulesMapEntries) {
            String inputModuleId = entry.getKey();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug(mCnt + ".) process inputModuleId = " + inputModuleId);
                Vector<String> inputFileList = filesPerMuxInputModuleId
                        .get(inputModuleId);

                if (inputFileList != null) {
                    for (int cCnt = 0; cCnt < inputFileList.size(); cCnt++) {
                        Tracer.debug(mCnt + ".)" + cCnt + ".)) inputFileName = " + inputFileList.get(cCnt));
                    }
                } else {
                    Tracer.debug("inputFileList == null");
                }
            }
            mCnt++;
            if (filesPerMuxInputModuleId.containsKey(inputModuleId)) {

                Vector<String> inputFileList = filesPerMuxInputModuleId.get(inputModuleId);
                // Each call starts from the id returned by the previous one, so the result is the
                // lowest id over all modules unless a _ProcessFromThisConnection module dictates
                // it.
                newProcessId = getLowestProcessId(newProcessId, inputFileList, processFromThisConnection, entry.getValue(), processFromThisConnectionChangedProcessIds, processFromThisConnectionFileNames);

                // Files are taken only when every mandatory module had enough; otherwise the
                // result list stays empty.
                if (mandatoryModules.isEmpty()) {
                    muxInputWorkFileList.addAll(inputFileList);
                }
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("... newProcessId=" + newProcessId
                    + ", mandatoryModules.size()="
                    + mandatoryModules.size()
                    + ", lastInputModuleId=" + lastInputModuleId
                    + ", inputWorkFileList.size()="
                    + this.muxInputWorkFileList.size());
        }

        // Taken files are removed from the FIFO key cache under a key made of the workflow name,
        // "###" and the file name.
        if (!this.muxInputWorkFileList.isEmpty()) {
            Iterator muxInputModulesMapEntriesIter = this.muxInputWorkFileList.iterator();
            while (muxInputModulesMapEntriesIter.hasNext()) {
                String inputFileName = (String) muxInputModulesMapEntriesIter.next();
                String keyName = this.workflowName + "###" + inputFileName;
                if (Tracer.isDebugEnabled()) {
                    Tracer
                            .debug("getMultiplexerInputMessageStreams: remove in cache, keyName="
                                    + keyName);
                }
                edf.removeWaitStreamKeyNameForFifo(keyName);
            }
        }

        // Nothing was taken outside a timeout run, so choose the id under which to keep waiting
        // and arm a timeout.
        if (this.muxInputWorkFileList.isEmpty() && !this.isInModuleTimeout) {

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("inputWorkFileList.size() == 0");
            }

            // With exactly two entries in the module map the incoming process id is kept.
            if (muxInputModulesMap.size() == 2) {

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("muxInputModulesMap.size() == 2 ... newProcessId = " + newProcessId);
                }

                newProcessId = this.processId;
            } else {

                // Otherwise the id is derived from the candidate ids and the last input module's
                // other files.
                newProcessId = getMuxNewProcessId(sortedProcessIdSet, lastInputFileList, lastInputMuxData, newProcessId);
            }

            // Registered only when some module still short of files contributed a positive
            // timeout.
            if (maximalTimeoutForAllOtherMuxInputs > 0) {

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getMultiplexerInputMessageStreams -> addModuleTimeout");
                }

                // Armed with the largest collected timeout, under newProcessId.
                IBISController.getInstance().addModuleTimeout(
                        this.workflowName.getName(), this.multiplexerName,
                        this.multiplexerIdString, newProcessId,
                        maximalTimeoutForAllOtherMuxInputs,
                        this.globalProcessId, "", this.isSynchronousExecMode, this.tagName);
            }
        } else if (this.removeFirstMuxTimeout) {

            // Reached when files were taken, or when a timeout run found nothing; the pending
            // timeout is removed under the multiplexer name, id and newProcessId.
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getMultiplexerInputMessageStreams -> removeModuleTimeout");
            }
            // the timeout's key as addModuleTimeout registered it
            IBISController.getInstance().removeModuleTimeout(
                    this.multiplexerName, this.multiplexerIdString,
                    newProcessId, "");
        }

        // Taken files are registered under the incoming processId, not newProcessId, so later
        // analyses skip them.
        if (!this.muxInputWorkFileList.isEmpty()) {
            muxInstance.setMuxFilesBeingProcessed(
            		muxInputWorkFileList, 
            		processId);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getMultiplexerInputMessageStreams: inputWorkFileList.size()="
                            + this.muxInputWorkFileList.size()
                            + " ---> return processId = " + newProcessId);
        }
        return newProcessId;
    }

    /**
     * Reads each file's process id between the first '@' after any loop marker and the last '@',
     * and keeps the lowest, starting from oldProcessIdString. Example: old "50" with
     * "X###m1@42@7_100" and "X###m1@47@8_100" gives "42". When processFromThisConnection names
     * this module, its last file's id wins instead. Files of any other module are then appended to
     * the two shared vectors and leave the id unchanged.
     */
    private String getLowestProcessId(String oldProcessIdString, Vector<String> inputFileList,
            String processFromThisConnection, MultiplexerInputData muxData,
            Vector<String> processFromThisConnectionChangedProcessIds,
            Vector<String> processFromThisConnectionFileNames) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getLowestProcessId; oldProcessId = " + oldProcessIdString);
        }
        // Stays 0 if oldProcessIdString is not a number, and the method then returns "0".
        Long processId = Long.valueOf(0L);
        try {
        	processId = Long.parseLong(oldProcessIdString);
            for (int cnt = 0; cnt < inputFileList.size(); cnt++) {
                String fileName = inputFileList.elementAt(cnt);

                // Names with "@@@" markers are scanned from after the second marker (or the first,
                // if there is only one), so the '@'s inside the markers are not taken as id
                // delimiters.
                int flowEndLoopIndex = fileName.indexOf("@@@");
                if (flowEndLoopIndex != -1) {
                    flowEndLoopIndex += 3;
                    int flowEndLoopIndex2 = fileName.indexOf("@@@", flowEndLoopIndex);
                    if (flowEndLoopIndex2 != -1) {
                        flowEndLoopIndex = flowEndLoopIndex2 + 3;
                    }
                } else {
                    flowEndLoopIndex = 0;
                }

                int index1 = fileName.indexOf("@", flowEndLoopIndex);
                int index2 = fileName.lastIndexOf("@");
                // A name with fewer than two separated '@' characters after that point contributes
                // no id.
                if(index1 != -1 && index2 != -1 && index1 != index2) {
                	String tmpProcessIdString = fileName.substring(index1 + 1, index2);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("getLowestProcessId: " + cnt + ".) tmpProcessId = " + tmpProcessIdString);
                    }

                    Long tmpProcessId = Long.valueOf(tmpProcessIdString);
                    if (processFromThisConnection != null && muxData != null) {
                        if (muxData.getInputModuleId().equalsIgnoreCase(processFromThisConnection)) {
                            processId = tmpProcessId;
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("getLowestProcessId:     processFromThisConnection=" + processFromThisConnection + ", muxData.inputModuleId=" + muxData.getInputModuleId() + ", fileName=" + fileName);
                            }
                        } else {
                            processFromThisConnectionChangedProcessIds.add(tmpProcessIdString);
                            processFromThisConnectionFileNames.add(fileName);
                        }
                    } else if (tmpProcessId < processId) {
                        processId = tmpProcessId;
                    }
                }
            }
        } catch (Exception ex) {
        	// Any parse failure ends the scan, and the id found up to then is returned.
        	Tracer.error("getLowestProcessId; exception ignored ...", ex);
        }
        String newProcessId = processId.toString();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getLowestProcessId; return processId = " + newProcessId);
        }
        return newProcessId;
    }

    /**
     * Picks the process id to wait under when nothing was taken. With exactly one distinct
     * candidate id, that id is used. Otherwise the highest id among the last input module's other
     * files, and how many files carry it, decide: if that count reaches the module's required
     * number, the next larger candidate id is chosen. Example: ids {3,5,8}, other files with ids 5
     * and 5, and 2 required give 8.
     */
    private String getMuxNewProcessId(TreeSet<Long> sortedProcessIdSet, Vector<String> lastInputFileList, MultiplexerInputData lastInputMuxData, String previousNewProcessId) {
        String newProcessId = previousNewProcessId;
        if (Tracer.isDebugEnabled()) {
        	int indexFile = lastInputFileName.indexOf(File.separator);
            String lastInputFile = lastInputFileName.substring(indexFile + 1, lastInputFileName.indexOf("@"));
            Tracer.debug("... --- lastInputFile = " + lastInputFile);
        }
        // Counts the ids; wfId ends up as the largest, which is only used when there is exactly
        // one.
        Iterator sortedProcessIdSetIterator = sortedProcessIdSet.iterator();
        int idCnt = 0;
        Long wfId = null;
        while (sortedProcessIdSetIterator.hasNext()) {
            wfId = (Long) sortedProcessIdSetIterator.next();
            idCnt++;
            if (Tracer.isDebugEnabled()) {
                Tracer.debug(idCnt + ".) sortedProcessIdSet ---> processId = " + wfId);
            }
        }
        if (idCnt == 1) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Only one processId found");
            }
            newProcessId = String.valueOf(wfId);
        } else {
            String tmpFileName = "";
            int index1 = -1;
            int index2 = -1;
            long lastProcessId = 0L;
            int numberOfLastProcessIds = 0;
            for (int cnt = 0; cnt < lastInputFileList.size(); cnt++) {
                tmpFileName = lastInputFileList.elementAt(cnt);
                index1 = tmpFileName.indexOf("@");
                index2 = tmpFileName.lastIndexOf("@");
                // The last input file itself is not counted.
                if ((!tmpFileName.equals(lastInputFileName)) && index1 != -1 && index2 != -1) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(cnt + ".) Process fileName = " + tmpFileName);
                    }
	                if (index1 != index2) { 
	                	String tmpProcessId = getProcessIdStringFromMuxInputFileName(tmpFileName);
	
	                	long tmpWFId = Long.parseLong(tmpProcessId);
	                    if (tmpWFId > lastProcessId) {
	                        lastProcessId = tmpWFId;
	                        numberOfLastProcessIds = 1;
	                    } else if (tmpWFId == lastProcessId) {
	                        numberOfLastProcessIds++;
	                    }
	                    if (Tracer.isDebugEnabled()) {
	                        Tracer.debug(cnt + ".) tmpProcessId = "
	                                + tmpProcessId + " --- lastProcessId = "
	                                + lastProcessId
	                                + " --- numberOfLastProcessIds = "
	                                + numberOfLastProcessIds);
	                    }
	                }
                }
            }
            // Only reported in debug output.
            long lastHighestWFId = 0L;
            if (!sortedProcessIdSet.isEmpty()) {
                lastHighestWFId = sortedProcessIdSet.last().longValue();
            }

            // With no other file of the last input module, the search below looks for ids above 1.
            if (lastProcessId == 0) {
                lastProcessId = 1;
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("lastProcessId = "
                        + lastProcessId
                        + " --- numberOfLastProcessIds = "
                        + numberOfLastProcessIds
                        + " --- lastHighestWFId = "
                        + lastHighestWFId);
            }

            // When lastInputMuxData is null or the count is too small, the previous id is kept.
            if (lastInputMuxData != null
                    && numberOfLastProcessIds >= lastInputMuxData
                            .getInputNumberOfMessages()) {
                sortedProcessIdSetIterator = sortedProcessIdSet.iterator();
                int cnt = 0;
                Long tmpWfId;
                while (sortedProcessIdSetIterator.hasNext()) {
                    tmpWfId = (Long) sortedProcessIdSetIterator.next();
                    cnt++;
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(cnt + ".) search ... processId = "
                                + tmpWfId);
                    }
                    // The set is ascending, so the first id above lastProcessId is the next one;
                    // if none is larger, the previous id stays.
                    if (tmpWfId > lastProcessId) {
                        newProcessId = String.valueOf(tmpWfId);

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("... new processId found ... "
                                    + newProcessId);
                        }
                        break;
                    }
                }
            } else {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Use newProcessId ---> " + newProcessId);
                }
            }
        }
        return newProcessId;
    }

    /**
     * Without process-id correlation and with every module having a tree node, only the FIFO keys
     * matching the last input's value are fetched. In every other case, and whenever no key was
     * found that way, all waiting stream keys of this multiplexer are returned.
     */
    private Collection<String> getMuxInputModuleFileNames(Vector<WorkflowModuleData> muxInputModuleList, Hashtable<String, MultiplexerInputData> muxInputModulesMap, boolean optimizedCorrelationMode, boolean processMessageOnlyFromWF) {

        ExecutionDataFacade facade = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
        Collection<String> fileNames = new ArrayList<String>();

        if(!processMessageOnlyFromWF) {
	        if(optimizedCorrelationMode) {
	            
	            String muxFifoMatchingValue = null;
	            MultiplexerInputData muxData = this.getMuxInputDataForLastInputModule(muxInputModuleList, muxInputModulesMap);
	            if(muxData != null) {
	                ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
	                // Computed in optimized mode with process-id correlation off, the only mode in
	                // which this branch runs.
	                muxFifoMatchingValue = new IBISMultiplexerHelper(edf)
	                        .calculateAndStoreMuxFifoMatchingValue(
	                                this.workFileDir,
	                                this.workflowName,
	                                this.lastInputFileName,
	                                muxData.getInputNodeName(),
	                                this.workflowData.getXPathVersion(),
	                                IBISMultiplexerHelper.readNamespacesFromModuleProperty(this.muxPropertyHandler),
	                                true,
	                                false,
	                                this.workflowVariables);
	                
	                Tracer.debugf("getMuxFifoInputModuleMatchingValue: muxFifoMatchingValue=%s", muxFifoMatchingValue);
	                
	            }
	            
				if (muxFifoMatchingValue != null) {
					fileNames = facade.getWaitStreamKeyNamesForFifo(muxFifoMatchingValue);
				}
	        }
        }
        
        if (fileNames.isEmpty()) {
        	fileNames = facade.getWaitStreamKeysForMultiplexerId(this.multiplexerIdString, this.workflowData);
        }
        return fileNames;
    }


    /**
     * Returns the map entry of the module whose name-and-id equals lastInputModuleNameAndId,
     * ignoring case, or null if no module matches.
     */
    private MultiplexerInputData getMuxInputDataForLastInputModule(
            Vector<WorkflowModuleData> muxInputModuleList,
            Hashtable<String, MultiplexerInputData> muxInputModulesMap) {

        for (WorkflowModuleData muxModuleData : muxInputModuleList) {
            String muxInputModuleNameAndId = muxModuleData.getModuleNameAndId().toLowerCase();
            if(muxInputModuleNameAndId.equalsIgnoreCase(this.lastInputModuleNameAndId)) {
                return muxInputModulesMap.get(muxModuleData.getModuleId());
            }
        }

        return null;
    }

    /**
     * Sorts the list in place with MuxInputFileNameComparator, then drops entries from the end
     * until numberOfResultFiles remain. Example: with five files and two required, the two ordered
     * first are kept: lowest process id, then smallest timestamp. A list no longer than the limit
     * is only sorted.
     */
    @SuppressWarnings("unchecked")
	protected static void sortAndCropMuxInputFileList(Vector<String> inputFileList, int numberOfResultFiles, boolean processMessageOnlyFromWF) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("sortAndCropMuxInputFileList: numberOfResultFiles=" + numberOfResultFiles + ", inputFileList.size()=" + inputFileList.size());
        }
    	Collections.sort(inputFileList, new MuxInputFileNameComparator(processMessageOnlyFromWF));
    	if(inputFileList.size()>numberOfResultFiles) {
    		//remove newest input files
        	int entriesToRemove = inputFileList.size()-numberOfResultFiles;
        	for(int i=0;i<entriesToRemove;i++) {
        		inputFileList.remove(inputFileList.size()-1);
        	}
            inputFileList.trimToSize();
        }
    }

    /**
     * Comparator to compare how {@link MultiplexerInstance} input files are sorted by priority.
     * We need this comparator since we have two different naming conventions for
     * mux input files (including the processID or w/o).
     */
    private static class MuxInputFileNameComparator implements Comparator<String>{
		
    	/**
    	 * Chooses whether process ids take part in the order.
    	 */
    	private final boolean processMessageOnlyFromWF;
    	
    	/**
    	 * Constructor
    	 * @param processMessageOnlyFromWF true if the correlation should be made by process ID
    	 */
		private MuxInputFileNameComparator(boolean processMessageOnlyFromWF) {
			this.processMessageOnlyFromWF = processMessageOnlyFromWF;
		}

		/**
		 * Orders by timestamp suffix only in process-id correlation mode, otherwise by process id
		 * first and then by timestamp; names without a process id get 0 and sort ahead of positive
		 * ids. A non-numeric id or timestamp makes Long.valueOf throw NumberFormatException out of
		 * the sort.
		 */
		@Override
		public int compare(String o1, String o2) {
			if(this.processMessageOnlyFromWF) {
				//ignore any processIDs - just consider the file name and its timestamp
				return getTimestampSuffixFromMuxInputFileName(o1).compareTo(getTimestampSuffixFromMuxInputFileName(o2));
			}
			
			//the mux input file names may have process ID or 0 as process or no processID at all
			Long processID1 = getProcessIdFromMuxInputFileName(o1);
			Long processID2 = getProcessIdFromMuxInputFileName(o2);
			
			if(processID1.equals(processID2)) {
				//use timestamp-suffix
				return getTimestampSuffixFromMuxInputFileName(o1).compareTo(getTimestampSuffixFromMuxInputFileName(o2));
			}
				return processID1.compareTo(processID2);
		}
    	
    }

    /**
     * Numeric form of getProcessIdStringFromMuxInputFileName; throws NumberFormatException when
     * the text between the last two '@' characters is not a number.
     */
    @SuppressWarnings({ "boxing", "synthetic-access" })
    protected static Long getProcessIdFromMuxInputFileName(String muxInputFileName) {
    	return Long.valueOf(getProcessIdStringFromMuxInputFileName(muxInputFileName));
    }
    
    @SuppressWarnings("synthetic-access")
    protected static String getProcessIdStringFromMuxInputFileName(
            String muxInputFileName) {
        int lastATIndex = muxInputFileName.lastIndexOf("@");

        if (lastATIndex == -1) {
            Tracer.warn("getProcessIdFromMuxInputFileName: unexpected muxInputFileName format: "
                            + muxInputFileName);
			return "0";
        }

        int beforeLastATIndex = muxInputFileName
                .lastIndexOf("@", lastATIndex - 1);

		if (beforeLastATIndex == -1 || beforeLastATIndex == (lastATIndex - 1)) { 
			Tracer.warn("getProcessIdFromMuxInputFileName: got muxInputFileName without process id: "
					+ muxInputFileName);
			return "0";
        }

		return muxInputFileName.substring(beforeLastATIndex + 1, lastATIndex);
	}
    
    /**
     * @param muxInputFileName
     * @return the index position of the @ character before the process ID, or -1
     */
    @SuppressWarnings("synthetic-access")
	private static int getIndexOfAtBeforeProcessID(String muxInputFileName) {
        // e.g. mux_a_78324mim:InitialMessage@9@0@320158978557258@@@9223370329305738424@50112921_1424259671123
    	
        int lastATIndex = muxInputFileName.lastIndexOf("@");

        // Uses the same '@' checks as getProcessIdStringFromMuxInputFileName but returns the
        // position, for example 6 for "X###m1@42@7_100".
        if (lastATIndex == -1) { 
            Tracer.warn("getIndexOfAtBeforeProcessID: unexpected muxInputFileName format: " + muxInputFileName);
			return -1;
        }

        int beforeLastATIndex = muxInputFileName.lastIndexOf("@", lastATIndex - 1);
        if (beforeLastATIndex == -1 || beforeLastATIndex == (lastATIndex - 1)) { 
            Tracer.warn("getIndexOfAtBeforeProcessID: unexpected muxInputFileName format: " + muxInputFileName);
			return -1;
        }

		return beforeLastATIndex;
	}

    /**
     * @param muxInputFileName
     * @return the muxInputModuleID in the given muxInputFileName
     */
    public static String getMuxInputModuleIdFromMuxInputFileName(String muxInputFileName) {
        // The module id runs from after the first "###" (or from the start of the name) to the '@'
        // before the process id; "X###m1@42@7_100" gives "m1", and an unparsable name gives an
        // empty id.
        int indexOfAtBeforeProcessID = getIndexOfAtBeforeProcessID(muxInputFileName);
    	
        if(indexOfAtBeforeProcessID == -1) {
			return "";
		}

		int indexMuxInputModuleId = muxInputFileName.indexOf("###");
		if (indexMuxInputModuleId != -1) {
			indexMuxInputModuleId += 3;
		} else {
			indexMuxInputModuleId = 0;
		}

        return muxInputFileName.substring(indexMuxInputModuleId, indexOfAtBeforeProcessID);

    }



    /**
     * Extracts the timestamp value that was added as suffix to the name.
     * This is used to get a deterministic order when comparing different file names.
     *
     * @param muxInputFileName
     * @return the timestamp suffix, or 0 if there is none
     */
    protected static Long getTimestampSuffixFromMuxInputFileName(String muxInputFileName) {

    	/** 
    	 * muxInputFileName looks like th follows:
    	 * mux_a_78324mim:InitialMessage@9@0@320158978557258@@@9223370329305738424@50112921_1424259671123
    	 * or:
    	 * 60154mux_m0:aft32305@@@16@0@1300289957061_1424156818538
         * 
         * The timestamp that we need here is from after the last "_"
	    	 */

    	//get last "_" index
        int lastUnderscoreIndex = muxInputFileName.lastIndexOf("_");

        //skip the "@@" part
        int lastATIndex = muxInputFileName.lastIndexOf("@");

		// Returns 0 if there is no '_' or '@', or if the last '_' comes before the last '@'.
		// Otherwise the rest after the last '_' is parsed, so "X###m1@42@7_100" yields 100, and a
		// non-numeric rest throws NumberFormatException.
		if (lastUnderscoreIndex == -1 || lastATIndex == -1 || lastUnderscoreIndex < lastATIndex) { 
            Tracer.warn("getTimestampSuffixFromMuxInputFileName: no timestamp in muxInputFileName: " + muxInputFileName);
            
			return Long.valueOf(0);
        }

		return Long.valueOf(muxInputFileName.substring(lastUnderscoreIndex + 1));
	}
    

	/**
	 * True only for a multiplexer with a single input module that needs more than one message.
	 */
	private boolean isMandatoryMuxTimeoutModule(List<WorkflowModuleData> muxInputModuleList, int inputNumberOfMessages) {
		return (muxInputModuleList.size() == 1 && inputNumberOfMessages > 1);
	}


	/**
	 * Outside a timeout run every module is mandatory; during one, only an exact "true" in
	 * _Mandatory counts, so "TRUE" does not.
	 */
	private boolean isMandatoryMuxInputModule(boolean isInModuleTimeout, String muxInputMandatory) {
		if (!isInModuleTimeout) {
			return true;
		}
		return muxInputMandatory.equals("true");
	}

	/**
	 * A missing property means the module is mandatory.
	 */
	private String getMuxInputModuleMandatory(IBISPropertyHandler handler, String inputModuleNameAndId) {
		return handler.getProperty(inputModuleNameAndId + "_Mandatory", "true");
	}

	/**
	 * Reads "<module>_Timeout", falling back to DEFAULT_MUX_TIMEOUT.
	 */
	private long getMuxInputModuleTimeout(IBISPropertyHandler handler, String inputModuleNameAndId) {
		return handler.getLongProperty(inputModuleNameAndId + "_Timeout", DEFAULT_MUX_TIMEOUT);
	}

	private int getMuxNumberOfInputMessages(IBISPropertyHandler handler, String inputModuleNameAndId, String moduleName, String moduleId) {
		if (moduleName.equals("If@@@Begin")) {
			return handler.getIntProperty("(" + moduleId + ")_NumberOfMessages", DEFAULT_MUX_INPUT_MESSAGES);
		}
		return handler.getIntProperty(inputModuleNameAndId + "_NumberOfMessages", DEFAULT_MUX_INPUT_MESSAGES);
	}

    /**
     * True only for a non-null value that equals one of the module ids, ignoring case.
     */
    private boolean isValidMuxInputModuleId(List<WorkflowModuleData> inputModuleList, String processFromThisConnection) {
        if (processFromThisConnection != null) {
	        for (WorkflowModuleData muxModuleData : inputModuleList) {
	            
	            String muxInputModuleIdOriginal = muxModuleData.getModuleId();
	            if(muxInputModuleIdOriginal.equalsIgnoreCase(processFromThisConnection)) {
	                return true;
	            }
	        }
        }
        return false;
    }
    
    /**
     * @param moduleRunId ID of module run in the current worfklow instance. May be empty if multiplexer module is first module in the given workflow
     */
    public void setModuleRunId(String moduleRunId) {
    	// Takes effect on the next analysis run, where a set id restricts candidates to files
    	// carrying it.
    	this.moduleRunId = moduleRunId;
    }
    
	/**
	 * @param muxInputFileName
	 * @return the 10 characters following the last '#' in the file name, or an empty string if there is no '#'
	 */
	private String getModuleRunIdFromInputFile(String muxInputFileName) {
		// The run id is the fixed ten characters after the last '#'.
		int lastATIndex = muxInputFileName.lastIndexOf("#");
		if (lastATIndex == -1) {
			Tracer.debug("getModuleRunIdFromInputFile: moduleRunId is not set in muxInputFileName "
					+ muxInputFileName);
			return "";
		}
		return muxInputFileName.substring(lastATIndex + 1, lastATIndex + 10 + 1);
	}

	/**
	 * Checks whether the given FIFO file has to be ignored: files that are already being processed and,
	 * if a moduleRunId is set, files which do not contain that moduleRunId.
	 * @param muxInputFileName File name containing the moduleRunId of the creating module run
	 * @param muxFilesInProcessingContainer container of the files currently being processed
	 * @return true if the file has to be ignored
	 */
	private boolean isMuxFileProcessingOrNoMatchingModuleRunId(String muxInputFileName,
			MultiplexerInstance.MuxFilesInProcessingContainer muxFilesInProcessingContainer) {
		// Checked first, so a file already in processing is skipped whatever its run id.
		if (muxFilesInProcessingContainer.isMuxFileBeingProcessed(muxInputFileName)) {
			return true;
		}
		// Run ids are compared only when moduleRunId passes StringUtil.isSet; otherwise no run-id
		// filtering happens.
		if (StringUtil.isSet(this.moduleRunId)) {
			String runIdFromFileName = this.getModuleRunIdFromInputFile(muxInputFileName);
			return !this.moduleRunId.equals(runIdFromFileName);
		}
		return false;
	}

}
