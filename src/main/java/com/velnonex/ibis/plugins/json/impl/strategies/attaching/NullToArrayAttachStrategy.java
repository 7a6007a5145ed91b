package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.NullType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;

/**
 * Attaches the given Node of Type {@link NullType} to a parent node of type
 * {@link ArrayType}
 */
public class NullToArrayAttachStrategy extends AbstractNodeAttachStrategy{
  
  /**
   * Creates a new instance of {@link NullToArrayAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public NullToArrayAttachStrategy(ObjectFactory theObjectFactory){
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a NullType and the parent an
    // ArrayType. The wrapped null goes to the end, so calls set element order.
    NullType emptyElement = (NullType) node;
    ArrayType parentArr = (ArrayType) parent;
    parentArr.getContent().add(objectFactory.createArrayTypeNull(emptyElement));
  }

}
