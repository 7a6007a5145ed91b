/*
 * Writes one waiting to two files in the backup's "work" folder. One file holds the raw waiting
 * data read from the execution cache, and a companion file with the ".wfsp" suffix holds its
 * variables. Both are looked up under a cache key built from the user, workflow key, "work" and
 * the waiting's file name. Neither a missing data stream nor unreadable variables raises an
 * exception here.
 */
package com.velnonex.ibis.server.backup.process.waiting;

import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowWriter;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WaitingWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    private final DataFacade dataFacade;
    private final File waitingDir;
    private final IBISUserEntity userEntity;

    public WaitingWriter(IBISUserEntity userEntity, File waitingDir, DataFacade dataFacade) {
        this.userEntity = userEntity;
        this.waitingDir = waitingDir;
        this.dataFacade = dataFacade;
    }

    public void write(String workflowKey, QueueData waiting) throws IOException {
        // Write waiting data
        String waitingKey = waiting.getFileName();
        String normalizedWaitingKey = WorkflowIOUtils.getWorkflowDataKey(userEntity, workflowKey, "work", waitingKey);
        // The file name is derived from the raw waiting key, while the cache reads use the
        // normalized key. The two are kept apart for that reason.
        String waitingFileName = WorkflowWriter.getFileNameFromCacheKey(waitingKey);
        File waitingFile = new File(waitingDir, waitingFileName);
        //read stream from cache
        InputStream wis = null;
        // A failing stream read only logs a warning, so the variables below are still written even
        // when no data file is produced.
        try {
            wis = dataFacade.getExecutionDataFacade().getWaitInputStream(normalizedWaitingKey);
        } catch (IOException ex) {
            Tracer.warn("Missing input stream for waiting key=" + normalizedWaitingKey);
        }
        if (wis != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("backupUsers: write waiting data for waiting key=" + normalizedWaitingKey);
            }
            WorkflowIOUtils.writeData(waitingFile, wis);
        }
        //read vars from cache
        ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
        // The ".wfsp" suffix is added both to the file path and to the cache key. The restore side
        // lists these vars files and cuts the suffix again to locate the data file.
        File qdVarFile = new File(waitingFile.getAbsolutePath() + ".wfsp");
        // A failure here is logged but not thrown. A data file may then be left without its vars
        // file, which the restore loop never visits, because it starts from vars files.
        try {
            IBISPropertyHandler eph = edf.getWaitVariables(normalizedWaitingKey + ".wfsp");
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("backupUsers: write waiting variables for waiting key=" + normalizedWaitingKey);
            }
            WorkflowWriter.writeVariables(qdVarFile, eph);
        } catch (IOException ex) {
            //you may have only data without vars - we should use both as WF
            //instance can continue only with data AND vars
            Tracer.error("Failed to read a file =" + normalizedWaitingKey);
        }
    }
}
