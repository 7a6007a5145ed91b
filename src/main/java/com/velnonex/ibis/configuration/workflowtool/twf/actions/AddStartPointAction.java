/*
 * Sets the draw element given at construction as the start point of a technical workflow test run,
 * in both the test panel and the surface's test-mode point handler, then resets test mode and
 * repaints. For a module or inbound/outbound child the start point is its id. For a connection
 * line it is the pair of source and target ids, and that line's watch and break points are removed
 * in the panel. In the handler, every point except break points is cleared before the new start
 * point is added, so only one start point remains. The action is only performable on technical
 * workflows by users holding the right to run technical test mode.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsHandlerForDrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to define the start point for running a technical workflow
 */
public class AddStartPointAction extends AbstractToolsetAction
{

  private DrawPanelTechnicalWorkflowTestBase testPanel;
  private DrawElement drawElement;

  public AddStartPointAction(DrawPanelTechnicalWorkflowTestBase testPanel, DrawElement drawElement)
  {
    this.testPanel = testPanel;
    this.drawElement = drawElement;
    setName(getLangString("SettingStartPoint"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException
  {
    // With a null panel or element, nothing is changed and nothing is repainted.
    if((testPanel != null) && (drawElement != null))
    {
      TestModePointsHandlerForDrawSurface testModePointsHandlerForDrawSurface = testPanel.getTestModePointsHandler();

      if(drawElement instanceof TechnicalWorkflowModule
          || drawElement instanceof InboundOutboundChild)
      {
        TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
        testPanel.setStartPoint(drawElementValue.getId());
        // Clearing before adding removes any earlier start point and all watch points, while break
        // points elsewhere survive.
        testModePointsHandlerForDrawSurface.removeAllTestModePointsExceptBreakPoints();
        testModePointsHandlerForDrawSurface.addStartPoint(drawElement);
      }
      else if(drawElement instanceof ConnectionLine)
      {
        ConnectionLine connectionLine = (ConnectionLine)this.drawElement;
        TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue)connectionLine.getSource().getDrawElementValue();
        TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)connectionLine.getTarget().getDrawElementValue();
        testPanel.setStartPoint(sourceValue.getId(), targetValue.getId());
        testPanel.removeWatchPoint(sourceValue.getId(), targetValue.getId());
        testPanel.removeBreakPoint(sourceValue.getId(), targetValue.getId());

        // The line's own point is removed first, so a break point sitting on this line is dropped
        // even though the following call keeps break points.
        testModePointsHandlerForDrawSurface.removeExistingTestModePoint(connectionLine);
        testModePointsHandlerForDrawSurface.removeAllTestModePointsExceptBreakPoints();
        testModePointsHandlerForDrawSurface.addStartPoint(connectionLine);
      }

      testPanel.resetTestMode(false);
      testPanel.repaintDrawSurface();
    }

  }

  @Override
  public boolean canPerform()
  {
    if (super.canPerform())
      {
      // A null panel, a non-technical workflow or a missing use right disables the action even
      // when the superclass allows it.
      return ((testPanel != null) && testPanel.isTechnicalWorkflow() && CurrentUser.hasUseRight("run_technical_testmode"));
      }
    return false;
  }
}
