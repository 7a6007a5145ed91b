/*
 * Restores one user entity's exported data from its "workflow" directory into the data facade.
 * read() parses workflow.xml, stores the workflow groups only on a model restore, then handles
 * each workflow's own subdirectory, and finally runs ProcessingMigrate for this node. For each
 * workflow, model data (workflow data, version history, version files) is stored only on a model
 * restore; runtime artifacts are restored in every mode. Progress and failures go to the trace log
 * and also, as HTML fragments, to a static report builder shared by every instance. A missing
 * directory or unreadable workflow.xml makes read() return early without throwing, while a failed
 * workflow is reported and skipped.
 */
package com.velnonex.ibis.server.backup.model.workflow;

import com.velnonex.ibis.server.WorkflowDataUtils;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.correlation.CorrelationWSCallbackRestore;
import com.velnonex.ibis.server.backup.model.utils.MigrationUtils;
import com.velnonex.ibis.server.backup.process.error.ErrorRestore;
import com.velnonex.ibis.server.backup.process.queued.QueuedRestore;
import com.velnonex.ibis.server.backup.process.retry.RetryRestore;
import com.velnonex.ibis.server.backup.process.suspend.SuspendRestore;
import com.velnonex.ibis.server.backup.process.suspend.SuspendTransactionDataReader;
import com.velnonex.ibis.server.backup.process.suspend.SuspendTransactionDataReaderFactory;
import com.velnonex.ibis.server.backup.process.timeout.TimeoutRestore;
import com.velnonex.ibis.server.backup.process.waiting.WaitingRestore;
import com.velnonex.ibis.server.backup.processing.ProcessingMigrate;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLReader;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

/**
 * Reads WorkflowData and related artifacts from directory with data of this workflow.
 */
public class WorkflowRestore
{
   /**
    * Trace output is logged under the Migration class rather than this class.
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   /**
    * This builder is static and is never cleared here, so HTML fragments from every restore in the
    * JVM keep piling up in it until other code resets or reads it.
    */
   public static final StringBuilder workflowRestoreReport = new StringBuilder();

   private final ExecutionContext execCtx;
   private final DataFacade df;
   private final CallContext callCtx;
   private final RecoverySettings recoverySettings;
   private final IBISUserEntity userEntity;
   private final File userEntityDir;

