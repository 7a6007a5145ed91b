package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.BooleanType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Attaches the given Node of Type {@link BooleanType} to a parent node of type
 * {@link ObjectType}
 */
public class BooleanToObjectAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link BooleanToObjectAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public BooleanToObjectAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a BooleanType and the parent an
    // ObjectType. Repeated calls add repeated entries; nothing already present is replaced.
    BooleanType booleanType = (BooleanType) node;
    ObjectType parentObj = (ObjectType) parent;
    parentObj.getContent().add(objectFactory.createObjectTypeBoolean(booleanType));
  }

}
