/*
 * Carries a transformation's duration, result size and whether it marks a stop; all are fixed at
 * construction and read through package-private getters.
 */
package com.velnonex.ibis.configuration.xslt;

class XsltDebuggerEvent {


  private long transformDuration;
  private long resultSize;
  private boolean transformStopEvent;

  /**
   * With this constructor the size stays 0 and the stop flag stays false.
   */
  XsltDebuggerEvent(long duration) {
    transformDuration = duration;
  }  
  
  XsltDebuggerEvent(long duration, long size, boolean stopEvent) {
    transformDuration = duration;
    transformStopEvent = stopEvent;
    resultSize = size;
  }  
  
  long getDuration() {
    return transformDuration;
  }
  
  long getSize() {
    return resultSize;
  }
  
  boolean isStopEvent(){
    return transformStopEvent;
  }
}
