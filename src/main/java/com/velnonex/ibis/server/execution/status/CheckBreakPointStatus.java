/*
 * Mutable holder for two flags, whether a breakpoint after a demux was found and whether the last
 * module was found, both false until set.
 */
package com.velnonex.ibis.server.execution.status;

public class CheckBreakPointStatus {
  
  private boolean breakPointAfterDemuxFound = false;
  private boolean lastModuleFound = false;
  
  public void setBreakPointAfterDemuxFound(boolean breakPointAfterDemuxFound) {
    this.breakPointAfterDemuxFound = breakPointAfterDemuxFound;
  }
  
  public boolean isBreakPointAfterDemuxFound() {
    return breakPointAfterDemuxFound;
  }
  
  public void setLastModuleFound(boolean lastModuleFound) {
    this.lastModuleFound = lastModuleFound;
  }
  
  public boolean isLastModuleFound() {
    return lastModuleFound;
  }
  
}
