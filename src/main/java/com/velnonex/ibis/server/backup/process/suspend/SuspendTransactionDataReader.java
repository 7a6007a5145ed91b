/*
 * Looks up the transaction data stored for one suspend file, using that file's name.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.utils.VelnonexException;

public interface SuspendTransactionDataReader
{

    TransactionData getTransactionDataForFileName(String suspendFileName) throws VelnonexException;

}
