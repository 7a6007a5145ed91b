/*
 * Declares a global element that keeps the element references pointing at it, with methods to add
 * and remove them.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdElementTopLevel extends XsdElement, XsdTopLevel {

  @Override
  List<XsdElementReference> getReferences();

  void addReference(XsdElementReference bit);

  void removeReference(XsdElementReference bit);

}
