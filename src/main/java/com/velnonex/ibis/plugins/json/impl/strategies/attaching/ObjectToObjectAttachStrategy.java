package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Attaches the given Node of Type {@link ObjectType} to a parent node of type
 * {@link ObjectType}
 */
public class ObjectToObjectAttachStrategy extends AbstractNodeAttachStrategy {



  /**
   * Creates a new instance of {@link ObjectToObjectAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public ObjectToObjectAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless both node and parent are ObjectType. Repeated
    // calls add repeated entries; nothing already present is replaced.
    ObjectType obj = (ObjectType) node;
    ObjectType parentObj = (ObjectType) parent;
    parentObj.getContent().add(objectFactory.createObjectTypeObject(obj));
  }

}
