/*
 * Looks up, for each diagram handed to the base class, the checkout user that the model data
 * facade holds under the same workflow name. From that the base class keeps only names checked out
 * by someone other than the login user. When the map is first requested, the base class calls
 * getElementName and then getCheckoutUserFromCacheByElementName for each diagram.
 */
package com.velnonex.ibis.server.block.detector;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.WorkflowName;

import java.util.Collection;

/**
 * Diagram-implementation for {@link AbstractBlockedElementsWithSameNameInCacheDetector}.
 *
 */
public class DiagramBlockedElementsWithSameNameInCacheDetector extends AbstractBlockedElementsWithSameNameInCacheDetector<WorkflowData, WorkflowName> {

  /**
   * Fetched from the registry once, when the detector is constructed, and reused for every lookup
   * after that.
   */
  private final ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();

  public DiagramBlockedElementsWithSameNameInCacheDetector (Collection<WorkflowData> potentiallyBlockedWorkflows, ModelChangeContext context) {
    super(potentiallyBlockedWorkflows, context);
  }

  
  @Override
  protected String getCheckoutUserFromCacheByElementName(WorkflowName workflowName) {
    // Defaults to an empty string, which is what comes back when the facade has no diagram under
    // this name.
    String checkoutUser = "";
    WorkflowData workflowData = this.modelDataFacade.getWorkflowData(workflowName);
    if (workflowData!=null) {
      checkoutUser = workflowData.getCheckoutUser();
    }
    return checkoutUser;
  }

  @Override
  protected WorkflowName getElementName(WorkflowData workflowData) {
    // The name object, not a plain string, is the key of the base class map, so two diagrams whose
    // name objects are equal end up as one entry.
    return workflowData.getWorkflowNameObject();
  }

}
