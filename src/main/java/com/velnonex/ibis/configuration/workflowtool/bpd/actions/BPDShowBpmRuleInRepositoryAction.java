/*
 * Finds the business rule linked to a diagram element and selects it in the repository panel. The
 * rule is loaded by the link's repository UUID together with the current workflow's tag. A lookup
 * failure is traced and shown as an error message rather than thrown, with its own message when
 * the error key reports the rule as being in the attic. On success it switches to the repository
 * tab if that tab is not already selected, activates the rule view, and selects the rule's
 * repository object.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class BPDShowBpmRuleInRepositoryAction extends AbstractToolsetAction 
{
  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(BPDShowBpmRuleInRepositoryAction.class);

  private DrawSurface drawSurface;
  private DrawElement drawElement;

  public BPDShowBpmRuleInRepositoryAction(DrawSurface drawSurface, DrawElement drawElement)
  {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;

    setName(getLangString("BPD.BusinessRule.Edit.menu.showInRepository"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException
  {
    // With no element there is nothing to look up.
    if (drawElement == null) return;
    
    DrawElementValue drawElementValue = drawElement.getDrawElementValue();
    if (drawElementValue == null)
    {
      drawElementValue = drawSurface.createDrawElementValue();
      drawElement.setDrawElementValue(drawElementValue);
    }
    
    // An element without a rule link ends the action silently, although a value may just have been
    // attached above.
    if (!BpmRuleLink.existsIn(drawElementValue)) return;
    
    BpmRuleLink bpmRuleLink = BpmRuleLink.getBpmRuleLink(drawElementValue);
    // The workflow tag is passed along with the UUID to the rule lookup.
    String tagName = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
    BpmRule bpmRule = null;
    try {
      bpmRule = BpmRuleAccess.getInstance().get(bpmRuleLink.getRepositoryUUID(), tagName);
    }
    catch (VelnonexException inex)
    {
      Tracer.warn("loadBpmRule(): Could not get BpmRule with ID " + bpmRuleLink.getRepositoryUUID(), inex);
      // The length check guards the read of the first parameter, which is used as the rule's file
      // name in the message. With no parameters the generic UUID message is shown instead.
      if ("Repository.AccessDeniedException.ObjectIsInAttic".equals(inex.getErrorKey()) &&
          inex.getParams().length > 0)
      {
        String ruleFileName = inex.getParams()[0];
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
            BasePanel.getLangString("BusinessRule.ErrorLoadingRuleByUUID.IsInAttic", new String[] { ruleFileName }));
      }
      else
      {
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
            BasePanel.getLangString("BusinessRule.ErrorLoadingRuleByUUID", new String[] { bpmRuleLink.getRepositoryUUID() }));
      }
    }
    if (bpmRule != null)
    {
      RepositoryPanel repPanel = BasePanel.getRepositoryPanel();
      
      final int tabbedPaneIndex = BasePanel.myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(RepositoryPanel.class.getName());
      // A result of -1 means no tab hosts the repository panel; then no tab is switched, but the
      // panel is still told to show the rule.
      if ((tabbedPaneIndex != -1) && 
          (tabbedPaneIndex != BasePanel.myIBISConfigurationSuite.getTabbedPane().getSelectedIndex()))
      {
        BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(tabbedPaneIndex);
      }
      
      // The rule view is activated before the object is selected.
      repPanel.setBpmRuleViewActivated();
      repPanel.setSelectedRepositoryObject(bpmRule.getRepositoryObject());
    }
  }
}
