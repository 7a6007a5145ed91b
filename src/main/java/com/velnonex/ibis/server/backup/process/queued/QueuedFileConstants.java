package com.velnonex.ibis.server.backup.process.queued;

public final class QueuedFileConstants {
  
  private QueuedFileConstants() {
    // Prevent instantiation
  }
  
  public static final String POOL_DIR_NAME = "pool";
  public static final String POOL_DATA_DIR_NAME = "data";
  public static final String POOL_IN_DIR_NAME = "in";
  public static final String POOL_WFSP_DIR_NAME = "wfsp";

}
