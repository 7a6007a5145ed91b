/*
 * Writes the correlation sets of a chosen set of workflow instances into one file in a backup
 * archive. backup creates a correlation subdirectory under the workflow directory.
 * backupCorrelationSets then gathers each instance's correlation set from the execution data
 * facade into a single property handler and writes it as is_correlations.xml. Errors either
 * propagate or are recorded in the archive settings, depending on the fail-on-error flag.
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
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class CorrelationSetBackup {

  /**
   * All classes in this package log under the Migration tracer, not their own class.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final File wfNameDir;
  private final ExecutionDataFacade edf;
  private final ArchiveSettings archiveSettings;

  public CorrelationSetBackup(ExecutionContext execCtx, File wfNameDir, ArchiveSettings archiveSettings) {
    this.edf = execCtx.getDataFacade().getExecutionDataFacade();
    this.wfNameDir = wfNameDir;
    this.archiveSettings = archiveSettings;
  }

  /**
   * @param wfInstanceKeys the workflow instance keys which have correlation data
   */
  public void backup(Collection<String> wfInstanceKeys) throws IOException {

    File correlationDir = new File(wfNameDir, CorrelationFileConstants.CORRELATION_DIR_NAME);
    // Directory creation and writing share one try block, so a failure in either is handled in the
    // same way.
    try {
      IOFileUtils.mkdirsWithCheck(correlationDir);
      backupCorrelationSets(wfInstanceKeys, correlationDir);
    } catch (Exception e) {
      Tracer.error("Error while backup of correlation sets for velnonex. Exception was: ", e);
      // With fail-on-error the original exception is rethrown unchanged. Otherwise the backup
      // continues and only the message is added to the settings' error text.
      if (archiveSettings.isFailOnError()) {
        throw e;
      } else {
        archiveSettings.appendErrorMessage("Error while backup of correlation sets for velnonex. Exception was:  " + e.getMessage());
      }
    }
  }

  private void backupCorrelationSets(Collection<String> wfInstanceKeys, File correlationDir) throws IOException {
    File correlationSetsFile = new File(correlationDir, CorrelationFileConstants.CORRELATION_SETS_FILE_NAME);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Write correlation sets to file=" + correlationSetsFile);
    }
    // One handler collects every instance's set, so the file ends up with one property per key. An
    // empty key collection still writes a file.
    IBISPropertyHandler ph = new IBISPropertyHandler();
    for (String wfInstanceKey : wfInstanceKeys) {
      MapProperty correlationSet = edf.getCorrelationSetInstances(wfInstanceKey);
      ph.setProperty(correlationSet);
    }
    WorkflowWriter.writeVariables(correlationSetsFile, ph);
  }
}
