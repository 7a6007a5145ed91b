/*
 * Reads the transaction data of one suspend from its own ".tx" file in the suspend directory,
 * parsing each file afresh with no caching.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

import static com.velnonex.ibis.server.backup.process.suspend.SuspendFileConstants.DOT_TX;

public class SuspendTransactionDataReaderImpl implements SuspendTransactionDataReader
{
    private final File suspendDir;

    /**
     * The directory is the workflow's archived suspend directory, as passed by
     * SuspendTransactionDataReaderFactory.
     */
    public SuspendTransactionDataReaderImpl(File suspendDir)
    {
        this.suspendDir = suspendDir;
    }

    /**
     * The data lives beside the suspend file as "<name>.tx", e.g. "s1" reads "suspend/s1.tx". A
     * missing or unreadable file throws VelnonexException instead of returning null.
     */
    @Override
    public TransactionData getTransactionDataForFileName(String suspendFileName) throws VelnonexException
    {
        File suspendTxDataFile = new File(suspendDir, suspendFileName + DOT_TX);

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(suspendTxDataFile);
            return new TransactionData(fis);
        }
        catch (IOException e)
        {
            throw new VelnonexException("Failed to read suspend tx data from file=" + suspendTxDataFile.getAbsolutePath(), e);
        }
        finally
        {
            // Runs on both success and failure, so the file handle is released whether or not
            // TransactionData could be built.
            IOUtils.closeQuietly(fis);
        }
    }
}
