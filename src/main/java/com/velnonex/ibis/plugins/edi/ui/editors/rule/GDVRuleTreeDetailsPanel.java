/*
 * Details panel for GDV formats: it has the base cards with the segment card replaced by a
 * GDVSegmentDetailsPanel, and its own component name.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule;

import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.SegmentDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.gdv.GDVSegmentDetailsPanel;

public class GDVRuleTreeDetailsPanel extends RuleTreeDetailsPanel {

  public GDVRuleTreeDetailsPanel() {
    super();
  }

  @Override
  protected SegmentDetailsPanel createSegmentDetailsPanel() {
    return new GDVSegmentDetailsPanel();
  }

  @Override
  public String getComponentName() {
    return "GDVRuleTreeDetails";
  }
  
  
}
