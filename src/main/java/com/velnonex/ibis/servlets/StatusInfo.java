/*
 * Carries one snapshot of a node's status: its name, whether it and all nodes are in maintenance
 * mode, memory figures of the server process and of the system, swap figures, server thread counts
 * and a list of CPU usage values. The constructor and every setter are private, so instances are
 * filled only through StatusInfoBuilder. The builder writes each value straight into one held
 * instance and returns itself for chaining. Readers use the package-private getters, and fields
 * never set keep their defaults of null, false or zero.
 */
package com.velnonex.ibis.servlets;

import java.util.List;

class StatusInfo {

  private String thisNodeName;
  // maintenance mode of this node and of all nodes
  private boolean maintenanceMode;
  /**
   * Set independently of maintenanceMode; neither flag is derived from the other here.
   */
  private boolean allNodesInMM;

  // memory usage of IS
  private long memoryTotal;
  private long memoryFree;
  /**
   * Used, free and total are each passed in separately, and nothing here checks that used plus
   * free equals total.
   */
  private long memoryUsed;

  // memory usage of System
  private long memorySystemTotal;
  private long memorySystemFree;
  private long memorySystemUsed;

  private long swapTotal;
  private long swapFree;
  private long swapUsed;

  //serverthreads information
  private int isMaxThreads;
  private int isRunningThreads;
  private int isWaitingThreads;

  /**
   * Stored by reference: the list passed to the builder is the one getCpuUsage returns, so
   * changing it later changes this snapshot.
   */
  private List<Integer> cpuUsage;

  /**
   * Private so that the builder is the only way to create an instance.
   */
  private StatusInfo() {
    super();
  }

  /**
   * Each call starts a fresh, empty instance.
   */
  static StatusInfoBuilder builder() {
    return new StatusInfoBuilder();
  }

  private void setMemoryTotal(long memoryTotal) {
    this.memoryTotal = memoryTotal;
  }

  private void setMemoryFree(long memoryFree) {
    this.memoryFree = memoryFree;
  }

  private void setMemoryUsed(long memoryUsed) {
    this.memoryUsed = memoryUsed;
  }

  private void setMemorySystemTotal(long memorySystemTotal) {
    this.memorySystemTotal = memorySystemTotal;
  }

  private void setMemorySystemFree(long memorySystemFree) {
    this.memorySystemFree = memorySystemFree;
  }

  private void setMemorySystemUsed(long memorySystemUsed) {
    this.memorySystemUsed = memorySystemUsed;
  }

  private void setSwapTotal(long swapTotal) {
    this.swapTotal = swapTotal;
  }

  private void setSwapFree(long swapFree) {
    this.swapFree = swapFree;
  }

  private void setSwapUsed(long swapUsed) {
    this.swapUsed = swapUsed;
  }

  private void setIsMaxThreads(int isMaxThreads) {
    this.isMaxThreads = isMaxThreads;
  }

  private void setIsRunningThreads(int isRunningThreads) {
    this.isRunningThreads = isRunningThreads;
  }

  private void setIsWaitingThreads(int isWaitingThreads) {
    this.isWaitingThreads = isWaitingThreads;
  }

  private void setThisNodeName(String thisNodeName) {
    this.thisNodeName = thisNodeName;
  }

  private void setMaintenanceMode(boolean maintenanceMode) {
    this.maintenanceMode = maintenanceMode;
  }

  private void setAllNodesInMM(boolean allNodesInMM) {
    this.allNodesInMM = allNodesInMM;
  }

  private void setCpuUsage(List<Integer> cpuUsage) {
    this.cpuUsage = cpuUsage;
  }

  String getThisNodeName() {
    return thisNodeName;
  }

  boolean isMaintenanceMode() {
    return maintenanceMode;
  }

  boolean isAllNodesInMM() {
    return allNodesInMM;
  }

  long getMemoryTotal() {
    return memoryTotal;
  }

  long getMemoryFree() {
    return memoryFree;
  }

  long getMemoryUsed() {
    return memoryUsed;
  }

  long getMemorySystemTotal() {
    return memorySystemTotal;
  }

  long getMemorySystemFree() {
    return memorySystemFree;
  }

  long getMemorySystemUsed() {
    return memorySystemUsed;
  }

  long getSwapTotal() {
    return swapTotal;
  }

  long getSwapFree() {
    return swapFree;
  }

  long getSwapUsed() {
    return swapUsed;
  }

  int getIsMaxThreads() {
    return isMaxThreads;
  }

  int getIsRunningThreads() {
    return isRunningThreads;
  }

  int getIsWaitingThreads() {
    return isWaitingThreads;
  }

  List<Integer> getCpuUsage() {
    return cpuUsage;
  }

  /**
   * Every method sets one field on the held instance and returns this builder, so calls chain in
   * any order and a repeated call overwrites the earlier value.
   */
  static class StatusInfoBuilder {

    /**
     * Created in the constructor and handed out by build without copying.
     */
    private StatusInfo info;

    private StatusInfoBuilder() {
      this.info = new StatusInfo();
    }

    StatusInfoBuilder memoryTotal(long memoryTotal) {
      this.info.setMemoryTotal(memoryTotal);
      return this;
    }

    StatusInfoBuilder memoryFree(long memoryFree) {
      this.info.setMemoryFree(memoryFree);
      return this;
    }

    StatusInfoBuilder memoryUsed(long memoryUsed) {
      this.info.setMemoryUsed(memoryUsed);
      return this;
    }

    StatusInfoBuilder memorySystemTotal(long memorySystemTotal) {
      this.info.setMemorySystemTotal(memorySystemTotal);
      return this;
    }

    StatusInfoBuilder memorySystemFree(long memorySystemFree) {
      this.info.setMemorySystemFree(memorySystemFree);
      return this;
    }

    StatusInfoBuilder memorySystemUsed(long memorySystemUsed) {
      this.info.setMemorySystemUsed(memorySystemUsed);
      return this;
    }

    StatusInfoBuilder swapTotal(long swapTotal) {
      this.info.setSwapTotal(swapTotal);
      return this;
    }

    StatusInfoBuilder swapFree(long swapFree) {
      this.info.setSwapFree(swapFree);
      return this;
    }

    StatusInfoBuilder swapUsed(long swapUsed) {
      this.info.setSwapUsed(swapUsed);
      return this;
    }

    StatusInfoBuilder isMaxThreads(int isMaxThreads) {
      this.info.setIsMaxThreads(isMaxThreads);
      return this;
    }

    StatusInfoBuilder isRunningThreads(int isRunningThreads) {
      this.info.setIsRunningThreads(isRunningThreads);
      return this;
    }

    StatusInfoBuilder isWaitingThreads(int isWaitingThreads) {
      this.info.setIsWaitingThreads(isWaitingThreads);
      return this;
    }

    StatusInfoBuilder allNodesInMM(boolean allNodesInMM) {
      this.info.setAllNodesInMM(allNodesInMM);
      return this;
    }

    StatusInfoBuilder maintenanceMode(boolean maintenanceMode) {
      this.info.setMaintenanceMode(maintenanceMode);
      return this;
    }

    StatusInfoBuilder thisNodeName(String thisNodeName) {
      this.info.setThisNodeName(thisNodeName);
      return this;
    }

    StatusInfoBuilder cpuUsage(List<Integer> cpuUsage) {
      this.info.setCpuUsage(cpuUsage);
      return this;
    }

    /**
     * Returns the same object on every call, and builder calls made after build still change that
     * instance, so finish all setters before calling it.
     */
    StatusInfo build() {
      return this.info;
    }
  }
}
