package com.velnonex.ibis.plugins.json.impl.strategies;

/**
 * Strategy Interface to attach the current Object to the parent
 */
public interface NodeAttachStrategy {

  
  /**
   * Attaches the given Node (child) to the parent 
   * 
   * @param child Node to append
   * @param parent parent Node
   */
  public void attachNodeToParent(Object child, Object parent);
}
