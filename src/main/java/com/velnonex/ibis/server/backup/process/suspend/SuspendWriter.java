/*
 * Writes the saved data of one suspended process as files in a suspend directory, named after the
 * suspend's file name. write builds cache keys from the process id, workflow data and file name,
 * and fetches each entry through the execution data facade. It hands each entry to a helper that
 * opens and closes its own output file. Transaction data is required, the input message is
 * optional, and variables are written only when the facade returns them.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SuspendWriter {

  private final File suspendDir;
  private final DataFacade df;
  private final WorkflowData workflowData;

  public SuspendWriter(File suspendDir, DataFacade df, WorkflowData workflowData) {
    this.suspendDir = suspendDir;
    this.df = df;
    this.workflowData = workflowData;
  }

  /**
   * Files are written in the order .tx, input, .wfsp, so a failure with the transaction data stops
   * the method before the other two are tried. Existing files with the same names are overwritten,
   * because FileOutputStream truncates them.
   */
  public void write(QueueData userSuspend) throws IOException {
    long pid = userSuspend.getProcessId();
    ExecutionDataFacade edf = df.getExecutionDataFacade();
    String suspendFileName = userSuspend.getFileName();

    // transaction data of the suspend, written to the .tx file
    SuspendCacheKeys cacheKeys = new SuspendCacheKeys(pid, workflowData, suspendFileName);
    SuspendTransactionDataKey suspendTxDataCacheKey = cacheKeys.getTransactionDataKey();
    TransactionData txData = edf.getSuspendTransactionData(suspendTxDataCacheKey);
    writeTxData(suspendFileName, txData);

    // input message of the suspend; failures while reading or writing it are skipped
    try {
      SuspendMessageKey suspendInputCacheKey = cacheKeys.getInputKey();
      // Only an IOException is caught here, so a runtime exception from the lookup or the copy
      // still leaves the method.
      InputStream is = edf.getSuspendTransactionDataInputStream(suspendInputCacheKey);
      writeInput(suspendFileName, is);
    } catch (IOException e) {
      // ignored, the input is optional
    }

    // .wfsp with the variables in the suspend
    // Some suspends may not have a WFSP.
    SuspendVariablesKey suspendVarsCacheKey = cacheKeys.getVariablesKey();
    IBISPropertyHandler ph = edf.getSuspendTransactionVariables(suspendVarsCacheKey);
    if (ph != null) {
      writeWfsp(suspendFileName, ph);
    }
  }

  protected void writeWfsp(String suspendFileName, IBISPropertyHandler ph) throws IOException {
    // For suspend file name s, the variables go to s.wfsp, next to s.tx and to the input file,
    // which is named s with no suffix.
    File wfspFile = new File(suspendDir, suspendFileName + ".wfsp");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(wfspFile);
      ph.writeAsXml(fos);
    } finally {
      IBISPluginStreamUtils.close(fos);
    }
  }

  /**
   * Takes ownership of inputStream and closes it together with the output file, even when the copy
   * fails.
   */
  protected void writeInput(String suspendFileName, InputStream inputStream) throws IOException {
    File inputFile = new File(suspendDir, suspendFileName);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(inputFile);
      IBISPluginStreamUtils.readStream(inputStream, fos);
    } finally {
      IBISPluginStreamUtils.close(fos);
      IBISPluginStreamUtils.close(inputStream);
    }
  }

  protected void writeTxData(String suspendFileName, TransactionData txData) throws FileNotFoundException {
    FileOutputStream fos = null;
    try {
      File txDataFile = new File(suspendDir, suspendFileName + ".tx");
      fos = new FileOutputStream(txDataFile);
      txData.writeToFileFlat(fos);
    } finally {
      IBISPluginStreamUtils.close(fos);
    }
  }

}
