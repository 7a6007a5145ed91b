package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * The implementations of this factory method can return validators based on the
 * desired diagram type.
 */
public interface I_ModelValidatorFactory {

  /**
   * The validate action calls this on every run and validates the returned validator immediately.
   */
  AbstractModelValidator createValidator(DrawModel model, String modelName, I_Workflow workflow);

}
