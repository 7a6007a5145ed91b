package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;

/**
 * A processing rule list model - extends {@link AbstractBaseListModel} and only
 * implements the {@link #getEntryClass()} method.
 */

public class ProcessingRuleListModel extends AbstractBaseListModel<ProcessingRule> {

	/**
	 * Tells the base list model the entry type it holds, which is always ProcessingRule.
	 */
	public Class<ProcessingRule> getEntryClass() {
		return ProcessingRule.class;
	}
}
