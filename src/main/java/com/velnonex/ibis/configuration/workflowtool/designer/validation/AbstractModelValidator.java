/*
 * Base for validators that inspect a DrawModel and collect findings into one ValidationResults
 * object owned by the instance. validate() empties that object, runs the subclass's doValidation,
 * and returns the same object. Subclasses report each finding through addResult with a short id.
 * The id is prefixed with getMessagePropertiesIDPrefix and used to look up the severity and texts
 * in MessageProperties, and the model name is attached.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class AbstractModelValidator {

  private final MessageProperties messageProperties = new MessageProperties();
  private final DrawModel model;
  private final String modelName;
  private final I_Workflow workflow;
  private final ValidationResults validationResults = new ValidationResults();

  public AbstractModelValidator(DrawModel model, String modelName, I_Workflow workflow) {
    this.model = model;
    this.modelName = modelName;
    this.workflow = workflow;
  }

  /**
   * Each call returns the same ValidationResults instance and clears it first, so results kept
   * from an earlier call are emptied by the next one.
   */
  public final ValidationResults validate() {
    validationResults.clear();
    doValidation();
    return validationResults;

  }

  protected abstract void doValidation();

  protected abstract String getMessagePropertiesIDPrefix();

  protected DrawModel getModel() {
    return model;
  }

  protected String getModelName() {
    return modelName;
  }

  protected I_Workflow getWorkflow() {
    return workflow;
  }

  protected MessageProperties getMessageProperties() {
    return messageProperties;
  }

  protected ValidationResults getValidationResults() {
    return validationResults;
  }

  /**
   * A null element still records a result, but one with no related elements.
   */
  protected void addResult(String id, DrawElement object) {
    if (object != null) {
      addResult(id, Collections.singletonList(object));
    } else {
      addResult(id, Collections.<DrawElement>emptyList());
    }
  }

  protected void addResult(String id, Collection<DrawElement> relatedObjects) {
    // With prefix "P" and id "x" the lookup key becomes "P.x". The related elements are copied
    // into a new list.
    final String idToUse = getMessagePropertiesIDPrefix() + "." + id;
    validationResults.addValidationResult(new ValidationResult(
        messageProperties.getLevel(idToUse),
        messageProperties.getShortText(idToUse),
        messageProperties.getLongText(idToUse),
        modelName,
        new ArrayList<>(relatedObjects)));
  }

}
