/*
 * Rebuilds the processing state for a transaction that is being restarted, reading what it needs
 * from a backup binary store. prepareAndBuildProcessingData checks that the transaction's workflow
 * and current module can still be found, resets the transaction's current module, then calls
 * buildProcessingDataFromTransactionData. That method loads the workflow system properties and the
 * module's input data from the backup store, adds crash and call-stack variables taken from the
 * transaction log data, and packs everything into a ProcessingData. Every backup read goes through
 * getBackupInputStream, which tries a "_restart" variant of a path when the plain path is absent.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.execution.ExecutionDataBinaryStoreUtil;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

/**
 * creates a ProcessingData instance based on the given TransactionData.
 * While building the ProcessingData instance some checks are done e.g. if a module
 * for the transaction data exists; if so, a valid ProcessingData instance
 * is returned, otherwise an exception is thrown.
 *
 */
class ProcessingDataFromTransactionDataBuilder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessingDataFromTransactionDataBuilder.class);

    /**
     * prepares the TransactionData instance and creates a ProcessingData instance
     *
     * @throws IOException
     */
    public ProcessingData prepareAndBuildProcessingData(TransactionData transactionData, Document waitTransactionXmlDocument, BinaryStore mainBackupBinaryStore) throws IOException {
        Tracer.debug("prepareAndBuildProcessingData:");
        // Parsed from the transaction's combined module name and id string;
        // buildProcessingDataFromTransactionData parses the same string again after the reset
        // below.
        WorkflowModuleNameAndId currentModuleNameAndId = WorkflowModuleNameAndId.createFromModuleNameAndIdString(transactionData.getCurrentModuleNameAndId());
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("restartTransaction: " + transactionData.toString()
                    + ", tagName=" + transactionData.getTagName()
                    + ", logTAISInvokingWorkflowStack=" + transactionData.getLogTAISInvokingWorkflowStack()
                    + ", logTAISInvokingModuleNameAndIdStack=" + transactionData.getLogTAISInvokingModuleNameAndIdStack()
                    + ", logTAISInputFileNameStack=" + transactionData.getLogTAISInputFileNameStack()
                    + ", tagName=" + transactionData.getTagName()
                    + ", processStopped=" + transactionData.isProcessStopped());
        }

        // The lookup uses the lower-cased workflow name together with the transaction's tag, while
        // the error messages keep the original spelling.
        String workflowNameLowerCase = transactionData.getWorkflowName().toLowerCase();
        WorkflowData workflowData = getWorkflowEngine(). getWorkflowDataForTag(workflowNameLowerCase, transactionData.getTagName());

        if (workflowData == null) {
            throw new IOException("WorkflowData for '" + transactionData.getWorkflowName() + "' not found!");
        }

        // get the module data for the restart module
        WorkflowModuleData restartModule = IBISWorkflowEngine.getCompleteModuleDataForWorkflow(workflowData, currentModuleNameAndId);

        // Both lookups fail with IOException before updateCurrentModule runs, so a restart that
        // cannot resolve its workflow or module leaves the transaction unchanged.
        if (restartModule == null) {
            throw new IOException("ModuleData for '" + currentModuleNameAndId + "' in workflow '" + transactionData.getWorkflowName() + "' not found!");
        }

        // an empty string is passed as module id for the current module
        transactionData.updateCurrentModule(currentModuleNameAndId.getModuleNameAndId(), transactionData.getCurrentModuleInputFileName(), "", transactionData.getWorkflowName(), null);

        return buildProcessingDataFromTransactionData(mainBackupBinaryStore, transactionData, waitTransactionXmlDocument);
    }

    /**
     * Repeats the workflow and module lookups itself; prepareAndBuildProcessingData is the path
     * that verifies both exist before this runs.
     */
    ProcessingData buildProcessingDataFromTransactionData(BinaryStore mainBackupBinaryStore, TransactionData transactionData, Document waitTransactionXmlDocument) throws IOException {

        String workflowName = transactionData.getWorkflowName();

        LogTransactionData logTransactionData = transactionData.getLogTransactionData();
        WorkflowModuleNameAndId wfModuleNameAndId = WorkflowModuleNameAndId.createFromModuleNameAndIdString(transactionData.getCurrentModuleNameAndId());
        String restartModuleInputFileName = transactionData.getCurrentModuleInputFileName();

        // Reads the backup entry named after the input file plus ".wfsp": for input "exec/run1" it
        // tries "exec/run1.wfsp", then "exec/run1.wfsp_restart", and otherwise gets empty data.
        // Only element 0 is used, and getBackupInputStream always returns exactly one element.
        IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(getBackupInputStream(mainBackupBinaryStore, restartModuleInputFileName + ".wfsp")[0]);

        if (logTransactionData.isValuesSet() && !workflowSystemProperties.containsProperty("_hidden.ISWFConnectorStack")) {
            // found values for logTAIS[*]Stack variables from transaction trace log
            // AND!!! no ISWFConnectorStack variable
            // this case means the crash occurred in a sub workflow but the
            // call stack option was not set in the workflow connector(s)
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("buildProcessingDataFromTransactionData: logTAIS[*]Stack values are set but no ISWFConnectorStack; that means the crash occurred in a sub workflow but the call stack option was not set in the workflow connector(s)");
                Tracer.debug("buildProcessingDataFromTransactionData: building a ISWFConnectorStack variable to enable the back-jumps");
            }
            String isWFConnectorStack = logTransactionData.createValueForISWFConnectorStackVariable();
            // A null result leaves the properties without the stack variable.
            if (isWFConnectorStack != null) {
                workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack", isWFConnectorStack);
            }
        }

        // This runs on every restart, not only in the case above, writing the log values under the
        // CRASH variable names.
        logTransactionData.writeToVariables(workflowSystemProperties, LogTransactionData.VariableNames.CRASH);

        if (waitTransactionXmlDocument != null) {
            // The wait-transaction document is attached as an XML property only when the caller
            // passed one.
            workflowSystemProperties.setProperty(new XMLDocumentProperty("ISServerCrash@@@WaitTransactionXmlData", waitTransactionXmlDocument));
        }

        WorkflowData workflowData = getWorkflowEngine().getWorkflowDataForTag(workflowName.toLowerCase(), transactionData.getTagName());

        // The restart module's input data comes from the same backup store, with the same fallback
        // to the "_restart" path and then to empty data.
        InputStream[] inputStreamArray = getBackupInputStream(mainBackupBinaryStore, restartModuleInputFileName);

        // For workflow "Invoice" this gives "Invoice_".
        String workFileName = workflowName + "_";

        WorkflowModuleData moduleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflow(workflowData, wfModuleNameAndId);

        return new ProcessingData(workflowName, workflowData, inputStreamArray, workFileName, moduleData, transactionData, workflowSystemProperties);
    }

    /**
     * Each call fetches the engine from the component registry rather than caching it.
     */
    IBISWorkflowEngine getWorkflowEngine () {
        return ServerComponentRegistry.getInstance().getWorkflowEngine();
    }

    /**
     * Reads the backup input stream for the given path from the backup binary store
     *
     * @param backupBinaryStore
     * @param path
     * @return
     * @throws IOException
     */
    InputStream[] getBackupInputStream(BinaryStore backupBinaryStore, String path) throws IOException {
        Tracer.debugf("getBackupInputStream: backupBinaryStore = %s, path = %s", backupBinaryStore, path);
        ByteArrayOutputStream out;

        // Lookup order is the exact path, then the same path with "_restart" appended, then an
        // empty buffer, so a missing entry yields an empty stream instead of an error.
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(path);
        if (backupBinaryStore.contains(binaryPath)) {
            // The whole entry is read into memory, so the returned stream no longer depends on the
            // store.
            out = IBISUtilsHandler.readStream(backupBinaryStore.getInputStream(binaryPath));
            Tracer.debugf("getBackupInputStream: found binaryPath = %s", binaryPath);
        } else if (backupBinaryStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(path + "_restart"))) {
            Tracer.debugf("getBackupInputStream: found path = %s_restart", path);
            out = IBISUtilsHandler.readStream(backupBinaryStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(path + "_restart")));
        } else {
            Tracer.debugf("getBackupInputStream: path not found, path = %s", path);
            out = new ByteArrayOutputStream(0);
        }

        Tracer.debugf("getBackupInputStream: out.size = %s", out.size());
        try {
            out.flush();
            // Always returns a one-element array over a copy of the buffered bytes; a missing
            // entry gives a zero-length stream, never null.
            return new InputStream[] { new ByteArrayInputStream(out.toByteArray()) };
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
