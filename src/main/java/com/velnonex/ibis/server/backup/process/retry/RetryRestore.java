/*
 * Restores every backed-up retry of a workflow directory. restoreAll walks the data files in
 * sorted module, subdirectory and file order; for each one the matching wfsp file is derived,
 * RetryReader builds the task and restoreRetry stores it. Offline, the task is registered in the
 * job facade and its variables and data go to the execution facade; online, the configured
 * modifiers adjust the task first, the variables and data are stored, and the cron job engine
 * starts the retry. No error is caught, so the first failing retry ends the restore and later ones
 * are not processed.
 */
package com.velnonex.ibis.server.backup.process.retry;

import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Orchestrates the retry restore, handles the offline and online mode.
 *
 */
public class RetryRestore
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   /**
    * Static and shared by all instances, it collects HTML report lines and is not cleared here; in
    * this class only a missing workflow directory adds to it.
    */
   public static StringBuilder retryRestoreReport = new StringBuilder();
   
   private final RetryDirectoryStructure retryDirectoryStructure = new RetryDirectoryStructure();
   private final DataFacade df;
   private final CallContext callCtx;
   private final ExecutionContext execCtx;
   private final RetryReader reader;


   public RetryRestore(ExecutionContext execCtx, CallContext callCtx, RecoverySettings recoverySettings)
   {
      this.execCtx = execCtx;
      df = execCtx.getDataFacade();
      this.callCtx = callCtx;
      reader = new RetryReader(recoverySettings, df);
   }


   public void restoreAll(File workflowDataDir) throws VelnonexException, IOException
   {
      // A workflow directory without a retry subdirectory is not an error: the iterator is then
      // empty and nothing is restored.
      if (!workflowDataDir.exists())
      {
         retryRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b> Workflow directory does not exist (" +
                 workflowDataDir.getAbsolutePath() + ").</p>");
         Tracer.error("Workflow directory does not exist (" + workflowDataDir.getAbsolutePath() + ").");
         throw new VelnonexException("RestoreMissingArchiveDir", workflowDataDir.getAbsolutePath());
      }
      Iterator<File> retryFiles = retryDirectoryStructure.getRetryFilesForWorkflow(workflowDataDir);
      restoreRetries(retryFiles);
   }

   private void restoreRetries(Iterator<File> retryFiles) throws VelnonexException, IOException
   {
      while (retryFiles.hasNext())
      {
         RetryData retryData = getRetryData(retryFiles.next());
         restoreRetry(retryData);
      }
   }

   private void restoreRetry(RetryData retryData) throws VelnonexException, IOException
   {
      // Offline the task is neither modified nor started; it is only added to the job facade
      // alongside its stored variables and data.
      if (callCtx.isOfflineMode())
      {
         writeRetryIntoFacade(retryData);
         writeWFSPIntoFacade(retryData);
         writeDataStreamIntoFacade(retryData);
      }
      else
      {
         // Modifiers run before the writes and the key is read from the task afterwards, so
         // variables and data are stored under the key the task has once modified.
         modifyRetriesForImport(retryData.getTask());
         writeWFSPIntoFacade(retryData);
         writeDataStreamIntoFacade(retryData);
         startWithCronJobEngine(retryData);
      }
   }

   private void writeWFSPIntoFacade(RetryData retryData) throws VelnonexException, IOException
   {
      String key = retryData.getTask().getKey();
      
      // Reads the variables file again instead of reusing the properties RetryReader already
      // passed to the task's constructor.
      IBISPropertyHandler handler = reader.readRetryVars(retryData.getWfspFile());
      df.getExecutionDataFacade().setRetryVariables(key, handler);
   }


   private void writeDataStreamIntoFacade(RetryData retryData) throws IOException
   {
      String key = retryData.getTask().getKey();
      // Copies the whole backed-up data file into the execution facade's retry output stream for
      // the task's key.
      IOFactory.copyWithClose(
              new FileInputStream(retryData.getFile()),
              df.getExecutionDataFacade().getRetryOutputStream(key));
   }

   private void startWithCronJobEngine(RetryData retryData)
   {
      RetryTaskCache retryTaskCache = retryData.getTask();
      execCtx.getCronJobEngine().startRetry(retryTaskCache);
   }


   private void modifyRetriesForImport(RetryTaskCache retryTaskCache)
   {
      List<Modifier> modifiers = execCtx.getModifierList();
      for (Modifier modifier : modifiers)
      {
         modifier.modify(retryTaskCache);
      }
   }

   private void writeRetryIntoFacade(RetryData retryData) throws VelnonexException, IOException
   {
      df.getJobDataFacade().addRetry(retryData.getTask());
   }


   private RetryData getRetryData(File retryFile) throws VelnonexException, IOException
   {
      // For .../retry/Mod/1/p1@2@k this yields .../retry/Mod/1/wfsp/p1@k.
      File wfspFile = retryDirectoryStructure.getWfspFileForRetry(retryFile);
      RetryTaskCache retryTask = reader.read(retryFile, wfspFile);
      return new RetryData(wfspFile, retryFile, retryTask);
   }


   private static class RetryData
   {
      private final File wfspFile;
      private final File retryFile;
      private final RetryTaskCache retryTask;

      public RetryData(File wfspFile, File retryFile, RetryTaskCache retryTask)
      {
         this.wfspFile = wfspFile;
         this.retryFile = retryFile;
         this.retryTask = retryTask;
      }

      public RetryTaskCache getTask()
      {
         return retryTask;
      }

      public File getFile()
      {
         return retryFile;
      }

      public File getWfspFile()
      {
         return wfspFile;
      }
   }
}
