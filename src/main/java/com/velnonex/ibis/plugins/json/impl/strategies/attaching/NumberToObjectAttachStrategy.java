package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.NumberType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Attaches the given Node of Type {@link NumberType} to a parent node of type
 * {@link ObjectType}
 */
public class NumberToObjectAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link NumberToObjectAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public NumberToObjectAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }
  
  
  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a NumberType and the parent an
    // ObjectType. Repeated calls add repeated entries; nothing already present is replaced.
    NumberType numberType = (NumberType) node;
    ObjectType parentObj = (ObjectType) parent;
    parentObj.getContent().add(objectFactory.createObjectTypeNumber(numberType));
  }

}
