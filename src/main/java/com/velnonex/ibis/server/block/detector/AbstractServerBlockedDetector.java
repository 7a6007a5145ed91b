package com.velnonex.ibis.server.block.detector;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class for detection, if elements are blocked
 **/
public abstract class AbstractServerBlockedDetector<T> {

  private final T element;
  
  /**
   * 
   * @param potentiallyBlockedElement
   *        - element which could be blocked
   */
  public AbstractServerBlockedDetector(T potentiallyBlockedElement) {
    this.element = potentiallyBlockedElement;
  }
  
  /**
   * @return true if, diagrams should be generally checked preset-wise
   */
  public boolean isBlockedDiagramOnCheckout() {
    return ServerConfiguration.isBlockDiagramOnCheckout();
  }
  
  /**
   * Check, if the currently loggedInUser is allowed to edit a diagram or not
   * if user is allowed to edit the diagram, return without exception
   * if blocking is generally disabled -> return without exception.
   * 
   * @param loggedInUser
   */
  public void throwExceptionIfBlockedByDifferentUser(String loggedInUser) throws VelnonexException {

    // With blocking switched off in the server configuration, neither check ever throws.
    if (isBlockedDiagramOnCheckout()) {
      /*
       * if checkoutUser is not set/empty, everyone can edit the diagram.
       */
      if (isCheckedOut()) {
        // The user comparison ignores case. A null loggedInUser throws a NullPointerException
        // here.
        if (!loggedInUser.equalsIgnoreCase(getBlockingUserName())) {
          // The message key gets the element type as suffix, e.g. "InternalErrorLocked.Diagram".
          throw new VelnonexException("InternalErrorLocked."+getElementType(), getElementName(), getBlockingUserName());
        }
      }
    }
  }
  
  /**
   * Check, if the element is checked out by the given user.
   * if it is checked out by the user, return without exception
   * if blocking is generally disabled -> return without exception.
   * 
   * @param loggedInUser
   */
  public void throwExceptionIfNotCheckedOutByGivenUser(String loggedInUser) throws VelnonexException {

    if (isBlockedDiagramOnCheckout()) {
      // There is no isCheckedOut test here, so an element nobody has checked out also throws.
      // equalsIgnoreCase returns false for a null blocking user.
      if (!loggedInUser.equalsIgnoreCase(getBlockingUserName())) {
        throw new VelnonexException("InternalErrorLocked.Unlocked."+getElementType(), getElementName());
      }
    }
  }
  
  /**
   * @return true if element is currently actually blocked on the server
   */
  public boolean isCheckedOut() {
    // Both null and "" count as not checked out.
    return StringUtils.isNotEmpty(getBlockingUserName());
  }
  
  public abstract String getBlockingUserName();
  
  /**
   * @return potentially blocked element for this detector 
   * (this is not the currently blocking element in the database!)
   */
  protected T getPotentiallyBlockedElement() {
    return this.element;
  }
  
  /**
   * @return "Diagram" or "Module"
   */
  public abstract String getElementType();
  
  /**
   * @return name of potentially blocked element for this detector
   */
  public abstract String getElementName();
  
}
