package com.velnonex.ibis.server.backup.process.retry;

import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Manages the retry directory structure.
 * 
 */
public class RetryDirectoryStructure
{
   private static final IBISTracer Tracer = IBISTracer.getTracer( Migration.class );
   
   /**
    * Only the last path level is created, and a failed mkdir is not reported. The caller checks
    * beforehand that workflowDir exists.
    */
   File createRetryDir(File workflowDir)
   {
      File retryDir = getRetryDir(workflowDir);
      retryDir.mkdir(); // do this every time - mkdir simply returns false if the directory already exists
      return retryDir;
   }

   File getRetryDir(File workflowDir)
   {
      return new File(workflowDir, RetryFileConstants.RETRY_DIR_NAME);
   }

   /**
    * The module directory may already exist from earlier retries of that module.
    */
   File createModuleDir(File retryDir, String moduleName) throws IOException
   {
      File moduleDir = getModuleDir(retryDir, moduleName);
      IOFileUtils.mkdirsWithCheck(moduleDir);
      return moduleDir;
   }

   File getModuleDir(File retryDir, String moduleName)
   {
      return new File(retryDir, moduleName);
   }


   /**
    * Creates the wfsp subdirectory in {@code limitedFileDir}.
    *
    * @param limitedFileDir THe data directory containing {@link com.velnonex.ibis.server.backup.process.retry.RetryFileConstants#MAXIMUM_FILE_COUNT_PER_DIR}.
    */
   File createRetryVarsDir(File limitedFileDir) throws IOException
   {
      File wfspDir = new File(limitedFileDir, RetryFileConstants.RETRY_WFSP_DIR_NAME);
      IOFileUtils.mkdirsWithCheck(wfspDir);
      return wfspDir;
   }


   /**
    * Derives the name of the *.wfsp file from a retry data file.
    *
    * @return The retry wfsp file with the retries variables.
    */
   public File getWfspFileForRetry(File retryFile) throws VelnonexException
   {
      // The wfsp directory is looked up next to the data file, matching the layout built by
      // createRetryVarsDir.
      File retryDir = retryFile.getParentFile();
      File wfspDir = new File(retryDir, RetryFileConstants.RETRY_WFSP_DIR_NAME);
      // The data file name must have the processId@retryNumber@key form, or parsing fails with a
      // runtime exception.
      String retryWfspFileName = new RetryFileName(retryFile.getName()).getRetryVarsFileName();
      return new File(wfspDir, retryWfspFileName);
   }


   /**
    * Obtains the retry data files.
    * <b>Note:</b> The wfsp files (retry variable files) are filtered out
    *              and are not returned.
    *
    * @param workflowDataDir The workflow data dir containing a retry subdir.
    * @return An iterator over the retry files of all modules. It is empty (not {@code null}) if there is no retry dir.
    */
   public Iterator<File> getRetryFilesForWorkflow(File workflowDataDir)
   {
      File retryDir = getRetryDir(workflowDataDir);
      // listFiles returns null when the retry directory is missing or not a directory, which
      // yields an empty result.
      File[] moduleDirs = retryDir.listFiles();
      if (moduleDirs == null)
      {
         return Collections.<File>emptyList().iterator();
      }
      else
      {
         return new RetryFileIterator(moduleDirs);
      }
   }


   /**
    * Flattens the module/<n> directories into one file sequence. Paths are sorted
    * lexicographically, so subdirectory "10" comes before "2".
    */
   private static class RetryFileIterator implements Iterator<File>
   {
      private final Iterator<File> directoryIterator;
      private Iterator<File> fileIterator = null;
      private final WfspFileNameFilter fileNameFilter = new WfspFileNameFilter();

      RetryFileIterator(File[] moduleDirs)
      {
         // Sorts the caller's array in place.
         Arrays.sort(moduleDirs);

         List<File> moduleSubDirList = new LinkedList<File>();
         for (File moduleDir : moduleDirs)
         {
            // Plain files at module level give null here and are skipped.
            File[] moduleSubDirs = moduleDir.listFiles();
            if (moduleSubDirs != null)
            {
               Arrays.sort(moduleSubDirs);
               moduleSubDirList.addAll(Arrays.asList(moduleSubDirs));
            }
         }
         directoryIterator = moduleSubDirList.iterator();
      }

      @Override
      public boolean hasNext()
      {
         checkAndProbablySwitchToNextDir();
         if (fileIterator == null)
         {
            return false;
         }
         return fileIterator.hasNext();
      }

      /**
       * Recurses once per consecutive directory without retry files. If all directories are
       * exhausted, fileIterator keeps its last, exhausted value.
       */
      private void checkAndProbablySwitchToNextDir()
      {
         if ((fileIterator == null || !fileIterator.hasNext()) && directoryIterator.hasNext())
         {
            File[] retryFiles = directoryIterator.next().listFiles(fileNameFilter);
            if (retryFiles != null && retryFiles.length > 0)
            {
               Arrays.sort(retryFiles);
               fileIterator = Arrays.asList(retryFiles).iterator();
            }
            else
            {
               checkAndProbablySwitchToNextDir();
            }
         }
      }

      @Override
      public File next()
      {
         checkAndProbablySwitchToNextDir();

         // This is null only when no directory held a file. After the last file, the exhausted
         // list iterator throws instead.
         if (fileIterator == null)
         {
            throw new NoSuchElementException();
         }

         return fileIterator.next();
      }

      @Override
      public void remove()
      {
         throw new UnsupportedOperationException("Remove is not implemented for " + RetryFileIterator.class.getName());
      }
   }

   /**
    * Excludes only the wfsp entry, so any other entry in a data directory is treated as a retry
    * file.
    */
   private static class WfspFileNameFilter implements FilenameFilter
   {
      @Override
      public boolean accept(File dir, String name)
      {
         return !RetryFileConstants.RETRY_WFSP_DIR_NAME.equals(name);
      }
   }
}