   public WorkflowRestore(final ExecutionContext execCtx, final CallContext callCtx,
      final RecoverySettings recoverySettings, final IBISUserEntity userEntity, final File userEntityDir)
      throws VelnonexException
   {
      this.execCtx = execCtx;
      // getNodeName casts this facade to CacheBasedDataFacade, so the execution context must
      // supply that type or read() fails with a ClassCastException.
      this.df = execCtx.getDataFacade();
      this.callCtx = callCtx;
      // Only these three arguments are checked; the report line is written before the throw so the
      // failure also shows in the HTML report.
      if (recoverySettings == null || userEntity == null || userEntityDir == null)
      {
         workflowRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>:RestoreError, "
            + "could not read workflow data because of insufficient input parameter ");
         throw new VelnonexException("RestoreError",
            "could not read workflow data because of insufficient input parameter");
      }
      else
      {
         // The fields are final, so they are assigned only on this branch; the other branch leaves
         // the constructor by throwing.
         this.recoverySettings = recoverySettings;
         this.userEntity = userEntity;
         this.userEntityDir = userEntityDir;
      }
   }

   /**
    * Populate the DataFacade with all read-in workflow data.
    */
   public void read() throws VelnonexException, IOException
   {
      String userEntityName = userEntity.getUserName();
      // readWorkflow builds the same path again to locate each workflow's subdirectory.
      File workflowDir = new File(userEntityDir, "workflow");
      if (!workflowDir.exists())
      {
         workflowRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>:Missing 'workflow' directory below user directory="
            + userEntityDir.getAbsolutePath() + "</p>");
         Tracer.error("Missing 'workflow' directory below user directory=" + userEntityDir.getAbsolutePath());
         // The caller sees a normal return here; only the report and the trace record the problem.
         return; // Cannot read user data without the workflow folder.
      }

      // Initialised to null because it is assigned inside the try block and used after it.
      WorkflowsAndGroupsContainer parsedWorkflowsContainer = null;
      try
      {
         parsedWorkflowsContainer = parseWorkflowXml(workflowDir, userEntityName);
      }
      catch (VelnonexException | IOException e)
      {
         // Both a missing workflow.xml and a wrapped parse failure from parseWorkflowXml end up
         // here.
         workflowRestoreReport.append("<p>Could not read workflow.xml" + e.getMessage() + "</p>");
         Tracer.error("Could not read workflow.xml", e);
         return; // Cannot import direct child directories of workflow without having read workflow from
                 // workflow.xml before.
      }

      /*
       * Read in workflowGroup artifacts into cache.
       */
      if (recoverySettings.isDoModelRestore())
      {
         // Groups are stored before any workflow, and only on a model restore.
         restoreWorkflowGroups(userEntityName, parsedWorkflowsContainer.getWorkflowGroups());
      }

      // Workflows are always visited, because readWorkflow restores runtime artifacts even when
      // model restore is off.
      restoreWorkflows(userEntityName, parsedWorkflowsContainer.getWorkflows());

      // Runs only after every workflow has been handled, and receives the cache manager's node
      // name.
      ProcessingMigrate processing = new ProcessingMigrate(this.execCtx, this.recoverySettings, this.userEntity,
         this.userEntityDir, getNodeName());
      processing.restore();
   }

   private String getNodeName()
   {
      // Throws ClassCastException if the facade is not cache based.
      return ((CacheBasedDataFacade) df).getCacheManager().getNodeName().getName();
   }

   /**
    * Parses workflows and workflow groups from workflow.xml
    */
   private WorkflowsAndGroupsContainer parseWorkflowXml(File workflowDir, String userEntityName)
      throws VelnonexException, IOException
   {
      File workflowXmlFile = new File(workflowDir, "workflow.xml");
      // The report line is written before the throw; read() catches the exception and stops.
      if (!workflowXmlFile.exists())
      {
         workflowRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Missing workflow XML file in directory="
            + workflowDir.getAbsolutePath() + "</p>");
         throw new VelnonexException("Missing workflow XML file in directory=" + workflowDir.getAbsolutePath());
      }

      // Parse XML.
      if (Tracer.isDebugEnabled())
      {
         // This progress line reaches the report only when debug tracing is enabled.
         workflowRestoreReport.append("<p>Reading workflows from user directory=" + userEntityDir.getAbsolutePath() + "</p>");
         Tracer.debug("Reading workflows from user directory=" + userEntityDir.getAbsolutePath());
      }

      Document workflowXMLDocument;
      try
      {
         // Any parser exception is wrapped as DocumentParseException.
         workflowXMLDocument = XmlW3CUtil.getDocument(workflowXmlFile);
      }
      catch (Exception e)
      {
         // Any parse failure is wrapped, so callers only have to handle VelnonexException and
         // IOException.
         throw new VelnonexException("DocumentParseException", e);
      }
      // getCanonicalPath may throw IOException, which propagates to read() and is caught there.
      IBISWorkflowXMLReader ibisWorkflowReader = new IBISWorkflowXMLReader(userEntityName,
         userEntityDir.getCanonicalPath(), null);
      WorkflowsAndGroupsContainer parsedWorkflowsContainer = //
      ibisWorkflowReader.parseIBISWorkflowElement(workflowXMLDocument.getDocumentElement());

      // The reader sets this flag while parsing; here it only adds a warning, and the container is
      // returned unchanged.
      if (ibisWorkflowReader.isContainsBPELWorkFlows())
      {
         Tracer.info("WARNING: BPEL workflows are not migrated.");
         workflowRestoreReport.append("<br/><p><b><font color=#F09809>WARNING: </font></b>BPEL workflows are not migrated.</p><br/>");
      }
      return parsedWorkflowsContainer;
   }

   /**
    * Restores workflowGroups into cache
    */
   private void restoreWorkflowGroups(String userEntityName, Collection<WorkflowGroupData> workflowGroups)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("Storing workflowGroups in cache for user=" + userEntityName);
      }

      // There is no per-group catch here, so an exception from the model facade ends the whole
      // read() call.
      for (WorkflowGroupData workflowGroup : workflowGroups)
      {
         restoreWorkflowGroup(workflowGroup);
      }
   }

   private void restoreWorkflowGroup(WorkflowGroupData workflowGroup)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("restoring workflow group " + workflowGroup.getWorkflowGroupName());
         // Like the trace line, this report entry is written only with debug tracing on.
         workflowRestoreReport.append("<p>Restoring workflow group  :" + workflowGroup.getWorkflowGroupName()
            + "</p>");
      }

      ModelDataFacade mdf = df.getModelDataFacade();
      mdf.setWorkflowGroup(workflowGroup);
   }

   /**
    * Restores workflows into cache
    */
   private void restoreWorkflows(String userEntityName, Collection<WorkflowData> workflows) throws IOException
   {
      Tracer.debugf("Storing %d workflows in cache for user=%s", workflows.size(), userEntityName);

      for (WorkflowData workflowData : workflows)
      {
         // Only VelnonexException is caught per workflow; an IOException ends the loop and skips
         // the remaining workflows and ProcessingMigrate.
         try
         {
            readWorkflow(workflowData);
            // This success line is also written when readWorkflow returned early because the
            // directory was missing during a runtime data import.
            workflowRestoreReport.append("<p>Workflow migrated successfully :" + workflowData.getWorkflowNameObject().getName() + "</p>");

         }
         catch (VelnonexException ex)
         {
            workflowRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Workflow restore failed for"
               + " workflow   <b>" + workflowData.getWorkflowNameObject().getName() + "</b></p>");
            Tracer.errorf(ex, "Workflow restore failed for workflow %s.", workflowData.getWorkflowNameObject().getName());
         }
      }
   }

   /**
    * Read all workflow artifacts from a separate workflow data dir.
    */
   void readWorkflow(WorkflowData wData) throws IOException, VelnonexException
   {
      ModelDataFacade mdf = df.getModelDataFacade();

      File workflowDir = new File(userEntityDir, "workflow");
      // Each workflow's data lives in a subdirectory named after the lower-case workflow name.
      String wfKey = wData.getWorkflowNameObject().getNameLowerCase();
      File wfDataDir = new File(workflowDir, wfKey);
      if (!wfDataDir.exists())
      {
         // A runtime data import tolerates a missing directory and returns without error; any
         // other mode treats it as an error, which restoreWorkflows catches and reports.
         if (recoverySettings.isDoRuntimeDataImport())
         {
            Tracer.debugf("Workflow dir %s is missing. Skipping during runtime data import", wfDataDir.getAbsolutePath());
            return;
         }
         else
         {
            workflowRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b> Expected workflow dir " + wfDataDir.getAbsolutePath() + " does not exist in export</p>");
            throw new VelnonexException("Expected workflow dir %s does not exist in export", wfDataDir.getAbsolutePath());
         }
      }

      /*
       * Read workflowData version.xml dir if model data import.
       */
      if (recoverySettings.isDoModelRestore())
      {
         // History is restored before the version files, and both follow storing the updated
         // workflow data.
         WorkflowDataUtils.updateWorkflowData(wData);
         mdf.setWorkflowData(wData);
         restoreWorkflowHistory(mdf, wData.getWorkflowNameObject(), wfDataDir);
         restoreWorkflowVersions(mdf, wfDataDir);
      }

      // Read runtime artifacts
      restoreProcesses(wfKey, wfDataDir, wData);
   }

   /**
    * Restores workflowData version(s) into cache
    */
   protected void restoreWorkflowVersions(ModelDataFacade mdf, File wfDataDir) throws IOException
   {
      // A value of -1 means no limit, which skips the restriction block below.
      int versionNumberToRestrict = recoverySettings.getVersionNumberToRestrict();
      // The match is case-insensitive on the prefix, so any suffix after it is accepted here.
      String[] vdFileNames = wfDataDir.list((dir, name) -> name.toLowerCase().startsWith("version_data.xml.@@@."));
      // Keys sort descending, so the first entries are the newest version numbers.
      TreeMap<Integer, String> versiondFileList = new TreeMap<Integer, String>(Collections.reverseOrder());

      for (String vdFileName : vdFileNames)
      {
         // The split pattern is a regex whose dots match any character; for
         // "version_data.xml.@@@.12" it yields "version_data.xml" and "12", so the key is 12. A
         // non-numeric suffix throws NumberFormatException, which is not caught.
         versiondFileList.put(Integer.parseInt(vdFileName.split(".@@@.")[1]), vdFileName);
      }

      // Example: 3 files with a limit of 5 lower the limit to 3, so all are kept. A limit of -1
      // never passes this test, since a size is never below zero.
      if (versiondFileList.size() <= versionNumberToRestrict)
      {
         Tracer.debug("Number of version files less than the number to restrict. Changing the versions to restrict for current workflow to " + vdFileNames.length);
         versionNumberToRestrict = vdFileNames.length;
      }

      if (versionNumberToRestrict != -1)
      {
         // Example: versions 1 to 10 with a limit of 3 keep 10, 9 and 8, but the new TreeMap sorts
         // in natural order, so the loop below stores 8, 9 and then 10. Without a limit the loop
         // runs newest first.
         TreeMap<Integer, String> restrictedVersionFileList = versiondFileList.entrySet().stream().limit(versionNumberToRestrict).collect(TreeMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);

         versiondFileList = restrictedVersionFileList;
      }

      for (Map.Entry<Integer, String> entry : versiondFileList.entrySet())
      {
         File vdFile = new File(wfDataDir, entry.getValue());
         // store workflow data version in cache
         try (FileInputStream vdFis = new FileInputStream(vdFile))
         {
            // Each version file is parsed with the owning user's name and stored separately in the
            // model facade.
            WorkflowVersionData vd = WorkflowVersionData.read(vdFis, userEntity.getUserName());
            mdf.setWorkflowDataForVersion(vd);
         }
         catch (FileNotFoundException ex)
         {
            // A vanished file only logs a warning; any other IOException from reading propagates.
            Tracer.warn("Could not find File " + vdFile);
         }

      }
   }

   /**
    * Restores workflowHistory into cache
    */
   protected void restoreWorkflowHistory(ModelDataFacade mdf, WorkflowName wfName, File wfDataDir) throws IOException
   {
      // A missing version.xml raises FileNotFoundException, which is not caught in this class and
      // so ends read() for every remaining workflow.
      File versionXmlFile = new File(wfDataDir, "version.xml");
      TreeMap<Integer, String> fileWithRestrictedVersions = null;
      // With no limit (-1), null is passed to VersionHistory.read instead of a restricted file
      // map.
      if (recoverySettings.getVersionNumberToRestrict() != -1)
      {
         // The result is cast to TreeMap, so the utility must return that concrete type.
         fileWithRestrictedVersions = (TreeMap<Integer, String>) MigrationUtils.getFileWithRestrictedVersions(recoverySettings.getVersionNumberToRestrict(), wfDataDir);
      }

      // store workflow version history in cache
      try (FileInputStream versionXmlFis = new FileInputStream(versionXmlFile))
      {
         VersionHistory vh = VersionHistory.read(versionXmlFis, recoverySettings.getVersionNumberToRestrict(),
            fileWithRestrictedVersions);
         mdf.setWorkflowVersionHistory(wfName, vh);
      }
   }

   /**
    * Restores all runtime artifacts of a workflow in cache
    */
   protected void restoreProcesses(String wfKey, File wfDataDir, WorkflowData wData) throws IOException, VelnonexException
   {
      // Check if persisted data is excluded from import, then skip the restore of process instances
      if (!recoverySettings.getTablesToBeExcluded().stream().anyMatch(tableName -> "IBIS_RT_OTHER_DATA_PERSIST".equalsIgnoreCase(tableName)))
      {
         // The suspend transaction reader is built only when persisted data is included, since
         // only SuspendRestore uses it.
         SuspendTransactionDataReader suspendTxDataReader = new SuspendTransactionDataReaderFactory(recoverySettings,
            wfDataDir)
            .getReader();

         // Errors, suspends, waiting and retry instances are restored in this order, all from the
         // same workflow directory.
         new ErrorRestore(execCtx, recoverySettings).restoreAll(userEntity, wfDataDir, wfKey);
         new SuspendRestore(execCtx, recoverySettings).restoreAll(userEntity, wfDataDir, wfKey, suspendTxDataReader);
         new WaitingRestore(recoverySettings, df).restoreAll(userEntity, wfDataDir, wfKey, wData);
         new RetryRestore(execCtx, callCtx, recoverySettings).restoreAll(wfDataDir);
      }
      else
      {
         Tracer.info("IBIS_RT_OTHER_DATA_PERSIST is excluded from restoring.");
      }

      // Queued entries, correlation callbacks and timeouts are restored even when the
      // persisted-data table is excluded.
      new QueuedRestore(recoverySettings, df).restoreAll(wfDataDir);

      // Migrate correlation callbacks and timeouts
      new CorrelationWSCallbackRestore(execCtx).restoreAll(userEntity, wfDataDir);
      new TimeoutRestore(execCtx, callCtx, recoverySettings).restoreAll(userEntity, wfDataDir);
   }

}
