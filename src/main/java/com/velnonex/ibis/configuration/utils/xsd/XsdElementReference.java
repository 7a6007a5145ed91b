/*
 * Declares an element reference whose getTopLevel narrows the return type to XsdElementTopLevel.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdElementReference extends XsdElement, XsdNodeReference {

  @Override
  XsdElementTopLevel getTopLevel();

}
