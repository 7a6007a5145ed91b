/*
 * Lets the user edit the break-point condition attached to one test-mode point in the technical
 * workflow test panel. perform looks up the stored condition for the current workflow and point,
 * then opens a dialog seeded with it. Unless that dialog is cancelled, perform writes a new
 * condition back to the test points container. The nested dialog builds a conditions editor over
 * the variables in scope at the point, and either loads the stored condition into it or starts a
 * new one.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PlexerBaseDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SetBreakPointConditionsAction extends AbstractToolsetAction {

    private DrawPanelTechnicalWorkflowTestBase testPanel;
    private TestModePointDrawElement testModePointDrawElement;

    public SetBreakPointConditionsAction(DrawPanelTechnicalWorkflowTestBase testPanel,
        TestModePointDrawElement testModePointDrawElement) {
        this.testPanel = testPanel;
        this.testModePointDrawElement = testModePointDrawElement;
        setName(getLangString("SetBreakPointConditions.Menu"));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        TestModePointsContainer testModePointsContainer = testPanel.getTestPointsContainer();

        // The container keys conditions by workflow identifier and draw element; null means none
        // is stored yet.
        IBISPropertyHandler existingBreakPointCondition = testModePointsContainer.getBreakPointCondition(testPanel.getCurrentWorkflowIdentifier(),
            testModePointDrawElement);

        // Substituting an empty handler lets the dialog read with its "" default, which sends it
        // down the new-condition branch.
        if (existingBreakPointCondition == null) {
            existingBreakPointCondition = new IBISPropertyHandler();
        }

        SetBreakPointConditionDialog dialog = new SetBreakPointConditionDialog(testPanel, testModePointDrawElement,
            existingBreakPointCondition);
        dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.LastUsedSetBreakPointConditionsBounds);
        dialog.setLocationRelativeToOwner();
        dialog.saveAndShowFrame();
        // On cancel nothing is stored. On confirm a fresh handler is filled, so the saved
        // condition holds only what the conditions component writes under the
        // "WatchModeConditions" prefix and none of the other keys of the previous handler.
        if (!dialog.isCanceled()) {
            IBISPropertyHandler updatedPropertyHandler = new IBISPropertyHandler();
            dialog.getConditionsComponent().saveProperties(updatedPropertyHandler, "WatchModeConditions");
            testModePointsContainer.setBreakPointCondition(testPanel.getCurrentWorkflowIdentifier(), testModePointDrawElement,
                updatedPropertyHandler);
        }
    }

    private static class SetBreakPointConditionDialog extends PlexerBaseDialog {

        private ConditionsComponent conditionsComponent;

        public SetBreakPointConditionDialog(DrawPanelTechnicalWorkflowTestBase testPanel, DrawElement drawElement,
            IBISPropertyHandler propertyHandler) {
            super(testPanel, drawElement, propertyHandler);
            // conditionsComponent is only assigned in createInputPane, and the lines below use it,
            // so it must be set by the time buildDialog returns.
            buildDialog();

            // The lookup key starts with the same "WatchModeConditions" prefix that perform passes
            // to saveProperties.
            final String existingBreakPointCondition = propertyHandler.getProperty(
                "WatchModeConditions@@@DeMuxInput", "");
            if (StringUtil.isSet(existingBreakPointCondition)) {
                conditionsComponent.loadProperties(existingBreakPointCondition, null);
            }
            else {
                // With no stored condition, the add-condition handler is invoked with a null event
                // instead of loading anything.
                conditionsComponent.addConditionButtonClicked(null);
            }

        }

        @Override
        protected String getDialogTitle() {
            return getLangString("SetBreakPointConditions.Dialog.Title");
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        public ConditionsComponent getConditionsComponent() {
            return conditionsComponent;
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return conditionsComponent;
        }

        @Override
        protected boolean validateDialog() {
            // Any set of conditions is accepted; the dialog performs no check of its own.
            return true;
        }

        @Override
        protected JComponent createInputPane() {

            // Variables are resolved for the workflow of the current tree node as seen from this
            // draw element, so the editor offers the variables in scope at the point.
            final I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
            final CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow,
                drawSurface, drawElement);

            conditionsComponent = new ConditionsComponent(this, currentVariableDefinitions, false);
            // Editing conditions can change the component's content; invalidating, revalidating
            // and repainting makes Swing lay it out again and redraw it.
            conditionsComponent.addPropertyChangeListener("ConditionModification", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    conditionsComponent.invalidate();
                    conditionsComponent.revalidate();
                    conditionsComponent.repaint();
                }
            });

            DialogGroupPanel conditionsPanel = new DialogGroupPanel(
                getLangString("ActivateWatchModeWithConditionsDialog.Conditions"), new BorderLayout());
            conditionsPanel.add(conditionsComponent, BorderLayout.CENTER);

            final JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(conditionsPanel, BorderLayout.CENTER);

            return panel;
        }

        @Override
        public String getComponentName() {
            return "SetBreakPointCondition";
        }
    }
}
