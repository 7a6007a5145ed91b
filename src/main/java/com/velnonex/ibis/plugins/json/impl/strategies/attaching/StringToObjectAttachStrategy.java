package com.velnonex.ibis.plugins.json.impl.strategies.attaching;

import com.velnonex.ibis.plugins.json.types.generated.ObjectFactory;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;
import com.velnonex.ibis.plugins.json.types.generated.StringType;

/**
 * Attaches the given Node of Type {@link StringType} to a parent node of type
 * {@link ObjectType}
 */
public class StringToObjectAttachStrategy extends AbstractNodeAttachStrategy {

  /**
   * Creates a new instance of {@link StringToObjectAttachStrategy}
   * 
   * @param theObjectFactory instance of {@link ObjectFactory}
   */
  public StringToObjectAttachStrategy(ObjectFactory theObjectFactory) {
    super(theObjectFactory);
  }

  @Override
  public void attachNodeToParent(Object node, Object parent) {
    // The casts throw ClassCastException unless the node is a StringType and the parent an
    // ObjectType. Repeated calls add repeated entries; nothing already present is replaced.
    StringType st = (StringType) node;
    ObjectType ot = (ObjectType) parent;
    ot.getContent().add(objectFactory.createObjectTypeString(st));
  }

}
