package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

/**
 * Reuses the segment layout unchanged and only reports a different component name.
 */
public class SegmentGroupDetailsPanel extends SegmentDetailsPanel {

  @Override
  public String getComponentName() {
    return "SegmentGroupDetails";
  }
}
