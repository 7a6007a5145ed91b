/*
 * Writes the given user suspends into a "suspend" directory under the workflow data directory,
 * using one SuspendWriter per entry that shares the constructor's data facade and workflow data.
 * The directory is created only when there is something to write. The archive settings decide what
 * happens on failure: the exception is either rethrown, or recorded as an error message while the
 * backup carries on.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_DIR_NAME;

public class SuspendBackup
{
    private final File wfDataDir;
    private final DataFacade df;
    private final WorkflowData workflowData;
    private final ArchiveSettings archiveSettings;

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    public SuspendBackup(File wfDataDir, DataFacade df, WorkflowData workflowData, ArchiveSettings archiveSettings)
    {
        this.wfDataDir = wfDataDir;
        this.df = df;
        this.workflowData = workflowData;
        this.archiveSettings = archiveSettings;
    }

    public void backup(Set<QueueData> userSuspends) throws IOException
    {
        try
        {
            // An empty set leaves the file system untouched, so no empty suspend directory appears
            // in the archive.
            if (!userSuspends.isEmpty())
            {
                File suspendDir = createSuspendDir();
                for (QueueData userSuspend : userSuspends)
                {
                    new SuspendWriter(suspendDir, df, workflowData).write(userSuspend);
                }
            }
        }
        catch (Exception ex)
        {
            Tracer.error("Error while backup of suspended process data. Exception was:  " + ex);
            // Any exception ends the loop, so suspends after the failing one are not written. With
            // fail-on-error off, the method then returns normally and only the appended message
            // reports the problem.
            if (archiveSettings.isFailOnError())
            {
                throw ex;
            }
            else
            {
                archiveSettings.appendErrorMessage("Error while backup of suspended process data. Exception was:  " + ex.getMessage());
            }
        }
    }

    private File createSuspendDir() throws IOException
    {
        // The directory name is the same constant SuspendRestore uses to find the suspends again.
        File suspendDir = new File(wfDataDir, SUSPEND_DIR_NAME);
        IOFileUtils.mkdirsWithCheck(suspendDir);
        return suspendDir;
    }
}
