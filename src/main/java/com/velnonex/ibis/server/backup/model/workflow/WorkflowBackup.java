/*
 * Writes one user's workflow definitions and per-workflow data into a workflow subdirectory of a
 * backup directory. backup checks its inputs, creates the directory, writes the user's workflows
 * and groups as a single workflow.xml, and then hands each of the user's workflows to a
 * WorkflowWriter built once in the constructor from the same contexts. A failure either propagates
 * or is recorded in the archive settings, depending on their fail-on-error flag.
 */
package com.velnonex.ibis.server.backup.model.workflow;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class WorkflowBackup {
   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   private final ExecutionContext execCtx;
   private final ModelDataFacade modelDataFacade;
   private final CallContext callContext;
   private final ArchiveSettings archiveSettings;
   private final IBISUserEntity userEntity;
   private final File backupDir;
   private final WorkflowWriter workflowWriter;

   
   public WorkflowBackup(ExecutionContext execCtx,
         CallContext callContext, ArchiveSettings archiveSettings,
         IBISUserEntity userEntity, File backupDir) {
      this.execCtx = execCtx;
      this.modelDataFacade = execCtx.getDataFacade().getModelDataFacade();
      this.callContext = callContext;
      this.archiveSettings = archiveSettings;
      this.userEntity = userEntity;
      this.backupDir = backupDir;
      this.workflowWriter = new WorkflowWriter(execCtx, callContext, archiveSettings, userEntity);
   }


   public void backup() throws VelnonexException, IOException {
      if (this.execCtx == null || this.callContext == null || this.archiveSettings == null ||
            this.userEntity == null || this.backupDir == null) {
         throw new VelnonexException("Could not write workflow to file because of insufficient input parameter");
      }

      // The steps run in order and stop at the first exception, so a failure while writing
      // workflow.xml skips all per-workflow data.
      try {
         File workflowDir = createWorkflowDir();
         backupWorkflowXml(workflowDir);
         Set<WorkflowData> workflows = modelDataFacade.getWorkflowsForUser(userEntity.getUserName());
         backupWorkflowData(workflows, workflowDir);
      }
      catch (Exception ex) {
         Tracer.error("Error while backup of Workflows. Exception was:  " + ex);
         // With fail-on-error off, the exception is only logged and its message appended to the
         // archive settings, and backup returns normally so the caller can continue.
         if (this.archiveSettings.isFailOnError()) {
            throw ex;
         }
         else {
            this.archiveSettings.appendErrorMessage("Error while backup of Workflows. Exception was:  " + ex.getMessage());
         }
      }
   }

   protected void backupWorkflowXml(File workflowDir) throws IOException {
     WorkflowsAndGroupsContainer workflowsAndGroupsContainer = modelDataFacade.getWorkflowsAndGroupsContainer(userEntity.getUserName());
     byte[] workflowXml= IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowsAndGroupsContainer, null);
     // fos starts as null because the stream may never be opened, and the finally block closes it
     // whether creating or writing fails.
     FileOutputStream fos = null;
     try {
        File workflowXmlFile = new File(workflowDir, WorkflowFileConstants.WORKFLOW_XML_FILE_NAME);
        // Any existing workflow.xml in the directory is overwritten.
        fos = new FileOutputStream(workflowXmlFile);
        fos.write(workflowXml);
     }
     finally {
        IBISPluginStreamUtils.close(fos);
     }
   }
   
   protected File createWorkflowDir() throws IOException {
      File workflowDir = new File(backupDir, WorkflowFileConstants.WORKFLOW_DIR_NAME);
      // The guard avoids building the absolute path string when debug logging is off.
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("backupUsers: write user's workflows to directory=" + workflowDir.getAbsolutePath());
      }
      IOFileUtils.mkdirsWithCheck(workflowDir);
      return workflowDir;
   }

   protected void backupWorkflowData(Set<WorkflowData> workflows, File workflowDir) throws IOException, VelnonexException {
      // An empty set writes nothing here, and an exception from one workflow stops the loop and
      // leaves the later workflows unwritten.
      for (WorkflowData workflowData : workflows) {
         this.workflowWriter.write(workflowDir, workflowData);
      }
   }
}
