/*
 * Supplies a validator for system diagrams that passes the draw model, model name and workflow on
 * to AbstractModelValidator and defines no checks of its own in doValidation; the static factory
 * lets code that only knows I_ModelValidatorFactory build one per model.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.I_ModelValidatorFactory;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class SystemDiagramValidator extends AbstractModelValidator {

	public SystemDiagramValidator(DrawModel model, String modelName, I_Workflow workflow) {
		super(model, modelName, workflow);
	}

	/**
	 * Each call returns a new anonymous factory, and each createValidator call on it builds a
	 * fresh validator from its three arguments.
	 */
	public static I_ModelValidatorFactory getFactory() {
		return new I_ModelValidatorFactory() {
			public AbstractModelValidator createValidator(DrawModel p_model, String modelName, I_Workflow I_Workflow) {
				return new SystemDiagramValidator(p_model, modelName, I_Workflow);
			}
		};
	}

	@Override
	protected void doValidation() {
	}

	@Override
	protected String getMessagePropertiesIDPrefix() {

		return "";
	}

}
