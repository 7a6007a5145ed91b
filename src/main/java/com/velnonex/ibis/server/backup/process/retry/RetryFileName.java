package com.velnonex.ibis.server.backup.process.retry;

import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Builds and parses the file names of backed up retries.
 * Data files are named {@code processId@retryNumber@key},
 * variable files {@code processId@key}.
 *
 */
class RetryFileName
{
   private String retryProcessID = "";
   /**
    * Both constructors overwrite these defaults.
    */
   private int currentRetryNumber = 1;
   private String retryKey = "";

   private static final String SEPARATOR = "@";


   public RetryFileName(String retryFileName) throws VelnonexException
   {
      // Only the first three parts are read. A process ID or key containing "@" does not survive a
      // write and parse.
      String[] retryFileNameParts = retryFileName.split(SEPARATOR);
      retryProcessID = retryFileNameParts[0];
      // A non-numeric middle part or fewer than three parts throw runtime exceptions, not
      // VelnonexException.
      currentRetryNumber = Integer.valueOf(retryFileNameParts[1]);
      retryKey = retryFileNameParts[2];
      checkFields();
   }

   /**
    * A null process ID or key fails in checkFields with a NullPointerException.
    */
   public RetryFileName(RetryTaskCache retry) throws VelnonexException
   {
      retryProcessID = retry.getProcessId();
      currentRetryNumber = retry.getCurrentRetry();
      retryKey = retry.getKey();
      checkFields();
   }


   public String getRetryDataFileName()
   {
      return retryProcessID + SEPARATOR + currentRetryNumber + SEPARATOR + retryKey;
   }

   /**
    * The retry number is omitted, so all retries with the same process ID and key in one directory
    * share and overwrite one variables file.
    */
   public String getRetryVarsFileName()
   {
      return retryProcessID + SEPARATOR + retryKey;
   }


   private void checkFields() throws VelnonexException
   {
      if (retryProcessID.isEmpty())
      {
         throw new VelnonexException("BackupConnectorRetriesMissingProcessID");
      }
      if (retryKey.isEmpty())
      {
         throw new VelnonexException("BackupConnectorRetryMissingKey");
      }
   }

   String getRetryKey()
   {
      return retryKey;
   }

   int getCurrentRetryNumber()
   {
      return currentRetryNumber;
   }
}
