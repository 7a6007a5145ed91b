package com.velnonex.ibis.configuration.admin.monitor;

import java.util.concurrent.Future;

/**
 * General interface to receive data from the server. The receiver gets
 * notified by a {@link DataReadyEvent}.
 */
public interface DataReceiver {
  
  /**
   * notifies that new data has been loaded
   * @param event
   */
  public void ready(DataReadyEvent event);
  
  /**
   * Executes a given {@link Runnable} on the DataReceivers thread executor. 
   * 
   * @param command
   */
  public Future execute(Runnable command);
  
  /**
   * Returns true if this DataReciever is still loading data from the server
   */
  public boolean isLoading();
}
