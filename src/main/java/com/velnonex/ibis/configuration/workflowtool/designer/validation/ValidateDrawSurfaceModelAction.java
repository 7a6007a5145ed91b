/*
 * Action that validates the diagram shown on its DrawSurface. It sends a save notification for the
 * current diagram, then builds a validator from the injected factory using the surface's model,
 * workflow name and workflow. It runs the validator and passes the results to the surface's
 * validation result tool pane. When there are results the pane's window is made available and
 * active; otherwise it is deactivated and hidden, and a "no complaints" message is shown.
 * setDrawSurface must be called first, and canPerform stays false until it is.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import static com.velnonex.ibis.configuration.utils.BasePanel.getLangString;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

/**
 * Action that can be used to let the model in a drawSurface get validated with a
 * validator
 */
public class ValidateDrawSurfaceModelAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;

    /**
     * Null until setDrawSurface is called.
     */
    private DrawSurface drawSurface = null;
    private final I_ModelValidatorFactory validatorFactory;

    public ValidateDrawSurfaceModelAction(I_ModelValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

	/**
	 * @return the drawSurface
	 */
	public DrawSurface getDrawSurface() {
		return drawSurface;
	}

	/**
	 * @param drawSurface
	 *            the drawSurface to set
	 */
	public void setDrawSurface(DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
	 * .event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Both preconditions throw unchecked exceptions, not VelnonexException.
		if (drawSurface == null) {
			throw new IllegalArgumentException("No draw surface given");
		}
        if (!drawSurface.isWorkflowInDisplay()) {
            throw new IllegalStateException("draw surface has no workflow in display");
        }
        // Sent before the model is read, so validation runs after the save request.
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

        final DrawModel drawModel = drawSurface.getModel();
        final String workflowName = drawSurface.getCurrentWorkflowIdentifier().getWorkflowName();
        final I_Workflow workflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
        final ValidationResults validationResults = validatorFactory.createValidator(drawModel, workflowName, workflow).validate();

		// The pane registered under this id is cast to ValidationResultsToolPane; a different pane
		// type there would throw ClassCastException.
		ValidationResultsToolPane validationResultsToolPane = ((ValidationResultsToolPane) drawSurface
				.getToolPane("Designer.ValidationResultWindow"));
		validationResultsToolPane.setValidationResults(validationResults);

		// Showing makes the window available before activating it; hiding reverses that order.
		if (validationResults.hasValidationResults()){
			validationResultsToolPane.getToolWindow().setAvailable(true);
			validationResultsToolPane.getToolWindow().setActive(true);
		}else{
			validationResultsToolPane.getToolWindow().setActive(false);
			validationResultsToolPane.getToolWindow().setAvailable(false);
			IBISMessage.getInstance().showInformation(getLangString("ValidateDiagram.NoComplaints"));
		}

	}

	@Override
	public boolean canPerform() {
		// Also requires a draw surface, which perform would otherwise reject with an exception.
		return super.canPerform() && getDrawSurface() != null;
	}

}
