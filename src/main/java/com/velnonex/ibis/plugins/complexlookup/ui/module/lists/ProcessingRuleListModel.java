/*
 * Supplies the list model that holds ProcessingRule entries and reports ProcessingRule as their
 * entry class.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;

public class ProcessingRuleListModel extends AbstractBaseListModel<ProcessingRule>
{

  public Class<ProcessingRule> getEntryClass()
  {
    return ProcessingRule.class;
  }
}
