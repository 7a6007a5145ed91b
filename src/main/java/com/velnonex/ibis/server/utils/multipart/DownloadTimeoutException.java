/*
 * VelnonexException subtype with a fixed message for a download that exceeded its time limit.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.utils.VelnonexException;

public class DownloadTimeoutException extends VelnonexException
{

   public DownloadTimeoutException()
   {
      super("Download timed out.");
   }
}
