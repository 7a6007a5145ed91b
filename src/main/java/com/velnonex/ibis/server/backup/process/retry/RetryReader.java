/*
 * Rebuilds one RetryTaskCache from a backed-up data file and its wfsp variables file. read checks
 * that both files exist, loads the variables, and uses their ISWorkflowName, ISModuleId and
 * ISModuleName entries to look up the current workflow, module and module properties through the
 * data facade. The module's global data then takes over the system connector properties, and
 * createRetryTask combines that module data with the retry number and key parsed from the data
 * file name.
 */
package com.velnonex.ibis.server.backup.process.retry;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.AbstractRestoreReader;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads retries from the file system and creates
 * the corresponding retry tasks.
 *
 */
public class RetryReader extends AbstractRestoreReader
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   private RecoverySettings ctx;
   private final DataFacade df;

   public RetryReader(RecoverySettings ctx, DataFacade df)
   {
      this.ctx = ctx;
      this.df = df;
   }


   /**
    * Returns a task or throws; a missing file, a module id not found in the workflow or missing
    * module properties raises VelnonexException.
    */
   public RetryTaskCache read(File retryDataFile, File retryVarsFile) throws IOException, VelnonexException
   {
      if (!retryDataFile.exists())
      {
         Tracer.error("Retry data file does not exist: '" + retryDataFile.getAbsolutePath() + "'");
         throw new VelnonexException("RestoreMissingArchiveFile", retryDataFile.getAbsolutePath());
      }

      if (!retryVarsFile.exists())
      {
         Tracer.error("Retry variables file does not exist (" + retryVarsFile.getAbsolutePath() + ").");
         throw new VelnonexException("RestoreMissingArchiveFile", retryVarsFile.getAbsolutePath());
      }

      IBISPropertyHandler retryVarProperties = readRetryVars(retryVarsFile);

      WorkflowName workflowName = new WorkflowName(retryVarProperties.getProperty("ISWorkflowName"));
      ModelDataFacade mdf = df.getModelDataFacade();
      // The workflow is looked up by name in the current model, not rebuilt from the backup.
      WorkflowData workflowData = mdf.getWorkflowData(workflowName);

      WorkflowModuleData moduleData = getModuleDataWithCompleteGlobalProperties(workflowData, retryVarProperties);

      return createRetryTask(moduleData, workflowData, retryDataFile, retryVarProperties);
   }

   private WorkflowModuleData getModuleDataWithCompleteGlobalProperties(WorkflowData workflowData, IBISPropertyHandler retryVarProperties)
           throws IOException, VelnonexException
   {
      ModelDataFacade mdf = df.getModelDataFacade();

      ModuleName moduleName = new ModuleName(retryVarProperties.getProperty("ISModuleName"));
      String moduleId = retryVarProperties.getProperty("ISModuleId");

      // The module is matched by id while its properties are fetched by name, so both entries of
      // the variables file are used.
      WorkflowModuleData moduleData = workflowData.getModuleById(moduleId);
      if (moduleData == null)
      {
         throw new VelnonexException("Could not restore retry process for module " + moduleName +
                 ". Module not found in system.");
      }

      IBISPropertyHandler moduleProperties = mdf.getModuleProperties(moduleName);

      if (moduleProperties == null)
      {
         throw new VelnonexException("Could not restore retry process for module " + moduleName +
                 ". Module properties not found in system.");
      }

      // The system connector properties are applied to the module's global data before
      // createRetryTask builds the task from that module data.
      moduleData.getGlobalModuleData().adoptSystemConnectorProperties(moduleProperties);
      return moduleData;
   }

   protected RetryTaskCache createRetryTask(WorkflowModuleData moduleData, WorkflowData wfData, File retryFile,
                                            IBISPropertyHandler retryVarProperties) throws IOException, VelnonexException
   {
      // For a data file named p1@2@k this gives retry number 2 and key k.
      RetryFileName retryFileName = new RetryFileName(retryFile.getName());
      String fileName;
      // A UUID key alone becomes the task's file name; any other key keeps the whole
      // processId@retryNumber@key file name.
      if (StringUtil.isUUID(retryFileName.getRetryKey()))
      {
         fileName = retryFileName.getRetryKey();
      }
      else
      {
         fileName = retryFile.getName();
      }
      FileInputStream fis = null;
      RetryTaskCache retryTaskCache = null;
      try
      {
         fis = new FileInputStream(retryFile);

         int retryNumber = retryFileName.getCurrentRetryNumber();

         // Retry interval and maximum retry count come from the current module configuration, not
         // from the backup.
         retryTaskCache = new RetryTaskCache(
                 moduleData,
                 wfData,
                 retryVarProperties,
                 fileName,
                 moduleData.getRetryInterval(),
                 moduleData.getRetryNumber());

         // The retry number parsed from the file name is set after construction, so the restored
         // task carries the count recorded at backup time.
         retryTaskCache.setCurrentRetry(retryNumber);
      }
      finally
      {
         IBISPluginStreamUtils.close(fis);
      }
      return retryTaskCache;
   }


   /**
    * RetryRestore calls this too, so each variables file is parsed once here in read and once more
    * when its variables are stored in the execution facade.
    */
   public IBISPropertyHandler readRetryVars(File wfspFile) throws VelnonexException
   {
      return readVariables(wfspFile);
   }

}
