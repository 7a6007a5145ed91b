/*
 * Event carrying a processing rule that changed. getChangedValue returns the ProcessingRule
 * object, which listeners cast back to read it.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.events;

import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;

public class ProcessingRuleChangedEvent extends AbstractLookupTableModelChangedEvent {

	private ProcessingRule fChangedProcessingRule;

	public ProcessingRuleChangedEvent(final ProcessingRule changedProcessingRule) {
		fChangedProcessingRule = changedProcessingRule;
	}

	@Override
	public Object getChangedValue() {
		return fChangedProcessingRule;
	}

}
