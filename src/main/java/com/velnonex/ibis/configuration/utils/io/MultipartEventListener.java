/*
 * Callback for chunked transfer progress; MultipartDownloadThread calls it on its own thread.
 */
package com.velnonex.ibis.configuration.utils.io;

public interface MultipartEventListener
{
  void eventOccured ( MultipartTransferEvent transferEvent );
}
