/*
 * Opens a dialog for viewing and editing the loop condition of a while loop's child module. Either
 * constructor fixes the draw surface and the WhileChild. perform then collects the module
 * transitions leaving that child, picks one to preselect, and builds variable definitions and a
 * property handler from the parent While module. It then configures a DeMultiplexerViewDialog so
 * that only the condition part is visible. The selected connection line is held in a field that
 * perform may fill in, so a later perform on the same action reuses the line chosen the first
 * time.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerViewDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * this class represents a specialized action which shows
 * a dialog containing the configuration of the selected loop
 */
public class ShowWhileConfigurationAction extends AbstractToolsetAction {

    private static IBISTracer Tracer = IBISTracer.getTracer(ShowWhileConfigurationAction.class);
    private DrawPanelTechnicalWorkflowBase drawSurface;
    private ConnectionLine selectedConnectionLine;
    private WhileChild whileChildModule;

    /**
     *
     * @param ds draw surface containing the loop
     * @param cl connectionLine which connected the modules which settings have to be shown
     */
    public ShowWhileConfigurationAction(DrawPanelTechnicalWorkflowBase ds, ConnectionLine cl) {
        this.drawSurface = ds;
        this.selectedConnectionLine = cl;
        // The line's source must be a WhileChild; any other source makes this cast throw a
        // ClassCastException.
        this.whileChildModule = (WhileChild) this.selectedConnectionLine.getSource();
        this.setName(getLangString("ViewWhile"));
    }

    /**
     *
     * @param ds draw surface containing the loop
     * @param whileChild while Child which configuration has to be shown
     */
    public ShowWhileConfigurationAction(DrawPanelTechnicalWorkflowBase ds, WhileChild whileChild) {
        this.drawSurface = ds;
        // With no line given, perform chooses the first outgoing transition of the child.
        this.selectedConnectionLine = null;
        this.whileChildModule = whileChild;
        this.setName(getLangString("ViewWhile"));
    }

    @Override
    public void perform(ActionEvent evt) throws VelnonexException {
        if (this.drawSurface == null) {
            Tracer.info("One of the following values is null. drawSurface=" + this.drawSurface);
            return;
        }
        // These transitions, each starting at the child, are the entries the dialog lists; a null
        // or empty result only shows an information message and opens no dialog.
        ArrayList<ModuleTransition> allConfigurableConnectionLines =
                this.drawSurface.getModuleTransitionsWithSource(this.whileChildModule);

        // add all configurable Connection Lines to a specialized dialog
        // which shows the configuration and enables editing
        if (allConfigurableConnectionLines == null || allConfigurableConnectionLines.isEmpty()) {
            IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.view.noConfiguration"));
        } else {
            if (this.selectedConnectionLine == null) {
                // select first one as default
                this.selectedConnectionLine = allConfigurableConnectionLines.get(0);
                // Puts the chosen transition into the draw surface's selection; because the field
                // is now set, later calls on this action skip this branch.
                this.drawSurface.getSelectionModel().add(this.selectedConnectionLine);
            }

            // Properties and variable scope are taken from the parent While of the child, not from
            // the child itself.
            While whileModule = this.whileChildModule.getParent();
            TechnicalWorkflowDrawElementValue whileModuleValue =
                    (TechnicalWorkflowDrawElementValue) whileModule.getDrawElementValue();
            I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();

            // create the scope variable definitions for the while module
            CombinedScopeVariableDefinitions currentVariableDefinitions =
                    new CombinedScopeVariableDefinitions(currentWorkflow, this.drawSurface, whileModule);

            // The handler is built on copy() of the loop's properties, not on the object returned
            // by getProperties() itself.
            IBISPropertyHandler whilePropertyHandler =
                    new IBISPropertyHandler(whileModuleValue.getProperties().copy());
            DeMultiplexerViewDialog dialog = new DeMultiplexerViewDialog(
                    this.drawSurface,
                    whileModule, whilePropertyHandler, this.selectedConnectionLine, allConfigurableConnectionLines,
                    currentVariableDefinitions) {

                        // The anonymous subclass only overrides the first focus component, so
                        // keyboard focus starts in the condition description field.
                        @Override
                        protected JComponent getFirstFocusComponent() {
                            return this.conditionDescriptionField;
                        }
                    };

            // title, switch modules, ...
            dialog.setDialogTitle(getLangString("WhileEditorPanel.title"));
            dialog.setDialogDescription(getLangString("WhileEditorPanel.view.description"));
            dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.WhileViewBounds);
            // Together these flags leave the conditions configuration as the visible settings
            // part: module choice, otherwise condition and splitting settings are hidden, and
            // module and details positions are swapped.
            dialog.switchModuleAndDetailsPosition();
            dialog.hideChooseModule(true);
            dialog.hideConditionsConfiguration(false);
            dialog.hideOtherwiseCondition(true);
            dialog.hideSplittingConfiguration(true);
            // show dialog
            dialog.saveAndShowFrame();
        }
    }
}
