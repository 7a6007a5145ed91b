package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.StringType;

/**
 * Attaches the given Node of Type {@link StringType} to a parent node of type
 * {@link ArrayType}
 */
public class StringToArrayAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link StringToArrayAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public StringToArrayAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }
  
  
  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a StringType and the parent an
    // ArrayType. The wrapped string goes to the end, so calls set element order.
    StringType string = (StringType) node;
    ArrayType parentObj = (ArrayType) parent;
    parentObj.getContent().add(objectFactory.createArrayTypeString(string));
  }

}
