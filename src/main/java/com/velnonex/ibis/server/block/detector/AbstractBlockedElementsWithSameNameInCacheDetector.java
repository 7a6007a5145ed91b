package com.velnonex.ibis.server.block.detector;

import com.velnonex.ibis.server.workflow.AbstractObjectName;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Class is used to query the cache
 * if there is some element (module, diagram -> which could be saved here) 
 * which can have same, clean name and which is blocked by different users.
 * 
 * Abstract class, implementation for modules and diagrams
 * 
 *
 * @param <T> element to get name from
 * @param <E> element name representation
 */
public abstract class AbstractBlockedElementsWithSameNameInCacheDetector<T, E extends AbstractObjectName> {

  protected final static IBISTracer Tracer = IBISTracer.getTracer(AbstractBlockedElementsWithSameNameInCacheDetector.class);
  
  private final List<T> elements = new ArrayList<T>();
  private final String loginUser;
      
  /**
   * Stays null until the first call of getCheckoutUsersPerElement.
   */
  private HashMap<E, String> checkoutUserPerElement;
  
  public AbstractBlockedElementsWithSameNameInCacheDetector (Collection<T> potentiallyBlockedElements, ModelChangeContext context) {
        
    // The elements are copied into a private list here, so later changes to the passed collection
    // do not affect the map. A null collection throws here.
    this.elements.addAll(potentiallyBlockedElements);
    this.loginUser = context.getLoginUser();
  }

  
  /**
   * Fill map with the checkout user of every element that is checked out by a different user.
   * 
   * @param potentiallyBlockedElements  
   * 
   * @return element name -> checkout user
   */
  protected HashMap<E, String> buildCheckoutUserMap(List<T> potentiallyBlockedElements) {
    
    HashMap<E, String> userPerElementMap = new HashMap<E, String>();
      
    for (T potentiallyBlockedElement : potentiallyBlockedElements) {
      E elementName = getElementName(potentiallyBlockedElement);
      String checkoutUser = getCheckoutUserFromCacheByElementName(elementName);
      
      // Only elements held by another user are kept. An unset checkout user, or one equal to the
      // login user ignoring case, is skipped. For example, "ADMIN" against login "admin" counts as
      // the same user.
      if (isAlreadyCheckedOutByDifferentUser(checkoutUser)) {
        // Keyed by element name, so two elements with equal names share one entry and the later
        // one wins.
        userPerElementMap.put(elementName, checkoutUser);  
      }
    }
    
    return userPerElementMap;
  }
  
  protected abstract String getCheckoutUserFromCacheByElementName(E elementName);
  
  protected abstract E getElementName(T potentiallyBlockedElement);
    
  private boolean isAlreadyCheckedOutByDifferentUser(String checkoutUser) {
    return StringUtil.isSet(checkoutUser) && !checkoutUser.equalsIgnoreCase(this.loginUser);
  }

  /**
   * Get a map of:
   * element name -> user, who has checked out the element. Built lazily on first call.
   * 
   */
  public HashMap<E, String> getCheckoutUsersPerElement() {
    // Built once and then reused, so cache changes after the first call are not reflected. There
    // is no synchronisation.
    if (this.checkoutUserPerElement==null) {
      this.checkoutUserPerElement = buildCheckoutUserMap(this.elements);
    }
    return this.checkoutUserPerElement;
  }

}
