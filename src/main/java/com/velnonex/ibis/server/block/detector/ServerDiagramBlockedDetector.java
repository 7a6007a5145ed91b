/*
 * Supplies the diagram details to the base blocked-detector. The checkout user is read from the
 * given workflow once, at construction, and kept in a final field. Every later check compares
 * against that stored value.
 */
package com.velnonex.ibis.server.block.detector;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Diagram-related implementation for {@link AbstractServerBlockedDetector}
 *
 */
public class ServerDiagramBlockedDetector extends AbstractServerBlockedDetector<WorkflowData> {

  private final static IBISTracer TRACER = IBISTracer.getTracer(ServerDiagramBlockedDetector.class);
  
  
  private final String blockingUserName; 
  
  public ServerDiagramBlockedDetector(WorkflowData potentiallyBlockedElement) {
    super(potentiallyBlockedElement);
    // Captured here, isCheckedOut and both throw methods in the base class read this stored value.
    this.blockingUserName = potentiallyBlockedElement.getCheckoutUser();
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("Old checkoutUser: " + getBlockingUserName());
    }
  }

  @Override
  public String getBlockingUserName() {
    return this.blockingUserName;
  }

  @Override
  public String getElementType() {
    // Appended to message key prefixes in the base class, giving for example
    // "InternalErrorLocked.Diagram", so changing it changes the key that is looked up.
    return "Diagram";
  }

  @Override
  public String getElementName() {
    // The plain workflow name string, used as an argument in the base class exception messages.
    return getPotentiallyBlockedElement().getWorkflowName();
  }

}
