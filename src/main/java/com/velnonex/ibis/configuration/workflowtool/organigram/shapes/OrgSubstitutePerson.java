/*
 * A substitute person shape for organigram diagrams that can be both a connection source and a
 * connection target. It is created at a point or from a style sheet's position and size. It
 * carries no module-specific data, unlike OrgRole. It uses "orgSubstitutePerson" as both its
 * module and style identifier.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

/**
 * Substitute person in an Organigram
 */
public class OrgSubstitutePerson extends BaseOrganigramDrawElement
    implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement {

  public OrgSubstitutePerson (Point pos) {
    super(pos);
  }

  /**
   * Takes both position and dimension from the sheet, whereas the Point constructor sets only the
   * position.
   */
  public OrgSubstitutePerson (StyleSheet sheet) {
    super(sheet.getPosition(), sheet.getDimension());
  }

  public String getWorkflowModuleIdentifier () {
    return "orgSubstitutePerson";
  }

  @Override
  public String getStyleIdentifier () {
    return "orgSubstitutePerson";
  }

  public String getTooltipCaption () {
    return BasePanel.getLangString("OrganigramTooltipPersonPro");
  }
}
