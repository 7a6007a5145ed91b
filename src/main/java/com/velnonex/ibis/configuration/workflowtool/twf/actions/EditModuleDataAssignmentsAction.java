/*
 * Lets the user edit the data assignments of one module on a technical workflow test drawing, then
 * writes the result back into the diagram. perform gathers the module's assignments, its property
 * handler, the current workflow and the variables in scope for the element. It seeds two default
 * module properties and bundles all of it into AssignmentParams. It then opens
 * EditAssignmentsDialog over the chosen parent component. If the dialog is not canceled, the data
 * is saved, the model is updated and repainted, and a diagram save is requested.
 * getPreviousTestResultEntriesIfAvailable supplies test results recorded on the module's single
 * incoming connection, so the dialog can show them.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.AssignmentsDialogOptions;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCMappingParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCMappingParamsFactory;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.EditAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

/**
 * Action that edits the data assignments of a module in a technical workflow.
 *
 * {@link EditModuleDataAssignmentsAction}
 */
public class EditModuleDataAssignmentsAction extends AbstractToolsetAction {

	/**
	 * serialversionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Used here only to log how long the dialog takes to build, at debug level.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(EditModuleDataAssignmentsAction.class);

	private final DrawPanelTechnicalWorkflowTestBase drawSurface;
	private final TechnicalWorkflowModule drawElement;
	private final TechnicalWorkflowDrawElementValue drawElementValue;

	/**
	 * Optional owner for the dialog; only the four-argument constructor sets it, and when it stays
	 * null the dialog is parented to the workflow panel instead.
	 */
	private JFrame frame;

	/**
	 * Leaves frame null, so perform falls back to BasePanel.getWorkflowPanel() as the dialog
	 * owner.
	 */
	public EditModuleDataAssignmentsAction (final DrawPanelTechnicalWorkflowTestBase drawSurface, final TechnicalWorkflowModule drawElement, final TechnicalWorkflowDrawElementValue drawElementValue) {
		super(BasePanel.getLangString("ModuleDataAssignments.Edit.ContextMenu"));
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.drawElementValue = drawElementValue;
	}

	public EditModuleDataAssignmentsAction (final DrawPanelTechnicalWorkflowTestBase drawSurface, final TechnicalWorkflowModule drawElement, final TechnicalWorkflowDrawElementValue drawElementValue, final JFrame frame) {
		super(BasePanel.getLangString("ModuleDataAssignments.Edit.ContextMenu"));
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.drawElementValue = drawElementValue;
		this.frame = frame;
	}

	@Override
	public void perform (final ActionEvent event) throws VelnonexException {
		// Without a surface or an element there is nothing to edit, so the action returns
		// silently; drawElementValue is not part of this check.
		if ((this.drawSurface == null) || (this.drawElement == null)) {
			return;
		}

		final I_Assignments assignments = this.drawElementValue.getDataAssignments();
		final IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(this.drawElementValue);

		final I_Workflow wf = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		final CombinedScopeVariableDefinitions variables = new CombinedScopeVariableDefinitions(wf, this.drawSurface,
				this.drawElement);

		final ModuleData moduleData = this.drawElementValue.getModuleData();

		// Scans every assignment for one whose target is the module property "ErrorSuppression";
		// for example, a list holding one ToModuleProperty assignment named ErrorSuppression sets
		// the flag to true.
		boolean hasErrorAssignment = false;
		for (final I_SingleAssignment assign: assignments.getAssignmentList()) {
			if (assign.getTo() instanceof ToModuleProperty) {
				if (((ToModuleProperty) assign.getTo()).getName().equals("ErrorSuppression")) {
					hasErrorAssignment = true;
				}
			}
		}
		// The module's own error-suppression setting is copied into the properties only when no
		// assignment already targets it and a property handler exists, so an explicit assignment
		// is never overwritten here.
		if (!hasErrorAssignment && (null != moduleProperties)) {
			moduleProperties.setProperty("ErrorSuppression", moduleData.isErrorSuppression());
		}
		// For Database Connector modules a missing queryTimeout is filled with "0", while an
		// existing value is left as it is.
		if (moduleData.getPluginName().equals("Database Connector") && (null != moduleProperties) && (!moduleProperties.containsProperty("queryTimeout"))) {
			moduleProperties.setProperty("queryTimeout", "0");
		}

		final AssignmentParams params = new AssignmentParams();
		params.setAssignments(assignments);
		params.setModuleProperties(moduleProperties);
		params.setVariables(variables);
		params.setModuleName(moduleData.getModuleName());
		params.setModuleID(this.drawElementValue.getId());
		params.setPluginName(moduleData.getPluginName());
		params.setWorkflow(wf);
		params.setDrawSurface(this.drawSurface);
		params.setLocalMode(true);
		// This may be null when the module has no single predecessor carrying test results.
		params.setTestResultEntries(getPreviousTestResultEntriesIfAvailable(this.drawSurface, this.drawElement));

		// Only Workflow Connector modules get mapping parameters, built from the element's own
		// properties and the module properties gathered above.
		if (moduleData.isPlugin("Workflow Connector")) {
			WFCMappingParams wfcMappingParams = WFCMappingParamsFactory.create(this.drawSurface, this.drawElementValue.getProperties(), moduleProperties, false);
			params.setWfcMappingParams(wfcMappingParams);
		}

		// A frame passed to the constructor takes precedence over the workflow panel as the dialog
		// owner.
		Component component = BasePanel.getWorkflowPanel();
		if (null != this.frame) {
			component = this.frame;
		}

		boolean includeRetryProps = true;
		// The start and end times bracket only the dialog constructor, so the logged difference
		// excludes the time the dialog is shown.
		Long start = System.currentTimeMillis();

		final EditAssignmentsDialog dialog = new EditAssignmentsDialog(component, params, includeRetryProps);
		Long end = System.currentTimeMillis();
		TRACER.debug ("Time to build dialog in local::" + (end - start));
		dialog.setPersistableDialogBounds(AssignmentsDialogOptions.Bounds);
		dialog.saveAndShowFrame();

		// isCanceled is read after saveAndShowFrame returns. On confirm, saveData writes the edits
		// first; the model update, repaint and SAVE_CURRENT_DIAGRAM notification then act on the
		// changed element.
		if (!dialog.isCanceled()) {
			dialog.saveData();
			this.drawSurface.getModel().update(this.drawElement);
			this.drawSurface.repaintDrawElement(this.drawElement);
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
		}
	}

	/**
	 * Returns results only when exactly one module connects into drawElement, a directed line from
	 * it exists, and a test-mode point is anchored on that line. For example, A→B alone gives a
	 * list of size 1, finds line A→B and, if that line has a test point, returns its entries. Zero
	 * or two predecessors, a missing line or no test point all yield null.
	 */
	public static TestResultEntries getPreviousTestResultEntriesIfAvailable (final DrawPanelTechnicalWorkflowTestBase drawSurface, final TechnicalWorkflowModule drawElement) {
		List<DrawElement> previousModules = drawSurface.getConnectedModulesWithTarget(drawElement);
		if ((previousModules != null) && (previousModules.size() == 1)) {
			ConnectionLine connectionLine = drawSurface.getConnectionLineDirected(previousModules.get(0), drawElement);
			if (connectionLine != null) {
				TestModePointDrawElement testModePoint = AnchoredChildren.getTestModePoint(connectionLine);
				if (testModePoint != null) {
					return ShowTestResultsAction.getTestResultEntries(drawSurface, testModePoint);
				}
			}
		}
		return null;
	}
}
