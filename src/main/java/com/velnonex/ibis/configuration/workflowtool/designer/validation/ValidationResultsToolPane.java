/*
 * Tool window pane on a draw surface that hosts a lazily built ValidationResultsPanel.
 * setValidationResults triggers the lazy construction before passing results on.
 * showValidationResultsIfNotEmpty also makes the tool window available and active, but only when
 * there are results. A new workflow clears the results and makes the window unavailable.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;

public class ValidationResultsToolPane extends AbstractToolPane {

  private static final long serialVersionUID = 1L;

  private ValidationResultsPanel validationResultsPanel;

  public ValidationResultsToolPane(DrawSurface drawSurface) {
    super(drawSurface, WizardMode.EDIT);
  }

  public void setValidationResults(ValidationResults validationResults) {
    if (validationResultsPanel == null) {
      callLazyConstructor();
    }
    // The panel stays null until lazyConstructor has run; this check keeps the call a no-op if it
    // was not built.
    if (validationResultsPanel != null) {
      validationResultsPanel.setValidationResults(validationResults);
    }
  }

  /**
   * Null or empty results change nothing, so the previous list and window state stay as they were.
   */
  public void showValidationResultsIfNotEmpty(ValidationResults validationResults) {
    if (validationResults != null && validationResults.hasValidationResults()) {
      setValidationResults(validationResults);

      getToolWindow().setAvailable(true);
      getToolWindow().setActive(true);
    }
  }

  @Override
  public void newWorkflowArrived(I_Workflow workflow) {
    // Null builds the panel if needed and leaves its table empty. The window stays unavailable
    // until a later validation shows results.
    setValidationResults(null);

    getToolWindow().setAvailable(false);
  }

  @Override
  public void toolWindowSetVisible(boolean x) {
    // nothing to do here
  }

  @Override
  protected final void lazyConstructor() {
    setLayout(new BorderLayout());
    validationResultsPanel = new ValidationResultsPanel(this);
    add(validationResultsPanel, BorderLayout.CENTER);
  }

}
