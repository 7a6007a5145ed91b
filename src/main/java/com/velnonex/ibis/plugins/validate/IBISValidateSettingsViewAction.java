/*
 * Opens a read-only settings dialog for a validate element on the technical workflow canvas.
 * perform first checks for a canvas and a shape, and for a protected module it shows an
 * information message and stops. Otherwise it gathers the variable definitions visible from the
 * element in the current workflow and copies the element's properties. It passes both to
 * IBISValidateSettingsViewDialog, then sizes the dialog, positions it relative to its owner and
 * shows it.
 */
package com.velnonex.ibis.plugins.validate;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableHelper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.event.ActionEvent;
import java.util.List;

public class IBISValidateSettingsViewAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  private final DrawPanelTechnicalWorkflowBase drawSurface;
  private final TechnicalWorkflowModule  drawElement;
  private final ModuleData moduleData;

  public IBISValidateSettingsViewAction (DrawPanelTechnicalWorkflowBase drawSurface,
                                         TechnicalWorkflowModule drawElement,
                                         ModuleData moduleData) {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;
    this.moduleData = moduleData;
    // The menu entry text is resolved from its resource key once, when the action is constructed.
    setName (getLangString ("el.validate.settings.menuentry.view"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    // Without a canvas or a shape there is nothing to show, so the action ends silently, with no
    // message to the user.
    if (this.drawSurface == null || this.drawElement == null) {
      return;
    }

    // moduleData is used here without a null check, so the constructor must receive a non-null
    // value; for a protected module the dialog is never built.
    if (this.moduleData.isProtected ()) {
      IBISMessage.getInstance ().showInformation(BasePanel.getLangString ("RuntimeLicense.ProtectedModule.NoView"));
      return;
    }

    // get the variable definitions to choose document/file to validate
    List<VariableDefinition> variableDefinitions = VariableHelper.getVariableDefinitions(
      this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow(), this.drawSurface, this.drawElement);

    // get a copy of the properties stored in the graph element
    TechnicalWorkflowDrawElementValue drawElementValue =
        (TechnicalWorkflowDrawElementValue) this.drawElement.getDrawElementValue();
    // An element with no stored value has no settings to show, so the action stops before any
    // dialog is created.
    if (drawElementValue == null) {
      return;
    }
    // The dialog receives the result of copy() rather than the element's own MapProperty.
    MapProperty validateSettings = drawElementValue.getProperties ().copy ();

    IBISValidateSettingsViewDialog dialog =  new IBISValidateSettingsViewDialog(
        this.drawSurface, variableDefinitions, validateSettings);

    dialog.pack();
    dialog.pack();
    // Positioning happens after packing, so the dialog's final size is known when it is placed
    // relative to its owner.
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
  }
}
