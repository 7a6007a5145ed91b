/*
 * A role shape for organigram diagrams that can be both the source and the target of connections.
 * It is built either at a point or from a style sheet's position and size. It reports "orgRole" as
 * both its workflow module and style identifier. Its module-specific data travels as an
 * OrganigramOrgRole built from this element and edited in an OrgWorkSettingsPane. That data is
 * written back into the element's draw element value.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.model.role.OrganigramOrgRole;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.OrgWorkSettingsPane;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

/**
 * Role in an Organigram
 */
public class OrgRole extends BaseOrganigramDrawElement
    implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement,
    ModuleWithSpecificDataElement<OrganigramOrgRole> {

  public OrgRole (Point pos) {
    super(pos);
  }

  /**
   * Unlike the Point constructor, this one takes the dimension from the sheet as well as the
   * position.
   */
  public OrgRole (StyleSheet sheet) {
    super(sheet.getPosition(), sheet.getDimension());
  }

  public String getWorkflowModuleIdentifier () {
    return "orgRole";
  }

  @Override
  public String getStyleIdentifier () {
    return "orgRole";
  }

  public String getTooltipCaption () {
    return BasePanel.getLangString("OrganigramTooltipRole");
  }

  /**
   * Each call builds a fresh snapshot from this element, so changes to the returned object reach
   * the element only when it is passed to setModuleSpecificDataObject.
   */
  public OrganigramOrgRole getModuleSpecificDataObject () {
    return new OrganigramOrgRole(this);
  }

  public Class[] getModuleSpecificPaneClasses () {
    return new Class[]{OrgWorkSettingsPane.class};
  }

  /**
   * The data object copies its own settings into this element's value, so a null argument fails
   * with a NullPointerException.
   */
  public void setModuleSpecificDataObject (OrganigramOrgRole data) {
    data.saveSettingsTo(getDrawElementValue());
  }
}
