/*
 * Copies the stored data of one failed queue entry out of the execution cache into files in an
 * error directory. write builds a cache key from the user, the lower-cased workflow name, the
 * literal "error" and the entry's file name, then calls writeInput and then writeVars with that
 * key. Both helpers reach the cache through the DataFacade's ExecutionDataFacade. The input lands
 * in a file named after the entry, and the variables land in a sibling file with ".wfsp" appended.
 * A missing stream or variable set is only logged, while a failed cache read is logged and
 * rethrown.
 */
package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowWriter;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ErrorWriter {

   private static final IBISTracer Tracer = IBISTracer.getTracer( Migration.class );
   
   private final File errorDir;
   private final IBISUserEntity userEntity;
   private final WorkflowData workflowData;
   private final DataFacade dataFacade;
   
   public ErrorWriter( IBISUserEntity userEntity, File errorDir, DataFacade dataFacade, WorkflowData workflowData ) {
      this.userEntity = userEntity;
      this.errorDir = errorDir;
      this.dataFacade = dataFacade;
      this.workflowData = workflowData;
   }

   /**
    * An entry without a file name writes nothing and throws nothing, so callers cannot tell a skip
    * from a success except through the debug trace.
    */
   public void write(final QueueData qd) throws IOException, VelnonexException {
      // Only the lower-cased name enters the key, so a workflow named "Invoices" contributes
      // "invoices".
      final String wfKey = workflowData.getWorkflowName().toLowerCase();
      final String errorFileName = qd.getFileName();
      if (StringUtil.isSet(errorFileName)) {
         final String errorKey = WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, "error", errorFileName);
         writeInput(errorFileName, errorKey);
         writeVars(errorFileName, errorKey);
      } else if ( Tracer.isDebugEnabled() ) {
         Tracer.debugf("Error file name is not set for the workflow: %s", workflowData.getWorkflowNameObject().getName());
      }
   }

   /**
    * Checking existence first turns an absent stream into an error log entry instead of an
    * exception, so one missing entry does not stop the rest of a backup.
    */
   protected void writeInput(final String errorFileName, final String errorKey) throws IOException {
      final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
      final File qdFile = new File(errorDir,errorFileName);
      if (edf.existsErrorStream(errorKey)) {
         final InputStream eis;
         try {
            eis = edf.getErrorInputStream(errorKey);
         } catch (IOException ex) {
            Tracer.error("Failed to get existing error stream from cache for user=" + userEntity.getUserName(), ex);
            // The exception is rethrown after logging, so the log carries the user name while the
            // caller still sees the failure.
            throw ex;
         }
         if (Tracer.isDebugEnabled()) {
            Tracer.debug("backupUsers: write error data for error key=" + errorKey);
         }
         WorkflowIOUtils.writeData(qdFile, eis);
      } else {
         Tracer.error("Cannot find error data for error key=" + errorKey);
      }
   }

   protected void writeVars(final String errorFileName, final String errorKey) throws IOException {
      final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
      final File qdVarFile = new File(errorDir,errorFileName+".wfsp");
      // Both the cache key and the file name get the same ".wfsp" suffix, so entry "job1" is
      // written to "job1.wfsp" next to "job1".
      final String errorVarKey = errorKey + ".wfsp";
      if (edf.existsErrorVariables(errorVarKey)) {
         final IBISPropertyHandler eph;
         try {
            eph = edf.getErrorVariables(errorVarKey);
         } catch (IOException ex) {
            Tracer.error("Failed to get existing error variables from cache for user=" + userEntity.getUserName(), ex);
            throw ex;
         }
         if (Tracer.isDebugEnabled()) {
            Tracer.debug("backupUsers: write error variables for error key=" + errorKey);
         }
         WorkflowWriter.writeVariables(qdVarFile, eph);
      } else {
         Tracer.error("Cannot find error variables for error key=" + errorKey);
      }
   }
}
