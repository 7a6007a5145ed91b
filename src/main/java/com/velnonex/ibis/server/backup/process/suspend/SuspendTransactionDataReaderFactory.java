/*
 * Picks the transaction-data reader that matches the archive's source version. Archives older than
 * 7.0, ignoring the patch level, get the 6.x reader over the legacy XML files in the backup
 * temporary directory's "log" folder. Newer archives get a reader over the ".tx" files in the
 * workflow's suspend directory.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.RecoverySettings;

import java.io.File;
import java.io.IOException;

import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.SUSPEND_DIR_NAME;

public class SuspendTransactionDataReaderFactory
{
    private final RecoverySettings ctx;
    private final File wfDataDir;

    /**
     * Created once per factory and then reused, so its parsed maps persist across getReader calls;
     * the 7.x reader is new on every call.
     */
    private SuspendTransactionDataReaderImpl6 reader6;

    public SuspendTransactionDataReaderFactory(RecoverySettings ctx, File wfDataDir)
    {
        this.ctx = ctx;
        this.wfDataDir = wfDataDir;
    }

    private SuspendTransactionDataReaderImpl6 createReader6() throws IOException
    {
        if (reader6 == null)
        {
            // The path ends with a separator because the reader appends the XML file name
            // directly.
            reader6 = new SuspendTransactionDataReaderImpl6((IBISBackup.getBackupTmpDir()).getAbsolutePath() + File.separator + "log" + File.separator);
        }
        return reader6;
    }

    private SuspendTransactionDataReaderImpl createReader7()
    {
        return new SuspendTransactionDataReaderImpl(new File(wfDataDir, SUSPEND_DIR_NAME));
    }

   public  SuspendTransactionDataReader getReader() throws IOException
    {
        if (ctx.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70))
        {
            return createReader6();
        }
        else
        {
            return  createReader7();
        }
    }


}
