/*
 * Restores the waitings that a backup wrote into a workflow's "work" folder, driven by the vars
 * files found there. For each vars file, its properties are stored as wait variables, and the data
 * file of the same name without ".wfsp" is copied into the wait output stream. For file names that
 * carry two module IDs around "###", a multiplexer FIFO matching value is recomputed from the
 * workflow module's XPath property. Nothing happens unless the recovery settings ask for
 * executions. Task Generator waitings are skipped unless tasks are also restored.
 */
package com.velnonex.ibis.server.backup.process.waiting;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.backup.utils.filefilter.IncludeWfspFiles;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class WaitingRestore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    private final RecoverySettings ctx;
    private final DataFacade df;
    private static final Pattern PATTERN_MUX_MODULE_ID_IN_WAITING_KEY = Pattern.compile(".*?\\(?(\\d+)\\)?###.*");
    private static final Pattern PATTERN_MUX_INPUT_MODULE_ID_IN_WAITING_KEY = Pattern.compile(".*?###.*?\\(?(\\d+)\\)?@.*");

    public WaitingRestore(RecoverySettings ctx, DataFacade df) {
        this.ctx = ctx;
        this.df = df;
    }

    /**
     * Only the execution-restore flag gates the work. The task flag is checked per waiting later
     * on.
     */
    public void restoreAll(IBISUserEntity userEntity, File wfDataDirFile, String wfKey, WorkflowData wData) throws IOException {

        File waitingsDir = new File(wfDataDirFile, "work");
        if (ctx.isDoExecutionsRestore()) {
            doReadWaitings(userEntity, waitingsDir, wfKey, wData);
        }
    }

    protected void doReadWaitings(IBISUserEntity userEntity, File waitingsDir, String wfKey, WorkflowData wData) throws IOException {
        // A workflow backed up without any waitings has no "work" folder, so this case counts as
        // empty rather than as an error.
        if (!waitingsDir.exists()) {
            Tracer.debugf("No waitings in directory=%s", waitingsDir.getAbsolutePath());
            return;
        }
        Tracer.debugf("Reading waitings from directory=%s", waitingsDir.getAbsolutePath());
        String waitingVarsFileNames[] = waitingsDir.list(IncludeWfspFiles.INSTANCE);

        // Each vars file drives one waiting. The data file is found from the vars file name, so a
        // data file without a vars file is never visited.
        for (String waitingVarsFileName : waitingVarsFileNames) {
            IBISPropertyHandler ph = readVarsFile(new File(waitingsDir, waitingVarsFileName));
            // The vars must be read before this test, because the task check needs the module name
            // stored in them.
            if (ctx.isDoTasksRestore() || !isTaskWaiting(ph)) {
                // The vars key keeps the ".wfsp" suffix of the file name, while the stream key
                // below is built from the name without it.
                String waitingVarsKey = WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, "work", waitingVarsFileName);
                restoreWaitingVars(waitingVarsKey, ph);

                // The key for the waiting input stream file corresponds with the WFSP's file name 
                // without '.wfsp' file extension                 
                String waitingInputStreamFileName = getWaitingInputFileName(waitingVarsFileName);
                String waitingInputStreamKey = WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, "work", waitingInputStreamFileName);
                restoreWaitingInputStream(waitingInputStreamKey, new File(waitingsDir, waitingInputStreamFileName));

                restartWaitingIfTimeoutNotPresent();
                // The matching value is computed only after the input stream has been restored,
                // because the same stream file name is handed to the multiplexer helper.
                String workflowDataKeyPrefix = WorkflowIOUtils.getWorkflowDataKeyPrefix(userEntity, wfKey, "work");
                recreateMuxMatchingValues(workflowDataKeyPrefix, wData, waitingInputStreamFileName);
            }
        }
    }

    /**
     * Each of the three lookups below can end the method early with only a debug or warning trace.
     * A missing match therefore never stops the restore of the remaining waitings.
     */
    void recreateMuxMatchingValues(String workflowDataKeyPrefix, WorkflowData wData, String waitingInputStreamFileName) {
        String muxInputModuleId = getMuxInputModuleNameAndIdFromWaitingFileName(waitingInputStreamFileName);
        if (muxInputModuleId == null) {
            // This waiting data was not for a multiplexer input module
            return;
        }
        Tracer.debug("Recreate fifo multiplexer matching values");
        // This ID comes from the digits before "###" and is looked up as a module of the workflow.
        // The input ID from the digits after it selects one of that module's matching properties.
        String moduleId = getModuleIdFromWaitingFileName(waitingInputStreamFileName);
        if (moduleId == null) {
            Tracer.debugf("Module ID not found in wait stream file name '%s'", waitingInputStreamFileName);
            return;
        }
        WorkflowName workflowName = wData.getWorkflowNameObject();
        WorkflowModuleData workflowModuleData = wData.getModuleById(moduleId);
        if (workflowModuleData == null) {
            Tracer.debugf("No module with ID '%s' found in workflow '%s' (wait stream file name '%s')", moduleId,
                          workflowName.getName(), waitingInputStreamFileName);
            return;
        }

        IBISPropertyHandler wfModulePropertyHandler = workflowModuleData.getWFModulePropertyHandler();
        Tracer.debugf("Recreate fifo mux matching value for workflow '%s', mux id '%s', input module id '%s'", workflowName.getName(), moduleId,
                      muxInputModuleId);

        String propertyName = getValueMatchingPropertyForCurrentMuxInputModule(wfModulePropertyHandler, muxInputModuleId);
        if (propertyName == null) {
            // Module property for value matching not found
            return;
        }
        // The chosen property's value is used as the XPath expression that yields the matching
        // value. The module's namespace declarations and the workflow's XPath version are passed
        // along with it.
        String xPathExpression = wfModulePropertyHandler.getProperty(propertyName);
        Map<String, String> namespaces = IBISMultiplexerHelper.readNamespacesFromModuleProperty(wfModulePropertyHandler);
        IBISMultiplexerHelper muxHelper = new IBISMultiplexerHelper(this.df.getExecutionDataFacade());
        muxHelper.calculateAndStoreMuxFifoMatchingValue(workflowDataKeyPrefix, workflowName, waitingInputStreamFileName,
                                                        xPathExpression, wData.getXPathVersion(), namespaces, true, false, null);
    }

    /**
     * Returns the first value-matching property whose name contains the ID in parentheses, or null
     * with a warning. For ID "7", "match(7)" is selected but "match(17)" is not, because "(" must
     * come right before the digits. The ID always consists of digits only, so concatenating it
     * into the regex adds no metacharacters.
     */
    static String getValueMatchingPropertyForCurrentMuxInputModule(IBISPropertyHandler wfPropertyHandler, String muxInputModuleId) {
        List<String> allValueMatchingPropertyNames = IBISMultiplexerHelper.getValueMatchingPropertyNames(wfPropertyHandler);
        for (String propName : allValueMatchingPropertyNames) {
            if (propName.matches(".*?\\(" + muxInputModuleId + "\\).*")) {
                return propName;
            }
        }
        Tracer.warnf("Did not find mux value matching property in workflow module property for input module id '%s'. Properties are %s",
                     muxInputModuleId, wfPropertyHandler);
        return null;
    }

    /**
     * TODO We cannot be 100% sure that the file name corresponds to a
     * multiplexer input module if there is a task with the name
     * "Inputmodulename(MODULEID)###Workflowname(WFID)@RM" In this case this
     * method would identify the module as multiplexer input, but it could hold
     * waiting stream information for a task
     */
    static String getMuxInputModuleNameAndIdFromWaitingFileName(String waitingInputStreamFileName) {
        // MUX input module pattern: name(moduleid)###wfname(wfid)@RM
        // MUX input module ID may be omitted
        // MUX wf instance module pattern: name(moduleid)@RM
        Matcher matcher = PATTERN_MUX_INPUT_MODULE_ID_IN_WAITING_KEY.matcher(waitingInputStreamFileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }
    
    /**
     * Works like the input-ID lookup above but reads the number before "###". It returns null when
     * the name has no "###" or no digits before it.
     */
    static String getModuleIdFromWaitingFileName(String waitingInputStreamFileName) {
        // MUX input module pattern: name(moduleid)###wfname(wfid)@RM
        // MUX input module ID may be omitted
        // MUX wf instance module pattern: name(moduleid)@RM
        Matcher matcher = PATTERN_MUX_MODULE_ID_IN_WAITING_KEY.matcher(waitingInputStreamFileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }
    
    private void restartWaitingIfTimeoutNotPresent() {
    }

    /**
     * A missing data file only produces a warning, and the output stream is then never requested,
     * so nothing is stored for that key. Any other I/O failure propagates to the caller.
     */
    private void restoreWaitingInputStream(String waitingInputStreamKey, File waitingInputStreamFile) throws IOException {
        ExecutionDataFacade edf = df.getExecutionDataFacade();
        // Both resources are closed at the end of the try, which completes what was copied into
        // the wait output stream.
        try (FileInputStream fis = new FileInputStream(waitingInputStreamFile);
                OutputStream os = edf.getWaitOutputStream(waitingInputStreamKey, null, false)) {
            IBISPluginStreamUtils.readStream(fis, os);
        } catch (FileNotFoundException ex) {
            Tracer.warn("Missing input stream for waiting key=" + waitingInputStreamKey);
        }
    }

    private void restoreWaitingVars(String waitingVarsKey, IBISPropertyHandler ph) throws IOException {
        ExecutionDataFacade edf = df.getExecutionDataFacade();
        edf.setWaitVariables(waitingVarsKey, ph, null, false);
    }

    /**
     * The stream is closed by try-with-resources even when parsing fails, and the exception then
     * propagates and aborts the remaining waitings.
     */
    private IBISPropertyHandler readVarsFile(File waitingVarsFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(waitingVarsFile);) {
            IBISPropertyHandler ph = new IBISPropertyHandler();
            ph.read(fis);
            return ph;
        }
    }

    protected String getWaitingInputFileName(String waitingVarsFileName) {
        // The name is assumed to end in ".wfsp", and its last five characters are cut without
        // checking. For example, "Merge(12)###Orders(7)@RM.wfsp" becomes
        // "Merge(12)###Orders(7)@RM".
        return waitingVarsFileName.substring(0, waitingVarsFileName.length() - ".wfsp".length());
    }

    // TODO Better use tracker data to identify tasks 
    protected boolean isTaskWaiting(IBISPropertyHandler waitingVars) throws IOException {
        //get module name from waiting
        ModelDataFacade mdf = df.getModelDataFacade();
        // The module name is taken from the waiting's own vars and resolved through the model
        // data. A module that is unknown there yields null and is treated as a non-task waiting,
        // so it is restored.
        String moduleName = waitingVars.getProperty("ISModuleName");
        GlobalModuleData moduleData = mdf.getModuleData(new ModuleName(moduleName));
        return moduleData != null && "Task Generator".equals(moduleData.getPluginName());
    }

}
