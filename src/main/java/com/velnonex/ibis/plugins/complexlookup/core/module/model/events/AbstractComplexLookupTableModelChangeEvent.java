package com.velnonex.ibis.plugins.complexlookup.core.module.model.events;

/**
 * Abstract model change event implementation.
 * 
 */
public abstract class AbstractComplexLookupTableModelChangeEvent {

  /**
   * Returns the object whose change this event reports, as given to the subclass constructor.
   */
  public abstract Object getChangedValue();
}
