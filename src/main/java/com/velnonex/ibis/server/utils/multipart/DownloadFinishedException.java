/*
 * VelnonexException subtype whose fixed message marks a download that is already finished.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.utils.VelnonexException;

public class DownloadFinishedException extends VelnonexException
{

   public DownloadFinishedException()
   {
      super("Download already finished.");
   }
}
