package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.NumberType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;

/**
 * Attaches the given Node of Type {@link NumberType} to a parent node of type
 * {@link ArrayType}
 */
public class NumberToArrayAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link NumberToArrayAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public NumberToArrayAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a NumberType and the parent an
    // ArrayType. The wrapped number goes to the end, so calls set element order.
    NumberType numberType = (NumberType) node;
    ArrayType parentArr = (ArrayType) parent;
    parentArr.getContent().add(objectFactory.createArrayTypeNumber(numberType));
  }

}
