package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Backups the error data of a workflow into the error directory of the
 * workflow data backup directory.
 */
public class ErrorBackup {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
            
    private final DataFacade dataFacade;
    private final File wfDataDir;
    private final IBISUserEntity userEntity;
    private final WorkflowData workflowData;
    private final ArchiveSettings archiveSettings;

    public ErrorBackup(IBISUserEntity userEntity,
            File wfDataDir, DataFacade dataFacade, WorkflowData wfData, ArchiveSettings archiveSettings) {
        this.userEntity = userEntity;
        this.wfDataDir = wfDataDir;
        this.dataFacade = dataFacade;
        this.workflowData = wfData;
        this.archiveSettings = archiveSettings;
    }

    /**
     * Backups the given error entries into the process backup directory.
     *
     * @throws IOException if the data directory could not be created
     */
    public void backup(Set<QueueData> errors) throws IOException, VelnonexException {
        // One failing entry stops the remaining ones, even when the error is only recorded.
        File errorDir = new File(wfDataDir, ErrorFileConstants.ERROR_DIR_NAME);
        try {
            // create the error data dir (don't delete existing data)
            IOFileUtils.mkdirsWithCheck(errorDir);
            for (QueueData error : errors) {
                // Each entry gets its own ErrorWriter.
                new ErrorWriter(userEntity, errorDir, dataFacade, workflowData).write(error);
            }
        }
        catch (Exception ex) {
            Tracer.error("Error while backup of error process data. Exception was: "
                    + " " + ex);
            // Java's precise rethrow lets ex be rethrown under the declared IOException and
            // VelnonexException. If failOnError is off, the message is recorded and the method
            // returns normally.
            if (archiveSettings.isFailOnError()) {
                throw ex;
            } else {
                archiveSettings.appendErrorMessage("Error while backup of error process data. Exception was: "
                        + " " + ex.getMessage());
            }
        }
    }

}
