/*
 * Provides a menu action that shows a business rule (BpmRule) in the repository panel. One
 * constructor takes only a rule UUID, and the rule is then loaded on the first perform through
 * BpmRuleAccess with the draw surface's workflow tag; the other takes the rule object directly
 * with a caller-given name. perform switches to the repository tab when needed, turns on the rule
 * view and selects the rule's repository object. If loading fails, an error message is shown,
 * bpmRule stays null and perform does nothing; a later perform tries loading again.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class TWFShowBpmRuleInRepositoryAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(TWFShowBpmRuleInRepositoryAction.class);

  private DrawSurface drawSurface;
  private BpmRule bpmRule;
  /**
   * Null when the rule object is given directly; then loadBpmRuleIfNeeded returns early and never
   * reads it.
   */
  private final String bpmRuleUUID;

  public TWFShowBpmRuleInRepositoryAction(DrawSurface drawSurface, String bpmRuleUUID) {
    this.drawSurface = drawSurface;
    this.bpmRule = null;
    this.bpmRuleUUID = bpmRuleUUID;
    setName(getLangString("TWF.BusinessRule.menu.showInRepository"));
  }

  public TWFShowBpmRuleInRepositoryAction(DrawSurface drawSurface, BpmRule bpmRule, String actionName) {
    this.drawSurface = drawSurface;
    this.bpmRule = bpmRule;
    this.bpmRuleUUID = null;
    setName(actionName);
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    loadBpmRuleIfNeeded();

    if (bpmRule != null) {
      RepositoryPanel repPanel = BasePanel.getRepositoryPanel();

      int tabbedPaneIndex = BasePanel.myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(RepositoryPanel.class
              .getName());
      // An index of -1 means no repository tab was found; the tab is left alone, but the rule view
      // is still activated and the object selected.
      if (tabbedPaneIndex != -1 && tabbedPaneIndex != BasePanel.myIBISConfigurationSuite.getTabbedPane().getSelectedIndex()) {
        // switch tabbed pane-tab if repository is not the current active tab
        BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(tabbedPaneIndex);
      }

      repPanel.setBpmRuleViewActivated();

      repPanel.setSelectedRepositoryObject(bpmRule.getRepositoryObject());
    }
  }

  /**
   * Caches the loaded rule in bpmRule, so only the first successful call reaches the repository.
   */
  private void loadBpmRuleIfNeeded() {
    if (bpmRule != null) {
      // rule already set
      return;
    }

    // The rule is looked up in the tag of the workflow currently shown on the draw surface.
    String tagName = this.drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
    try {
      this.bpmRule = BpmRuleAccess.getInstance().get(this.bpmRuleUUID, tagName);
    } catch (VelnonexException ex) {
      Tracer.warn("loadBpmRule(): Could not get BpmRule with ID " + this.bpmRuleUUID, ex);
      // A rule in the attic with a file name parameter gets a message naming that file; every
      // other failure gets a message naming the UUID.
      if ("Repository.AccessDeniedException.ObjectIsInAttic".equals(ex.getErrorKey()) && ex.getParams().length > 0) {
        String ruleFileName = ex.getParams()[0];
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
                BasePanel.getLangString("BusinessRule.ErrorLoadingRuleByUUID.IsInAttic",
                new String[]{ruleFileName}));
      } else {
        IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
                BasePanel.getLangString("BusinessRule.ErrorLoadingRuleByUUID", new String[]{this.bpmRuleUUID}));
      }
    }
  }

}
