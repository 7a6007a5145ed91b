/*
 * A connection tool for organigram diagrams that creates OrgConnectionLine instances. It limits
 * which elements can serve as a target, and it asks OrganigramValidator to approve each new line
 * before the base tool adds it. The line currently being dragged, inherited as connectionLine,
 * determines which targets are allowed.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramValidator;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Connection line tool for organigrams; persons may only be connected to roles
 */
public class OrganigramConnectionLineTool extends ConnectionLineTool {

  /**
   * A single static tracer is shared by all instances; it is used only for debug output.
   */
  private static IBISTracer Tracer = IBISTracer.getTracer(OrganigramConnectionLineTool.class);

  @Override
  protected ConnectionLine createConnectionLine (DrawElement source, DrawElement target) {
    return new OrgConnectionLine(source, target);
  }

  @Override
  public boolean isConnectableAsTarget (DrawElement to) {
    if (to instanceof ConnectableAsTargetDrawElement) {
      if (connectionLine != null) {
        DrawElement conSource = connectionLine.getSource();
        if (conSource instanceof OrgPerson || conSource instanceof OrgSubstitutePerson) {
          return (to instanceof OrgRole || to instanceof OrgChiefRole);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  protected boolean addNewConnectionLine (ConnectionLine newLine) {
    // The guard avoids building the message string when debug output is off.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addNewConnectionLine(connectionLine=" + newLine + ")");
    }
    // The tool must be attached to an OrganigramDrawSurface; any other surface type makes this
    // cast throw ClassCastException.
    OrganigramDrawSurface odc = (OrganigramDrawSurface) drawSurface;
    // A line rejected by the validator is never handed to the base class and the method reports
    // false.
    if (OrganigramValidator.canAddConnectionLine(odc, newLine)) {
      return super.addNewConnectionLine(newLine);
    }
    return false;
  }
}
