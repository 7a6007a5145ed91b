/*
 * Writes every waiting process entry of one workflow into a "work" folder under the workflow's
 * backup directory, one fresh WaitingWriter per entry. Any exception is logged and then either
 * rethrown or added to the archive settings' error messages, depending on the fail-on-error
 * setting.
 */
package com.velnonex.ibis.server.backup.process.waiting;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class WaitingBackup {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    private final File wfDataDir;
    private final DataFacade dataFacade;
    private final WorkflowData workflowData;
    private final IBISUserEntity userEntity;
    private final ArchiveSettings archiveSettings;

    public WaitingBackup(IBISUserEntity userEntity,
            File wfDataDir,
            DataFacade df,
            WorkflowData workflowData,
            ArchiveSettings archiveSettings) {
        this.userEntity = userEntity;
        this.wfDataDir = wfDataDir;
        this.dataFacade = df;
        this.workflowData = workflowData;
        this.archiveSettings = archiveSettings;
    }

    public void backup(Set<QueueData> waitings) throws IOException {
        File waitingDir = new File(wfDataDir, "work");
        try {
            IOFileUtils.mkdirsWithCheck(waitingDir);
            // The lower-cased workflow name is computed once and passed to every writer, which
            // builds each waiting's cache key from it.
            String wfKey = workflowData.getWorkflowName().toLowerCase();
            // The try covers the whole loop, so the first failing waiting stops the remaining ones
            // from being written. An empty set still creates the folder.
            for (QueueData waiting : waitings) {
                new WaitingWriter(userEntity, waitingDir, dataFacade).write(wfKey, waiting);
            }
        } catch (Exception ex) {
            Tracer.error("Error while backup of waiting process data. Exception was:  " + ex);
            // With fail-on-error off, the message is recorded and backup returns normally. The run
            // continues although this workflow's waitings may be incomplete.
            if (archiveSettings.isFailOnError()) {
                throw ex;
            } else {
                archiveSettings.appendErrorMessage("Error while backup of waiting process data. Exception was:  " + ex.
                        getMessage());
            }
        }
    }

}
