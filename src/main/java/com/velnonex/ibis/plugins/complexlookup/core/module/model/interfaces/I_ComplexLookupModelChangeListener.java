package com.velnonex.ibis.plugins.complexlookup.core.module.model.interfaces;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.events.AbstractComplexLookupTableModelChangeEvent;

/**
 * An interfaces to get notified about model changes.
 * 
 */
public interface I_ComplexLookupModelChangeListener {

  /**
   * Invoked when a change to the model took place.
   * 
   * @param event the {@link AbstractComplexLookupTableModelChangeEvent event} about the change.
   */
  public void modelChanged(AbstractComplexLookupTableModelChangeEvent event);
}
