/*
 * Indicator with the fixed delete icon; placement at the parent and the hidden, inactive start
 * state come from its base class.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

/**
 * 
 * Indicator shape to delete the corresponding DrawElement.
 *
 */
public class DeleteElementIndicator extends AbstractAnchoredIndicatorDrawElement {

  public DeleteElementIndicator(DrawElement parentDrawElement) {
    super(parentDrawElement);
  }

  @Override
  public String getImageName()
  {
    return "16x16/colored/context-menu_delete-2_16.svg";
  }
}
