/*
 * Carries one progress step of a chunked transfer: its kind and a byte count. The count is the
 * total size for SIZE and the bytes received so far for PART and FINISHED.
 */
package com.velnonex.ibis.configuration.utils.io;

/**
 * event that contains information about the current progress of a multi stage
 * transfer
 * 
 */
public class MultipartTransferEvent
{
  public enum TYPE
  {
    //part arrived
    PART,
    //finished
    FINISHED,
    //total size
    SIZE
  }
  private long bytesProcessed;
  private TYPE type;

  /**
   * 
   * @param bytesProcessed
   *          number of bytes processed so far
   */
  public MultipartTransferEvent (TYPE type, long bytesProcessed)
  {
    this.bytesProcessed = bytesProcessed;
    this.type = type;
  }

  public long getBytesProcessed ()
  {
    return bytesProcessed;
  }
  
  public TYPE getType ()
  {
    return type;
  }
}
