/*
 * Contract for a ready download payload: a stream, its length in bytes, and the name of the cache
 * variable it belongs to.
 */
package com.velnonex.ibis.server.utils.multipart;

import java.io.InputStream;

public interface DownloadData
{
   /**
    * @return Returns the stream that contains the download data.
    */
   InputStream getInputStream();

   /**
    * @return Returns the length of the download data.
    */
   long getInputStreamLength();

   /**
    * @return Returns the name of the cache var.
    */
   String getKeyName();

}
