/*
 * Element details whose length row is a fixed-length panel instead of min/max.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.AbstractLengthPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.FixedLengthPanel;

public class ElementWithFixedLengthDetailsPanel extends ElementDetailsPanel {

  @Override
  protected AbstractLengthPanel createLengthPanel() {
    return new FixedLengthPanel();
  }
}
