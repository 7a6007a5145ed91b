/*
 * Indicator showing the fixed refactoring icon; it relies on its base class for placement at the
 * parent and for starting hidden and inactive.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

/**
 * 
 * Indicator shape for refactoring.
 *
 */
public class RefactoringIndicator extends AbstractAnchoredIndicatorDrawElement {

  public RefactoringIndicator(DrawElement parentDrawElement) {
    super(parentDrawElement);
  }

  @Override
  public String getImageName()
  {
    return "16x16/colored/refactoring_16.svg";
  }
}
