/*
 * Marks the draw element given at construction as a break point for a technical workflow test run.
 * The mark is recorded both in the test panel's point data and in the surface's test-mode point
 * handler, after which test mode is reset and the surface repainted. Modules and inbound/outbound
 * children are keyed by their own id. A connection line is keyed by its source and target ids, and
 * any start point or watch point on that line is removed first.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsHandlerForDrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to define a break point for running a technical workflow
 */
public class AddBreakPointAction extends AbstractToolsetAction
{

  private DrawPanelTechnicalWorkflowTestBase testPanel;
  private DrawElement drawElement;

  public AddBreakPointAction(DrawPanelTechnicalWorkflowTestBase testPanel, DrawElement drawElement)
  {
    this.testPanel = testPanel;
    this.drawElement = drawElement;
    setName(getLangString("SettingBreakPoint"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException
  {
    // A null panel or element makes the action do nothing at all, not even the reset or repaint.
    if((testPanel != null) && (drawElement != null))
    {
      TestModePointsHandlerForDrawSurface testModePointsHandlerForDrawSurface = testPanel.getTestModePointsHandler();

      if(drawElement instanceof TechnicalWorkflowModule
          || drawElement instanceof InboundOutboundChild)
      {
        DrawElementValue drawElementValue = drawElement.getDrawElementValue();
        testPanel.addBreakPoint(drawElementValue.getId());
        testModePointsHandlerForDrawSurface.addBreakPoint(drawElement);
      }
      else if(drawElement instanceof ConnectionLine)
      {
        ConnectionLine connectionLine = (ConnectionLine)this.drawElement;
        // Requires both line ends to carry technical workflow values, since both are cast before
        // their ids are read.
        TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue)connectionLine.getSource().getDrawElementValue();
        TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)connectionLine.getTarget().getDrawElementValue();
        testPanel.removeStartPoint(sourceValue.getId(), targetValue.getId());
        testPanel.removeWatchPoint(sourceValue.getId(), targetValue.getId());
        testPanel.addBreakPoint(sourceValue.getId(), targetValue.getId());

        // The handler's existing point on this line is cleared before the break point is added, in
        // step with the panel-side removals above.
        testModePointsHandlerForDrawSurface.removeExistingTestModePoint(connectionLine);
        testModePointsHandlerForDrawSurface.addBreakPoint(drawElement);
      }

      // Runs for any element that passed the null check, so an element of another type still
      // resets test mode and repaints without gaining a point.
      testPanel.resetTestMode(false);
      testPanel.repaintDrawSurface();

    }

  }
}
