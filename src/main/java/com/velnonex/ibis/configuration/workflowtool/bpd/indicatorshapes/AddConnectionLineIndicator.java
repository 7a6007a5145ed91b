/*
 * Indicator with the fixed connection-line icon; placement at the parent and the hidden, inactive
 * start state come from its base class.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

/**
 * 
 * Indicator shape to start drawing a connection line.
 *
 */
public class AddConnectionLineIndicator extends AbstractAnchoredIndicatorDrawElement {

  public AddConnectionLineIndicator(DrawElement parentDrawElement) {
    super(parentDrawElement);
  }

  @Override
  public String getImageName()
  {
    return "16x16/colored/connection-line_16.svg";
  }
}
