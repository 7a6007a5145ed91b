package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.BooleanType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;

/**
 * Attaches the given Node of Type {@link BooleanType} to a parent node of type
 * {@link ArrayType}
 */
public class BooleanToArrayAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link BooleanToArrayAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public BooleanToArrayAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a BooleanType and the parent an
    // ArrayType. The wrapped value goes to the end, so calls set element order.
    BooleanType booleanType = (BooleanType) node;
    ArrayType parentArr = (ArrayType) parent;
    parentArr.getContent().add(objectFactory.createArrayTypeBoolean(booleanType));
  }

}
