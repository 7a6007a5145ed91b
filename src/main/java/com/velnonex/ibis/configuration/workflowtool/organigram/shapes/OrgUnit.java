/*
 * A unit shape for organigram diagrams that can act as both source and target of connections. It
 * is created at a point or from a style sheet's position and dimension. It reports "orgUnit" as
 * both its workflow module identifier and its style identifier.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

/**
 * Unit in an Organigram
 */
public class OrgUnit extends BaseOrganigramDrawElement
    implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement {

  public OrgUnit (Point pos) {
    super(pos);
  }

  /**
   * Unlike the Point constructor, this one also applies the sheet's dimension.
   */
  public OrgUnit (StyleSheet sheet) {
    super(sheet.getPosition(), sheet.getDimension());
  }

  public String getWorkflowModuleIdentifier () {
    return "orgUnit";
  }

  @Override
  public String getStyleIdentifier () {
    return "orgUnit";
  }

  public String getTooltipCaption () {
    return BasePanel.getLangString("OrganigramTooltipUnit");
  }
}
