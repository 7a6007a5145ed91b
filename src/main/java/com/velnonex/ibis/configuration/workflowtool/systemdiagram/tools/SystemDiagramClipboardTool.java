package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;

import java.awt.Point;

/**
 * Extension of standard {@link ClipboardTool} to handle system diagram
 * specifics. See {@link #doPaste(DrawSurface, DrawElement, Point, UndoableAddDrawElementEdit)}
 * for details.
 */
public class SystemDiagramClipboardTool extends ClipboardTool
{

  /** {@inheritDoc} */
  @Override
  protected boolean doPaste(DrawSurface drawSurface, DrawElement drawElementClone,
      Point translate, UndoableAddDrawElementEdit undoableEdit)
  {
    // Only communication clouds carry this data; all other elements are pasted unchanged.
    if (drawElementClone instanceof CommunicationCloud)
    {
      // when copying communication clouds, certain data is not to be cloned

      // remove partner management settings value (as these are stored as
      // attribute on draw element values)
      DrawElementValue drawElementValueClone = drawElementClone.getDrawElementValue();
      // Partner management settings are stored as an attribute on the draw element value, so the
      // clone would otherwise paste with the original cloud's settings. Only the clone's value is
      // touched.
      PartnerManagementSettings.removeSettings(drawElementValueClone);

      // remove associated twf edge reference (these reference edges residing
      // in the TWF model and not in the diagram)
      CommunicationCloud communicationCloud = (CommunicationCloud) drawElementClone;
      WorkflowLink workflowLink = communicationCloud.getAnchoredChildren().getWorkflowLink();
      // The workflow link refers to an edge in the TWF model, not in this diagram, so a pasted
      // copy must not keep the original's reference.
      communicationCloud.getAnchoredChildren().removeChild(workflowLink);
    }
    // Stripping runs before the base paste, so the element and the undo edit are built from the
    // already-reduced clone.
    return super.doPaste(drawSurface, drawElementClone, translate,
        undoableEdit);
  }
}
