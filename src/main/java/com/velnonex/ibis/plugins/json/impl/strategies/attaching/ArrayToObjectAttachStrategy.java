package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Attaches the given Node of Type {@link ArrayType} to a parent node of type
 * {@link ObjectType}
 */
public class ArrayToObjectAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link ArrayToObjectAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public ArrayToObjectAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is an ArrayType and the parent an
    // ObjectType. Each call appends another entry; no existing entry is replaced.
    ArrayType array = (ArrayType) node;
    ObjectType parentObj = (ObjectType) parent;
    parentObj.getContent().add(objectFactory.createObjectTypeArray(array));
  }



}
