package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.impl.strategies.NodeAttachStrategy;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;

/**
 * Abstract base class for all attaching strategies. 
 */
public abstract class AbstractNodeAttachStrategy implements NodeAttachStrategy{

  /**
   * instance of {@link ObjectFactory}
   */
  protected ObjectFactory objectFactory;
  
  /**
   * Creates a new instance of {@link AbstractNodeAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public AbstractNodeAttachStrategy(ObjectFactory theObjectFactory) {
    // The factory is stored as given, without a null check; subclasses use it to wrap each child
    // before adding it to the parent's content.
    this.objectFactory = theObjectFactory;
  }
  
 
  
}
