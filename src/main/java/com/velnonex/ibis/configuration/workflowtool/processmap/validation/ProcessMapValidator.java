package com.velnonex.ibis.configuration.workflowtool.processmap.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.I_ModelValidatorFactory;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 *
 * Validator for process maps; it performs no checks so far.
 *
 */
//TODO: implement Process map validation.
public class ProcessMapValidator extends AbstractModelValidator {

    /**
     * Arguments are passed to the base validator unchanged; this class adds no state of its own.
     */
    public ProcessMapValidator(DrawModel model, String resPrefix,
        I_Workflow workflow) {
        super(model, resPrefix, workflow);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doValidation() {

    }
    /**
     * returns an empty string as we have no resources at this time.
     */
    @Override
    protected String getMessagePropertiesIDPrefix() {
        // No message resources exist for this validator, so no prefix is used.
        return "";
    }
    /**
     * get a factory for the ProcessMapValidator validator
     * @return the I_ModelValidatorFactory implementation for this class
     */
    public static I_ModelValidatorFactory getFactory() {
        // Each call returns a new factory, and each createValidator call builds a new
        // ProcessMapValidator with the same arguments.
        return new I_ModelValidatorFactory() {
            /**
             * {@inheritDoc}
             */
            @Override
            public AbstractModelValidator createValidator(
                    DrawModel model, String resPrefix, I_Workflow workflow) {
                return new ProcessMapValidator(model, resPrefix, workflow);
            }
        };
    }
}
