package com.velnonex.ibis.server.backup.process.retry;

/**
 * Retry backup constants for file and directory names.
 *
 */
public class RetryFileConstants
{
   /**
    * The workflow directory name.
    * This is a subdirectory of the archive dir.
    */
   public static final String WORKFLOW_DIR_NAME = "workflow";

   /**
    * The retry directory name.
    * This is a subdirectory of the workflow dir.
    */
   public static final String RETRY_DIR_NAME = "retry";

   /**
    * The retry variable directory name.
    * This is a subdirectory of each retry data dir.
    */
   public static final String RETRY_WFSP_DIR_NAME = "wfsp";


   /**
    * The number of files saved in a single directory.
    */
   public static final int MAXIMUM_FILE_COUNT_PER_DIR = 3000;

   /**
    * Backup and restore both derive paths from the retry and wfsp names. The file count limit
    * affects only where files are written, since restore walks every numbered subdirectory.
    */
   private RetryFileConstants()
   {
   }
}
