/*
 * Details panel for fixed-length layouts: it has the base cards, except that the element card is
 * an ElementWithFixedLengthDetailsPanel.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule;

import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.ElementDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.ElementWithFixedLengthDetailsPanel;

public class FixedLengthRuleTreeDetailsPanel extends RuleTreeDetailsPanel {

  public FixedLengthRuleTreeDetailsPanel() {
    super();
  }

  @Override
  protected ElementDetailsPanel createElementDetailsPanel() {
    return new ElementWithFixedLengthDetailsPanel();
  }
}
