/*
 * Carries a changed processing rule to model change listeners, and getChangedValue returns it
 * untyped.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.events;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;

public class ProcessingRuleChangedEvent extends AbstractComplexLookupTableModelChangeEvent {

  private ProcessingRule fChangedProcessingRule;

  /**
   * Constructor.
   * 
   * @param changedProcessingRule the changed {@link ProcessingRule}.
   */
  public ProcessingRuleChangedEvent(ProcessingRule changedProcessingRule) {
    this.fChangedProcessingRule = changedProcessingRule;
  }

  @Override
  public Object getChangedValue() {
    // Returns the same instance passed to the constructor, so listeners see any later edits to
    // that rule.
    return fChangedProcessingRule;
  }
}
