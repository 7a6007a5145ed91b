/*
 * Writes a set of retry tasks under a workflow directory: a retry directory holds one directory
 * per module, each module directory holds numbered data directories of up to a fixed number of
 * retries, and each data directory has a wfsp directory for the variables. backup drives the work,
 * with RetryDirectoryStructure creating the directories and RetryWriter writing each task. The
 * per-module counters belong to the instance, so later backup calls on the same instance keep
 * filling the numbered directories where the last call stopped.
 */
package com.velnonex.ibis.server.backup.process.retry;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RetryBackup
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   /**
    * Key is the module directory name; value is the zero-based index of the last retry placed for
    * that module.
    */
   private final Map<String, Long> moduleNameToRetryCounters = new HashMap<String, Long>();
   private final RetryDirectoryStructure retryDirectoryStructure = new RetryDirectoryStructure();
   private File workflowDir;
   private final ArchiveSettings archiveSettings;

   public RetryBackup(File workflowDir, ArchiveSettings archiveSettings)
   {
      this.workflowDir = workflowDir;
      this.archiveSettings = archiveSettings;
   }


   public void backup(Set<RetryTaskCache> retries) throws VelnonexException
   {
      try
      {
         // Both checks throw inside the try, so the catch below handles them too: with
         // fail-on-error they surface as BackupConnectorRetriesError, otherwise only as an
         // appended error message.
         if (!workflowDir.exists())
         {
            Tracer.error("Workflow directory does not exist: " + workflowDir.getAbsolutePath());
            throw new VelnonexException("BackupConnectorDirNotFound", workflowDir.getAbsolutePath());
         }
         if (retries == null)
         {
            Tracer.error("Set of retries is null.");
            throw new VelnonexException("BackupConnectorRetriesMustNotBeNull");
         }

         File retryDir = retryDirectoryStructure.createRetryDir(workflowDir);
         // A failure on one retry leaves the loop, so the remaining retries in the set are not
         // written.
         for (RetryTaskCache retry : retries)
         {
            File moduleDir = retryDirectoryStructure.createModuleDir(retryDir, retry.getModuleName());
            File retryDataDir = createRetryDataDir(moduleDir);
            File retryVarsDir = retryDirectoryStructure.createRetryVarsDir(retryDataDir);
            new RetryWriter(retryDataDir, retryVarsDir).write(retry);
         }
      }
      catch (Exception ex)
      {
         Tracer.error("Error while backup of error queued data. Exception was: " + ex);
         // Without fail-on-error the method returns normally and the error is only recorded in the
         // archive settings.
         if (archiveSettings.isFailOnError())
         {
            throw new VelnonexException("BackupConnectorRetriesError", ex);
         }
         archiveSettings.appendErrorMessage("Error while backup of error queued data. Exception was:  " +
                 ex.getMessage());
      }
   }

   /**
    * Counts the retries per module and returns the name of the subdirectory for the current retry.
    * A new subdirectory is started every {@code maxFileCount} retries.
    *
    * @param moduleName The module whose retries are counted.
    * @param maxFileCount The number of retries per subdirectory.
    * @return The 1-based number of the subdirectory as a string.
    */
   protected String getLimitedFilesDirName(String moduleName, int maxFileCount)
   {
      Long moduleRetryCounter = moduleNameToRetryCounters.get(moduleName);
      if (moduleRetryCounter == null)
      {
         moduleRetryCounter = 0L;
      }
      else
      {
         moduleRetryCounter++;
      }
      moduleNameToRetryCounters.put(moduleName, moduleRetryCounter);

      // With maxFileCount 3000, counter 2999 gives floor(2999 / 3000) + 1 = 1 and counter 3000
      // gives 2, so each numbered directory receives exactly maxFileCount retries.
      int result = (int) Math.floor((double) moduleRetryCounter / maxFileCount) + 1;
      return String.valueOf(result);
   }


   File createRetryDataDir(File moduleDir) throws IOException
   {
      String limitedFileDirName = getLimitedFilesDirName(moduleDir.getName(), RetryFileConstants.MAXIMUM_FILE_COUNT_PER_DIR);
      File limitedFileDir = new File(moduleDir, limitedFileDirName);
      IOFileUtils.mkdirsWithCheck(limitedFileDir);
      return limitedFileDir;
   }

}
