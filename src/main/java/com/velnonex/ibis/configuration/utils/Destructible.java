package com.velnonex.ibis.configuration.utils;

/**
 * Implementers release references here so other holders can drop the object.
 */
public interface Destructible {

  /**
   * A destructible is a kind of a cleanup action after a use
   * it is useful to nullify known references a hold by an object
   *
   * This is done after an object is not used anymore and does not need to be
   * garbage collected, but loads of other components also hold a list of this
   * item and it must be removed manually
   *
   */
  public void destruct();

}
