/*
 * Tracks the process status of each module touched by a running test, keyed by module ID, along
 * with the ID of the module currently executing and a running flag. Callers add or remove statuses
 * as the test proceeds. reset() clears the statuses and the module ID but leaves the running flag,
 * which only start() and stopped() change.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

public class CurrentTestRunningPoints{

  private static IBISTracer Tracer= IBISTracer.getTracer(CurrentTestRunningPoints.class);
  private Hashtable<String, ProcessStatus> currentTestRunningPoints = new Hashtable<String, ProcessStatus>();
  /**
   * Starts at 0, and reset() sets it back to 0.
   */
  private int currentTestRunningModuleId = 0;
  // flag to set if a tests is currently running
  private boolean currentTestRunning = false;

  /**
   * Blank module IDs are ignored, and so are null statuses, which Hashtable would otherwise reject
   * with an exception; a second add for the same ID replaces the earlier status.
   */
  public void add(String moduleID, ProcessStatus testStatus){
    Tracer.debug("add(moduleId="+moduleID+", testStatus="+testStatus+")");

    if(!StringUtil.isSet(moduleID)){
      return;
    }

    if (testStatus != null){
      this.currentTestRunningPoints.put(moduleID, testStatus);
    }
  }

  public void remove(String moduleId){
    if(StringUtil.isNotSet(moduleId)){
      return;
    }
    this.currentTestRunningPoints.remove(moduleId);
  }

  public int getCurrentTestRunningModuleId() {
    return currentTestRunningModuleId;
  }

  public void setCurrentTestRunningModuleId(int currentTestRunningModuleId) {
    this.currentTestRunningModuleId = currentTestRunningModuleId;
  }

  public Enumeration getObjectKeysFromAllRunningPoints(){
    return this.currentTestRunningPoints.keys();
  }

  public ProcessStatus getTestState(String objectKey){
    return this.currentTestRunningPoints.get(objectKey);
  }

  public void reset() {
    this.currentTestRunningPoints.clear();
    this.currentTestRunningModuleId = 0;
  }

  public void start(){
    this.currentTestRunning = true;
  }

  public void stopped(){
    this.currentTestRunning = false;
  }

  public boolean isRunning() {
    return currentTestRunning;
  }
}
