package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.NullType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Attaches the given Node of Type {@link NullType} to a parent node of type
 * {@link ObjectType}
 */
public class NullToObjectAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link NullToObjectAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public NullToObjectAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a NullType and the parent an
    // ObjectType. Repeated calls add repeated entries; nothing already present is replaced.
    NullType nullType = (NullType) node;
    ObjectType parentObj = (ObjectType) parent;
    parentObj.getContent().add(objectFactory.createObjectTypeNull(nullType));
  }

}
