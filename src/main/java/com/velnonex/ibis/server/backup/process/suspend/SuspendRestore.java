/*
 * Restores a workflow's archived suspends into the execution data caches. restoreAll derives the
 * suspend directory and key prefix, then doReadSuspend walks every message file and looks up its
 * transaction data through the given reader. It then rewrites the paths in that data to the
 * prefix, registers the data with the transaction manager, and copies variables and message
 * content into the ExecutionDataFacade. putTAISIntoCache caches any input files listed on the
 * data's TAIS stack the same way. One SuspendReader is reused for every file, so each read is
 * followed at once by fetching its variables.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_DIR_NAME;
import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_TRANSACTIONDATA_FILE;
import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_TRANSACTION_DELIMITER_MARKER;
import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_WAIT_TRANSACTIONDATA_FILE;
import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_WAIT_TRANSACTION_DELIMITER_MARKER;

public class SuspendRestore
{
    private final RecoverySettings ctx;
    private final ExecutionContext execCtx;

    private final SuspendReader suspendReader;

    /**
     * Three groups: everything up to some slash, then a run of characters from the set w, o, r, k
     * and slash, then the rest. Only the third group is used to build a message key.
     */
    private static final Pattern TRANSACTION_DATA_FILE_NAME_PATTERN = Pattern.compile("(.*/)([work/]+)(.*)");
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    public SuspendRestore(ExecutionContext execCtx, RecoverySettings ctx)
    {
        this.ctx = ctx;
        this.execCtx = execCtx;
        this.suspendReader = new SuspendReader(ctx, execCtx.getDataFacade());
    }

    /**
     * The reader must match the archive's source version, as chosen by
     * SuspendTransactionDataReaderFactory, because 6.x readers get extra handling below.
     */
    public void restoreAll(IBISUserEntity userEntity, File wfDataDir, String wfKey, SuspendTransactionDataReader transactionDataReader) throws IOException, VelnonexException
    {
        File suspendDir = new File(wfDataDir, SUSPEND_DIR_NAME);
        // Every restored message key shares this prefix, built from the user, the workflow key and
        // the suspend directory name with an empty suffix.
        String suspendKeyPrefix = WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, SUSPEND_DIR_NAME, "");
        doReadSuspend(userEntity, suspendDir, suspendKeyPrefix, transactionDataReader);
    }

    private void doReadSuspend(IBISUserEntity userEntity, File suspendDir, String suspendKeyPrefix, SuspendTransactionDataReader transactionDataReader) throws IOException, VelnonexException
    {
        Tracer.debug("" + userEntity + suspendDir);
        // A workflow without suspends has no suspend directory in the archive, so this is a normal
        // early exit.
        if (!suspendDir.exists())
        {
            Tracer.debug("No suspends in directory=" + suspendDir.getAbsolutePath());
            return;
        }
        else if (Tracer.isDebugEnabled())
        {
            Tracer.debug("Reading suspends from directory=" + suspendDir.getAbsolutePath());
        }

        ExecutionDataFacade edf = execCtx.getDataFacade().getExecutionDataFacade();
        String[] suspendFileNames = suspendDir.list();
        for (String suspendFileName : suspendFileNames)
        {
            File suspendFile = new File(suspendDir, suspendFileName);
            // Default key for this file; it is replaced below once transaction data is found.
            String suspendMessageKey = suspendKeyPrefix + suspendFileName;
            // Declared per file, so the finally block closes exactly this iteration's streams; os
            // stays null when nothing was cached.
            FileInputStream fis = null;
            OutputStream os = null;
            try
            {
                // Files ending in ".wfsp" (variables) and ".tx" (transaction data) belong to a
                // message file and are read through it, not treated as messages themselves.
                if (!(suspendFileName.endsWith(".wfsp") || suspendFileName.endsWith(".tx")))
                {
                    fis = new FileInputStream(suspendFile);
                    
                    TransactionData transactionData;
                    boolean updateWaitSuspendInformation = false;
                    
                    // For 6.x 
                    if (transactionDataReader instanceof SuspendTransactionDataReaderImpl6)
                    {
                        // Read suspend transaction data
                        SuspendTransactionDataReaderImpl6 transactionDataReader6 = (SuspendTransactionDataReaderImpl6) transactionDataReader;
                        // The 6.x reader fills its run-suspend map from is_suspend.xml on the
                        // first lookup and decides which map to fill by the current path. That is
                        // why the path and the "run" marker are set before each lookup.
                        transactionDataReader6.updatePathToTransactionDataFile(SUSPEND_TRANSACTIONDATA_FILE);
                        transactionDataReader6.updateDelimiterMarker(SUSPEND_TRANSACTION_DELIMITER_MARKER);
                        transactionData = transactionDataReader6.getTransactionDataForFileName(suspendFileName);
                        
                        if (transactionData == null)
                        {
                            // Read wait suspend transaction data
                            transactionDataReader6.updatePathToTransactionDataFile(SUSPEND_WAIT_TRANSACTIONDATA_FILE);
                            // A file missing from the run map is looked up in the wait-suspend
                            // map, built from is_suspend_wait.xml with the "wait" marker. A hit
                            // marks it as a wait suspend for the transaction manager.
                            transactionDataReader6.updateDelimiterMarker(SUSPEND_WAIT_TRANSACTION_DELIMITER_MARKER);
                            transactionData = transactionDataReader6.getWaitSuspendTransactionDataForFileName(suspendFileName);
                            updateWaitSuspendInformation = transactionData != null;
                        }
                    }
                    else
                    {
                        // Read suspend transaction data
                        transactionData = transactionDataReader.getTransactionDataForFileName(suspendFileName);
                    }

                    // Message files without transaction data are skipped: nothing is registered or
                    // cached for them.
                    if (transactionData != null)
                    {
                        modifyTransactionData(transactionData, suspendKeyPrefix);
                        // Example: input file "/u/wf/work/x1.in" gives prefix + "x1.in". The
                        // data's input name is then rewritten to that key, so the restored process
                        // finds its message in the cache.
                        suspendMessageKey = setMessageKey(suspendKeyPrefix, transactionData.getCurrentModuleInputFileName());

                        // A missing key, such as null when the input name does not match the
                        // pattern, keeps the input name as stored.
                        if (StringUtil.isNotSet(suspendMessageKey))
                        {
                            suspendMessageKey = transactionData.getCurrentModuleInputFileName();
                        }
                        else
                        {
                            transactionData.setCurrentModuleInputFileName(suspendMessageKey);
                        }
                        
                        // Wait suspends and ordinary suspends go to separate transaction-manager
                        // updates, both keyed by the process id.
                        if (updateWaitSuspendInformation)
                        {
                            execCtx.getTxManager().updateWaitSuspendedTransactionData(transactionData.getProcessId(), transactionData);
                        }
                        else
                        {
                            execCtx.getTxManager().updateSuspendedTransactionData(transactionData.getProcessId(), transactionData);
                        }
                                                                        
                        // The variables are read from the archived file beside the message, but
                        // cached under the new message key plus ".wfsp", the name the restored
                        // data now refers to.
                        suspendReader.read(suspendFile, new File(suspendFile + ".wfsp"));
                        SuspendVariablesKey variablesCacheKey = new SuspendVariablesKey(suspendMessageKey + ".wfsp");                            
                        edf.setSuspendTransactionVariables(variablesCacheKey, suspendReader.getSuspendVariables());

                        // cache input
                        os = edf.getSuspendTransactionDataOutputStream(new SuspendMessageKey(suspendMessageKey));
                        // Copies the archived message bytes into the cache stream opened for the
                        // message key.
                        IBISPluginStreamUtils.readStream(fis, os);
                        
                        // Only data with a non-empty TAIS stack has further input files to cache.
                        if (StringUtil.isSet(transactionData.getLogTAISInputFileNameStack()))
                        {
                            putTAISIntoCache(transactionData, suspendDir, edf);
                        }
                    }
                }
            }
            finally
            {
                IBISPluginStreamUtils.close(fis);
                IBISPluginStreamUtils.close(os);
            }
        }
    }

    /**
     * Returns null when the input name does not match the pattern; the caller then falls back to
     * the stored name.
     */
    private String setMessageKey(String suspendKeyPrefix, String inputFileName)
    {
        Tracer.debug("setMessageKey().... ");
        String suspendMessageKey = null;

        Matcher matcher = TRANSACTION_DATA_FILE_NAME_PATTERN.matcher(inputFileName);
        if (matcher.find())
        {
            suspendMessageKey = suspendKeyPrefix + matcher.group(3);
        }

        return suspendMessageKey;
    }

    /**
     * Applies every modifier from the execution context in list order. It then rewrites each
     * non-empty TAIS stack entry to the key prefix plus its base name, so "/old/suspend/t1"
     * becomes prefix + "t1". Empty entries are dropped, and an empty stack is left as it is.
     */
    private void modifyTransactionData(TransactionData transactionData, String suspendKeyPrefix)
    {
        for (Modifier modifier : execCtx.getModifierList())
        {
            modifier.modify(transactionData);
        }

        List <String> transactionDataTASInputFileNames = transactionData.getLogTAISInputFileNameStackAsList();
        Vector <String> transactionDataTASInputFileNamesModified = new Vector<>();

        if (transactionDataTASInputFileNames.isEmpty() == false)
        {
            for (String transactionDataTASInputName : transactionDataTASInputFileNames)
            {
                if (StringUtil.isSet(transactionDataTASInputName))
                {
                    String logTAISInputFileName = new File(transactionDataTASInputName).getName();
                    String logTAISInputFileNameKey = suspendKeyPrefix + logTAISInputFileName;
                    transactionDataTASInputFileNamesModified.add(logTAISInputFileNameKey);
                }
            }
            
            transactionData.setLogTAISInputFileNames(transactionDataTASInputFileNamesModified);
        }
    }
    
    /**
     * For each TAIS input and the current input, looks for a file with the same name in the
     * suspend directory and skips it if it cannot be read. Readable files get their variables and
     * content cached, keyed by the file's path in the suspend directory rather than by the key
     * prefix.
     */
    private void putTAISIntoCache(TransactionData transactionData, File suspendDir, ExecutionDataFacade edf) throws VelnonexException, IOException
    {
        List <String> fileNamesList = getTransactionDataFileNames(transactionData);

        for (String fileName : fileNamesList)
        {
            String taISFilePath = suspendDir.getPath() + File.separator + fileName;
            File taISFile = new File(taISFilePath);
            
            if (taISFile.canRead())
            {
                FileInputStream fis = null;
                OutputStream os = null;
                try
                {
                    // As in doReadSuspend, each file's streams are closed before the next file is
                    // handled.
                    fis = new FileInputStream(taISFilePath);
                    suspendReader.read(taISFile, new File(taISFilePath + ".wfsp"));
                    SuspendVariablesKey variablesCacheKey = new SuspendVariablesKey(taISFilePath + ".wfsp");                            
                    edf.setSuspendTransactionVariables(variablesCacheKey, suspendReader.getSuspendVariables());

                    // cache input
                    SuspendMessageKey messageCacheKey = new SuspendMessageKey(taISFilePath);
                    os = edf.getSuspendTransactionDataOutputStream(messageCacheKey);
                    IBISPluginStreamUtils.readStream(fis, os);
                }
                finally
                {
                    IBISPluginStreamUtils.close(fis);
                    IBISPluginStreamUtils.close(os);
                }
            }
        }
    }
    
    /**
     * Called after modifyTransactionData has turned the entries into prefixed keys, so only the
     * last path element of each is kept, matching the names of the archived files.
     */
    private List <String> getTransactionDataFileNames(TransactionData transactionData)
    {
        List <String> filePathsList = transactionData.getLogTAISInputFileNameStackAsList();
        
        filePathsList.add(transactionData.getCurrentModuleInputFileName());
        List <String> fileNamesList = new ArrayList<>();
        
        for (String filePath : filePathsList)
        {
            Path path = Paths.get(filePath);
            String fileName = path.getFileName().toString();
            fileNamesList.add(fileName);
        }
        
        return fileNamesList;
    }
}
