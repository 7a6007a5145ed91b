/*
 * Checked exception raised when too many process states are found.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph;

public class StateSpaceException extends Exception {

  public StateSpaceException() {
    super("too many states found");
  }
  
}
