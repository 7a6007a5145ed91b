/*
 * Writes one retry task as two files: its input data into the data directory and its variables as
 * XML into the variables directory. write checks that both directories exist and that the task is
 * present, then writes the data before the variables. Both file names come from RetryFileName,
 * which rejects an empty process id or key before any file is opened.
 */
package com.velnonex.ibis.server.backup.process.retry;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes retries to the file system.
 *
 */
public class RetryWriter
{
   private static final IBISTracer Tracer = IBISTracer.getTracer( Migration.class );
   private final File retryVarsDir;
   private final File retryDataDir;

   public RetryWriter(File retryDataDir, File retryVarsDir)
   {
      this.retryDataDir = retryDataDir;
      this.retryVarsDir = retryVarsDir;
   }


   public void write(RetryTaskCache retry) throws IOException, VelnonexException
   {
      if (!retryDataDir.exists())
      {
         Tracer.error("Retry data directory does not exist: '" + retryDataDir.getAbsolutePath() + "'");
         throw new VelnonexException("BackupConnectorDirNotFound", retryDataDir.getAbsolutePath());
      }
      if (!retryVarsDir.exists())
      {
         Tracer.error("Retry variables directory does not exist: '" + retryVarsDir.getAbsolutePath() + "'");
         throw new VelnonexException("BackupConnectorDirNotFound", retryVarsDir.getAbsolutePath());
      }
      if (retry == null)
      {
         Tracer.error("Retry object is null.");
         // A null task is reported as IllegalArgumentException, unlike the directory checks above.
         throw new IllegalArgumentException("Retry object is null.");
      }

      writeInput(retry);
      writeVars(retry);
   }


   protected void writeVars(RetryTaskCache retry) throws IOException, VelnonexException
   {
      // The name leaves out the retry number, e.g. p1@k, so tasks with the same process id and key
      // in one directory share and overwrite one variables file.
      String retryVarsFileName = new RetryFileName(retry).getRetryVarsFileName();
      File retryVarsFile = new File(retryVarsDir, retryVarsFileName);
      

      FileOutputStream fos = null;
      try
      {
         fos = new FileOutputStream(retryVarsFile);
         IBISPropertyHandler wfsp = retry.getWfsp();
         wfsp.writeAsXml(fos);
      }
      finally
      {
         IBISPluginStreamUtils.close(fos);
      }
   }

   protected void writeInput(RetryTaskCache retry) throws IOException, VelnonexException
   {
      // Name is processId@retryNumber@key, e.g. p1@2@k; an existing file of that name is
      // overwritten.
      String retryDataFileName = new RetryFileName(retry).getRetryDataFileName();
      File retryDataFile = new File(retryDataDir, retryDataFileName);

      FileOutputStream fileOutputStream = null;
      InputStream inputStream = null;
      try
      {
         // The input stream is obtained before the output file is opened, so a failure here
         // creates no file; the finally block closes both streams.
         inputStream = retry.getInputStream();
         fileOutputStream = new FileOutputStream(retryDataFile);
         IOUtils.copy(inputStream, fileOutputStream);
      }
      finally
      {
         IBISPluginStreamUtils.close(inputStream);
         IBISPluginStreamUtils.close(fileOutputStream);
      }
   }

}
