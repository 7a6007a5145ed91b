/*
 * Loads the variables file that belongs to a suspend message and keeps it for the caller. read
 * checks that both the message file and the ".wfsp" file exist, parses the variables through the
 * inherited readVariables, stores them, and returns a transaction-data key built from the
 * ISProcessId entry. getSuspendVariables returns whatever the latest read stored. Callers
 * therefore call read first and fetch the variables before the next read.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.backup.AbstractRestoreReader;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

/**
 * reads suspend archive files
 */
public class SuspendReader extends AbstractRestoreReader
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    private RecoverySettings ctx;
    private DataFacade df;

    /**
     * Holds only the result of the last read call, and is null until the first one succeeds.
     */
    private IBISPropertyHandler suspendVariables;

    public SuspendReader(RecoverySettings ctx, DataFacade df)
    {
        this.ctx = ctx;
        this.df = df;
    }

    public SuspendTransactionDataKey read(File suspendDataFile, File suspendVarsFile) throws VelnonexException
    {
        // Both checks run before any parsing, so a missing file is reported by its path through
        // VelnonexException rather than failing inside readVariables.
        if (!suspendDataFile.exists())
        {
            Tracer.error("suspend data file does not exist: '" + suspendDataFile.getAbsolutePath() + "'");
            throw new VelnonexException("SuspendMissingArchiveFile", suspendDataFile.getAbsolutePath());
        }

        if (!suspendVarsFile.exists())
        {
            Tracer.error("suspend variables file does not exist (" + suspendVarsFile.getAbsolutePath() + ").");
            throw new VelnonexException("SuspendMissingArchiveFile", suspendVarsFile.getAbsolutePath());
        }

        // store the variables for caching to resume engine...
        suspendVariables = readSuspendVars(suspendVarsFile);
        String processID = suspendVariables.getProperty("ISProcessId");
        suspendVariables.getProperty("ISModuleName");
        suspendVariables.getProperty("ISModuleId");

        // The returned key wraps the process id exactly as it appears in the variables file.
        return new SuspendTransactionDataKey(processID);
    }

    private IBISPropertyHandler readSuspendVars(File wfspFile) throws VelnonexException
    {
        return readVariables(wfspFile);
    }

    public IBISPropertyHandler getSuspendVariables()
    {
        return suspendVariables;
    }

}
