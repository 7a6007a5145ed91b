/*
 * Opens a view of a technical workflow module's data assignments from the test panel. perform
 * gathers the module's assignments and properties, the variables in scope, identifying names,
 * earlier test results and, for workflow connector modules, mapping parameters into one
 * AssignmentParams. It then shows these in a ViewAssignmentsDialog under the workflow panel. The
 * draw surface, module and value are fixed at construction and only read afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.AssignmentsDialogOptions;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCMappingParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCMappingParamsFactory;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.EditAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.ViewAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

/**
 * Implements the logic to display the installed data assignments.
 * 
 */
public class ShowModuleDataAssignmentsAction extends AbstractToolsetAction {

    /**
     * Generated.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Represents the standard logging.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(ShowModuleDataAssignmentsAction.class);

    /**
     * {@link DrawPanelTechnicalWorkflowTestBase} instance.
     */
    private final DrawPanelTechnicalWorkflowTestBase drawSurface;

    /**
     * {@link TechnicalWorkflowModule} instance.
     */
    private final TechnicalWorkflowModule drawElement;

    /**
     * {@link TechnicalWorkflowDrawElementValue} instance.
     */
    private final TechnicalWorkflowDrawElementValue drawElementValue;

    /**
     * Creates a new {@link ShowModuleDataAssignmentsAction} instance.
     * 
     * @param drawSurface
     *            {@link DrawPanelTechnicalWorkflowTestBase} instance.
     * @param drawElement
     *            {@link TechnicalWorkflowModule} instance.
     * @param drawElementValue
     *            {@link TechnicalWorkflowDrawElementValue} instance.
     * @see DrawPanelTechnicalWorkflowTestBase
     */
    public ShowModuleDataAssignmentsAction(DrawPanelTechnicalWorkflowTestBase drawSurface,
        TechnicalWorkflowModule drawElement, TechnicalWorkflowDrawElementValue drawElementValue) {
        super(BasePanel.getLangString("ModuleDataAssignments.View.ContextMenu"));
        // The constructor only stores references; no lookups happen until perform.
        this.drawSurface = drawSurface;
        this.drawElement = drawElement;
        this.drawElementValue = drawElementValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // When the surface or the module is missing, the action does nothing.
        if ((this.drawSurface != null) && (this.drawElement != null)) {

            // Get the module data
            ModuleData moduleData = this.drawElementValue.getModuleData();

            // Get the module data assignments
            I_Assignments assignments = this.drawElementValue.getDataAssignments();

            // Get the module properties
            IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(this.drawElementValue);

            // Get the workflow
            I_Workflow wf = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();

            // Get the variables
            CombinedScopeVariableDefinitions variables = new CombinedScopeVariableDefinitions(wf, this.drawSurface,
                this.drawElement);

            // Set all params.
            AssignmentParams params = new AssignmentParams();
            // The assignments come from the draw element value, while the module properties come
            // from ModuleHelper rather than from the value's own getProperties.
            params.setAssignments(assignments);
            params.setModuleProperties(moduleProperties);
            // The variables combine the scopes of the current workflow, the surface and this
            // module.
            params.setVariables(variables);
            // Name and plugin come from the module data, while the ID is the draw element value's
            // own.
            params.setModuleName(this.drawElementValue.getModuleData().getModuleName());
            params.setModuleID(this.drawElementValue.getId());
            params.setPluginName(this.drawElementValue.getModuleData().getPluginName());
            // The workflow and the surface are also handed to the dialog, alongside the variables
            // derived from them.
            params.setWorkflow(wf);
            // Previous test results for this module are fetched through
            // EditModuleDataAssignmentsAction's static helper, so the view and edit actions share
            // the same lookup.
            params.setDrawSurface(this.drawSurface);

            // Set the available test result entries.
            params.setTestResultEntries(EditModuleDataAssignmentsAction.getPreviousTestResultEntriesIfAvailable(
                this.drawSurface, this.drawElement));

            // Set the module mapping entries.
            if (moduleData.isPlugin("Workflow Connector")) {
                // Mapping parameters are built only when the module data reports the "Workflow
                // Connector" plugin; for any other module none is set on params. Both the raw
                // element properties and the helper's module properties are passed.
                WFCMappingParams wfcMappingParams = WFCMappingParamsFactory.create(this.drawSurface,
                    this.drawElementValue.getProperties(), moduleProperties, false);
                // Attaching the mapping parameters is the only step that differs between connector
                // modules and all other modules.
                params.setWfcMappingParams(wfcMappingParams);
            }

            // Get time stamp
            Long start = System.currentTimeMillis();

            // Show the assignment dialog for the current selected element
            EditAssignmentsDialog dialog = new ViewAssignmentsDialog(BasePanel.getWorkflowPanel(), params);

            // Get time stamp and trace it
            Long end = System.currentTimeMillis();
            // The logged difference is the milliseconds spent constructing the dialog only, not
            // the time spent gathering the parameters above.
            TRACER.debug("Time to build dialog in server::" + (end - start));

            // Dialog size and position persist under AssignmentsDialogOptions.Bounds.
            dialog.setPersistableDialogBounds(AssignmentsDialogOptions.Bounds);

            // The variable is declared as EditAssignmentsDialog but holds a ViewAssignmentsDialog;
            // setVisible shows it.
            dialog.setVisible(true);
        }
    }
}
