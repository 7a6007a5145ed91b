package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

/**
 * Attaches the given Node of Type {@link ObjectType} to a parent node of type
 * {@link ArrayType}
 */
public class ObjectToArrayAttachStrategy extends AbstractNodeAttachStrategy{

  /**
   * Creates a new instance of {@link ObjectToArrayAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public ObjectToArrayAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is an ObjectType and the parent an
    // ArrayType. The wrapped object goes to the end, so calls set element order.
    ObjectType obj = (ObjectType) node;
    ArrayType parentArr = (ArrayType) parent;
    parentArr.getContent().add(objectFactory.createArrayTypeObject(obj));
  }


}
