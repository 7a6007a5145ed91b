/*
 * Backs up web service callback data for a workflow into a correlation directory inside the
 * archive. backup creates the directory and passes each data path to backupWSCallbackRelatedData,
 * which chooses by suffix. SOAP requests and request errors are copied byte for byte from a facade
 * input stream, and receiver and before-callback variables are written as property files. Each
 * output file takes its name from the part of the path after the last slash.
 */
package com.velnonex.ibis.server.backup.correlation;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowWriter;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;

public class WSCallbackBackup {

  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final File wfDataDir;
  private final ExecutionDataFacade edf;
  private final ArchiveSettings archiveSettings;

  public WSCallbackBackup(ExecutionContext execCtx, File wfDataDir, ArchiveSettings archiveSettings) {
    this.wfDataDir = wfDataDir;
    this.edf = execCtx.getDataFacade().getExecutionDataFacade();
    this.archiveSettings = archiveSettings;
  }

  /**
   * @param wsCallbackRelatedDataPaths the paths of the data to backup
   */
  public void backup(Collection<String> wsCallbackRelatedDataPaths) throws IOException {

    File correlationDir = new File(wfDataDir, CorrelationFileConstants.CORRELATION_DIR_NAME);
    // The loop sits inside the try block, so the first failing path stops the backup of the paths
    // after it. With fail-on-error off, those later paths are skipped and only the message is
    // recorded.
    try {
      IOFileUtils.mkdirsWithCheck(correlationDir);
      for (String binaryPath : wsCallbackRelatedDataPaths) {
        backupWSCallbackRelatedData(correlationDir, binaryPath);
      }
    } catch (Exception e) {
      Tracer.error("Error while webservice callback data. Exception was: ", e);
      if (archiveSettings.isFailOnError()) {
        throw e;
      } else {
        archiveSettings.appendErrorMessage("Error while webservice callback data. Exception was:  " + e.getMessage());
      }
    }
  }

  private void backupWSCallbackRelatedData(File correlationDir, String binaryPath) throws IOException {
    // The suffixes match the ones CorrelationWSCallbackRestore uses to choose a handler on
    // restore, so every file written here is picked up again.
    if (binaryPath.endsWith("@soapRequest.xml") ||
        binaryPath.endsWith("@request.error") ) {
      backupRequestData(correlationDir, binaryPath);
    } else if (binaryPath.endsWith("@receiver.wfsp") || binaryPath.endsWith("@beforeCallback.wfsp")) {
      backupVariables(correlationDir, binaryPath);
    } else {
      Tracer.warn("backupWSCallbackRelatedData: Invalid callback data path=" + binaryPath);
    }
  }

  private void backupVariables(File correlationDir, String binaryPath) throws IOException {
    IBISPropertyHandler ph = edf.getWSCallbackVariables(binaryPath);
    String fileName = getFileName(binaryPath);
    File wfspFile = new File(correlationDir, fileName);
    WorkflowWriter.writeVariables(wfspFile, ph);
  }

  private void backupRequestData(File correlationDir, String binaryPath) throws IOException {
    // The facade returns null when there is no request. That case becomes an IOException, which
    // backup handles under the fail-on-error setting.
    InputStream is = edf.getWSCallbackRequestInputStream(binaryPath);
    if (is != null) {
      String fileName = getFileName(binaryPath);
      File requestFile = new File(correlationDir, fileName);
      try (FileOutputStream fos = new FileOutputStream(requestFile)) {
        IOUtils.copy(is, fos);
      } finally {
        is.close();
      }
    } else {
      throw new IOException("Failed to get callback request with path=" + binaryPath);
    }
  }

  private String getFileName(String binaryPath) {
    int lastPathSeparator = binaryPath.lastIndexOf("/");
    // A path with no slash, or one ending in a slash, has no file name and raises
    // IllegalArgumentException.
    if (lastPathSeparator != -1 && lastPathSeparator < binaryPath.length() -1) {
      return binaryPath.substring(lastPathSeparator + 1);
    } else {
      throw new IllegalArgumentException("No file name found in callback path=" + binaryPath);
    }
  }
}
