package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;

/**
 * Attaches the given Node of Type {@link ArrayType} to a parent node of type
 * {@link ArrayType}
 */
public class ArrayToArrayAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link ArrayToArrayAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public ArrayToArrayAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless both node and parent are ArrayType. Each call
    // appends, so nested arrays keep the order of the calls.
    ArrayType arr = (ArrayType) node;
    ArrayType parentArr = (ArrayType) parent;
    parentArr.getContent().add(objectFactory.createArrayTypeArray(arr));
  }

}
