/*
 * Validates BPD models by handing all checks to BPMNValidator, passing along this validator's
 * model, message properties, result collection and model name. getFactory supplies a factory that
 * builds one validator per model, name and workflow.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.I_ModelValidatorFactory;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class BPDValidator extends AbstractModelValidator {

	public BPDValidator(DrawModel model, String modelName, I_Workflow workflow) {
		super(model, modelName, workflow);
	}

	public static I_ModelValidatorFactory getFactory() {
		return new I_ModelValidatorFactory() {
			@Override
			public AbstractModelValidator createValidator(DrawModel model, String modelName, I_Workflow workflow) {
				return new BPDValidator(model, modelName, workflow);
			}
		};
	}
	
	@Override
	protected void doValidation() {
		// Just use the BPMNValidator
		new BPMNValidator(this.getModel(), this.getMessageProperties(), this.getValidationResults(), this.getModelName()).doValidation();
	}

	@Override
	protected String getMessagePropertiesIDPrefix() {
		// Prefix used for this validator's message property IDs.
		return "BPD";
	}
	
}
